/** Plain data holder. */
final class Snapshot {
    byte type;

    short[] data;

    byte flags;

    int count;
}
