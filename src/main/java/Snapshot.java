/** Plain data holder. */
final class Snapshot {
    /**
     * A signed byte, so counts above 127 do not fit.
     */
    byte partCount;

    short[] parts;

    byte flags;

    int moveTimer;
}
