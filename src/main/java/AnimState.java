public final class AnimState
{
	public boolean visible;
    public boolean enabled = true;
    public byte frameIndex;
    public Animation sprite;
    public short originX, originY, width, height, offsetX, offsetY;
}
