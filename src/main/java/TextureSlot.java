/*
 * Holds one texture together with its sprite-sheet layout: the frame size, the overall size, the
 * first frame offset and the frame count, plus whether the sprite is drawn scaled.
 */
import com.mascotcapsule.micro3d.v3.Texture;

public final class TextureSlot
{

  public TextureSlot(int frameWidth, int frameHeight, int width, int height, int frameOffset, int frameCount, boolean scaled, Texture texture)
  {
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
    this.width = width;
    this.height = height;
    this.frameOffset = frameOffset;
    this.frameCount = frameCount;
    this.texture = texture;
    // Scaled sprites are sized in world units, with perspective; the others in pixels.
    this.scaled = scaled;
  }
  public int frameWidth;
  public int frameHeight;
  public int width;
  public int height;
  /**
   * frameOffset and frameCount select the run of frames within the sheet that this slot uses.
   */
  public int frameOffset;
  public int frameCount;
  public boolean scaled;
  public Texture texture;
}
