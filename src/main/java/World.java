import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The 3D renderer: the current scene, the Graphics3D it draws with, and the models, textures and
 * animations loaded by name. A model name opens name.mbac (and name.mtra for its actions), a
 * texture name opens name.bmp; loading fails when the resource is absent.
 */
public class World
{
    public int screenWidth;
    public int screenHeight;
    // true: the view rectangle is given by its corners (SceneRenderer.updateProjection)
    public boolean clipByCorners;
    public SceneRenderer scene;
    public Graphics3D graphics3D;
    public Hashtable figures = new Hashtable();
    public Hashtable actionTables = new Hashtable();
    public Hashtable textures = new Hashtable();
    public Hashtable sprites = new Hashtable();

    public World(int width, int height, boolean clipByCorners)
    {
        this.screenWidth = width;
        this.screenHeight = height;
        this.clipByCorners = clipByCorners;
        this.graphics3D = new Graphics3D();
    }

    public SceneRenderer getScene()
    {
        return this.scene;
    }

    public void setScene(SceneRenderer scene)
    {
        this.scene = scene;
    }

    public Graphics3D getGraphics3D()
    {
        return this.graphics3D;
    }

    public Figure getFigure(String name)
    {
        return (Figure)this.figures.get(name);
    }

    public ActionTable getActionTable(String name)
    {
        return (ActionTable)this.actionTables.get(name);
    }

    public TextureSlot getCachedSprite(String name)
    {
        return (TextureSlot)this.sprites.get(name);
    }

    /**
     * hasActions also loads the model's action table, for FigureNode.startMotion.
     */
    public void loadModel(String name, boolean hasActions) throws IOException
    {
        this.figures.put(name, new Figure(name + ".mbac"));

        if (hasActions)
        {
            this.actionTables.put(name, new ActionTable(name + ".mtra"));
        }
    }

    /**
     * A texture already loaded is returned as it is.
     */
    public Texture loadTexture(String name) throws IOException
    {
        Texture texture = (Texture)this.textures.get(name);

        if (texture == null)
        {
            texture = new Texture(name + ".bmp", true);
            this.textures.put(name, texture);
        }

        return texture;
    }

    /**
     * Frames of frameWidth x frameHeight cut from textureName, a loaded texture of width x height;
     * the animation runs frameCount frames from frameOffset (see TextureSlot and SpriteNode).
     */
    public void loadAnimation(String name, int frameWidth, int frameHeight, int width, int height, int frameOffset, int frameCount, boolean scaled, String textureName)
    {
        Texture texture = (Texture)this.textures.get(textureName);

        if (texture == null)
        {
            throw new RuntimeException("Texture " + textureName + " not cached");
        }

        this.sprites.put(name, new TextureSlot(frameWidth, frameHeight, width, height, frameOffset, frameCount, scaled, texture));
    }

    public void unloadModel(String name)
    {
        this.figures.remove(name);
        this.actionTables.remove(name);
    }

    public void unloadTexture(String name)
    {
        this.textures.remove(name);
    }

    public void unloadAnimation(String name)
    {
        this.sprites.remove(name);
    }

    public void release()
    {
        this.figures.clear();
        this.actionTables.clear();
        this.textures.clear();
        this.sprites.clear();
        this.scene = null;
        this.graphics3D = null;
    }
}
