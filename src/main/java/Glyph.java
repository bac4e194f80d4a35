//glyph record with offsets, flags and frame tables
public final class Glyph {
    
    public short x;
    public byte advance;
    public short y;
    public byte bearing;
    public short w;
    public byte pad;
    public boolean flip;
    public boolean solid;
    public short[] xs;
    public short[] ys;
    public short[][] frameData;
    public short[] durations;
    
    public Glyph() {
        flip = false;
    }
}
