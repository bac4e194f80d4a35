//glyph record with offsets, flags and frame tables
public final class Glyph {
    
    public short value;
    public byte opcode;
    public short first;
    public byte index;
    public short w;
    public byte count;
    public boolean flag;
    public boolean visible;
    public short[] transitions;
    public short[] commands;
    public short[][] frameData;
    public short[] durations;
    
    public Glyph() {
        flag = false;
    }
}
