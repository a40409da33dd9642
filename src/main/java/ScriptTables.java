/**
 * Holds shared data tables.
 */
public final class ScriptTables {
    public short[] varDefaults;
    public short[][] stepSizes;
    public short[][] frameOffsets;
    public byte[] flags;
    public byte[][] byteTableA;
    public byte[][] byteTableB;
    public byte[][] byteTableC;
    public byte[][] byteTableD;
}
