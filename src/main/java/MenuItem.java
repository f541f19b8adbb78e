/*
 * Base for one entry of a menu screen, holding its label, kind and style bytes, bounds, optional
 * child list, and flags for visibility and selectability. Items start visible and unselectable.
 * The hooks for painting, key handling, layout and update do nothing by default and report every
 * key as not taken, so subclasses override the ones they need. register passes the item to the
 * canvas held by ConcreteApplication for setup.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class MenuItem {
   public byte kind;
   public byte style;
   public String label;
   public int[] bounds;
   public Vector children;
   public boolean visible = true;
   public boolean selectable;
   /**
    * Screen paints the item translated by xPos horizontally and yPos vertically.
    */
   private int xPos;
   private int yPos;
   public int width;
   public int height;
   public Screen screen;

   public MenuItem(String label, byte kind) {
      this.kind = kind;
      this.label = label;
   }

   public static final GameCanvas getUi() {
      return ConcreteApplication.canvas;
   }

   public int getXPos() {
      return this.xPos;
   }

   public void setXPos(int xPos) {
      this.xPos = xPos;
   }

   public int getYPos() {
      return this.yPos;
   }

   public void setYPos(int yPos) {
      this.yPos = yPos;
   }

   public void paint(Graphics graphics, boolean focused) {
   }

   /**
    * The default returns false for every key, so a plain item never takes input.
    */
   public boolean handleKey(byte type, int key, int digit) {
      return false;
   }

   public String getLabel() {
      return this.label;
   }

   public void onLayout() {
   }

   public final void register() {
      getUi().configureWidget(this);
   }

   public void onUpdate() {
   }
}
