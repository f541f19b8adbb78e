/**
 * Holds a start point in current and the offset to an end point in delta; setRange overwrites
 * both, writing into the existing Vec3 objects rather than replacing them.
 */
public final class Lerp {
   public Vec3 current = new Vec3();
   public Vec3 delta = new Vec3();

   /**
    * For example, start (1,2,3) and end (4,6,3) give delta (3,4,0).
    */
   public final void setRange(Vec3 start, Vec3 end) {
      this.current.x = start.x;
      this.current.y = start.y;
      this.current.z = start.z;
      this.delta.x = end.x - start.x;
      this.delta.y = end.y - start.y;
      this.delta.z = end.z - start.z;
   }
}
