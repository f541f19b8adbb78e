import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * What a player earns (GameData.unlocks): a ball ability for a tournament round won, the Turkey and
 * Hambone images for three and four strikes in a row; told when the scorecard is left, kept with
 * the settings. Run from the main menu with the phone's keys, as GameJobsTest runs the lane.
 */
public class UnlockJobsTest {
    GameJobsTest lane = new GameJobsTest();

    @Before
    public void setUp() {
        lane.setUp();
        GameData.unlocks = 0;
    }

    @After
    public void tearDown() {
        lane.restoreBalls();
        GameData.unlocks = 0;
        GameData.save();
    }

    static String alert() {
        assertEquals(42, Phone.screen());
        return ((TextItem) ((Screen2) Phone.app.getCurrentScreen()).getWidget(0)).getText();
    }

    /** Strikes to the end of the game: each ball from 60 mm right of the middle into the pocket. */
    static void strikeOut() {
        GameJobsTest.hold(Phone.RIGHT, 6);
        GameJobsTest.playOut(19);
    }

    /** Bowling Balls, Edit of the selected ball: the edit form (67). */
    static void editBall() {
        Phone.home();
        MenuJobsTest.menu(2);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(67, Phone.screen());
    }

    /** Gives the selected ball the n-th ability offered in the Special form (71) and saves it. */
    static int giveAbility(int n) {
        editBall();
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE); // Special
        assertEquals(71, Phone.screen());
        Phone.press(Phone.RIGHT, n);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT); // Save
        return Phone.app.ballList.getSelection();
    }

    @Test
    public void aTournamentRoundWonUnlocksTheFirstAbility() {
        GameData.tournamentScore = 0;
        GameJobsTest.newGame(0, new int[] { 1 }, 0);
        strikeOut();
        Phone.press(Phone.SOFT_RIGHT); // Continue
        assertTrue(alert().startsWith("Massive"));
        Phone.press(Phone.SOFT_LEFT); // Ok
        assertEquals(64, Phone.screen()); // round 2's setup
        assertEquals(1, GameData.level);
        editBall();
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE); // the Special row is there
        assertEquals(71, Phone.screen());
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(BowlingScreen.MASSIVE, Phone.app.ballSpecial); // and offers Massive alone
        Phone.press(Phone.SOFT_RIGHT); // Cancel
    }

    @Test
    public void anAbilityGivenToABallActsInASingleGame() {
        GameData.unlocks = 1 << BowlingScreen.BUMPER - 1; // Bumper already unlocked
        int ball = giveAbility(1);
        BowlingScreen g = GameJobsTest.firstBall(ball, Phone.LEFT, 50, 1); // a gutter ball without it
        assertEquals(BowlingScreen.BUMPER, g.special);
        assertFalse(g.inGutter); // bumpers keep it on the lane
        assertTrue(g.ballBody.basePos.y > BowlingScreen.HEAD_PIN_Y);
        GameData.ballSpecials[ball] = 0;
        GameData.save();
    }

    @Test
    public void theSpecialFormStartsAtTheBallsAbility() {
        MenuJobsTest.noGame();
        GameData.unlocks = 1 << BowlingScreen.CATAPULT - 1; // Catapult alone: offered second, after None
        int ball = giveAbility(1);
        assertEquals(BowlingScreen.CATAPULT, GameData.ballSpecials[ball]);
        editBall();
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE); // Special
        Phone.press(Phone.LEFT); // one back from Catapult
        assertEquals(0, Phone.app.ballSpecial);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT); // Cancel
        GameData.ballSpecials[ball] = 0;
        GameData.save();
    }

    @Test
    public void aBallWithAnAbilityIsNoTournamentBall() throws Exception {
        GameData.unlocks = 1 << BowlingScreen.BUMPER - 1;
        int ball = giveAbility(1);
        MenuJobsTest.noGame();
        Phone.home();
        GameData.chosenBall = ball;
        MenuJobsTest.menu(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Tournament
        Phone.press(Phone.SOFT_LEFT); // Bowl
        assertTrue(Phone.waitScreen(72, 2000));
        Phone.press(Phone.FIRE);
        assertEquals(73, Phone.screen()); // Invalid Ball
        Phone.press(Phone.SOFT_RIGHT); // Back
        assertEquals(72, Phone.screen());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT); // Menu: the game is saved
        assertEquals(5, Phone.screen());
        assertTrue(GameData.loadFrom(new BowlingScreen()));
        GameData.specialBallsAllowed = true;
        GameData.ballSpecials[ball] = 0;
        GameData.save();
    }

    @Test
    public void turkeyAndHamboneAreToldOfferedAndKept() throws Exception {
        GameJobsTest.newGame(0, new int[] { 0 }, 0);
        BowlingScreen g = GameJobsTest.game();
        GameJobsTest.hold(Phone.RIGHT, 6);
        for (int i = 0; i < 4; i++) {
            GameJobsTest.throwBall(19, 30);
            for (int t = 0; t < 100 && g.state != BowlingScreen.RESULT; t++) {
                GameJobsTest.tick(10);
            }
            assertEquals(i < 2 ? 1 : i + 2, g.mark); // strike, strike, turkey, hambone
            GameJobsTest.untilReady();
        }
        GameJobsTest.playOut(19);
        Phone.press(Phone.SOFT_RIGHT); // Continue
        assertEquals("Turkey, Hambone", alert());
        Phone.press(Phone.SOFT_LEFT); // Ok
        assertEquals(63, Phone.screen()); // a high score's initials, where Continue leads
        editBall();
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE); // Image
        assertEquals(70, Phone.screen());
        Phone.press(Phone.RIGHT, 12);
        assertEquals(10, ((OptionMenu) Phone.app.getCurrentScreen()).values[0]); // up to Hambone
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT); // Cancel

        Phone.press(Phone.SOFT_RIGHT); // Back
        Phone.press(Phone.SOFT_RIGHT); // Exit
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.SOFT_LEFT); // Yes
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == Phone.app; i++) {
            Thread.sleep(10);
        }
        GameData.unlocks = 0;
        Phone.restart();
        assertEquals(0x180, GameData.unlocks);
    }
}
