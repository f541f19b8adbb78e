import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class BowlingScreenTest {

    @Before
    public void setUp() {
        GameData.time = 34 | 4; // two players sharing the device, single game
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
        GameData.time = 5;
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
    public void tenthFrameOpenEndsAndSpareEarnsOneBall() {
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

        g = new BowlingScreen();
        g.players = 1;
        for (int i = 0; i < 20; i++) {
            roll(g, 3);
        }
        assertTrue(g.gameOver);
        assertEquals(60, g.frameScores[0][9]);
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
        GameData.time = 17;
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
        GameData.time = 0;
        BowlingScreen h = new BowlingScreen();
        assertEquals(end, h.readState(data[0], 2));
        assertEquals(38, GameData.time);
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
}
