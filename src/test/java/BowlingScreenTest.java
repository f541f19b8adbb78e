import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class BowlingScreenTest {

    @Before
    public void setUp() {
        GameData.gameType = 34 | 4; // two players sharing the device, single game
        GameData.sweepPeriod = 1500; // the angle and power sweep in 1.5 s (Difficulty: medium)
    }

    /** Downs the first n standing pins. */
    static void roll(BowlingScreen g, int n) {
        int mask = 0;
        for (int i = 0; i < 10 && BowlingScreen.bitCount(mask) < n; i++) {
            mask |= g.standing & 1 << i;
        }
        g.finishRoll(mask);
    }

    @Test
    public void strikesSparesAndRunningTotals() {
        GameData.gameType = 5;
        BowlingScreen g = new BowlingScreen();
        g.players = 1;
        roll(g, 10);          // X
        roll(g, 7); roll(g, 3); // 7/
        roll(g, 4); roll(g, 2); // 42
        assertArrayEquals(new int[] { 20, 34, 40, -1, -1, -1, -1, -1, -1, -1 }, g.frameScores[0]);
        assertEquals(10 | 0xFF0, g.frameRollTotals[0][0]);
        assertEquals(7 | 3 << 4 | 0xF00, g.frameRollTotals[0][1]);
        assertEquals(0x3FF, g.standing);
    }

    @Test
    public void perfectGameAndTenthFrameBonus() {
        BowlingScreen g = new BowlingScreen();
        g.players = 1;
        for (int i = 0; i < 11; i++) {
            roll(g, 10);
        }
        assertFalse(g.gameOver);
        assertEquals(2, g.rollInFrame);
        assertEquals(0x3FF, g.standing); // strike, strike: a fresh rack for the third ball
        roll(g, 10);
        assertTrue(g.gameOver);
        assertEquals(300, g.frameScores[0][9]);
        assertEquals(270, g.frameScores[0][8]);
    }

    @Test
    public void tenthFrameSpareEarnsOneBall() {
        BowlingScreen g = new BowlingScreen();
        g.players = 1;
        for (int i = 0; i < 18; i++) {
            roll(g, 4);
        }
        roll(g, 6);
        roll(g, 4);            // spare in the tenth: one more ball
        assertFalse(g.gameOver);
        roll(g, 5);
        assertTrue(g.gameOver);
        assertEquals(72 + 15, g.frameScores[0][9]);
    }

    @Test
    public void twoPlayersTakeFramesInTurn() {
        BowlingScreen g = new BowlingScreen();
        assertEquals(0, g.player);
        roll(g, 10);           // player 1 strikes: frame over
        assertEquals(1, g.player);
        roll(g, 3);
        assertEquals(1, g.player);
        assertEquals(0x3FF & ~7, g.standing);
        roll(g, 4);
        assertEquals(0, g.player);
        assertEquals(0x3FF, g.standing);
        for (int i = 0; i < 36; i++) {
            roll(g, 0);
        }
        assertTrue(g.gameOver);
        assertEquals(10, g.frameScores[0][9]);
        assertEquals(7, g.frameScores[1][9]);
    }

    @Test
    public void spareChallengeScoresConversions() {
        GameData.gameType = 17;
        BowlingScreen g = new BowlingScreen();
        assertEquals(1, g.players);
        int layout = g.spareMasks[0];
        assertTrue(BowlingScreen.bitCount(layout) <= 2); // frame 1 draws from Single Pin, Sleeper, Easy
        assertEquals(layout, g.standing);
        g.finishRoll(layout);   // converted
        assertEquals(10, g.frameScores[0][0]);
        assertEquals(g.spareMasks[1], g.standing);
        g.finishRoll(0);        // missed
        assertEquals(10, g.frameScores[0][1]);
        assertEquals(0, g.player);
    }

    @Test
    public void savedGameRoundTripMidFrame() {
        BowlingScreen g = new BowlingScreen();
        roll(g, 10);
        roll(g, 6);             // player 2 mid-frame, 4 pins standing
        byte[][] data = new byte[1][2];
        int end = g.writeState(data, 2);
        GameData.gameType = 0;
        BowlingScreen h = new BowlingScreen();
        assertEquals(end, h.readState(data[0], 2));
        assertEquals(38, GameData.gameType);
        assertEquals(1, h.player);
        assertEquals(g.standing, h.standing);
        assertArrayEquals(g.frameRollTotals[1], h.frameRollTotals[1]);
        roll(h, 4);
        roll(h, 0); roll(h, 0); roll(h, 0);
        assertEquals(10, h.frameScores[0][0]);
        assertEquals(10, h.frameScores[1][0]);

        g.gameOver = true;      // a finished game is not offered for resuming
        data = new byte[1][2];
        g.writeState(data, 2);
        assertEquals(-1, new BowlingScreen().readState(data[0], 2));
    }

    /** A game on its own lane (no models loaded), its ball chosen: ball b of 10, 13 or 16 pounds. */
    static BowlingScreen lane(int b, int special) {
        GameData.setBallCount(Math.max(3, GameData.ballCount));
        GameData.ballWeights[b] = 10 + 3 * b;
        GameData.ballSpecials[b] = (byte) special;
        GameData.chosenBall = b;
        BowlingScreen g = new BowlingScreen();
        g.world = new World(176, 220, true);
        g.ballChosen = true;
        g.resume();
        GameData.ballSpecials[b] = 0;
        return g;
    }

    static void ticks(BowlingScreen g, int n) {
        for (int i = 0; i < n; i++) {
            g.update(20);
        }
    }

    @Test
    public void throwControls() {
        BowlingScreen g = lane(1, 0);
        g.onKeyPressed(2);      // left, held
        ticks(g, 100);
        g.onKeyReleased(2);
        assertEquals(-BowlingScreen.LANE_HALF + BowlingScreen.BALL_R, g.aimX);
        ticks(g, 5);
        assertEquals(-BowlingScreen.LANE_HALF + BowlingScreen.BALL_R, g.aimX);
        g.onKeyPressed(8);
        assertEquals(BowlingScreen.ANGLE, g.state);
        ticks(g, 1);
        int left = g.aimSlope;  // the angle sweeps from the left to the right and back
        ticks(g, 37);
        assertTrue(left < 0 && g.aimSlope > -left / 2);
        ticks(g, 37);
        assertTrue(g.aimSlope < left / 2);
        g.onKeyPressed(8);
        ticks(g, 30);
        int power = g.power;
        g.onKeyPressed(8);
        assertEquals(BowlingScreen.ROLLING, g.state);
        assertTrue(power > 0 && g.ballBody.velocity.y > BowlingScreen.mm(4500) && g.ballBody.velocity.x < 0);
        for (int i = 0; i < 8; i++) {
            g.onKeyPressed(5); // spin: more presses, more, up to a limit
        }
        assertEquals(5 * BowlingScreen.mm(700), g.spin);
    }

    @Test
    public void pinsOffTheirSpotsAreCountedAndSwept() {
        BowlingScreen g = lane(1, 0);
        g.pins[0].basePos.x += BowlingScreen.mm(300);
        g.pins[2].basePos.y += BowlingScreen.mm(200);
        g.pins[1].basePos.x += BowlingScreen.mm(20); // wobbled, still standing
        g.state = BowlingScreen.ROLLING;
        g.endRoll();
        assertEquals(2, g.rolls[0][0]);
        assertEquals(0x3FF & ~5, g.standing);
        assertEquals(BowlingScreen.RESULT, g.state);
        ticks(g, 70);
        assertEquals(BowlingScreen.POSITION, g.state);
        assertTrue(g.pins[0].parent != g.physics);
        assertEquals(-BowlingScreen.mm(152), g.pins[1].basePos.x);
        for (int i = 1; i < 10; i++) {
            g.pins[i].basePos.y = 0;
        }
        g.endRoll();
        assertEquals(2, g.mark); // the spare
        assertEquals(2 | 8 << 4 | 0xF00, g.frameRollTotals[0][0]);
    }

    @Test
    public void theProBowlsHisOwnTurn() {
        GameData.gameType = 5;
        BowlingScreen g = lane(1, 0);
        g.finishRoll(0x3FF); // a strike ends the frame: the pro's turn
        assertEquals(1, g.player);
        g.onKeyPressed(8);
        assertEquals(BowlingScreen.POSITION, g.state); // the keys are not his
        for (int i = 0; i < 2000 && g.rollCounts[1] == 0; i++) {
            g.update(20);
        }
        assertEquals(1, g.rollCounts[1]);
        assertEquals(0, g.special);
        for (int i = 0; i < 4000 && (g.player == 1 || g.state != BowlingScreen.POSITION); i++) {
            g.update(20);
        }
        assertEquals(0, g.aimX); // player 1's ball starts where he left it, not at the pro's spot
    }

    @Test
    public void aPocketThrowStrikesAnEdgeThrowLeavesPins() {
        int[] target = { 60, 250 }; // mm right of the head pin: the 1-3 pocket, the 6-10 side
        for (int k = 0; k < 2; k++) {
            BowlingScreen g = lane(1, 0);
            g.aimSlope = Fixed.div(BowlingScreen.mm(target[k]), BowlingScreen.HEAD_PIN_Y - BowlingScreen.START_Y);
            g.power = 65536;
            g.throwBall();
            for (int i = 0; i < 1000 && g.rollCounts[0] == 0; i++) {
                g.update(20);
            }
            assertTrue(k == 0 ? g.mark == 1 : g.rolls[0][0] < 10);
        }
    }

    @Test
    public void splitsAreLeavesInTwoGroupsWithTheHeadPinDown() {
        assertTrue(BowlingScreen.isSplit(0x18)); // 4-5
        assertTrue(BowlingScreen.isSplit(0x240)); // 7-10
        assertFalse(BowlingScreen.isSplit(0x82)); // 2-8, a sleeper
        assertFalse(BowlingScreen.isSplit(0x224)); // 3-6-10
        assertFalse(BowlingScreen.isSplit(0x241)); // 1-7-10: the head pin stands
    }

    @Test
    public void theBombExplodesOnThePins() {
        BowlingScreen g = lane(2, BowlingScreen.BOMB);
        g.aimSlope = 0;
        g.power = 65536;
        g.throwBall();
        for (int i = 0; i < 300 && !g.exploded; i++) {
            g.update(20);
        }
        assertTrue(g.exploded);
        assertTrue(g.pins[5].velocity.x > 0 && g.pins[3].velocity.x < 0); // thrown apart, not yet hit
        assertTrue(g.ballBody.velocity.y < BowlingScreen.mm(4000));
    }

    /** The next ball on the lane: the first n standing pins knocked off their spots, then counted. */
    static void bowl(BowlingScreen g, int n) {
        g.nextBall();
        for (int i = 0; i < 10 && n > 0; i++) {
            if ((g.standing >> i & 1) != 0) {
                g.pins[i].basePos.y = 0;
                n--;
            }
        }
        g.endRoll();
    }

    @Test
    public void theThirdStrikeInARowOfThePlayerAtTheKeysUnlocksTheTurkey() {
        Phone.start(); // an unlock is saved at once
        GameData.gameType = 5; // against the pro: the player and the pro take frames in turn
        GameData.unlocks = ConcreteApplication.newUnlocks = 0;
        BowlingScreen g = lane(1, 0);
        int[] balls = { 10, 10, 10, 10, 7, 3, 10, 10, 0, 0, 10, 0, 0 };
        for (int i = 0; i < balls.length; i++) {
            bowl(g, balls[i]);
            assertTrue(i != 6 || g.mark == 4); // the pro's third strike in a row: his turkey
        }
        assertEquals(0, GameData.unlocks);
        bowl(g, 10); // strike, strike, spare, strike, strike, strike
        assertEquals(4, g.mark); // the turkey's image
        assertEquals(0x80, GameData.unlocks);
        assertEquals(0x80, ConcreteApplication.newUnlocks);
        GameData.unlocks = ConcreteApplication.newUnlocks = 0;
        GameData.save();
    }
}
