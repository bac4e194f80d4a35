import java.util.Vector;

/**
 * Positioned group of child items.
 */
public final class ItemGroup
{
    public int x;
    public int y;
    public int index;
    public int width;
    public Vector children;

    public ItemGroup()
    {
    }

    public ItemGroup(int x, int y, int width)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.children = new Vector();
        this.index = -1;
    }
}
