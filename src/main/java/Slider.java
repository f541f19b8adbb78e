/*
 * Provides a focusable bar widget holding a value from 0 to maxValue. handleKey moves the value by
 * step on LEFT, RIGHT or FIRE and asks the owner screen to repaint, and paint then draws the label
 * and a rectangle filled in proportion to value over maxValue.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Slider extends Widget {
    public byte iconIndex;
    public int inactiveColor;
    public int[] barBox;
    public int[] iconBox;
    /**
     * Amount added or removed per key press; it is 1 unless changed after construction.
     */
    public int step;
    private int value;
    private int maxValue;
    public int[] labelBox;
    private boolean wrapAround;
    public int activeColor;

    public Slider(String label, boolean wrapAround, int maxValue, int value) {
        super(label, (byte) 7);
        this.step = 1;
        this.wrapAround = wrapAround;
        this.maxValue = maxValue;
        this.value = value;
        this.selectable = true;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * LEFT lowers and RIGHT raises, both clamped to 0..maxValue.
     */
    public boolean handleKey(byte type, int key, int digit) {
	  	if (type == 1) {
	  		if (key == Canvas.LEFT) {
	  			this.value -= this.step;
                if (this.value < 0) {
                    this.value = 0;
                }
				// Repaints even when the value was already 0 and did not change.
				this.owner.repaint();
	  			return true;
	  		} else if (key == Canvas.RIGHT) {
	  			this.value += this.step;
                if (this.value > this.maxValue) {
                    this.value = this.maxValue;
                }
				this.owner.repaint();
	  			return true;
	  		} else if (key == Canvas.FIRE) {
  	  			// FIRE steps up and wraps to 0 only from exactly maxValue. Example: max 10, step
  	  			// 3 goes 9, 10, 0.
  	  			if (value == maxValue) {
                    value = 0;
                } else {
                	value += step;
                    if (value > maxValue) {
                        value = maxValue;
                    }
                }
  				this.owner.repaint();
                return true;
            }
  		}
	  	return false;
    }

    public void paint(Graphics g, boolean isFocused) {
        // The icon is drawn only while focused; when unfocused, the label is drawn at bounds
        // instead of labelBox.
        if ((isFocused) && (this.iconBox != null)) {
            getRenderer().drawImageClipped(g, 0, 0, this.iconBox[0], this.iconBox[1],
                    this.iconBox[2], this.iconBox[3], getRenderer().loadImage(this.iconIndex));
        }
        if (isFocused) {
            getRenderer().drawTextAt(g, getLabel() + ":", this.labelBox[0], this.labelBox[1],
                    this.labelBox[2], (byte) this.labelBox[3]);
        } else {
            getRenderer().drawTextAt(g, getLabel() + ":", this.bounds[0], this.bounds[1],
                    this.bounds[2], (byte) this.bounds[3]);
        }
        // The bar starts past the label text, measured with labelBox's font: bounds x plus label
        // width plus barBox x. The appended colon is not counted.
        BitmapFont font = getRenderer().getFont((byte) this.labelBox[3]);
        int tw = font.stringWidth(getLabel());
        int sx = this.bounds[0] + tw + this.barBox[0];
        int sy = this.bounds[1] + this.barBox[1];
        g.setColor(isFocused ? this.activeColor : this.inactiveColor);
        g.drawRect(sx, sy, this.barBox[2], this.barBox[3]);
        // Fill width scales with value: bar width 60, value 3, max 10 gives 180 / 10 = 18, with
        // integer division rounding down.
        g.fillRect(sx, sy, (this.barBox[2] * this.value) / this.maxValue, this.barBox[3]);
    }

    /**
     * iconBox must be set. height is taken from it only while still 0.
     */
    public void measure() {
        this.width = this.iconBox[2];
        if (this.height == 0) {
            this.height = this.iconBox[3];
        }
    }
}
