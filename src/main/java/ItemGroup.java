import java.util.Vector;

/**
 * A node of the path graph: position, type and links.
 */
public final class ItemGroup
{
    public int x;
    public int y;
    public int visitorIndex;
    public int nodeType;
    public Vector pathLinks;

    /**
     * This constructor leaves pathLinks null and visitorIndex 0, unlike the one below.
     */
    public ItemGroup()
    {
    }

    public ItemGroup(int x, int y, int nodeType)
    {
        this.x = x;
        this.y = y;
        this.nodeType = nodeType;
        this.pathLinks = new Vector();
        this.visitorIndex = -1;
    }
}
