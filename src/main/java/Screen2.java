import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A screen drawn on the shared BowlingCanvas. The layout fields are filled by
 * BowlingCanvas.configureLayout, keyed by kind and state, each time update runs. The left soft key
 * holds a positive command and the right one a BACK, CANCEL, STOP or EXIT command. paintBody
 * draws translated to the origin of clipRect and clipped to it.
 */
public class Screen2 {
    /**
     * Each loading state stays on screen at least this long (ms).
     */
    public static int stateTimeout = 2000;

    public byte kind;
    public byte state;
    public int backColor;
    /**
     * Image index drawn at position (or 0,0) when backgroundSrc is null; -1 draws none.
     */
    public int backgroundIcon = -1;
    public int rowHeight;
    public int[] position;
    public int[] backgroundSrc;
    public int[] textRect;
    public int[] leftSoftPos;
    public int[] rightSoftPos;
    public int[] clipRect;
    /**
     * Replaces clipRect when neither soft key holds a command.
     */
    public int[] fullClipRect;
    public int[] leftIcon;
    public int[] leftLabelPos;
    public int[] rightIcon;
    public int[] rightLabelPos;
    public int[] contentRect;
    /**
     * The up arrow (upArrowSrc) is drawn at upArrowPos while scrolled down, and the down arrow
     * (downArrowSrc) at downArrowPos while content lies below the view.
     */
    public int[] upArrowPos;
    public int[] downArrowPos;
    public int[] downArrowSrc;
    public int[] upArrowSrc;

    public int scrollOffset;
    public int contentHeight;
    /**
     * -1 while no selectable widget is selected.
     */
    public int selectedIndex = -1;
    public int snapDistance;
    /**
     * When set, the clear key (-8) fires it.
     */
    public Command backCommand;

    private String title;
    private Command leftCommand;
    private Command rightCommand;
    private ConcreteApplication listener;
    private Vector widgets = new Vector();
    private boolean dirty = true;

    public Screen2(byte kind) {
        this.kind = kind;
    }

    public static final BowlingCanvas getRenderer() {
        return ConcreteApplication.gameView;
    }

    public void setState(byte state) {
        this.state = state;
        dirty = true;
        repaint();
    }

    /**
     * A loading step's tick: draws the screen again while the load runs.
     */
    public void tick() {
        repaint();
    }

    public void setTitle(String title) {
        this.title = title;
        repaint();
    }

    public void setCommand(Command command) {
        int type = command.getCommandType();
        if (type == Command.BACK || type == Command.CANCEL || type == Command.STOP || type == Command.EXIT) {
            rightCommand = command;
        } else {
            leftCommand = command;
        }
        dirty = true;
    }

    public void setCommandListener(ConcreteApplication listener) {
        this.listener = listener;
    }

    public void dispatchCommand(Command command) {
        if (listener != null) {
            listener.handleCommand(command, this);
        }
    }

    public void repaint() {
        getRenderer().requestRepaint(this);
    }

    public void paint(Graphics g) {
        if (dirty) {
            update();
        }
        BowlingCanvas r = getRenderer();
        int w = BowlingCanvas.screenWidth;
        int h = BowlingCanvas.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(backColor);
        g.fillRect(0, 0, w, h);
        int x = position == null ? 0 : position[0];
        int y = position == null ? 0 : position[1];
        int anchor = position == null ? Graphics.TOP | Graphics.LEFT : position[2];
        if (backgroundSrc != null) {
            r.drawImageAligned(g, x, y, backgroundSrc[0], backgroundSrc[1], backgroundSrc[2], backgroundSrc[3],
                    r.loadImage(backgroundSrc[4]), anchor);
        } else if (backgroundIcon >= 0) {
            g.drawImage(r.loadImage(backgroundIcon), x, y, anchor);
        }
        if (title != null && textRect != null) {
            r.drawText(g, title, textRect);
        }
        if (clipRect != null) {
            g.clipRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            g.translate(clipRect[0], clipRect[1]);
            paintBody(g);
            g.translate(-clipRect[0], -clipRect[1]);
            g.setClip(0, 0, w, h);
            if (scrollOffset > 0 && upArrowPos != null && upArrowSrc != null) {
                r.drawImageAligned(g, upArrowPos[0], upArrowPos[1], upArrowSrc[0], upArrowSrc[1], upArrowSrc[2],
                        upArrowSrc[3], r.loadImage(upArrowSrc[4]), upArrowPos[2]);
            }
            if (contentHeight - scrollOffset > clipRect[3] && downArrowPos != null && downArrowSrc != null) {
                r.drawImageAligned(g, downArrowPos[0], downArrowPos[1], downArrowSrc[0], downArrowSrc[1], downArrowSrc[2],
                        downArrowSrc[3], r.loadImage(downArrowSrc[4]), downArrowPos[2]);
            }
        }
        paintSoftKey(g, leftCommand, leftSoftPos, leftIcon, leftLabelPos);
        paintSoftKey(g, rightCommand, rightSoftPos, rightIcon, rightLabelPos);
    }

    private void paintSoftKey(Graphics g, Command command, int[] pos, int[] icon, int[] labelPos) {
        if (command == null || pos == null) {
            return;
        }
        BowlingCanvas r = getRenderer();
        if (icon != null) {
            r.drawImageAligned(g, pos[0], pos[1], icon[0], icon[1], icon[2], icon[3], r.loadImage(icon[4]), pos[2]);
        }
        if (labelPos != null) {
            r.drawTextAt(g, command.getLabel(), pos[0] + labelPos[0], pos[1] + labelPos[1], labelPos[2],
                    (byte) labelPos[3]);
        }
    }

    /**
     * Paints the widgets, each translated to its position less the scroll.
     */
    public void paintBody(Graphics g) {
        for (int i = 0; i < getWidgetCount(); i++) {
            Widget widget = getWidget(i);
            int dx = widget.getXPos();
            int dy = widget.getYPos() - scrollOffset;
            g.translate(dx, dy);
            widget.paint(g, i == selectedIndex);
            g.translate(-dx, -dy);
        }
    }

    /**
     * Event types: 1 press, 2 tick (key holds the elapsed ms), 3 release. Presses of the soft keys
     * fire their commands; up and down move the selection when the screen holds anything to move
     * through.
     */
    public boolean handleKey(byte type, int key, int digit) {
        if (type != 1) {
            return false;
        }
        if (key == -6 && leftCommand != null) {
            dispatchCommand(leftCommand);
            return true;
        } else if (key == -7 && rightCommand != null) {
            dispatchCommand(rightCommand);
            return true;
        } else if (key == -8 && backCommand != null) {
            dispatchCommand(backCommand);
            return true;
        } else if ((key == Canvas.UP || key == Canvas.DOWN) && (getWidgetCount() > 0 || contentHeight > 0)) {
            if (key == Canvas.UP) {
                moveUp();
            } else {
                moveDown();
            }
            return true;
        }
        return false;
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    /**
     * Lays the screen out: configureLayout, then every widget's register, then each widget's
     * measure and layout. paint runs it after any change.
     */
    public void update() {
        dirty = false;
        getRenderer().configureLayout(this);
        if (leftCommand == null && rightCommand == null && fullClipRect != null) {
            clipRect = fullClipRect;
        }
        int count = getWidgetCount();
        for (int i = 0; i < count; i++) {
            getWidget(i).register();
        }
        for (int i = 0; i < count; i++) {
            getWidget(i).measure();
            getWidget(i).layout();
        }
    }

    public void dispose() {
    }

    public void moveUp() {
        for (int i = selectedIndex - 1; i >= 0; i--) {
            if (getWidget(i).selectable) {
                selectedIndex = i;
                repaint();
                return;
            }
        }
    }

    public void moveDown() {
        for (int i = selectedIndex + 1; i < getWidgetCount(); i++) {
            if (getWidget(i).selectable) {
                selectedIndex = i;
                repaint();
                return;
            }
        }
    }

    public int getWidgetCount() {
        return widgets.size();
    }

    public Widget getWidget(int index) {
        return (Widget) widgets.elementAt(index);
    }

    public Widget getSelectedWidget() {
        return selectedIndex < 0 || selectedIndex >= getWidgetCount() ? null : getWidget(selectedIndex);
    }

    /**
     * The first selectable widget added takes the selection.
     */
    public void addWidget(Widget widget) {
        widget.owner = this;
        widgets.addElement(widget);
        if (selectedIndex < 0 && widget.selectable) {
            selectedIndex = widgets.size() - 1;
        }
        dirty = true;
    }

    public void removeWidget(int index) {
        widgets.removeElementAt(index);
        if (selectedIndex >= widgets.size()) {
            selectedIndex = widgets.size() - 1;
        }
        dirty = true;
    }

    public void addLabel(String text) {
        addWidget(new TextItem(null, text));
    }
}
