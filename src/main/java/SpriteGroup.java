/**
 * A scene node holding child nodes in order. Each child has one parent at a time.
 */
public class SpriteGroup extends SceneNode
{
    public SceneNode[] children = new SceneNode[0];
    public int childCount;

    public SpriteGroup(World world)
    {
        super(world);
        this.typeFlags |= 1;
    }

    /**
     * Removes the children first (each one leaves this group as it goes), then this group.
     */
    public void remove()
    {
        while (this.childCount > 0)
        {
            this.children[0].remove();
        }

        super.remove();
    }

    /**
     * A child already in a group is detached first. Re-adding it moves it to the end.
     */
    public void addChild(SceneNode child)
    {
        if (child.parent != null)
        {
            child.parent.removeChild(child);
        }

        if (this.children.length < this.childCount + 1)
        {
            SceneNode[] grown = new SceneNode[this.childCount + 1];
            System.arraycopy(this.children, 0, grown, 0, this.children.length);
            this.children = grown;
        }

        this.children[this.childCount] = child;
        ++this.childCount;
        child.setParent(this);
    }

    public boolean removeChild(SceneNode child)
    {
        int i;

        for (i = 0; i < this.childCount && this.children[i] != child; ++i)
        {
            ;
        }

        if (i == this.childCount)
        {
            return false;
        }

        this.children[i] = null;
        System.arraycopy(this.children, i + 1, this.children, i, this.childCount - (i + 1));
        --this.childCount;
        this.children[this.childCount] = null;
        child.setParent((SpriteGroup)null);
        return true;
    }
}
