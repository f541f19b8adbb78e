import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base for the widgets a Screen2 holds. Screen2.addWidget sets owner. BowlingCanvas.configureSprite
 * fills the layout fields by kind and layer. selectable marks a widget that can take the selection.
 * height is the widget's vertical size and width its horizontal one, as the screens read them.
 */
public class Widget {
    public byte kind;
    public byte layer;
    public String label;
    public int[] bounds;
    public Vector children = new Vector();
    public boolean selectable;
    public int height;
    public int width;
    public Screen2 owner;
    /**
     * The owner paints the widget translated by xPos horizontally and yPos vertically.
     */
    private int xPos;
    private int yPos;

    public Widget(String label, byte kind) {
        this.label = label;
        this.kind = kind;
    }

    public static final BowlingCanvas getRenderer() {
        return ConcreteApplication.gameView;
    }

    public String getLabel() {
        return label;
    }

    public int getXPos() {
        return xPos;
    }

    public void setXPos(int xPos) {
        this.xPos = xPos;
    }

    public int getYPos() {
        return yPos;
    }

    public void setYPos(int yPos) {
        this.yPos = yPos;
    }

    public void paint(Graphics g, boolean focused) {
    }

    public boolean handleKey(byte type, int key, int digit) {
        return false;
    }

    /**
     * Screen2.update calls this for every widget before any measure or layout runs.
     */
    public final void register() {
        getRenderer().configureSprite(this);
    }

    /**
     * Sizing hooks, run by Screen2.update after register: measure first, then layout.
     */
    public void measure() {
    }

    public void layout() {
    }
}
