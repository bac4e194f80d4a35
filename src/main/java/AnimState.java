/**
 * Public mutable holder pairing an Animation with its bounds, depth, frame index and flags.
 */
public final class AnimState
{
	public boolean isFlat;
    public boolean enabled = true;
    public byte objectType;
    public Animation sprite;
    public short originX, originY, rightX, bottomY, depthY, imageIndex;
}
