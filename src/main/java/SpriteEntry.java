/*
 * Holds the layout of one cached sprite sheet: frame and image sizes, first-frame offset, frame
 * count and whether its Sprite3D may be shared. AnimatedSprite reads these to crop frames.
 */
import javax.microedition.m3g.Image2D;

/**
 * Cache entry describing a single sprite resource.
 */
public final class SpriteEntry
{
	public int        	   frameWidth;
	public int        	   frameHeight;
	public int              imageWidth;
	public int              imageHeight;
	/**
	 * Added to an AnimatedSprite's current frame before the cell's column and row are found.
	 */
	public int        	   frameOffset;
	public int              frameCount;
	public Image2D          image;
	public boolean          shared;
    
	public SpriteEntry(int frameWidth, int frameHeight,
			              int imageWidth, int imageHeight,
			              int frameOffset, int frameCount, boolean shared,
	                      Image2D image)
	{
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.frameOffset = frameOffset;
		this.frameCount = frameCount;
		this.image = image;
		this.shared = shared;
	}
}
