/*
 * Holds projection limits and a viewport, and turns an eye position with look and up vectors into
 * a micro3d view transform. updateCamera reads the shift of the world's current scene, so a scene
 * must be set on the world before it is called. setViewport marks the camera ready.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public class Camera extends SceneNode
{

  public Camera(World world)
  {
    super(world);
    // This type bit marks a camera. LightNode uses 0x40 and FigureNode uses 4.
    this.typeFlags |= 0x20;
  }

  public void setLimits(int fov, int aspect, int near, int far)
  {
    this.mode = 0;
    this.angle = fov;
    this.aspect = aspect;
    this.near = near;
    this.far = far;
  }

  public void updateCamera(Vec3 eye, Vec3 look, Vec3 up)
  {
    // Subtraction binds before the shift, so distance = (far - near) / 2. Example: 2000 and
    // 100 give 950.
    this.distance = this.far - this.near >> 1;
    // offset = eye + look * (distance + near), a point midway between the near and far limits.
    // Example: with near 100 and far 2000, the factor is 950 + 100 = 1050.
    Fixed.scale(this.offset, look, this.distance + this.near);
    Fixed.addInPlace(this.offset, eye);
    SceneRenderer scene = this.world.getScene();
    int s = scene.shift;
    // The scene shift scales fixed-point vectors down to the range that Vector3D receives; with a
    // shift of 9, 65536 becomes 128.
    this.eyePos.set(eye.x >> s, eye.y >> s, eye.z >> s);
    this.look.set(look.x >> s, look.y >> s, look.z >> s);
    this.up.set(up.x >> s, up.y >> s, up.z >> s);
    this.viewTransform.lookAt(this.eyePos, this.look, this.up);
  }

  public void setViewport(int vx, int vy, int vw, int vh)
  {
    this.ready = true;
    this.viewX = vx;
    this.viewY = vy;
    this.viewW = vw;
    this.viewH = vh;
  }

  public int getCullMask()
  {
    // A camera draws the nodes whose layer mask shares a bit with its own.
    return this.layerMask;
  }

  public int getViewX()
  {
    return this.viewX;
  }

  public int getViewY()
  {
    return this.viewY;
  }

  public int getViewW()
  {
    return this.viewW;
  }

  public int getViewH()
  {
    return this.viewH;
  }
  public byte mode = 0;
  public int angle;
  public int aspect;
  public int near;
  public int far;
  public boolean ready = false;
  public int viewX;
  public int viewY;
  public int viewW;
  public int viewH;
  public Vec3 offset = new Vec3();
  public int distance;
  public Vector3D eyePos = new Vector3D();
  public Vector3D look = new Vector3D();
  public Vector3D up = new Vector3D();
  public AffineTrans viewTransform = new AffineTrans();
}
