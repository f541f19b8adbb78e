/**
 * A position paired with a radius: a sphere.
 */
public final class Pose {
   public Vec3 position;
   public int radius;

   public Pose() {
      this.position = new Vec3();
   }

   public Pose(Pose other) {
      this.position = new Vec3(other.position);
      this.radius = other.radius;
   }

   public Pose(int radius) {
      this.position = new Vec3();
      this.radius = radius;
   }

   /**
    * Copies coordinates into this pose's own Vec3, so the source can change later without
    * affecting it.
    */
   public final void copyFrom(Pose other) {
      this.position.x = other.position.x;
      this.position.y = other.position.y;
      this.position.z = other.position.z;
      this.radius = other.radius;
   }

   public final void set(Vec3 pos, int radius) {
      this.position.x = pos.x;
      this.position.y = pos.y;
      this.position.z = pos.z;
      this.radius = radius;
   }
}
