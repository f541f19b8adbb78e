/*
 * Wraps a micro3d parallel light and installs it as the scene's light on construction. The node
 * unregisters itself on remove, while a scene is still set. The direction and the color are
 * converted to the values the Light receives by shifting right by 4.
 */
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;

public class LightNode extends SceneNode
{

  public LightNode(World world)
  {
    super(world);
    this.typeFlags |= 0x40;
    // The world must already have a scene, or this call fails.
    this.world.getScene().setLight(this);
  }

  @Override
  public void remove()
  {
    if(this.world.getScene() != null)
      this.world.getScene().removeLight(this);
    super.remove();
  }

  public void setDirection(Vec3 dir)
  {
    Fixed.limitLengthTo(this.direction, dir, 0);
    this.lightDir.set(this.direction.x >> 4, this.direction.y >> 4, this.direction.z >> 4);
    this.light.setParallelLightDirection(this.lightDir);
  }

  public void setColor(int color)
  {
    // Only the average of the red, green and blue channels is kept, so the hue is lost. Example:
    // 0xFFFFFF averages 255, scales to 65536 and reaches the light as 4096.
    int intAvg = (((color & 0xFF0000) >> 16) + ((color & 0xFF00) >> 8) + ((color & 0xFF) >> 0)) / 3;
    int fixAvg = intAvg * 65536 / 255;
    this.light.setParallelLightIntensity(fixAvg >> 4);
  }
  public Vec3 direction = new Vec3();
  public Vector3D lightDir = new Vector3D();
  public Light light = new Light();
}
