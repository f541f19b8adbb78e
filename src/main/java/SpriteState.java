/*
 * A selection widget holding a list of labels with matching images, and an index to the current
 * label. It shows the caption joined to that label, and on focus it draws a region of a loaded
 * image behind the text. addItem adds to both lists at once, handleKey and setSelected change the
 * index, and measure takes its size from imageBounds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A FIRE press (type 1) steps to the next label, wrapping back to the first.
 */
public class SpriteState extends Widget {
	private int choiceType;
	private Vector labels = new Vector();
	private Vector images = new Vector();
	private int index;

	public int[] focusedBounds;
	public int[] imageBounds;
	public byte imageIndex;

	public SpriteState(String caption, int choiceType) {
		super(caption, (byte) 4);
		this.choiceType = choiceType;
		selectable = true;
	}

	public int getSelectedIndex() {
		return index;
	}

	public void addItem(String label, Image image) {
		labels.addElement(label);
		images.addElement(image);
	}

	public void setSelected(int index, boolean selected) {
		// The selected flag is not read; the index simply becomes the current label.
		this.index = index;
	}

	public boolean handleKey(byte type, int key, int digit) {
		// Example: with three labels, FIRE at index 2 moves to 0; keys other than FIRE return
		// false so the owner can handle them.
		if (type == 1 && key == Canvas.FIRE) {
			index++;
			if (index >= this.labels.size())
				index = 0;
			owner.repaint();
			return true;
		} else
			return false;
	}

	public void paint(Graphics raster, boolean selected) {
		// Draws the region imageBounds[0..3] of the image loaded by imageIndex at 0,0.
		if (selected && imageBounds != null)
			getRenderer().drawImageClipped(raster, 0, 0, imageBounds[0],
					imageBounds[1], imageBounds[2], imageBounds[3],
					getRenderer().loadImage(imageIndex));

		String displayText = getLabel() + ": "
				+ labels.elementAt(index);

		// The focused and normal styles each give x, y, a drawing value and, in [3], the font id.
		if (selected)
			getRenderer().drawTextAt(raster, displayText, focusedBounds[0],
					focusedBounds[1], focusedBounds[2], (byte) focusedBounds[3]);
		else
			getRenderer().drawTextAt(raster, displayText, bounds[0], bounds[1],
					bounds[2], (byte) bounds[3]);
	}

	/**
	 * Reads imageBounds, which must already be set; a nonzero height is kept.
	 */
	public void measure() {
		// The width always follows imageBounds[2].
		width = imageBounds[2];
		if (height == 0)
			height = imageBounds[3];
	}
}
