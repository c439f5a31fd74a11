final class SpriteSlot {
    int slotX;
    int slotY;
    int slotZ;
    int slotW;
    byte slotFlagA;
    byte slotFlagB;
    byte slotFlagC;
    int slotAngle;
    int slotColor;
    byte slotKind;
}
