import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Menu list: one row per item, rowHeight apart, with at most the given number of rows in view.
 * The selected row's label is drawn in selectedFont and the others in normalFont. Fire
 * dispatches selectCommand.
 */
public class ListScreen extends Screen2 {
    public static int visibleRows = 7;
    public static final Command selectCommand = List.SELECT_COMMAND;

    public int[] labelRect;
    public int selectedFont;
    public int normalFont;
    /**
     * When set, image iconIndex is drawn there as the title.
     */
    public int[] iconPos;
    public int iconIndex;
    private int rows;

    public ListScreen(String title, int visibleRows) {
        super((byte) 2);
        rows = visibleRows;
        setTitle(title);
    }

    /**
     * Every caller passes a null image; items show their label only.
     */
    public void addItem(String label, Image image) {
        Widget item = new Widget(label, (byte) 2);
        item.selectable = true;
        addWidget(item);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelected(int index, boolean selected) {
        if (selected) {
            selectedIndex = index;
            showSelection();
        }
    }

    public void moveUp() {
        super.moveUp();
        showSelection();
    }

    public void moveDown() {
        super.moveDown();
        showSelection();
    }

    /**
     * Scrolls by whole rows so that the selected row is in view.
     */
    private void showSelection() {
        int top = scrollOffset / Math.max(rowHeight, 1);
        if (selectedIndex < top) {
            top = selectedIndex;
        } else if (selectedIndex >= top + rows) {
            top = selectedIndex - rows + 1;
        }
        scrollOffset = Math.max(top, 0) * rowHeight;
        repaint();
    }

    public void update() {
        super.update();
        contentHeight = getWidgetCount() * rowHeight;
        showSelection();
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (iconPos != null) {
            g.drawImage(getRenderer().loadImage(iconIndex), iconPos[0], iconPos[1], iconPos[2]);
        }
    }

    public void paintBody(Graphics g) {
        int top = scrollOffset / rowHeight;
        for (int i = top; i < getWidgetCount() && i < top + rows; i++) {
            int y = contentRect[1] + i * rowHeight - scrollOffset;
            getRenderer().drawTextAt(g, getWidget(i).getLabel(), contentRect[0] + labelRect[0], y + labelRect[1],
                    labelRect[2], (byte) (i == selectedIndex ? selectedFont : normalFont));
        }
    }

    public boolean handleKey(byte type, int key, int digit) {
        if (super.handleKey(type, key, digit)) {
            return true;
        }
        if (type == 1 && key == Canvas.FIRE) {
            dispatchCommand(selectCommand);
            return true;
        }
        return false;
    }
}
