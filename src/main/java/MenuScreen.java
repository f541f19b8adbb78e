import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Represents a screen to display menus.
 */
public class MenuScreen extends Screen
{
    public Game               game;
    
    /**
     * Constructor
     */
    public MenuScreen(Game game)
    {
        super((byte) 4);
        
        this.game = game;
        
        // Add a command to invoke the menu.
        setCommand(new Command("Menu", Command.EXIT, 1));

        // Move screen contents down to make room for title.
        getUi().contentOffset = 20;
    }

    /**
     * Paint the screen.
     */
    public void paint(Graphics g)
    {
        // Render game world in background.
        game.paintGame(g);
    }

    /**
     * Handle key press, release and tick events.
     * @return true if event handled
     */   
    public boolean handleKey(byte type, int key, int digit)
    {
        // The base screen gets the first chance at every event.
        if (super.handleKey(type, key, digit)) {
            return true;
        }

        // Press, release and type 2 events all go to the game and count as handled. Any other type
        // falls through unhandled.
        if (type == 1) {
            game.handleKeyPress(key);
            return true;
        }
        if (type == 3) {
            game.handleKeyRelease(key);
            return true;
        }
        if (type == 2) {
            game.handleSelect(key);
            // Only type 2 events repaint here.
            repaint();
            return true;
        }
        return false;
    }

    /**
     * Hook to handle onShow notifications.
     */
    public void onShow()
    {
        // The game runs only while this screen is shown; onHide pauses it again.
        game.resume();
    }

    /**
     * Hook to handle onHide notifications.
     */
    public void onHide()
    {
        game.pause();
    }
}
