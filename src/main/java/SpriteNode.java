/*
 * Draws a textured sprite as a single Graphics3D primitive whose source rectangle is picked from a
 * frame grid in a cached sprite sheet. The constructor registers the sprite with the scene's
 * sprite list, so SceneRenderer.advanceTime drives frame stepping through frameInterval,
 * targetFrame and removeWhenDone. setSprite must run before anything that reads spriteData, and it
 * resets the animation state.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class SpriteNode extends Sprite3D
{
    /**
     * Vertex, normal and colour arrays for one primitive at the local origin; they are shared by
     * every instance.
     */
    public static final int[] VERTICES =
    {
        0, 0, 0
    };
    public static final int[] NORMALS =
    {
        4096
    };
    public static final int[] COLORS =
    {
        0
    };
    public int command;
    /**
     * Slot 0 holds width, 1 height, 3 to 6 the inclusive left, top, right and bottom of the source
     * rectangle, and 7 a value that setSprite chooses by scaling.
     */
    public int[] spriteParams;
    public TextureSlot spriteData;
    public int frameInterval;
    public int frame;
    public int targetFrame;
    public int frameTimer;
    public boolean removeWhenDone;
    public SceneRenderer scene;

    public SpriteNode(World world)
    {
        super(world);
        this.command = 83890176;
        this.spriteParams = new int[]
        {
            10, 10, 0, 0, 0, 128, 128, 0
        };
        this.typeFlags |= 8;
        // -1 selects free looping in advanceTime rather than stepping toward a target frame.
        this.targetFrame = -1;
        this.scene = world.getScene();
        this.scene.addSprite(this);
    }

    public void remove()
    {
        // Leaving the scene's sprite list first stops advanceTime from stepping a removed sprite.
        if (this.scene != null)
        {
            this.scene.removeSprite(this);
        }

        super.remove();
    }

    public void setSprite(int width, int height, String spriteKey)
    {
        this.spriteData = this.world.getCachedSprite(spriteKey);

        if (this.spriteData == null)
        {
            throw new RuntimeException("Sprite " + spriteKey + " not cached");
        }
        else
        {
            if (this.spriteData.scaled)
            {
                // For a scaled sprite the radius is the half-diagonal, sqrt(halfWidth² +
                // halfHeight²), which SceneRenderer uses for the distance cull; the size is then
                // shifted into renderer units.
                int halfWidth = width >> 1;
                int halfHeight = height >> 1;
                this.radius = Fixed.sqrt((int)((long)halfWidth * (long)halfWidth >> 16) + (int)((long)halfHeight * (long)halfHeight >> 16));
                this.spriteParams[7] = 0;
                int shift = this.world.getScene().shift;
                width >>= shift;
                height >>= shift;
            }
            else
            {
                // Radius zero leaves an unscaled sprite out of the distance cull.
                this.radius = 0;
                this.spriteParams[7] = 3;
            }

            this.spriteParams[0] = width;
            this.spriteParams[1] = height;
            this.texture = this.spriteData.texture;
            this.frame = 0;
            this.frameInterval = 0;
            this.frameTimer = 0;
            this.removeWhenDone = false;
            this.setFrame(0);
        }
    }

    public void setSemiTransparent(boolean enabled, boolean additive)
    {
        // -97 clears bits 32 and 64, so at most one of them is set afterwards.
        this.command &= -97;

        if (enabled)
        {
            if (additive)
            {
                this.command |= 64;
            }
            else
            {
                this.command |= 32;
            }
        }


        this.effect.setSemiTransparentEnabled(enabled);
    }

    public void setColorKeyEnabled(boolean enabled)
    {
        if (enabled)
        {
            this.command |= 16;
        }
        else
        {
            this.command &= -17;
        }
    }

    public void setFrameInterval(int interval)
    {
        this.frameInterval = interval;
    }

    public void setFrame(int frame)
    {
        this.frame = frame;
        this.updateFrameRegion();
    }

    public void setRemoveWhenDone(boolean removeWhenDone)
    {
        this.removeWhenDone = removeWhenDone;
    }

    public final void updateFrameRegion()
    {
        int framesPerRow = this.spriteData.width / this.spriteData.frameWidth;
        // With a 64-wide sheet of 16 by 16 frames there are 4 frames per row; frame 5 with offset
        // 0 gives left 16, top 16, right 31, bottom 31.
        int left = (this.frame + this.spriteData.frameOffset) % framesPerRow * this.spriteData.frameWidth;
        int top = (this.frame + this.spriteData.frameOffset) / framesPerRow * this.spriteData.frameHeight;
        this.spriteParams[3] = left;
        this.spriteParams[4] = top;
        this.spriteParams[5] = left + this.spriteData.frameWidth - 1;
        this.spriteParams[6] = top + this.spriteData.frameHeight - 1;
    }

    public void render(Graphics3D graphics3D, int x, int y)
    {
        // Draws one primitive at the screen center passed in by the renderer, using the layout
        // transform that collectNode set for this frame.
        graphics3D.renderPrimitives(this.texture, x, y, this.layout, this.effect, this.command, 1, VERTICES, NORMALS, this.spriteParams, COLORS);
    }
}
