/*
 * Renders a cached micro3d Figure with an optional texture and drives its action-table animation.
 * setFigure must run before render or startMotion, because both use the figure. startMotion
 * registers the node in the scene's animation list the first time an action table is found.
 * clearPosture removes the node from that list and resets the pose to action 0, frame 0.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class FigureNode extends Sprite3D
{

  public FigureNode(World world)
  {
    super(world);
    this.typeFlags |= 4;
  }

  @Override
  public void remove()
  {
    super.remove();
    this.clearPosture();
  }

  public void setFigure(String name)
  {
    this.clearPosture();
    this.figureName = name;
    this.figure = this.world.getFigure(name);
    // The figure must already be in the world's cache; setFigure never loads it.
    if(this.figure == null)
      throw new RuntimeException("Figure " + name + " not cached");
  }

  public void render(Graphics3D graphics3D, int x, int y)
  {
    // A single texture takes priority over frames. When both are null, the figure keeps whatever
    // texture it last had.
    if(this.texture != null)
      this.figure.setTexture(this.texture);
    else if(this.frames != null)
      this.figure.setTexture(this.frames);
    graphics3D.renderFigure(this.figure, x, y, this.layout, this.effect);
  }

  public void startMotion(int anim, boolean loop, int speed, boolean holdLastFrame)
  {
    // The action table is looked up only when none is held, so later calls just switch the action
    // and rewind to frame 0. When no table exists, the node is never registered and frameCount is
    // left unchanged.
    if(this.actionTable == null)
    {
      this.actionTable = this.world.getActionTable(this.figureName);
      if(this.actionTable != null)
      {
        this.scene = this.world.getScene();
        this.scene.addAnimation(this);
      }
    }
    this.actionId = anim;
    this.currentFrame = 0;
    this.speed = speed;
    this.loop = loop;
    this.holdLastFrame = holdLastFrame;
    this.posed = false;
    if(this.actionTable != null)
    {
      this.frameCount = this.actionTable.getNumFrames(anim);
      this.figure.setPosture(this.actionTable, this.actionId, 0);
    }
  }

  public void clearPosture()
  {
    if(this.actionTable == null)
      return;
    if(this.scene != null)
    {
      this.scene.removeAnimation(this);
      this.scene = null;
    }
    // Once removed is set, the figure's posture is left as it is; the node still leaves the
    // animation list.
    if(!this.removed)
      this.figure.setPosture(this.actionTable, 0, 0);
    this.actionTable = null;
  }
  public String figureName;
  public Figure figure;
  public ActionTable actionTable;
  public int actionId;
  public int currentFrame;
  public int speed;
  public int frameCount;
  public boolean loop;
  public boolean holdLastFrame;
  public boolean posed;
  public SceneRenderer scene;
}
