//a quest's script: its steps, the place it runs at, its reward and requirements
public final class FontData {
    
    public byte rewardItem;
    public int placeId;
    public int stepIndex;
    public short noteText;
    public boolean visible = false;
    public Glyph[] steps;
    public byte[] requirements;
    public boolean completed = false;
    
    public FontData() {
        // A new script starts at its first step, index 0.
        stepIndex = 0;
    }
}
