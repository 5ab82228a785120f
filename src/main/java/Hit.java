/** A soft-key hint or touch area: its type and {x, y, w, h}. */
public final class Hit {
    public byte type;
    /**
     * Four values in the order x, y, w, h.
     */
    public short[] bounds;
}
