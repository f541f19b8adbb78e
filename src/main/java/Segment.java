public final class Segment {
   public Vec3 origin = new Vec3();
   public Vec3 delta = new Vec3();

   /**
    * For example, start (1,2,3) and end (4,6,3) give delta (3,4,0).
    */
   public final void set(Vec3 start, Vec3 end) {
      this.origin.x = start.x;
      this.origin.y = start.y;
      this.origin.z = start.z;
      this.delta.x = end.x - start.x;
      this.delta.y = end.y - start.y;
      this.delta.z = end.z - start.z;
   }
}
