import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

/**
 * A drawable scene node. It registers with the current scene at construction, so a scene must
 * already be set, and takes the scene's light when lit.
 */
public abstract class Sprite3D extends SceneNode
{
    public FigureLayout layout = new FigureLayout();
    public Effect3D effect = new Effect3D();
    public Texture texture;
    public Texture[] frames;
    public boolean visible = true;
    // Render queue 0-3; lower layers are drawn first.
    public int layer;
    public boolean lit = true;

    public Sprite3D(World world)
    {
        super(world);
        this.typeFlags |= 2;
        SceneRenderer scene = this.world.getScene();
        scene.addRenderable(this);

        if (scene.light != null)
        {
            this.effect.setLight(scene.light.light);
        }
    }

    public void remove()
    {
        if (this.world.getScene() != null)
        {
            this.world.getScene().removeRenderable(this);
        }

        super.remove();
    }

    public abstract void render(Graphics3D graphics3D, int x, int y);
}
