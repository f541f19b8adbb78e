/**
 * A position paired with an angle, used as a radius.
 */
public final class Pose {
   public Vec3 position;
   public int angle;

   public Pose() {
      this.position = new Vec3();
   }

   public Pose(Pose other) {
      this.position = new Vec3(other.position);
      this.angle = other.angle;
   }

   public Pose(int radius) {
      this.position = new Vec3();
      this.angle = radius;
   }

   /**
    * Copies coordinates into this pose's own Vec3, so the source can change later without
    * affecting it.
    */
   public final void copyFrom(Pose other) {
      this.position.x = other.position.x;
      this.position.y = other.position.y;
      this.position.z = other.position.z;
      this.angle = other.angle;
   }

   public final void set(Vec3 pos, int radius) {
      this.position.x = pos.x;
      this.position.y = pos.y;
      this.position.z = pos.z;
      this.angle = radius;
   }
}
