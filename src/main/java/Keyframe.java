/**
 * A position paired with a time.
 */
public final class Keyframe {
   public Vec3 position;
   public int time;

   public Keyframe() {
      this.position = new Vec3();
   }

   public Keyframe(Keyframe other) {
      this.position = new Vec3(other.position);
      this.time = other.time;
   }

   public Keyframe(int time) {
      this.position = new Vec3();
      this.time = time;
   }

   /**
    * Copies coordinates into this keyframe's own Vec3, so the source can change later without
    * affecting it.
    */
   public final void copyFrom(Keyframe other) {
      this.position.x = other.position.x;
      this.position.y = other.position.y;
      this.position.z = other.position.z;
      this.time = other.time;
   }

   public final void set(Vec3 pos, int time) {
      this.position.x = pos.x;
      this.position.y = pos.y;
      this.position.z = pos.z;
      this.time = time;
   }
}
