//font data holder, glyph list and raw bytes
public final class FontData {
    
    public byte kind;
    public int offset;
    public int count;
    public short mark;
    public boolean visible = false;
    public Glyph[] glyphs;
    public byte[] data;
    public boolean ready = false;
    
    public FontData() {
        count = 0;
    }
}
