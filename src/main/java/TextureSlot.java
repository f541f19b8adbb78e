import com.mascotcapsule.micro3d.v3.Texture;

public final class TextureSlot
{

  public TextureSlot(int sx, int sy, int w, int h, int ox, int oy, boolean tex0Only, Texture tex)
  {
    this.startX = sx;
    this.startY = sy;
    this.width = w;
    this.height = h;
    this.offsetX = ox;
    this.offsetY = oy;
    this.texture = tex;
    // flipped stores the tex0Only argument.
    this.flipped = tex0Only;
  }
  public int startX;
  public int startY;
  public int width;
  public int height;
  public int offsetX;
  public int offsetY;
  public boolean flipped;
  public Texture texture;
}
