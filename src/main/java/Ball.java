/**
 * The ball model. ballIndex picks a ball from GameData; its image (ConcreteApplication.texturePaths)
 * is loaded only while the ball is active.
 */
public class Ball extends FigureNode
{
    public int ballIndex = -1;
    public boolean active;
    // The image loaded while active, or null.
    public String texturePath;

    public Ball(World world)
    {
        super(world);
        try
        {
            this.setFigure("/ball-mascot");
        }
        catch (RuntimeException e)
        {
            this.remove();
            throw e;
        }
    }

    /**
     * Indices outside GameData's entries, -1 included, show the model without an image.
     */
    public void setBallIndex(int index)
    {
        if (index == this.ballIndex)
        {
            return;
        }

        boolean wasActive = this.active;
        this.deactivate();
        this.ballIndex = index;

        if (wasActive)
        {
            this.activate();
        }
    }

    public int getBallIndex()
    {
        return this.ballIndex;
    }

    public void activate()
    {
        if (this.active)
        {
            return;
        }

        this.active = true;

        if (this.ballIndex >= 0 && this.ballIndex < GameData.ballCount)
        {
            this.texturePath = ConcreteApplication.texturePaths[GameData.ballImages[this.ballIndex]];

            try
            {
                this.texture = this.world.loadTexture(this.texturePath);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void deactivate()
    {
        if (!this.active)
        {
            return;
        }

        this.active = false;
        this.texture = null;

        if (this.texturePath != null)
        {
            this.world.unloadTexture(this.texturePath);
            this.texturePath = null;
        }
    }
}
