/**
 * Mutable record of one slot's timers, delays, animation frame, kind, position and flags.
 */
final class SpriteSlot {
    int animTimer;
    int moveTimer;
    int animDelay;
    int moveDelay;
    byte frameCount;
    byte frame;
    byte kind;
    int x;
    int y;
    byte flags;
}
