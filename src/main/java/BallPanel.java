/*
 * A ball-picker screen that shows the selected ball in a small 3D view together with its name, its
 * weight and any special ability, and lets the left and right keys step through the list. The
 * constructor builds a scene on the shared world with one light, one camera and a Ball node.
 * onEnter and onExit attach that scene to the world and detach it again, and dispose tears it
 * down. A key press charges one side to 1000. Each tick event then subtracts elapsed time from
 * that charge, steps the selection once as the charge crosses 500, and repaints. paintBody reads
 * the remaining charge to slide the camera sideways and to choose the pressed arrow icons.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BallPanel extends Screen2
{

  public BallPanel(String title, byte state, int selection)
  {
    super((byte)8);
    this.state = state;
    this.setTitle(title);
    this.world = ConcreteApplication.instance.world;
    this.scene = new SceneRenderer(this.world);
    // Camera.updateCamera shifts eye, look and up right by this value, so 9 divides them by 512
    // before they reach micro3d. Example: 65536 becomes 128.
    this.scene.setShift(9);
    this.world.setScene(this.scene);
    this.lightNode = new LightNode(this.world);
    this.lightNode.setDirection(new Vec3(-65536, 65536, -65536));
    this.lightNode.setColor(0xFFFFFF);
    this.scene.addChild(this.lightNode);
    this.scene.setAmbientColor(0x2F2F2F);
    this.camera = new Camera(this.world);
    // The aspect of 65536 and the near and far values of 100 and 2000 feed Camera.updateCamera,
    // which places its offset point midway between near and far.
    this.camera.setLimits(Fixed.scaleAngle(Fixed.fromInt(45)), 65536, Fixed.toFixedDigits(100), Fixed.toFixedDigits(2000));
    this.scene.addChild(this.camera);
    this.selector = new Ball(this.world);
    // Action 0 loops at speed 0x4000 and does not hold the last frame.
    this.selector.startMotion(0, true, 0x4000, false);
    this.selector.setBallIndex(selection);
    this.scene.addChild(this.selector);
    this.getRenderer().frameIntervalMs = 20;
  }

  @Override
  public void dispose()
  {
    // The world's scene is cleared and every field is nulled, so the panel must not be painted or
    // sent tick events after dispose; handleKey would dereference a null world.
    if(this.scene != null)
      this.scene.remove();
    if(this.world != null)
      this.world.setScene(null);
    this.scene = null;
    this.camera = null;
    this.selector = null;
    this.lightNode = null;
    this.world = null;
  }

  @Override
  public void paintBody(Graphics g)
  {
    super.paintBody(g);
    int ballSel = this.selector.getBallIndex();
    // The translation is removed so that every BowlingCanvas rectangle counts as an absolute
    // screen position. The translation is restored at the end of paintBody.
    int cx = g.getTranslateX();
    int cy = g.getTranslateY();
    g.translate(-cx, -cy);
    String name = null;
    // Any index outside 0..ballCount-1, including the -1 slot that handleKey can reach, is shown
    // as the "New Ball" placeholder, and no 3D ball is rendered for it.
    if(ballSel >= 0 && ballSel < GameData.ballCount)
      name = GameData.ballNames[ballSel];
    else
      name = "New Ball";
    this.getRenderer().drawTextAt(g, name, BowlingCanvas.ballNameRect[0], BowlingCanvas.ballNameRect[1], BowlingCanvas.ballNameRect[2], (byte)BowlingCanvas.ballNameRect[3]);
    // The same divider image is repeated at the offsets 29, 135 and 160, and also at 190 when a
    // special line is shown.
    this.getRenderer().drawImageClipped(g, 0, 29, BowlingCanvas.dividerRect[0], BowlingCanvas.dividerRect[1], BowlingCanvas.dividerRect[2], BowlingCanvas.dividerRect[3], this.getRenderer().loadImage(BowlingCanvas.dividerRect[4]));
    if(ballSel >= 0 && ballSel < GameData.ballCount)
    {
      this.camera.setViewport(BowlingCanvas.ballViewRect[0], BowlingCanvas.ballViewRect[1], BowlingCanvas.ballViewRect[2], BowlingCanvas.ballViewRect[3]);
      int offset = 0;
      if(this.leftPower > 0 || this.rightPower > 0)
      {
        int val = 0;
        if(this.leftPower > 0)
          val = Fixed.toFixedDigits(this.leftPower);
        else
          val = Fixed.toFixedDigits(this.rightPower);
        // While a charge decays, offset follows a cosine of the remaining power. Its sign below
        // depends on the side charging and on whether power is still above the 500 switch point.
        offset = Fixed.cos(205887 + Fixed.mul(val, 205887)) / 2 + Fixed.toFixedDigits(500);
        // The four cases are: left above 500 gives -(65536 - offset); left in 1..500 keeps offset
        // positive; right above 500 gives 65536 - offset; right in 1..500 gives -offset. So the
        // ball view slides out one way and returns from the other side.
        if(this.leftPower > 500)
          offset = -(65536 - offset);
        else if(this.leftPower <= 0)
        {
          if(this.rightPower > 500)
            offset = 65536 - offset;
          else if(this.rightPower > 0)
            offset = -offset;
        }
      }
      // The eye moves sideways by twice offset.
      this.eyePos.set(Fixed.mul(offset, 131072), -65536, 0);
      // unitY is passed as the look vector and unitZ as the up vector. The eye stays at y = -65536
      // and moves only along x.
      this.camera.updateCamera(this.eyePos, Fixed.unitY, Fixed.unitZ);
      this.world.getScene().render(g, this.camera);
    }
    // The black frame around ballViewRect is drawn even when no 3D ball was rendered.
    g.setColor(0);
    g.drawLine(BowlingCanvas.ballViewRect[0], BowlingCanvas.ballViewRect[1], BowlingCanvas.ballViewRect[0] + BowlingCanvas.ballViewRect[2], BowlingCanvas.ballViewRect[1]);
    g.drawLine(BowlingCanvas.ballViewRect[0], BowlingCanvas.ballViewRect[1], BowlingCanvas.ballViewRect[0], BowlingCanvas.ballViewRect[1] + BowlingCanvas.ballViewRect[3]);
    g.drawLine(BowlingCanvas.ballViewRect[0], BowlingCanvas.ballViewRect[1] + BowlingCanvas.ballViewRect[3], BowlingCanvas.ballViewRect[0] + BowlingCanvas.ballViewRect[2], BowlingCanvas.ballViewRect[1] + BowlingCanvas.ballViewRect[3]);
    g.drawLine(BowlingCanvas.ballViewRect[0] + BowlingCanvas.ballViewRect[2], BowlingCanvas.ballViewRect[1], BowlingCanvas.ballViewRect[0] + BowlingCanvas.ballViewRect[2], BowlingCanvas.ballViewRect[1] + BowlingCanvas.ballViewRect[3]);
    // A charge starts at 1000, so each pressed arrow image shows for the first 200 units of
    // elapsed time after a press.
    if(this.leftPower > 800)
      this.getRenderer().drawImageAligned(g, BowlingCanvas.leftArrowPosRect[0], BowlingCanvas.leftArrowPosRect[1], BowlingCanvas.leftArrowPressedRect[0], BowlingCanvas.leftArrowPressedRect[1], BowlingCanvas.leftArrowPressedRect[2], BowlingCanvas.leftArrowPressedRect[3], this.getRenderer().loadImage(BowlingCanvas.leftArrowPressedRect[4]), Graphics.HCENTER | Graphics.VCENTER);
    else
      this.getRenderer().drawImageAligned(g, BowlingCanvas.leftArrowPosRect[0], BowlingCanvas.leftArrowPosRect[1], BowlingCanvas.leftArrowIconRect[0], BowlingCanvas.leftArrowIconRect[1], BowlingCanvas.leftArrowIconRect[2], BowlingCanvas.leftArrowIconRect[3], this.getRenderer().loadImage(BowlingCanvas.leftArrowIconRect[4]), Graphics.HCENTER | Graphics.VCENTER);
    if(this.rightPower > 800)
      this.getRenderer().drawImageAligned(g, BowlingCanvas.rightArrowPosRect[0], BowlingCanvas.rightArrowPosRect[1], BowlingCanvas.rightArrowPressedRect[0], BowlingCanvas.rightArrowPressedRect[1], BowlingCanvas.rightArrowPressedRect[2], BowlingCanvas.rightArrowPressedRect[3], this.getRenderer().loadImage(BowlingCanvas.rightArrowPressedRect[4]), Graphics.HCENTER | Graphics.VCENTER);
    else
      this.getRenderer().drawImageAligned(g, BowlingCanvas.rightArrowPosRect[0], BowlingCanvas.rightArrowPosRect[1], BowlingCanvas.rightArrowIconRect[0], BowlingCanvas.rightArrowIconRect[1], BowlingCanvas.rightArrowIconRect[2], BowlingCanvas.rightArrowIconRect[3], this.getRenderer().loadImage(BowlingCanvas.rightArrowIconRect[4]), Graphics.HCENTER | Graphics.VCENTER);
    this.getRenderer().drawImageClipped(g, 0, 135, BowlingCanvas.dividerRect[0], BowlingCanvas.dividerRect[1], BowlingCanvas.dividerRect[2], BowlingCanvas.dividerRect[3], this.getRenderer().loadImage(BowlingCanvas.dividerRect[4]));
    this.getRenderer().drawTextAt(g, "Weight", BowlingCanvas.weightLabelRect[0], BowlingCanvas.weightLabelRect[1], BowlingCanvas.weightLabelRect[2], (byte)BowlingCanvas.weightLabelRect[3]);
    String weightStr = null;
    if(ballSel >= 0 && ballSel < GameData.ballCount)
      weightStr = new StringBuffer().append(GameData.ballWeights[ballSel]).append(" ").append("lbs").toString();
    else
      weightStr = "? lbs";
    this.getRenderer().drawTextAt(g, weightStr, BowlingCanvas.weightValueRect[0], BowlingCanvas.weightValueRect[1], BowlingCanvas.weightValueRect[2], (byte)BowlingCanvas.weightValueRect[3]);
    this.getRenderer().drawImageClipped(g, 0, 160, BowlingCanvas.dividerRect[0], BowlingCanvas.dividerRect[1], BowlingCanvas.dividerRect[2], BowlingCanvas.dividerRect[3], this.getRenderer().loadImage(BowlingCanvas.dividerRect[4]));
    // A special value of 0 means the ball has no ability, so the label, the ability name and the
    // last divider are all skipped.
    if(ballSel >= 0 && ballSel < GameData.ballCount && GameData.ballSpecials[ballSel] > 0)
    {
      this.getRenderer().drawTextAt(g, "Special", BowlingCanvas.specialLabelRect[0], BowlingCanvas.specialLabelRect[1], BowlingCanvas.specialLabelRect[2], (byte)BowlingCanvas.specialLabelRect[3]);
      String abilityStr = ConcreteApplication.ballAbilityNames[GameData.ballSpecials[ballSel]];
      this.getRenderer().drawTextAt(g, abilityStr, BowlingCanvas.specialValueRect[0], BowlingCanvas.specialValueRect[1], BowlingCanvas.specialValueRect[2], (byte)BowlingCanvas.specialValueRect[3]);
      this.getRenderer().drawImageClipped(g, 0, 190, BowlingCanvas.dividerRect[0], BowlingCanvas.dividerRect[1], BowlingCanvas.dividerRect[2], BowlingCanvas.dividerRect[3], this.getRenderer().loadImage(BowlingCanvas.dividerRect[4]));
    }
    g.translate(cx, cy);
  }

  @Override
  public boolean handleKey(byte type, int key, int digit)
  {
    // The base class and then any selected widget get the key first. The arrow and fire handling
    // below runs only when neither consumes it.
    if(super.handleKey(type, key, digit))
      return true;
    Widget sel = this.getSelectedWidget();
    if(sel != null)
      return sel.handleKey(type, key, digit);
    // Type 1 is a key press: LEFT and RIGHT start a charge, and FIRE confirms only in state 16.
    if(type == 1)
    {
      if(key == Canvas.LEFT)
      {
        this.chargeLeft();
        return true;
      }
      if(key == Canvas.RIGHT)
      {
        this.chargeRight();
        return true;
      }
      if(this.state == 16 && key == Canvas.FIRE)
      {
        // A FIRE press outside state 16 falls through and returns false.
        ConcreteApplication.instance.handleCommand(ConcreteApplication.instance.selectCommand, this);
        return true;
      }
    }
    else if(type == 2)
    {
      // For tick events the second argument carries the elapsed time.
      if(this.world.getScene() != null)
        this.world.getScene().advanceTime(key);
      if(this.leftPower > 0)
      {
        this.leftPower -= key;
        // The charge has crossed 500 only when it was at least 500 before this tick and is below
        // 500 after it, so a single charge steps the selection exactly once. Example: 520 minus 40
        // gives 480, and 480 + 40 = 520, so the index steps.
        if(this.leftPower < 500 && this.leftPower + key >= 500)
        {
          int ballSel = this.selector.getBallIndex();
          --ballSel;
          // -1 is the "New Ball" slot. It can be reached only outside state 16 and only while
          // fewer than 8 balls exist.
          int minVal = -1;
          if(this.state == 16)
            minVal = 0;
          if(GameData.ballCount >= 8)
            minVal = 0;
          // Stepping below the lowest allowed index wraps to the last ball. Example: with
          // ballCount 3 and minVal -1, index 0 goes to -1, and the next step from -1 wraps to 2.
          if(ballSel < minVal)
            ballSel = GameData.ballCount - 1;
          this.selector.setBallIndex(ballSel);
        }
        // Clamping to exactly 0 lets chargeLeft and chargeRight accept the next press.
        if(this.leftPower < 0)
          this.leftPower = 0;
      }
      if(this.rightPower > 0)
      {
        this.rightPower -= key;
        if(this.rightPower < 500 && this.rightPower + key >= 500)
        {
          int ballSel = this.selector.getBallIndex();
          ++ballSel;
          int minVal = -1;
          if(this.state == 16)
            minVal = 0;
          if(GameData.ballCount >= 8)
            minVal = 0;
          // Stepping past the last ball wraps to minVal, which is either 0 or the -1 "New Ball"
          // slot.
          if(ballSel >= GameData.ballCount)
            ballSel = minVal;
          this.selector.setBallIndex(ballSel);
        }
        if(this.rightPower < 0)
          this.rightPower = 0;
      }
      // Every tick event repaints the panel and is reported as handled, even when neither side is
      // charging.
      this.repaint();
      return true;
    }
    return false;
  }

  public int getSelection()
  {
    return this.selector.getBallIndex();
  }

  public void setSelection(int index)
  {
    this.selector.setBallIndex(index);
  }

  public void chargeLeft()
  {
    // A new charge starts only when both sides are idle, so the two charges never overlap.
    // paintBody relies on this when it reads one side at a time.
    if(this.leftPower == 0 && this.rightPower == 0)
      this.leftPower = 1000;
  }

  public void chargeRight()
  {
    if(this.leftPower == 0 && this.rightPower == 0)
      this.rightPower = 1000;
  }

  @Override
  public void onEnter()
  {
    // The world renders only the scene that is set on it, so this screen installs its scene while
    // shown and clears it on exit.
    if(this.world != null)
      this.world.setScene(this.scene);
    if(this.selector != null)
      this.selector.activate();
  }

  @Override
  public void onExit()
  {
    if(this.selector != null)
      this.selector.deactivate();
    if(this.world != null)
      this.world.setScene(null);
  }
  public SceneRenderer scene;
  public World world;
  public Camera camera;
  public Ball selector;
  public LightNode lightNode;
  public Vec3 eyePos = new Vec3();
  /**
   * Both charges count down from 1000 to 0 by the elapsed time of each tick event, and 0 means
   * idle.
   */
  public int leftPower = 0;
  public int rightPower = 0;
}
