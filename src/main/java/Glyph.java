//one step of a quest's script: opcode, argument, texts and choices
public final class Glyph {
    
    public short startText;
    public byte opcode;
    public short closeText;
    public byte argument;
    public short endText;
    public byte choiceCount;
    public boolean goOn;
    public boolean visible;
    public short[] choiceTexts;
    public short[] closeReplies;
    public short[][] choiceReplies;
    public short[] sayLines;
    
    public Glyph() {
        // goOn starts false, the same as the Java default for a boolean field.
        goOn = false;
    }
}
