/**
 * Holds a grid position and a flag marking whether it is free.
 */
final class Slot
{
    int x;
    int y;
    boolean free;
}
