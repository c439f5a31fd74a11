final class Slot
{
    int index;
    int count;
    boolean active;
}
