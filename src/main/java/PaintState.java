/**
 * A contact record reused in place: the hit time, point, normal and velocity, and the two
 * bodies. copyFrom and reset refill the fields without allocating.
 */
public final class PaintState {
    public int time;
    public Vec3 point;
    public Vec3 normal;
    public Vec3 velocity;
    public HopEntity other;
    public HopEntity body;

    public PaintState() {
        // -65536 is 0xFFFF0000. reset() restores the same value.
        this.time = -65536;
        this.point = new Vec3();
        this.normal = new Vec3();
        this.velocity = new Vec3();
        this.other = null;
        this.body = null;
    }

    /**
     * Coordinates are copied into this object's own Vec3s, while both bodies end up shared with
     * src.
     */
    public final void copyFrom(PaintState src) {
        this.time = src.time;
        this.point.x = src.point.x;
        this.point.y = src.point.y;
        this.point.z = src.point.z;
        this.normal.x = src.normal.x;
        this.normal.y = src.normal.y;
        this.normal.z = src.normal.z;
        this.velocity.x = src.velocity.x;
        this.velocity.y = src.velocity.y;
        this.velocity.z = src.velocity.z;
        this.other = src.other;
        this.body = src.body;
    }

    public final void reset() {
        this.time = -65536;
        this.point.x = 0;
        this.point.y = 0;
        this.point.z = 0;
        this.normal.x = 0;
        this.normal.y = 0;
        this.normal.z = 0;
        this.velocity.x = 0;
        this.velocity.y = 0;
        this.velocity.z = 0;
        this.other = null;
        this.body = null;
    }
}
