/**
 * Mutable drawing state reused in place. copyFrom and reset refill the fields without allocating.
 */
public final class PaintState {
    public int color;
    public Vec3 origin;
    public Vec3 extent;
    public Vec3 velocity;
    public HopEntity fillBrush;
    public HopEntity strokeBrush;

    public PaintState() {
        // -65536 is 0xFFFF0000. reset() restores the same value.
        this.color = -65536;
        this.origin = new Vec3();
        this.extent = new Vec3();
        this.velocity = new Vec3();
        this.fillBrush = null;
        this.strokeBrush = null;
    }

    /**
     * Coordinates are copied into this object's own Vec3s, while both brushes end up shared with
     * src.
     */
    public final void copyFrom(PaintState src) {
        this.color = src.color;
        this.origin.x = src.origin.x;
        this.origin.y = src.origin.y;
        this.origin.z = src.origin.z;
        this.extent.x = src.extent.x;
        this.extent.y = src.extent.y;
        this.extent.z = src.extent.z;
        this.velocity.x = src.velocity.x;
        this.velocity.y = src.velocity.y;
        this.velocity.z = src.velocity.z;
        this.fillBrush = src.fillBrush;
        this.strokeBrush = src.strokeBrush;
    }

    public final void reset() {
        this.color = -65536;
        this.origin.x = 0;
        this.origin.y = 0;
        this.origin.z = 0;
        this.extent.x = 0;
        this.extent.y = 0;
        this.extent.z = 0;
        this.velocity.x = 0;
        this.velocity.y = 0;
        this.velocity.z = 0;
        this.fillBrush = null;
        this.strokeBrush = null;
    }
}
