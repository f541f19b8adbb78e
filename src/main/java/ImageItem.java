/*
 * An image widget that draws its picture at a stored offset, or moves it horizontally by the
 * alignment value. layout sets the height from the image and creates a default offset array, which
 * paint reads, so layout must run before the first paint when offset has not been set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public class ImageItem extends Widget {
	private Image image;
	private int alignment;
	private String altText;
	public int[] offset;

	public ImageItem(String caption, Image image, int align, String altText) {
		super(caption, (byte) 6);
		this.image = image;
		alignment = align;
		this.altText = altText;
	}

	public Image getImage() {
		return image;
	}

	public void paint(Graphics raster, boolean selected) {
		if (image != null) {
			int left;
			int deviceWidth = raster.getClipWidth();
			int width = image.getWidth();
			left = offset[0];
			// LAYOUT_RIGHT puts the image flush right in the clip and LAYOUT_CENTER centres it (clip
			// 240, image 100 gives 70); others keep offset[0].
			switch (alignment) {
			case Item.LAYOUT_RIGHT:
				left = deviceWidth - width;
				break;

			case Item.LAYOUT_CENTER:
				left = (deviceWidth - width) / 2;
				break;
			}
			// Draws the full image, from source origin 0,0, at the chosen x and at offset[1].
			getRenderer().drawImageClipped(raster, left, offset[1], 0, 0, width,
					image.getHeight(), getImage());
		}
	}

	public void layout() {
		height = image == null ? 0 : image.getHeight();
		if (offset == null)
			offset = new int[] { 0, 0, 20 };

	}

}
