/**
 * An axis-aligned box held as two corner points, min and max, each in its own Vec3, so copyFrom,
 * setHalfExtent and expandTo overwrite coordinates in place without allocating. Two boxes combine
 * through expandTo, which grows this box until it also encloses the other.
 */
public final class BoundingBox {
    public Vec3 min;
    public Vec3 max;

    public BoundingBox() {
        this.min = new Vec3();
        this.max = new Vec3();
    }

    public BoundingBox(BoundingBox box) {
        this.min = new Vec3(box.min);
        this.max = new Vec3(box.max);
    }

    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.min = new Vec3(minX, minY, minZ);
        this.max = new Vec3(maxX, maxY, maxZ);
    }

    public final void copyFrom(BoundingBox box) {
        this.min.x = box.min.x;
        this.min.y = box.min.y;
        this.min.z = box.min.z;
        this.max.x = box.max.x;
        this.max.y = box.max.y;
        this.max.z = box.max.z;
    }

    /**
     * Centres a cube on the origin: extent 5 gives min (-5, -5, -5) and max (5, 5, 5).
     */
    public final void setHalfExtent(int extent) {
        this.min.x = -extent;
        this.min.y = -extent;
        this.min.z = -extent;
        this.max.x = extent;
        this.max.y = extent;
        this.max.z = extent;
    }

    /**
     * Each bound is compared on its own, so the result is the smallest box covering both, and the
     * argument is left unchanged. Example: x ranges 0..4 and 2..9 merge into 0..9.
     */
    public final void expandTo(BoundingBox box) {
        if (box.min.x < this.min.x) {
            this.min.x = box.min.x;
        }
        if (box.min.y < this.min.y) {
            this.min.y = box.min.y;
        }
        if (box.min.z < this.min.z) {
            this.min.z = box.min.z;
        }
        if (box.max.x > this.max.x) {
            this.max.x = box.max.x;
        }
        if (box.max.y > this.max.y) {
            this.max.y = box.max.y;
        }
        if (box.max.z > this.max.z) {
            this.max.z = box.max.z;
        }
    }
}
