import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
     * Game screen that renders the game scene.
     */
public class GameScreen extends Screen2
{
    /**
         * Reference to the game instance.
         */
    public BowlingScreen game;

    /**
         * Creates the game screen.
         *
         * @param game game instance
         */
    public GameScreen(BowlingScreen game)
    {
        super((byte)4);
        this.game = game;
        this.setCommand(new Command("Menu", Command.EXIT, 1));
        this.getRenderer().frameIntervalMs = 20;
    }

    /**
         * Renders the game scene.
         *
         * @param g graphics context
         */
    @Override
    public void paint(Graphics g)
    {
        this.game.drawScene(g);
    }

    /**
         * Handles key events.
         */
    @Override
    public boolean handleKey(byte type, int key, int digit)
    {
        if (super.handleKey(type, key, digit))
        {
            return true;
        }

        if (type == 1)
        {
            this.game.onKeyPressed(key);
            return true;
        }

        if (type == 3)
        {
            this.game.onKeyReleased(key);
            return true;
        }

        if (type == 2)
        {
            this.game.update(key);
            this.repaint();
            return true;
        }

        return false;
    }

    /**
         * Resumes the game on screen enter.
         */
    @Override
    public void onEnter()
    {
        this.game.resume();
    }

    /**
         * Pauses the game on screen exit.
         */
    @Override
    public void onExit()
    {
        this.game.pause();
    }
}
