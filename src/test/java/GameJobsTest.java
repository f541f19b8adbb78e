import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The lane game's jobs, run from the main menu with the phone's keys (Phone), the canvas's ticks
 * given by the test (20 ms each, as the game screen asks) so that a throw is the same every time.
 */
public class GameJobsTest {
    byte[] specials = new byte[3];
    int[] weights = new int[3];

    @Before
    public void setUp() {
        Phone.start();
        GameData.tutorialsOn = false;
        GameData.sweepPeriod = 1500;
        GameData.cameraPromptOn = GameData.cameraMotionOn = false;
        ConcreteApplication.newUnlocks = 0; // earlier games' unlocks are not told after these
        System.arraycopy(GameData.ballSpecials, 0, specials, 0, 3);
        System.arraycopy(GameData.ballWeights, 0, weights, 0, 3);
        GameData.ballSpecials[0] = GameData.ballSpecials[2] = 0;
        GameData.ballWeights[0] = 10;
        GameData.ballWeights[2] = 16;
    }

    @After
    public void restoreBalls() {
        GameData.cameraMotionOn = false;
        System.arraycopy(specials, 0, GameData.ballSpecials, 0, 3);
        System.arraycopy(weights, 0, GameData.ballWeights, 0, 3);
    }

    static BowlingScreen game() {
        return Phone.app.gameState;
    }

    /** Main menu item, then the items of the menus after it; the setup form's Bowl; ball chooser. */
    static void newGame(int item, int[] path, int ball) {
        Phone.home();
        MenuJobsTest.noGame();
        GameData.chosenBall = ball;
        MenuJobsTest.menu(item);
        for (int i = 0; i < path.length; i++) {
            Phone.press(Phone.DOWN, path[i]);
            Phone.press(Phone.FIRE);
        }
        assertEquals(64, Phone.screen());
        Phone.press(Phone.SOFT_LEFT); // Bowl
        assertTrue(Phone.waitScreen(72, 2000)); // the game asks for its ball
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(40, 2000));
        ConcreteApplication.gameView.frameIntervalMs = 1 << 30; // from now on the test ticks
        tick(1);
    }

    /** n ticks of 20 ms to the game screen, as the canvas's loop sends them. */
    static void tick(final int n) {
        Phone.run(new Runnable() {
            public void run() {
                for (int i = 0; i < n && Phone.app.currentScreenId == 40; i++) {
                    ConcreteApplication.gameView.sendKeyEvent((byte) 2, 20, 0);
                }
            }
        });
    }

    static void hold(int key, int ticks) {
        Phone.waitPainted(); // keys count once the screen is drawn
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        tick(ticks);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Phone.run(null);
    }

    /** One ball: OK at the position, the angle after a ticks, the power after p ticks. */
    static void throwBall(int a, int p) {
        Phone.press(Phone.FIRE);
        tick(a);
        Phone.press(Phone.FIRE);
        tick(p);
        Phone.press(Phone.FIRE);
    }

    /** Ticks until a player's next ball waits for the keys, or the lane's screen has gone. */
    static void untilReady() {
        for (int i = 0; i < 1000 && Phone.screen() == 40; i++) {
            BowlingScreen g = game();
            if (g.state == BowlingScreen.POSITION && !(g.proOpponent && g.player == 1)) {
                return;
            }
            tick(10);
        }
    }

    /** Bowls every ball left with the same throw (the angle after a ticks), to the scorecard (60). */
    static void playOut(int a) {
        for (int i = 0; i < 60 && Phone.screen() == 40; i++) {
            throwBall(a, 30);
            untilReady();
        }
        assertTrue(Phone.waitScreen(60, 2000));
    }

    static void assertFinished(BowlingScreen g, int players) {
        for (int p = 0; p < players; p++) {
            assertEquals(-1, g.nextFrame(p));
            assertTrue(g.frameScores[p][9] >= g.frameScores[p][8]);
        }
    }

    @Test
    public void singleGameAgainstAPro() {
        newGame(0, new int[] { 0 }, 0);
        BowlingScreen g = game();
        assertTrue(g.proOpponent);
        while (g.nextFrame(0) == 0) {
            throwBall(19, 30);
            untilReady();
        }
        assertEquals(0, g.player); // the pro has bowled his frame by himself
        assertEquals(1, g.nextFrame(1));
        playOut(19);
        assertFinished(g, 2);
        assertTrue(g.frameScores[1][9] > 0);
    }

    @Test
    public void tournamentRoundLost() {
        GameData.tournamentScore = 0;
        newGame(0, new int[] { 1 }, 0);
        hold(Phone.LEFT, 50);
        playOut(1); // to the left edge, angled left: gutter balls
        assertEquals(0, game().frameScores[0][9]);
        Phone.press(Phone.SOFT_RIGHT); // Continue
        assertEquals(62, Phone.screen());
        assertEquals(0, GameData.level);
    }

    @Test
    public void spareChallengeOneAndTwoPlayers() {
        newGame(0, new int[] { 2 }, 0);
        BowlingScreen g = game();
        assertEquals(1, g.players);
        assertEquals(g.spareMasks[0], g.standing);
        playOut(19);
        assertFinished(g, 1);
        newGame(1, new int[] { 0, 1 }, 0);
        g = game();
        assertEquals(50, GameData.gameType);
        playOut(19);
        assertFinished(g, 2);
    }

    @Test
    public void twoPlayersShareTheDevice() {
        newGame(1, new int[] { 0, 0 }, 0);
        BowlingScreen g = game();
        assertFalse(g.proOpponent);
        while (g.player == 0) {
            throwBall(19, 30);
            untilReady();
        }
        assertEquals(0, g.nextFrame(1)); // player 2's turn, with the keys
        throwBall(19, 30);
        untilReady();
        assertTrue(g.rollCounts[1] > 0);
        playOut(19);
        assertFinished(g, 2);
    }

    @Test
    public void pauseToggleOilResumeAndMenu() {
        newGame(0, new int[] { 0 }, 0);
        BowlingScreen g = game();
        hold(Phone.RIGHT, 6);
        throwBall(19, 30);
        untilReady();
        assertFalse(Phone.app.ballList.selector.active); // the chooser (72) let go of its ball
        Phone.press(Phone.SOFT_RIGHT); // Menu
        assertEquals(44, Phone.screen());
        assertFalse(g.ball.active); // the game left is paused
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Toggle Oil Pattern
        assertEquals(40, Phone.screen());
        assertFalse(g.oilShown);
        int standing = g.standing;
        int player = g.player;
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT); // Menu: saved
        assertEquals(5, Phone.screen());
        assertTrue(GameData.loadFrom(new BowlingScreen()));
        Phone.press(Phone.UP, 7);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE); // Resume Game
        assertEquals(40, Phone.screen());
        assertEquals(g, game());
        assertEquals(standing, g.standing);
        assertEquals(player, g.player);
        tick(1);
        assertEquals(BowlingScreen.POSITION, g.state);
    }

    /** The first ball of a single game with ball b, from x right of the middle (ticks held). */
    static BowlingScreen firstBall(int b, int key, int held, int angle) {
        newGame(0, new int[] { 0 }, b);
        hold(key, held);
        throwBall(angle, 30);
        BowlingScreen g = game();
        for (int i = 0; i < 100 && g.state == BowlingScreen.ROLLING; i++) {
            tick(10);
        }
        assertEquals(BowlingScreen.RESULT, g.state);
        return g;
    }

    @Test
    public void specialBallAndWeight() {
        BowlingScreen g = firstBall(0, Phone.LEFT, 50, 1); // to the left edge, angled left
        assertTrue(g.inGutter);
        assertEquals(0, g.rolls[0][0]);
        GameData.ballSpecials[0] = BowlingScreen.BUMPER;
        g = firstBall(0, Phone.LEFT, 50, 1);
        assertFalse(g.inGutter);
        assertTrue(g.ballBody.basePos.y > BowlingScreen.HEAD_PIN_Y);
        GameData.ballSpecials[0] = 0;

        // The same throw at the pocket: the pins turn a 10 pound ball further off its line than a
        // 16 pound one.
        g = firstBall(0, Phone.RIGHT, 6, 19);
        assertEquals(BowlingScreen.mm(60), g.aimX);
        int light = g.ballBody.basePos.x - g.aimX;
        int heavy = firstBall(2, Phone.RIGHT, 6, 19).ballBody.basePos.x - g.aimX;
        assertTrue(light > heavy && heavy > 0);
    }

    @Test
    public void cameraMotionThrowsWithTheSwing() {
        GameData.cameraMotionOn = true; // Camera Motion on
        GameData.vibrationOn = true; // Vibration on
        newGame(0, new int[] { 0 }, 0);
        BowlingScreen g = game();
        Phone.press(Phone.FIRE); // the position
        assertEquals(BowlingScreen.SWING, g.state);
        int vibrations = Phone.Device.vibrations;
        Phone.press(Phone.FIRE); // ready to swing: the camera's notice until it gives pictures
        assertEquals(77, Phone.screen());
        assertTrue(Phone.waitScreen(40, 5000));
        for (int i = 0; i < 500 && g.state == BowlingScreen.SWING; i++) {
            tick(1);
            Phone.sleep(10);
        }
        assertEquals(BowlingScreen.ROLLING, g.state); // the stand-in camera swings by itself
        assertTrue(g.power > 0 && g.aimSlope == 0);
        assertTrue(g.flash != 0); // the screen flashed before the swing
        assertTrue(Phone.Device.vibrations > vibrations);
    }
}
