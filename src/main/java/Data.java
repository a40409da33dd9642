/**
 * Holds shared data tables.
 */
public final class Data {
    /**
     * Every array field has no initializer, so it stays null until some outside code assigns it.
     */
    public short[] modules;
    public short[][] frames;
    public short[][] animations;
    public byte[] animLengths;
    public byte[][] hitBoxes;
    public byte[][] hurtBoxes;
    /**
     * Nothing in this class ties the length of these arrays to hitBoxes or hurtBoxes.
     */
    public byte[][] hitBoxesMirrored;
    public byte[][] hurtBoxesMirrored;
}
