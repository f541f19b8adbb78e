/**
 * A 3D vector in 16.16 fixed point (65536 is 1.0). Fields are public and changed in place.
 */
public final class Vec3
{
    /**
     * Each component is a raw int, so 1.5 is stored as 98304 (1.5 × 65536).
     */
    public int x;
    public int y;
    public int z;

    public Vec3()
    {
    }

    public Vec3(int x, int y, int z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * The three components are copied, so later changes to either vector leave the other as it is.
     */
    public Vec3(Vec3 v)
    {
        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
    }

    public final void set(Vec3 v)
    {
        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
    }

    public final void set(int x, int y, int z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Has the same effect as set(Vec3): this vector takes v's components, and v is left unchanged.
     */
    public final void copyFrom(Vec3 v)
    {
        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
    }

    public final void clear()
    {
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }
}
