import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Widget showing an optional label and an optional text, each wrapped into its own line Vector.
 */
public class TextItem extends Widget {
    public Vector lines;
    public int[] textBox;
    public int scrollOffset;
    private String text;

    public TextItem(String label, String text) {
        super(label, (byte) 1);
        this.lines = new Vector();
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public void paint(Graphics g, boolean focused) {
        if (getLabel() != null) {
            getRenderer().drawWrappedText(g, getLabel(), this.bounds[0], this.bounds[1], this.width,
                    this.height, (byte) this.bounds[3], this.bounds[2], this.children, 0);
        }
        if (getText() != null) {
            getRenderer().drawWrappedText(g, getText(), this.textBox[0], this.textBox[1], this.width,
                    this.height, (byte) this.textBox[3], this.textBox[2], this.lines, this.scrollOffset);
        }
    }

    public void layout() {
        BitmapFont labelFont = getRenderer().getFont((byte) this.bounds[3]);
        getRenderer().getFont((byte) this.textBox[3]);
        // width holds the wrap width here: owner clip width minus twice textBox[0]. textBox[0] is
        // set below, so this uses the value from the previous layout.
        this.width = this.owner.clipRect[2] - (this.textBox[0] << 1);
        int labelLineCount = getLabel() == null ? 0
                : getRenderer().wrapText(this.label, this.width, (byte) this.bounds[3], this.children, 0);
        int textLineCount = getText() == null ? 0
                : getRenderer().wrapText(this.text, this.width, (byte) this.textBox[3], this.lines,
                        this.scrollOffset);

        this.bounds[0] = 0;
        this.bounds[1] = 0;
        if (getLabel() != null) {
            this.textBox[0] = labelFont.stringWidth(getLabel());
            this.textBox[1] = 0;
        }
        // height holds the total wrapped line count. ScrollList treats it as the widget's vertical
        // size.
        this.height = labelLineCount + textLineCount;
    }
}
