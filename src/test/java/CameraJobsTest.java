import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Camera motion's jobs from the main menu (Phone): its settings, the camera question and the
 * preparing-camera screen's Back. The throw by the swing is GameJobsTest's.
 */
public class CameraJobsTest {

    @Before
    public void setUp() {
        Phone.home();
        GameData.tutorialsOn = false;
        GameData.cameraMotionOn = GameData.cameraPromptOn = false;
    }

    @After
    public void tearDown() {
        GameData.cameraMotionOn = GameData.cameraPromptOn = false;
        GameData.save();
    }

    static SpriteState setting(int i) {
        return (SpriteState) ((Screen2) Phone.app.getCurrentScreen()).getWidget(i);
    }

    @Test
    public void settingsAreStoredAndReadBackOnTheNextStart() throws Exception {
        MenuJobsTest.menu(3);
        assertEquals(21, Phone.screen());
        assertEquals("Camera Motion", setting(8).getLabel());
        assertEquals("Camera Motion Prompt", setting(9).getLabel());
        Phone.press(Phone.DOWN, 8);
        Phone.press(Phone.FIRE); // Camera Motion: Off -> On
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Camera Motion Prompt: Off -> On
        Phone.press(Phone.SOFT_RIGHT); // Back: stored
        assertEquals(5, Phone.screen());
        ConcreteApplication app = Phone.app;
        Phone.press(Phone.SOFT_RIGHT); // Exit
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.SOFT_LEFT); // Yes
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == app; i++) {
            Thread.sleep(10);
        }
        GameData.cameraMotionOn = GameData.cameraPromptOn = false;
        Phone.restart();
        assertTrue(GameData.cameraMotionOn && GameData.cameraPromptOn);
        Phone.home();
        MenuJobsTest.menu(3);
        assertEquals(0, setting(8).getSelectedIndex());
        assertEquals(0, setting(9).getSelectedIndex());
        Phone.press(Phone.SOFT_RIGHT);
    }

    /** Single game from the main menu with the prompt on, up to the camera question (75). */
    static void toQuestion() {
        MenuJobsTest.noGame();
        Phone.home();
        MenuJobsTest.menu(0);
        Phone.press(Phone.FIRE); // Single Game
        assertEquals(75, Phone.screen());
    }

    @Test
    public void newGameAsksTheCameraQuestion() {
        GameData.cameraPromptOn = GameData.tutorialsOn = true;
        toQuestion();
        Phone.press(Phone.SOFT_LEFT); // Yes
        assertTrue(GameData.cameraMotionOn);
        Phone.press(Phone.SOFT_LEFT); // Bowl
        assertEquals(76, Phone.screen()); // the camera's how-to pages
        toQuestion();
        Phone.press(Phone.SOFT_RIGHT); // No
        assertFalse(GameData.cameraMotionOn);
        Phone.press(Phone.SOFT_LEFT); // Bowl
        assertEquals(74, Phone.screen()); // the keys' how-to page
        Phone.press(Phone.SOFT_RIGHT); // Done
        MenuJobsTest.intoGame();
        GameJobsTest.tick(1);
        Phone.press(Phone.FIRE); // the position
        assertEquals(BowlingScreen.ANGLE, GameJobsTest.game().state);
    }

    @Test
    public void backOnThePreparingScreenResetsTheCamera() {
        GameData.cameraMotionOn = true;
        Session camera = Phone.app.camera;
        GameJobsTest.newGame(0, new int[] { 0 }, 0);
        Phone.press(Phone.FIRE); // the position
        camera.setSleepTimes(200, 1000); // a camera slow to give pictures
        try {
            Phone.press(Phone.FIRE);
            assertEquals(77, Phone.screen());
            Phone.press(Phone.SOFT_RIGHT); // Back
            assertEquals(64, Phone.screen());
            Phone.sleep(1500);
            assertFalse(camera.isReady()); // it stopped watching
            assertEquals(64, Phone.screen());
        } finally {
            camera.setSleepTimes(200, 325);
        }
    }
}
