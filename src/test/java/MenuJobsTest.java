/*
 * Drives the MIDlet's menus through Phone's simulated keys and checks both the screen id reached
 * and the GameData statics or stored records behind it. Phone starts the MIDlet once per JVM, so
 * the app, the GameData statics and the in-memory record store carry over from test to test. Each
 * test therefore starts from the main menu (screen 5) and sets or restores the values it depends
 * on. The static helpers menu, intoGame, noGame and chooseBall are also used by the game tests to
 * reach a lane.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.AlertType;

import org.junit.Before;
import org.junit.Test;

/**
 * The menu jobs of ConcreteApplication, run from the main menu with the phone's keys (Phone).
 * Soft keys: a positive command is on the left, BACK/CANCEL/EXIT on the right.
 */
public class MenuJobsTest {
    /**
     * The running MIDlet; Phone.home returns the cached instance, so every test sees the same
     * object.
     */
    ConcreteApplication app;

    @Before
    public void toMainMenu() {
        // Shows the main menu even if an earlier test left a game, form or alert on screen.
        app = Phone.home();
        assertEquals(5, Phone.screen());
    }

    /**
     * After the runnable finishes on the event thread, waits for the screen to be drawn, because
     * keys sent before the drawing are ignored.
     */
    static void run(Runnable r) {
        Phone.run(r);
        Phone.waitPainted();
    }

    /** Opens main menu item i. */
    static void menu(int item) {
        // Seven UP presses come first so the DOWN count starts at the top item, not at whatever an
        // earlier test left selected.
        Phone.press(Phone.UP, 7);
        Phone.press(Phone.DOWN, item);
        Phone.press(Phone.FIRE);
    }

    /** A started game asks for its ball (72) first: take the selected one. */
    static void intoGame() {
        // The ball chooser is optional here: if it does not appear within 2 s the test goes on,
        // but the lane (40) must still appear.
        if (Phone.waitScreen(72, 2000)) {
            Phone.press(Phone.FIRE);
        }
        assertTrue(Phone.waitScreen(40, 2000));
    }

    /**
     * Clears the held game on the event thread, so main menu item 0 opens the game types (51)
     * instead of Resume/New (7), and Edit in the ball menu skips its question (66).
     */
    static void noGame() {
        run(new Runnable() {
            public void run() {
                Phone.app.gameState = null;
            }
        });
    }

    /**
     * Throws ClassCastException if the current screen is not a Screen2.
     */
    Screen2 current() {
        return (Screen2) app.getCurrentScreen();
    }

    @Test
    public void startThroughTheSoundPrompt() {
        // Phone.waitStart records each screen id seen during start-up; the start must pass 1, 2
        // and 3 before the sound prompt (23). Math.min keeps substring from failing on a shorter
        // path.
        assertEquals("1 2 3 23", Phone.startPath.substring(0, Math.min(8, Phone.startPath.length())));
        Phone.show(23);
        Phone.press(Phone.SOFT_LEFT); // Yes
        assertEquals(5, Phone.screen());
        // The flag is set to the opposite value before load, so the assertion proves the answer
        // was stored, not just kept in memory.
        GameData.soundOn = false;
        GameData.load();
        assertTrue(GameData.soundOn);
        Phone.show(23);
        Phone.press(Phone.SOFT_RIGHT); // No
        assertEquals(5, Phone.screen());
        GameData.soundOn = true;
        GameData.load();
        assertFalse(GameData.soundOn);
        // Sound goes back on and is saved, so later tests and restarts begin with sound enabled.
        GameData.soundOn = true;
        GameData.save();
    }

    @Test
    public void aFontImageOfWhole128ByteBlocksLoadsTinted() throws Exception {
        // imageFileNames is a shared static, so the finally block puts entry 8 back even when the
        // constructor throws.
        String small = BowlingCanvas.imageFileNames[8];
        BowlingCanvas.imageFileNames[8] = "font_256.png"; // font_small.png and a 146-byte comment
        try {
            BitmapFont font = new BitmapFont((byte) 8, new byte[] { 5 }, 8, 7, 0, 0, 3, "a");
            font.setColor(2);
            // The tinted page is private; reflection checks that setColor built it from the
            // swapped image.
            Field page = BitmapFont.class.getDeclaredField("pageImage");
            page.setAccessible(true);
            assertNotNull(page.get(font));
        } finally {
            BowlingCanvas.imageFileNames[8] = small;
        }
    }

    @Test
    public void exit() throws Exception {
        Phone.press(Phone.SOFT_RIGHT); // Exit
        assertEquals(24, Phone.screen());
        Phone.press(Phone.SOFT_RIGHT); // No
        assertEquals(5, Phone.screen());
        // Only keyPressed is sent here, not press(), because press() would then wait for a drawn
        // screen, and Yes ends the MIDlet.
        Phone.press(Phone.SOFT_RIGHT);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.SOFT_LEFT); // Yes
        // Polls for up to 200 × 10 ms until the emulator's current MIDlet is no longer this app.
        for (int i = 0; i < 200 && org.microemu.MIDletBridge.getCurrentMIDlet() == app; i++) {
            Thread.sleep(10);
        }
        assertTrue("the MIDlet ended", org.microemu.MIDletBridge.getCurrentMIDlet() != app);
        // Starts a fresh MIDlet for the tests that follow; the in-memory record store keeps what
        // was saved.
        Phone.restart();
    }

    @Test
    public void settingsAreStoredAndReadBack() {
        // Known starting values give each key a known result: Medium goes to Hard, each LEFT
        // lowers a volume by 10 (100 → 90, 100 → 80 with two presses), and each FIRE turns a flag
        // Off.
        GameData.proAimError = 150;
        GameData.tutorialsOn = GameData.soundOn = GameData.musicOn = GameData.soundPromptOn = GameData.vibrationOn = true;
        GameData.soundVolume = GameData.musicVolume = 100;
        menu(3);
        assertEquals(21, Phone.screen());
        Phone.press(Phone.FIRE); // difficulty Medium -> Hard
        for (int i = 0; i < 4; i++) { // tutorials, sound, music, sound prompt: On -> Off
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT); // sound volume 90
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT, 2); // music volume 80
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // vibration Off
        Phone.press(Phone.SOFT_RIGHT); // Back
        assertEquals(5, Phone.screen());
        // The opposite values are written before load, so each assertion below can only pass if
        // the value was read from storage.
        GameData.proAimError = 0;
        GameData.tutorialsOn = GameData.soundOn = GameData.musicOn = GameData.soundPromptOn = GameData.vibrationOn = true;
        GameData.soundVolume = GameData.musicVolume = 0;
        GameData.load();
        // Hard is stored as proAimError 75 and sweepPeriod 1200; setUp in the game tests sets
        // sweepPeriod again itself.
        assertEquals(75, GameData.proAimError);
        assertEquals(1200, GameData.sweepPeriod);
        assertFalse(GameData.tutorialsOn || GameData.soundOn || GameData.musicOn || GameData.soundPromptOn || GameData.vibrationOn);
        assertEquals(90, GameData.soundVolume);
        assertEquals(80, GameData.musicVolume);
        menu(3); // the next visit shows the stored values
        // The form is rebuilt from the stored values: index 2 on widget 0 is Hard, and slider 6
        // holds music volume 80.
        assertEquals(2, ((SpriteState) current().getWidget(0)).getSelectedIndex());
        assertEquals(1, ((SpriteState) current().getWidget(2)).getSelectedIndex());
        assertEquals(80, ((Slider) current().getWidget(6)).getValue());
        Phone.press(Phone.SOFT_RIGHT);
        // The flags go back on and are saved, because a later start reads the record store, not
        // these statics.
        GameData.tutorialsOn = GameData.soundOn = GameData.musicOn = GameData.soundPromptOn = GameData.vibrationOn = true;
        GameData.save();
    }

    @Test
    public void instructionTopics() {
        // Help has eight topics. Each FIRE opens screen 22 for helpTopic equal to the list index,
        // and Back returns with the same row selected, so one DOWN moves to the next topic.
        menu(5);
        assertEquals(6, Phone.screen());
        for (int topic = 0; topic < 8; topic++) {
            Phone.press(Phone.FIRE);
            assertEquals(22, Phone.screen());
            assertEquals(topic, ConcreteApplication.helpTopic);
            assertNotNull(((TextItem) current().getWidget(0)).getText());
            Phone.press(Phone.SOFT_RIGHT); // Back
            assertEquals(6, Phone.screen());
            assertEquals(topic, ((ListScreen) current()).getSelectedIndex());
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, Phone.screen());
    }

    @Test
    public void about() {
        menu(6);
        assertEquals(20, Phone.screen());
        ScrollList about = (ScrollList) current();
        assertEquals(6, about.getWidgetCount());
        // Widgets 2 and 4 must hold the images loadImage returns for indexes 4 and 14.
        assertEquals(ConcreteApplication.gameView.loadImage(4), ((ImageItem) about.getWidget(2)).getImage());
        assertEquals(ConcreteApplication.gameView.loadImage(14), ((ImageItem) about.getWidget(4)).getImage());
        Phone.press(Phone.DOWN, 3);
        assertTrue("the text scrolls", about.scrollOffset > 0);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, Phone.screen());
    }

    @Test
    public void highScoreTables() {
        for (int table = 0; table < 3; table++) {
            // Done returns to the main menu, so each table has to be opened again. Table t shows
            // screen 57 + t: tables 0, 1 and 2 give 57, 58 and 59.
            menu(4);
            assertEquals(56, Phone.screen());
            Phone.press(Phone.DOWN, table);
            Phone.press(Phone.FIRE);
            assertEquals(57 + table, Phone.screen()); // drawn: waitPainted passed
            Phone.press(Phone.SOFT_RIGHT); // Done
            assertEquals(5, Phone.screen());
        }
    }

    @Test
    public void editABall() {
        // A held game makes Edit ask first (66); it is built on the event thread like the MIDlet's
        // own.
        run(new Runnable() {
            public void run() {
                app.gameState = new BowlingScreen();
            }
        });
        GameData.unlocks = 1; // unlocks the Special row with one ability
        menu(2);
        assertEquals(65, Phone.screen());
        // The ball the list selects on entry, whose stored fields are checked after Save.
        int ball = app.ballList.getSelection();
        Phone.press(Phone.SOFT_LEFT); // Edit with a game held
        assertEquals(66, Phone.screen());
        Phone.press(Phone.SOFT_RIGHT); // No: back to the menu
        assertEquals(5, Phone.screen());
        menu(2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT); // Yes: the game is dropped
        assertNull(app.gameState);
        assertEquals(67, Phone.screen());
        Phone.press(Phone.FIRE); // Name
        assertEquals(68, Phone.screen());
        // Twelve CLEAR presses empty the name field. In the multi-tap input "22" gives "b", and
        // RIGHT ends that letter so that "3" starts a new one, "d": the name becomes "bd".
        Phone.press(Phone.CLEAR, 12);
        Phone.type("22");
        Phone.press(Phone.RIGHT);
        Phone.type("3");
        Phone.press(Phone.SOFT_RIGHT); // Done
        assertEquals(67, Phone.screen());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Weight
        assertEquals(69, Phone.screen());
        Phone.press(Phone.CLEAR, 3);
        // Typed weight 20 leaves ballWeight at 16, and the text "a" below is not a number, so the
        // weight stays 16.
        Phone.type("2222000"); // "20"
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(16, app.ballWeight);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.CLEAR, 3);
        Phone.type("2"); // "a" keeps the weight
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(16, app.ballWeight);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Image
        assertEquals(70, Phone.screen());
        int image = app.ballImage;
        // One RIGHT moves the image index up by one and the Special choice to 1, as the stored
        // values checked below show.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Special
        assertEquals(71, Phone.screen());
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(67, Phone.screen());
        Phone.press(Phone.SOFT_LEFT); // Save
        assertEquals(65, Phone.screen());
        // The fields are zeroed before load, so the assertions prove Save wrote them to the record
        // store.
        GameData.ballNames[ball] = null;
        GameData.ballWeights[ball] = GameData.ballImages[ball] = GameData.ballSpecials[ball] = 0;
        GameData.load();
        assertEquals("bd", GameData.ballNames[ball]);
        assertEquals(16, GameData.ballWeights[ball]);
        assertEquals(image + 1, GameData.ballImages[ball]);
        assertEquals(1, GameData.ballSpecials[ball]);
        // No game is held now, so Edit goes straight to the edit form (67). Cancel must leave the
        // stored name "bd" untouched.
        Phone.press(Phone.SOFT_LEFT); // Edit, then Cancel drops the change
        Phone.press(Phone.FIRE);
        Phone.type("2");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT); // Cancel
        assertEquals(65, Phone.screen());
        assertEquals("bd", GameData.ballNames[ball]);
        GameData.unlocks = 0;
    }

    @Test
    public void newBallFromTheEmptySelection() throws Exception {
        noGame();
        menu(2);
        int count = GameData.ballCount;
        // Each LEFT is given 700 ms before the selection is checked again. Selection −1 is the
        // empty slot, and nine steps is the limit.
        for (int i = 0; i < 9 && app.ballList.getSelection() != -1; i++) { // left steps down to the empty slot
            Phone.press(Phone.LEFT);
            Thread.sleep(700);
        }
        // Edit on the empty slot builds a new ball, and Save appends it at index count.
        Phone.press(Phone.SOFT_LEFT); // Edit
        assertEquals(67, Phone.screen());
        Phone.press(Phone.SOFT_LEFT); // Save
        assertEquals(count + 1, GameData.ballCount);
        // The count is cleared before load, so the new count and the defaults ("New Ball", weight
        // 10) must come from storage.
        GameData.setBallCount(0);
        GameData.load();
        assertEquals(count + 1, GameData.ballCount);
        assertEquals("New Ball", GameData.ballNames[count]);
        assertEquals(10, GameData.ballWeights[count]);
    }

    /** Single game through the setup form and the how-to page to the game and its pause menu. */
    @Test
    public void singleGameAndPauseMenu() {
        // Tutorials on puts the how-to page (74) between Bowl and the ball chooser. Camera options
        // off keep the camera notice (77) out of the way.
        GameData.tutorialsOn = true;
        GameData.specialBallsAllowed = true;
        GameData.cameraMotionOn = GameData.cameraPromptOn = false;
        noGame();
        menu(0);
        assertEquals(51, Phone.screen());
        Phone.press(Phone.FIRE); // Single Game
        assertEquals(64, Phone.screen());
        Phone.press(Phone.RIGHT); // opponent 1
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT, 2); // oil pattern 2
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT); // location 1
        Phone.press(Phone.SOFT_LEFT); // Bowl
        assertEquals(1, GameData.opponent);
        assertEquals(2, GameData.laneType);
        assertEquals(1, GameData.location);
        // Single Game is game type 5.
        assertEquals(5, GameData.gameType);
        assertEquals(74, Phone.screen());
        Phone.press(Phone.SOFT_RIGHT); // Done
        intoGame();
        // The lane's right soft key opens the pause menu (44), whose first item resumes through
        // the chooser again.
        Phone.press(Phone.SOFT_RIGHT); // Menu
        assertEquals(44, Phone.screen());
        Phone.press(Phone.FIRE); // Resume Game
        intoGame();
    }

    @Test
    public void resumeOrNewAndTheOverwriteQuestion() {
        GameData.cameraPromptOn = false;
        // With a game held, main menu item 0 opens Resume/New (7) instead of the game types.
        run(new Runnable() {
            public void run() {
                app.gameState = new BowlingScreen();
            }
        });
        menu(0);
        assertEquals(7, Phone.screen());
        Phone.press(Phone.FIRE); // Resume Game
        intoGame();
        // Menu, then the pause menu's right soft key, which saves the game and returns to the main
        // menu.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        menu(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // New Game
        // New Game over a held game asks first (25). No returns to screen 7 with New Game still
        // selected, so FIRE asks again.
        assertEquals(25, Phone.screen());
        Phone.press(Phone.SOFT_RIGHT); // No
        assertEquals(7, Phone.screen());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT); // Yes
        assertEquals(51, Phone.screen());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Tournament: round 1's picks are locked
        assertEquals(64, Phone.screen());
        assertEquals(9, GameData.gameType);
        OptionMenu form = (OptionMenu) current();
        byte opponent = form.values[0];
        // In round 1 of a tournament (game type 9) the opponent is fixed: RIGHT leaves values[0]
        // at roundOpponents[0].
        Phone.press(Phone.RIGHT);
        assertEquals(opponent, form.values[0]);
        assertEquals(GameData.roundOpponents[0], opponent);
    }

    @Test
    public void multiplayer() {
        GameData.tutorialsOn = false;
        noGame();
        menu(1);
        assertEquals(52, Phone.screen());
        Phone.press(Phone.FIRE); // Shared Device
        assertEquals(53, Phone.screen());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Spare Challenge
        assertEquals(64, Phone.screen());
        // Shared-device Spare Challenge is 2 | 32 | 16 = 50, the value the game tests also expect.
        assertEquals(2 | 32 | 16, GameData.gameType);
        Phone.press(Phone.SOFT_LEFT); // Bowl, tutorials off
        intoGame();
        GameData.tutorialsOn = true;
    }

    /** A finished game with these totals in frame 10, shown on the scorecard (60), then Continue. */
    void scorecard(final int gameType, final int level, final int total, final int opponentTotal) {
        // Game type and level are set before the BowlingScreen is built, on the event thread.
        // frameScores[0][9] and [1][9] are the two final totals.
        GameData.gameType = gameType;
        GameData.level = (byte) level;
        run(new Runnable() {
            public void run() {
                app.gameState = new BowlingScreen();
                app.gameState.frameScores[0][9] = total;
                app.gameState.frameScores[1][9] = opponentTotal;
            }
        });
        Phone.show(60);
        Phone.press(Phone.SOFT_RIGHT); // Continue
    }

    @Test
    public void afterAGame() {
        // Tournament score, unlocks and the untold-unlocks count start at zero, so the win below
        // unlocks one ability and is shown as an alert (42).
        GameData.tournamentScore = GameData.unlocks = ConcreteApplication.newUnlocks = 0;
        // Winning 150 to 100 in round 0: after the alert's Ok the setup form (64) comes for level
        // 1, with 150 added to the tournament score.
        scorecard(9, 0, 150, 100); // tournament win: an ability unlocked, then the next round
        assertEquals(42, Phone.screen());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(64, Phone.screen());
        assertEquals(1, GameData.level);
        assertEquals(150, GameData.tournamentScore);
        // A tie is not a win: the same level is played again, with no alert.
        scorecard(9, 1, 120, 120); // tie: the round again
        assertEquals(64, Phone.screen());
        assertEquals(1, GameData.level);
        scorecard(9, 5, 200, 100); // last round won: the summary
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(61, Phone.screen());
        GameData.tournamentScore = GameData.unlocks = 0;
        // The table's entries 5 to 9 become 150, 140, 130, 120 and 110.
        for (int i = 5; i < 10; i++) {
            GameData.highScores[i] = 200 - 10 * i;
        }
        // A loss at 145 shows the summary (62), then the initials entry (63). 145 falls between
        // 150 and 140, so it goes in at index 6 and 140 moves down to index 7.
        scorecard(9, 2, 145, 160); // lost: summary, then initials for the total
        assertEquals(62, Phone.screen());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(63, Phone.screen());
        Phone.type("2");
        Phone.press(Phone.SOFT_RIGHT); // Done
        assertEquals(58, Phone.screen());
        assertEquals(145, GameData.highScores[6]);
        assertEquals("a", GameData.highScoreInitials[6]);
        assertEquals(140, GameData.highScores[7]);
        // A single game at 0 does not reach the table, so Continue goes straight to the main menu.
        scorecard(5, 0, 0, 0); // single game below the table: main menu
        assertEquals(5, Phone.screen());
    }

    /**
     * Expects the wanted ball to be one RIGHT from the current choice. The selection changes only
     * after a while, so it is polled for up to 100 × 20 ms before FIRE.
     */
    static void chooseBall(int ball) throws Exception {
        assertTrue(Phone.waitScreen(72, 2000)); // the game asks for its ball
        Phone.press(Phone.RIGHT);
        for (int i = 0; i < 100 && Phone.app.ballList.getSelection() != ball; i++) {
            Thread.sleep(20);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void ballChooserAndInvalidBall() throws Exception {
        GameData.gameType = 9; // tournament
        GameData.level = 0;
        // With special balls off, ball 1's special 2 makes it invalid for this tournament:
        // choosing it shows screen 73.
        GameData.specialBallsAllowed = false;
        GameData.chosenBall = 0;
        GameData.ballSpecials[1] = 2;
        run(new Runnable() {
            public void run() {
                Phone.app.startGame(false);
            }
        });
        chooseBall(1);
        assertEquals(73, Phone.screen());
        Phone.press(Phone.SOFT_RIGHT); // Back
        assertEquals(72, Phone.screen());
        // FIRE chooses the invalid ball again, and the left soft key then leaves for the main menu
        // with the game saved.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT); // Menu: the game is saved
        assertEquals(5, Phone.screen());
        // Without its special, ball 1 is valid: it reaches the lane and becomes chosenBall.
        GameData.ballSpecials[1] = 0;
        run(new Runnable() {
            public void run() {
                Phone.app.startGame(true);
            }
        });
        chooseBall(1);
        assertTrue(Phone.waitScreen(40, 2000));
        assertEquals(1, GameData.chosenBall);
        GameData.specialBallsAllowed = true;
    }

    @Test
    public void alert() {
        // Selecting row 1 first checks that closing the alert returns to the main menu with that
        // row still selected.
        Phone.press(Phone.UP, 7);
        Phone.press(Phone.DOWN);
        run(new Runnable() {
            public void run() {
                app.showAlert("Note", "Something to say", AlertType.INFO);
            }
        });
        assertEquals(42, Phone.screen());
        assertEquals("Something to say", ((TextItem) current().getWidget(0)).getText());
        Phone.press(Phone.SOFT_LEFT); // Ok
        assertEquals(5, Phone.screen());
        assertEquals(1, ((ListScreen) current()).getSelectedIndex());
    }

    static int pendingSound() throws Exception {
        // Reads the private static pendingSound slot; the asserts below treat −1 as nothing
        // queued.
        Field f = BowlingCanvas.class.getDeclaredField("pendingSound");
        f.setAccessible(true);
        return f.getByte(null);
    }

    @Test
    public void soundMusicAndVibrationFollowTheSettings() throws Exception {
        BowlingCanvas canvas = ConcreteApplication.gameView;
        canvas.stopMusic(); // requests stay queued while the sound thread is stopped
        // With sound off, no request is queued.
        GameData.soundOn = false;
        canvas.playSound((byte) 1, 1);
        assertEquals(-1, pendingSound());
        GameData.soundOn = true;
        GameData.musicOn = false; // music off
        // With music off, id 0 (priority −2) is not queued, while sound 1 is. Once music is on, 0
        // takes the single slot in place of 1.
        canvas.playSound((byte) 0, -2);
        assertEquals(-1, pendingSound());
        canvas.playSound((byte) 1, 1);
        assertEquals(1, pendingSound());
        GameData.musicOn = true;
        canvas.playSound((byte) 0, -2);
        assertEquals(0, pendingSound());
        // The sound thread is started again so that later tests have sound.
        canvas.startSoundThread();
        int vibrations = Phone.Device.vibrations;
        // Phone.Device counts vibrate calls; only the call made with vibration on reaches it.
        GameData.vibrationOn = false;
        canvas.vibrate(100);
        assertEquals(vibrations, Phone.Device.vibrations);
        GameData.vibrationOn = true;
        canvas.vibrate(100);
        assertEquals(vibrations + 1, Phone.Device.vibrations);
    }
}
