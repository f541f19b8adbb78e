/*
 * Runs a full-screen MIDP canvas that drives the game. It forwards paint and key events to the
 * application's current Screen, and a background loop ticks that screen every frameDelay
 * milliseconds and services repaint requests. Images, bitmap fonts and MIDI players are cached in
 * one static table. The same run method also hosts a second thread that plays sounds queued by
 * requestSound, and the thread's identity decides which loop it enters. The lock object keeps
 * painting, key dispatch and ticks from overlapping, while soundLock guards the pending-sound
 * slot; wrapText splits text into line-end offsets that drawWrappedLines then draws.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Implements Runnable so that one run method can host both the game loop, started by showNotify,
 * and the sound loop, started by startSoundThread.
 */
public class GameCanvas extends Canvas implements Runnable {


	/**
	 * Monitor shared by the UI callbacks and the game thread. Painting, key dispatch, ticks and
	 * the repaint flag are all read or changed under it, and the game thread waits on it between
	 * frames so that notify can wake it early.
	 */
	public Object lock = new Object();
	/**
	 * Set after the first paint that reached a screen; keyPressed ignores keys until then.
	 */
	public boolean painted;
	/**
	 * Set by requestRepaint and cleared by the game loop, which turns it into one full-canvas
	 * repaint per pass.
	 */
	public boolean repaintPending;
	/**
	 * Milliseconds between ticks of the current screen, and also the longest the game thread waits
	 * on lock in one pass.
	 */
	public int frameDelay = 100;
	/**
	 * Becomes true when a recorded press was key 21, key 22 or FIRE; dispatchKey then empties the
	 * whole pressed-key list once the screen has handled the event.
	 */
	public boolean softKeyHeld;



	/**
	 * Source of the current screen for painting, key dispatch and show/hide notifications.
	 */
	private ConcreteApplication application;
	// 0: images, 1: fonts, 2: sound players
	private static Object[][] resourceCache = {null, null, new Object[12]};
	/**
	 * Canvas that is currently shown, or null. requestRepaint and the game loop only repaint
	 * through it, and hideNotify clears it only if it still points at the canvas being hidden.
	 */
	public static GameCanvas activeCanvas;
	/**
	 * Canvas whose game thread is running; showNotify sets it when it starts the thread and
	 * stopThread clears it.
	 */
	public static GameCanvas runningCanvas;





	/**
	 * Up to three keys currently held, in press order, stored as translated by translateKey.
	 * pressedDigits holds the digit for each slot, and pressedKeyCount says how many slots are
	 * valid.
	 */
	private static int[] pressedKeys = new int[3];
	private static int[] pressedDigits = new int[3];
	private static byte pressedKeyCount;
	/**
	 * Identity of the thread allowed to run the game loop; setting it to null makes the loop exit
	 * at its next check.
	 */
	private Thread gameThread;
	/**
	 * Clock time of the last tick. It is 0 before the first tick, so the first pass ticks at once.
	 */
	private long lastTickTime;
	/**
	 * Width and height of the region repainted for each repaint request.
	 */
	public static int canvasWidth = 240;
	public static int canvasHeight = 300;

	/**
	 * Image names by index. loadImage puts "/" in front of each name and loads it from the root of
	 * the application's resources. The 43 entries match the 43 image slots of the cache.
	 */
	public static final String[] imageFileNames = {
			"pba_scrollbar.png",
			"concrete_splash.png",
			"game_splash.png",
			"menu_background.png",
			"logo.png",
			"pba_menu_title.png",
			"elements.png",
			"menu_highlight.png",
			"font_small.png",
			"font_medium.png",
			"font_large.png",
			"font_large_bld.png",
			"font_buttons.png",
			"lt_splash_add.png",
			"lt_logo.png",
			"exempt_bowlers.png",
			"lane_types.png",
			"locations.png",
			"floor_arrows.png",
			"power_bar_1.png",
			"power_bar_2.png",
			"spin.png",
			"spin_arrow.png",
			"hud.png",
			"frame10.png",
			"strike_spare.png",
			"light.png",
			"dot.png",
			"turkey_frame.png",
			"ham_bone_frame.png",
			"scorecard.png",
			"champion.png",
			"lost.png",
			"tutorial.png",
			"camera_tut_1.png",
			"camera_tut_2.png",
			"camera_tut_3.png",
			"camera_tut_4.png",
			"bg_vegas.png",
			"bg_japan.png",
			"bg_elpaso.png",
			"bg_indianapolis.png",
			"bg_reno.png",
	};

	static {
		// Row sizes follow the tables: 43 image slots, one per entry in imageFileNames, and 11
		// font slots, one per row of the four font tables. The sound row was sized where the cache
		// is declared.
		resourceCache[0] = new Object[43];
		resourceCache[1] = new Object[11];
	}

	/**
	 * Fonts are described by four parallel tables indexed by the same font number: this one,
	 * glyphWidths, fontCharsets and fontSpecs, each with 11 rows. getFont reads row N of each
	 * table to build font N.
	 */
	private static final byte[] fontSizes = {
			8,
			9,
			9,
			11,
			11,
			10,
			10,
			12,
			12,
			9,
			9,
	};

	/**
	 * One row per font, handed whole to the BitmapFont constructor together with the charset of
	 * the same index.
	 */
	private static final byte[][] glyphWidths = {
			/* 0 */
			{
			7, 6, 6, 8, 5, 5, 7, 7, 2, 4, 7, 5, 9, 7, 8, 6,
			8, 6, 5, 5, 7, 7, 10, 6, 7, 6, 5, 6, 4, 6, 6, 4,
			6, 6, 2, 2, 6, 2, 10, 6, 6, 6, 6, 4, 4, 3, 6, 5,
			8, 5, 5, 5, 6, 4, 5, 5, 6, 5, 6, 6, 6, 6, 7, 2,
			9, 5, 5, 9, 7, 7, 4, 3, 3, 6, 7, 2, 3, 3, 2, 4,
			2, 7, 6, 4, 2, 3, 7, 4, 4, 3, 3, 2, 2, 2,
			},
			/* 1 */
			{
			11, 9, 9, 9, 8, 7, 9, 9, 2, 7, 9, 7, 11, 9, 10, 8,
			10, 10, 8, 8, 9, 10, 13, 10, 10, 9, 6, 7, 6, 7, 6, 5,
			7, 7, 2, 3, 7, 2, 10, 7, 7, 7, 7, 5, 6, 5, 7, 7,
			11, 7, 8, 7, 7, 5, 7, 7, 8, 7, 6, 7, 7, 7, 7, 2,
			14, 8, 7, 12, 7, 10, 5, 4, 4, 8, 8, 2, 5, 5, 2, 5,
			2, 7, 7, 7, 3, 4, 7, 4, 4, 4, 4, 2, 2, 2,
			},
			/* 2 */
			{
			11, 9, 9, 9, 8, 7, 9, 9, 2, 7, 9, 7, 11, 9, 10, 8,
			10, 10, 8, 8, 9, 10, 13, 10, 10, 9, 6, 7, 6, 7, 6, 5,
			7, 7, 2, 3, 7, 2, 10, 7, 7, 7, 7, 5, 6, 5, 7, 7,
			11, 7, 8, 7, 7, 5, 7, 7, 8, 7, 6, 7, 7, 7, 7, 2,
			14, 8, 7, 12, 7, 10, 5, 4, 4, 8, 8, 2, 5, 5, 2, 5,
			2, 7, 7, 7, 3, 4, 7, 4, 4, 4, 4, 2, 2, 2,
			},
			/* 3 */
			{
			15, 14, 14, 16, 11, 11, 15, 15, 5, 9, 14, 11, 19, 15, 16, 13,
			16, 13, 12, 13, 15, 15, 21, 14, 14, 13, 11, 14, 11, 13, 12, 9,
			13, 13, 5, 6, 13, 5, 19, 13, 13, 14, 13, 8, 10, 8, 13, 12,
			18, 12, 12, 11, 13, 9, 12, 12, 13, 12, 13, 12, 13, 13, 13, 5,
			18, 12, 12, 21, 13, 16, 10, 6, 6, 12, 13, 5, 6, 7, 5, 9,
			4,  13, 13, 10, 5, 7, 13, 8, 8, 6, 6, 5, 5, 5,
			},
			/* 4 */
			{
			15, 14, 14, 16, 11, 11, 15, 15, 5, 9, 14, 11, 19, 15, 16, 13,
			16, 13, 12, 13, 15, 15, 21, 14, 14, 13, 11, 14, 11, 13, 12, 9,
			13, 13, 5, 6, 13, 5, 19, 13, 13, 14, 13, 8, 10, 8, 13, 12,
			18, 12, 12, 11, 13, 9, 12, 12, 13, 12, 13, 12, 13, 13, 13, 5,
			18, 12, 12, 21, 13, 16, 10, 6, 6, 12, 13, 5, 6, 7, 5, 9,
			4,  13, 13, 10, 5, 7, 13, 8, 8, 6, 6, 5, 5, 5,
			},
			/* 5 */
			{
			14, 12, 13, 15, 11, 11, 14, 14, 4, 7, 13, 11, 18, 14, 16, 12,
			16, 12, 11, 12, 14, 13, 20, 13, 12, 13, 10, 13, 10, 12, 11, 8,
			12, 12, 4, 4, 12, 4, 18, 12, 12, 13, 12, 8, 9, 7, 11, 11,
			17, 11, 11, 10, 11, 8, 11, 11, 12, 11, 11, 11, 11, 11, 13, 4,
			17, 11, 10, 18, 13, 14, 9, 6, 5, 12, 13, 4, 6, 6, 4, 7,
			3,  12, 13, 9, 5, 7, 13, 8, 8, 7, 5, 4, 4, 4,
			},
			/* 6 */
			{
			14, 12, 13, 15, 11, 11, 14, 14, 4, 7, 13, 11, 18, 14, 16, 12,
			16, 12, 11, 12, 14, 13, 20, 13, 12, 13, 10, 13, 10, 12, 11, 8,
			12, 12, 4, 4, 12, 4, 18, 12, 12, 13, 12, 8, 9, 7, 11, 11,
			17, 11, 11, 10, 11, 8, 11, 11, 12, 11, 11, 11, 11, 11, 13, 4,
			17, 11, 10, 18, 13, 14, 9, 6, 5, 12, 13, 4, 6, 6, 4, 7,
			3,  12, 13, 9, 5, 7, 13, 8, 8, 7, 5, 4, 4, 4,
			},
			/* 7 */
			{
			13, 12, 12, 14, 11, 10, 13, 13, 5, 7, 12, 11, 17, 13, 14, 11,
			14, 11, 10, 11, 13, 13, 18, 12, 13, 11, 10, 12, 9, 11, 10, 8,
			11, 11, 4, 5, 11, 4, 16, 11, 11, 12, 11, 7, 8, 7, 11, 11,
			15, 11, 11, 9, 11, 8, 10, 10, 12, 10, 11, 11, 11, 11, 12, 4,
			15, 11, 10, 18, 12, 15, 9, 6, 5, 10, 11, 4, 5, 6, 4, 8,
			4,  11, 11, 8, 5, 6, 12, 7, 7, 6, 5, 5, 5, 4,
			},
			/* 8 */
			{
			13, 12, 12, 14, 11, 10, 13, 13, 5, 7, 12, 11, 17, 13, 14, 11,
			14, 11, 10, 11, 13, 13, 18, 12, 13, 11, 10, 12, 9, 11, 10, 8,
			11, 11, 4, 5, 11, 4, 16, 11, 11, 12, 11, 7, 8, 7, 11, 11,
			15, 11, 11, 9, 11, 8, 10, 10, 12, 10, 11, 11, 11, 11, 12, 4,
			15, 11, 10, 18, 12, 15, 9, 6, 5, 10, 11, 4, 5, 6, 4, 8,
			4,  11, 11, 8, 5, 6, 12, 7, 7, 6, 5, 5, 5, 4,
			},
			/* 9 */
			{
			11, 9, 9, 9, 8, 7, 9, 9, 2, 7, 9, 7, 11, 9, 10, 8,
			10, 10, 8, 8, 9, 10, 13, 10, 10, 9, 6, 7, 6, 7, 6, 5,
			7, 7, 2, 3, 7, 2, 10, 7, 7, 7, 7, 5, 6, 5, 7, 7,
			11, 7, 8, 7, 7, 5, 7, 7, 8, 7, 6, 7, 7, 7, 7, 2,
			14, 8, 7, 12, 7, 10, 5, 4, 4, 8, 8, 2, 5, 5, 2, 5,
			2, 7, 7, 7, 3, 4, 7, 4, 4, 4, 4, 2, 2, 2,
			},
			/* 10 */
			{
			11, 9, 9, 9, 8, 7, 9, 9, 2, 7, 9, 7, 11, 9, 10, 8,
			10, 10, 8, 8, 9, 10, 13, 10, 10, 9, 6, 7, 6, 7, 6, 5,
			7, 7, 2, 3, 7, 2, 10, 7, 7, 7, 7, 5, 6, 5, 7, 7,
			11, 7, 8, 7, 7, 5, 7, 7, 8, 7, 6, 7, 7, 7, 7, 2,
			14, 8, 7, 12, 7, 10, 5, 4, 4, 8, 8, 2, 5, 5, 2, 5,
			2, 7, 7, 7, 3, 4, 7, 4, 4, 4, 4, 2, 2, 2,
			},
	};

	/**
	 * Characters each font covers, passed to the BitmapFont constructor; all eleven rows hold the
	 * same set.
	 */
	private static final String[] fontCharsets = {
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789~!@#$%^&*()_+|{}:\"'<>?`-=\\/[];,.",
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789~!@#$%^&*()_+|{}:\"'<>?`-=\\/[];,.",
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789~!@#$%^&*()_+|{}:\"'<>?`-=\\/[];,.",
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789~!@#$%^&*()_+|{}:\"'<>?`-=\\/[];,.",
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789~!@#$%^&*()_+|{}:\"'<>?`-=\\/[];,.",
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789~!@#$%^&*()_+|{}:\"'<>?`-=\\/[];,.",
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789~!@#$%^&*()_+|{}:\"'<>?`-=\\/[];,.",
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789~!@#$%^&*()_+|{}:\"'<>?`-=\\/[];,.",
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789~!@#$%^&*()_+|{}:\"'<>?`-=\\/[];,.",
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789~!@#$%^&*()_+|{}:\"'<>?`-=\\/[];,.",
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789~!@#$%^&*()_+|{}:\"'<>?`-=\\/[];,.",
	};

	/**
	 * Per-font settings. getFont passes elements 0 to 4 to the BitmapFont constructor and uses
	 * elements 5, 6 and 7 as the fill, outline and shadow colours.
	 */
	private static final int[][] fontSpecs = {
			{
				12, 7, 1, 0, 2, 0x000000, 0, 0
			},
			{
				18, 14, 1, 2, 2, 0x000000, 0, 0
			},
			{
				18, 14, 1, 2, 2, 0xFFFFFF, 0, 0
			},
			{
				24, 17, 1, 0, 2, 0xFF0000, 0, 0
			},
			{
				24, 17, 1, 0, 2, 0xFFFFFF, 0, 0
			},
			{
				24, 17, 1, 0, 2, 0x000000, 0, 0
			},
			{
				24, 17, 1, 0, 2, 0xFFFFFF, 0, 0
			},
			{
				21, 14, 1, 0, 2, 0x000000, 0, 0
			},
			{
				21, 14, 1, 0, 2, 0xFF0000, 0, 0
			},
			{
				18, 14, 1, 2, 2, 0x000000, 0, 0
			},
			{
				18, 14, 1, 2, 2, 0xFFFFFF, 0, 0
			},
	};

	/**
	 * The layout arrays below are shared by reference. configureScreen and configureWidget assign
	 * these instances directly, so changing an element at run time changes every screen holding
	 * it. Arrays passed to drawText are read as x, y, anchor and font index.
	 */
	public static final int[] menuButtonRect = {11, 5, 20, 5, 20};

	public static final int[] softKeyRect = {2, 269, 20, 36};

	public static final int[] headerRectAlt = {121, 269, 20, 40};

	public static final int[] pinsRect = {10, 35, 220, 225, 20, 20};

	public static final int[] spinRect = {210, 50, 24, 20};

	public static final int[] ballRect = {210, 255, 40, 36};

	public static final int[] spinIconRect = {22, 99, 22, 11, 6};

	public static final int[] spinIconRectAlt = {22, 88, 22, 11, 6};

	public static final int[] bannerRect = {0, 0, 47, 52, 20, 20};

	public static final int[] slideRect = {0, 55, 240, 2, 6};

	public static final int[] rollRect = {0, 0, 240, 54, 6};

	public static final int[] rollRectAlt = {0, 55, 240, 22, 6};

	public static final int[] aimRect = {11, 88, 11, 22, 6};

	public static final int[] aimRectAlt = {0, 88, 11, 22, 6};

	public static final int[] powerRect = {22, 99, 22, 11, 6};

	public static final int[] powerRectAlt = {22, 88, 22, 11, 6};

	public static final int[] curveRect = {55, 88, 11, 22, 6};

	public static final int[] curveRectAlt = {44, 88, 11, 22, 6};

	public static final int[] crossRect = {66, 99, 22, 11, 6};

	public static final int[] crossRectAlt = {66, 88, 22, 11, 6};

	public static final int[] tutorialRect = {4, 0, 20, 1, 20};

	public static final int[] tutorialRectAlt = {0, 0, 52, 52, 20, 20};

	public static final int[] tutorialRectBig = {0, 0, 52, 52, 20, 20};

	public static final int[] tutorialTextRect = {10, 30, 20, 1, 20};

	public static final int[] fillRect = {5, 30, 20, 0, 20};

	public static final int[] sideRect = {140, 7, 40, 40, 20, 20};

	public static final int[] sideRectAlt = {150, 7, 40, 40, 20, 20};

	public static final int[] titleRect = {120, 50, 17, 1, 20};

	public static final int[] scoreRect = {60, 70, 120, 120, 20, 20};

	public static final int[] leftArrowRect = {40, 220, 6, 1, 20};

	public static final int[] leftArrowRectAlt = {160, 220, 6, 0, 20};

	public static final int[] rightArrowRect = {40, 255, 6, 1, 20};

	public static final int[] rightArrowRectAlt = {160, 255, 6, 0, 20};

	public static final int[] dotRect = {20, 130, 20, 20};

	public static final int[] dotRectAlt = {220, 130, 20, 20};

	public static final int[] frameRect = {0, 19, 82, 19, 18};

	public static final int[] frameRectAlt = {82, 19, 82, 19, 18};

	public static final int[] frameRectSmall = {0, 0, 82, 19, 18};

	public static final int[] frameRectSmallAlt = {82, 0, 82, 19, 18};

	public static final int[] markerRect = {60, 190, 20, 20};

	public static final int[] markerRectAlt = {180, 190, 20, 20};

	public static final int[] cursorRect = {100, 90, 20, 20};

	public static final int[] offscreenRect = {0, -350, 8};

	public static final int[] bounceRect = {340, 340};

	public static final int[] logoRect = {0, 0, 73, 27, 21};

	public static final int[] iconRect = {120, 100, 20, 20};

	public static final int[] menuRect = {0, 0, 81, 29, 22};

	public static final int[] menuRectAlt = {0, 31, 81, 29, 22};

	public static final int[] menuRectSelected = {0, 62, 81, 29, 22};

	public static final int[] hudRect = {120, 145, 20, 20};

	public static final int[] hudRectAlt = {0, -350, 20};

	public static final int[] scoreValues = {3500, 3500, 3500};

	public static final int[] resultRect = {144, 78, 20, 20};

	public static final int[] panelRect = {0, 0, 128, 128, 20, 20};

	public static final int[] cardRect = {120, 110, 20, 20};

	public static final int[] backgroundRect = {0, 0, 240, 204, 20, 20};

	public static final int[] backgroundRectAlt = {0, 204, 20, 20};

	public static final int[] badgeRect = {2, 2, 20, 20};

	public static final int[] badgeRectAlt = {2, 41, 20, 20};

	public static final int[] timingValues = {
			1250,
			1000,
			1000
	};

	public static final int[] digitRect = {0, 0, 34, 18, 24};

	public static final int[] digitRectSmall = {0, 0, 11, 11, 25};

	public static final int[] digitRectSmallAlt = {11, 0, 11, 11, 25};

	public static final int[] digitRectBig = {22, 0, 11, 11, 25};

	public static final int[] digitRectBigAlt = {33, 0, 11, 11, 25};

	public static final int[] scoreboardRect = {10, 35, 220, 265, 20, 20};

	public static final int[] bowlerRect = {198, 281, 39, 16, 20, 20};

	public static final int[] hudLabelRect = {123, 79, 117, 31, 6};

	public static final int[] hudValueRect = {58, 15, 3, 7, 3};

	public static final int[] hudLabelRectAlt = {123, 79, 117, 31, 6};

	public static final int[] hudValueRectAlt = {58, 15, 3, 7, 3};

	public static final int[] pointerRect = {1, 2, 20, 20};

	public static final int[] pointerRectAlt = {14, 5, 20, 20};

	public static final int[] ballIconRect = {73, 43, 20, 20};

	public static final int[] meterRect = {0, 67, 8, 24, 1};

	public static final int[] ratingRect = {32, 263, 20, 20};

	public static final int[] progressRect = {32, 320, 178, 13, 2};

	public static final short[][][][] fontFrames = {
		{
			{{50, 2, 16, 18}, {66, 2, 18, 18}, {50, 20, 34, 16}},
			{{86, 2, 16, 18}, {102, 2, 18, 18}, {86, 20, 34, 16}},
			{{122, 2, 16, 18}, {138, 2, 18, 18}, {122, 20, 34, 16}},
			{{122, 2, 11, 18}, {133, 2, 12, 18}, {145, 2, 11, 18}, {122, 20, 34, 16}},
		},
		{
			{{50, 41, 16, 18}, {66, 41, 18, 18}, {50, 59, 34, 16}},
			{{86, 41, 16, 18}, {102, 41, 18, 18}, {86, 59, 34, 16}},
			{{122, 41, 16, 18}, {138, 41, 18, 18}, {122, 59, 34, 16}},
			{{122, 41, 11, 18}, {133, 41, 12, 18}, {145, 41, 11, 18}, {122, 59, 34, 16}},
		},
	};

	public static final short[][][][] fontFramesAlt = {
		{
			{{11, 68, 16, 18}, {27, 68, 18, 18}, {11, 86, 34, 16}},
			{{57, 68, 16, 18}, {73, 68, 18, 18}, {57, 86, 34, 16}},
			{{103, 68, 16, 18}, {119, 68, 18, 18}, {103, 86, 34, 16}},
			{{149, 68, 16, 18}, {165, 68, 18, 18}, {149, 86, 34, 16}},
			{{195, 68, 16, 18}, {211, 68, 18, 18}, {195, 86, 34, 16}},
			{{11, 108, 16, 18}, {27, 108, 18, 18}, {11, 126, 34, 16}},
			{{57, 108, 16, 18}, {73, 108, 18, 18}, {57, 126, 34, 16}},
			{{103, 108, 16, 18}, {119, 108, 18, 18}, {103, 126, 34, 16}},
			{{149, 108, 16, 18}, {165, 108, 18, 18}, {149, 126, 34, 16}},
			{{195, 108, 16, 18}, {211, 108, 18, 18}, {195, 126, 34, 16}},
			{{195, 108, 11, 18}, {206, 108, 12, 18}, {218, 108, 11, 18}, {195, 126, 34, 16}},
		},
		{
			{{11, 188, 16, 18}, {27, 188, 18, 18}, {11, 206, 34, 16}},
			{{57, 188, 16, 18}, {73, 188, 18, 18}, {57, 206, 34, 16}},
			{{103, 188, 16, 18}, {119, 188, 18, 18}, {103, 206, 34, 16}},
			{{149, 188, 16, 18}, {165, 188, 18, 18}, {149, 206, 34, 16}},
			{{195, 188, 16, 18}, {211, 188, 18, 18}, {195, 206, 34, 16}},
			{{11, 228, 16, 18}, {27, 228, 18, 18}, {11, 246, 34, 16}},
			{{57, 228, 16, 18}, {73, 228, 18, 18}, {57, 246, 34, 16}},
			{{103, 228, 16, 18}, {119, 228, 18, 18}, {103, 246, 34, 16}},
			{{149, 228, 16, 18}, {165, 228, 18, 18}, {149, 246, 34, 16}},
			{{195, 228, 16, 18}, {211, 228, 18, 18}, {195, 246, 34, 16}},
			{{195, 228, 11, 18}, {206, 228, 12, 18}, {218, 228, 11, 18}, {195, 246, 34, 16}},
		},
	};

	public static final short[][] buttonFrames = {
		{48, 81, 34, 12},
		{86, 81, 34, 12},
		{123, 81, 34, 12},
	};


	public static final short[][] pinFrames = {
		{169, 86},
		{185, 86},
	};

	public static final short[][] pinPositions = {
		{198, 55},
		{188, 43},
		{208, 43},
		{178, 31},
		{198, 31},
		{218, 31},
		{168, 19},
		{188, 19},
		{208, 19},
		{228, 19},
	};


	/**
	 * Sound names by sound id; createPlayer turns id N into the resource "/" + name + ".mid". Id 0
	 * counts as music in isSoundEnabled and setSoundVolume.
	 */
	public final String[] soundEventNames = {
			"title",
			"game_start",
			"ball_rolling",
			"crowd",
			"few_pins",
			"strike_pins",
	};

	/**
	 * Per-sound scale in percent, applied on top of the user's volume in setSoundVolume.
	 */
	private static final byte[] soundVolumes = {
			100,
			100,
			60,
			100,
			100,
			100,
	};

	/**
	 * Player last started through playSound. A new request is dropped while this player is still
	 * in the STARTED state, and the player is deallocated when another one replaces it.
	 */
	private static Object currentPlayer;
	/**
	 * Loop count that belongs to pendingSoundEvent.
	 */
	private static int soundLoopCount;
	/**
	 * Sound id waiting for the sound thread, or -1 for none; a newer request overwrites one that
	 * has not yet been taken.
	 */
	private static byte pendingSoundEvent;
	/**
	 * When the sound thread last took a request; requestSound uses it to decide whether to wake
	 * the thread.
	 */
	private static long lastSoundTime;
	/**
	 * Guards the pending-sound fields and soundThread, and is the object the sound loop waits on.
	 */
	private static Object soundLock;
	/**
	 * Identity of the thread allowed to run the sound loop; setting it to null stops that loop.
	 */
	private static Thread soundThread;
	static {
		// -1 is the no-request marker that the sound loop tests.
		pendingSoundEvent = -1;
		soundLock = new Object();
	}


	/**
	 * Full-screen mode gives the screens the whole display.
	 */
	public GameCanvas(ConcreteApplication application) {
		this.application = application;
		setFullScreenMode(true);
	}


	/**
	 * The current screen does the painting under lock, so a paint never overlaps a tick or a key
	 * event. Nothing is drawn while there is no current screen.
	 */
	public void paint(Graphics graphics) {
		synchronized(this.lock) {
			if(this.application.getCurrentScreen() != null) {
				((Screen)this.application.getCurrentScreen()).paint(graphics);
				// Opens keyPressed to input.
				this.painted = true;
			}

		}
	}

	/**
	 * No repaint is issued here. The request is only recorded and the game thread woken, and only
	 * when a canvas is shown and the caller is the current screen, so a screen that has been
	 * replaced cannot trigger a repaint.
	 */
	public void requestRepaint(Object screen) {
		synchronized(this.lock) {
			if(activeCanvas != null) {
				if(activeCanvas.isShown() & this.application.getCurrentScreen() == screen) {
					this.repaintPending = true;
					// Wakes the game thread from its timed wait, so the repaint does not have to
					// wait for the frame delay to run out.
					this.lock.notify();
				}
			}

		}
	}

	/**
	 * Each image is loaded once and kept in the static cache. If loading fails, the slot stays
	 * null, the method returns null and the next call tries again.
	 */
	public Image loadImage(int fileIndex) {
		if(resourceCache[0][fileIndex] == null) {
			String path = new StringBuffer().append("/").append(imageFileNames[fileIndex]).toString();

			try {
				resourceCache[0][fileIndex] = Image.createImage(path);
				if(resourceCache[0][fileIndex] == null) {

				}
			} catch(Exception e) {

			}
		}

		return (Image)resourceCache[0][fileIndex];
	}

	/**
	 * Each font is built on first use from its row in the font tables and reused afterwards.
	 * clearCache with type 1 drops a font so the next call rebuilds it.
	 */
	public BitmapFont getFont(byte index) {
		if(resourceCache[1][index] == null) {
			BitmapFont font = new BitmapFont(fontSizes[index], glyphWidths[index], fontSpecs[index][0], fontSpecs[index][1], fontSpecs[index][2], fontSpecs[index][3], fontSpecs[index][4], fontCharsets[index]);
			font.setColor(fontSpecs[index][5]);
			font.setOutlineColor(fontSpecs[index][6]);
			font.setShadowColor(fontSpecs[index][7]);
			resourceCache[1][index] = font;
		}

		return (BitmapFont)resourceCache[1][index];
	}

	/**
	 * type selects the cache row (0 images, 1 fonts, 2 sound players); the next request for the
	 * cleared slot rebuilds it.
	 */
	public void clearCache(byte type, byte index) {
		resourceCache[type][index] = null;
	}

	/**
	 * Reads spec as x, y, anchor and font index, and returns whatever the font's drawString
	 * returns.
	 */
	public int drawText(Graphics graphics, String string, int[] spec) {
		return this.drawTextAligned(graphics, string, spec[0], spec[1], spec[2], (byte)spec[3]);
	}

	public int drawTextAligned(Graphics graphics, String text, int x, int y, int anchor, byte fontIndex) {
		return this.getFont(fontIndex).drawString(graphics, text, x, y, anchor);
	}

	/**
	 * Draws text already split by wrapText, where lineEnds holds the exclusive end offset of each
	 * line; a null vector draws the whole text as one line. The align flags choose where the block
	 * sits vertically within height and horizontally within width, and lines outside the clip are
	 * skipped.
	 */
	public void drawWrappedLines(Graphics graphics, String text, int x, int y, int width, int height, byte fontIndex, int align, Vector lineEnds, int lineGap) {
		text.length();
		BitmapFont font = this.getFont(fontIndex);
		// The line pitch includes the extra gap, but the last line counts only the font height.
		// With a pitch of 14 and a font 12 high, three lines give 14*2+12 = 40.
		int lineHeight = font.getLineHeight() + lineGap;
		int lineCount = lineEnds == null ? 1 : lineEnds.size();
		int textHeight = lineHeight * (lineCount - 1) + font.getHeight();
		int firstLine = 0;
		int lastLine = 0;
		int visibleLines = lineCount;
		int anchor = Graphics.TOP;
		int lineY = y;
		// Top alignment starts the block at y. Bottom alignment moves it down so that its last
		// line ends at y + height.
		if((align & Graphics.TOP) == Graphics.TOP) {
			firstLine = 0;
			lastLine = visibleLines;
		} else if((align & Graphics.BOTTOM) == Graphics.BOTTOM) {
			lastLine = lineCount;
			firstLine = lastLine - visibleLines;
			lineY += height - textHeight;
		} else if((align & 64) == 64) {
			firstLine = visibleLines / 2 - visibleLines / 2;
			lastLine = firstLine + visibleLines;
			lineY += (height - textHeight) / 2;
			if(lineY < y) {
				lineY = y;
			}
		}

		int lineX = x;
		// Horizontal alignment moves the reference point and sets the matching anchor. A
		// right-aligned line is drawn ending at x + width, and a centred one around x + width / 2.
		if((align & Graphics.LEFT) == Graphics.LEFT) {
			anchor |= Graphics.LEFT;
		} else if((align & Graphics.RIGHT) == Graphics.RIGHT) {
			lineX += width;
			anchor |= Graphics.RIGHT;
		} else if((align & Graphics.HCENTER) == Graphics.HCENTER) {
			lineX += width / 2;
			anchor |= Graphics.HCENTER;
		}

		int clipRight = graphics.getClipX() + graphics.getClipWidth();
		int clipBottom = graphics.getClipY() + graphics.getClipHeight();
		int lineRight = lineX + width;
		int start = 0;
		// When drawing starts after the first line, the start offset is the end offset of the line
		// before it.
		if(firstLine > 0) {
			start = lineEnds == null ? text.length() : ((Integer)lineEnds.elementAt(firstLine - 1)).intValue();
		}

		// start and lineY advance for every line, drawn or not, so later lines keep the right text
		// and position.
		for(int line = firstLine; line < lastLine; line++) {
			int end = lineEnds == null ? text.length() : ((Integer)lineEnds.elementAt(line)).intValue();
			// only draw lines that overlap the clip area
			int vertical = (lineY - clipBottom) * (lineY + lineHeight - graphics.getClipY());
			int horizontal = (lineX - clipRight) * (lineRight - graphics.getClipX());
			// Each product is at most 0 exactly when the line lies between the two clip edges on
			// that axis. With a clip from y 0 to 100 and a line height of 12, a line at 90 gives
			// (90-100)*(102-0) = -1020 and is drawn, while a line at 110 gives 10*122 and is
			// skipped.
			if(vertical <= 0 && horizontal <= 0) {
				int last = end - 1;
				// A trailing space or newline at the end of a line is not drawn; an empty line is
				// drawn as it is.
				if(end == start || text.charAt(last) != ' ' && text.charAt(last) != '\n') {
					this.drawTextAligned(graphics, text.substring(start, end), lineX, lineY, anchor, fontIndex);
				} else {
					this.drawTextAligned(graphics, text.substring(start, last), lineX, lineY, anchor, fontIndex);
				}
			}

			start = end;
			lineY += lineHeight;
		}

	}

	public final int getLineHeight(byte fontIndex) {
		return this.getFont(fontIndex).getLineHeight();
	}

	/**
	 * Presses are ignored until the first paint. Codes 21 and 22 are accepted with either sign and
	 * made positive before translation, and nothing is dispatched when translateKey returns 0.
	 */
	public void keyPressed(int keyCode) {

		if(this.painted) {
			int absKey = Math.abs(keyCode);
			if(absKey == 21 || absKey == 22) {
				keyCode = absKey;
			}

			int key = this.translateKey(keyCode);
			// The digit is worked out from the raw key code together with the translated key.
			int digit = this.resolveDigitKey(keyCode, key);
			if(key != 0) {
				this.dispatchKey((byte)1, key, digit);
			}

		}
	}

	/**
	 * The key is removed from the pressed list before the release is dispatched, so the screen
	 * handling the release no longer sees it as held. Unlike presses, releases are handled even
	 * before the first paint.
	 */
	public void keyReleased(int keyCode) {

		this.clearKeyState(true, keyCode);
		int key = this.translateKey(keyCode);
		int digit = this.resolveDigitKey(keyCode, key);
		if(key != 0) {
			this.dispatchKey((byte)3, key, digit);
		}

	}

	/**
	 * Makes this canvas the active one and starts a game thread whenever none is running for it,
	 * which includes a show after stopThread. The current screen is then told it is shown.
	 */
	public void showNotify() {
		synchronized(this.lock) {
			activeCanvas = this;
			if(this.gameThread == null) {
				runningCanvas = this;
				this.gameThread = new Thread(this);
				this.gameThread.start();
			}

			((Screen)this.application.getCurrentScreen()).onShow();
		}
	}

	/**
	 * Clears activeCanvas only if no other canvas has taken its place, so the game loop sends no
	 * repaints through a canvas that is no longer shown.
	 */
	public void hideNotify() {
		synchronized(this.lock) {
			((Screen)this.application.getCurrentScreen()).onHide();
			if(activeCanvas == this) {
				activeCanvas = null;
			}

		}
	}

	/**
	 * The game thread compares gameThread with itself, so setting it to null ends the loop. notify
	 * cuts the frame wait short, so the thread exits at once rather than after up to frameDelay
	 * ms.
	 */
	public void stopThread() {
		synchronized(this.lock) {
			if(this.gameThread != null) {
				this.gameThread = null;
				runningCanvas = null;
				this.lock.notify();
			}

		}
	}

	/**
	 * Forwards an event to the current screen under lock and returns the screen's answer. It
	 * returns false when there is no Screen or handleKey throws. Event type 1 is a press, 2 is the
	 * periodic tick from run (with the elapsed milliseconds in key) and 3 is a release.
	 */
	public boolean dispatchKey(byte eventType, int key, int digit) {
		synchronized(this.lock) {
			Object screen = this.application.getCurrentScreen();
			if(!(screen instanceof Screen)) {
				return false;
			} else {
				try {
					if(screen == null) {
						return false;
					}

					// A press is recorded only while fewer than three keys are held; a fourth
					// press is still dispatched but not recorded.
					if(eventType == 1 && pressedKeyCount < 3) {
						pressedKeys[pressedKeyCount] = key;
						pressedDigits[pressedKeyCount] = digit;
						++pressedKeyCount;
						// softKeyHeld records whether this press was key 21, key 22 or FIRE; after
						// such a press, the finally block empties the pressed list.
						if(key == 21) {
							this.softKeyHeld = true;
						} else if(key == 22) {
							this.softKeyHeld = true;
						} else if(key == FIRE) {
							this.softKeyHeld = true;
						} else {
							this.softKeyHeld = false;
						}
					}

					// The screen's result is returned. A Throwable from the screen is printed and
					// reported as false, and the finally block still runs.
					return ((Screen)screen).handleKey(eventType, key, digit);
				} catch (Throwable e) {
					e.printStackTrace();
					return false;
				} finally {
					// Runs after every dispatch, including ticks and releases. With softKeyHeld
					// true it empties the pressed list and resets the flag; with it false it
					// changes nothing.
					this.clearKeyState(this.softKeyHeld, 0);
				}
			}
		}
	}



	/**
	 * Maps a raw key code to the value screens see. 23 becomes FIRE; 21, 22 and KEY_STAR pass
	 * through; every number key becomes -101, with its digit given separately by resolveDigitKey.
	 * Any other key goes through getGameAction, which returns 0 for keys without a game action.
	 */
	private int translateKey(int key) {
		int mapped = 0;

		if(key == 23) {
			mapped = FIRE;
		} else {
			if(key == 21) {
				mapped = key;
			} else if(key == 22) {
				mapped = key;
			} else {
				if(key == KEY_STAR) {
					mapped = KEY_STAR;
				} else {
					if(key >= KEY_NUM0 && key <= KEY_NUM9) {
						mapped = -101;
					} else if(key == KEY_STAR) {
						mapped = -101;
					} else {
						mapped = getGameAction(key);
					}
				}
			}
		}

		return mapped;
	}


	/**
	 * For a number key mapped to -101, returns its digit, so KEY_NUM7 gives 7. Every other key
	 * gives 0, so KEY_NUM0 and a non-digit key both carry digit 0 and are told apart only by the
	 * mapped key.
	 */
	private int resolveDigitKey(int keyCode, int mappedKey) {
		int digit = 0;

		if(mappedKey == -101) {
			if(keyCode >= KEY_NUM0) {
				if(keyCode <= KEY_NUM9) {
					digit = keyCode - KEY_NUM0;
				}
			} else if(keyCode == KEY_STAR) {
				digit = KEY_STAR;
			}
		}

		return digit;
	}



	/**
	 * With clearAll false nothing changes. With keyCode 0 the whole list is emptied and
	 * softKeyHeld reset. Otherwise the code is translated as it is for a press, and a slot whose
	 * key and digit match is removed, with later slots shifted down one to keep press order.
	 */
	public void clearKeyState(boolean clearAll, int keyCode) {
		if(clearAll) {
			synchronized (this.lock) {
				if (keyCode == 0) {
					pressedKeyCount = 0;
					this.softKeyHeld = false;
					return;
				}

				int mappedKey = this.translateKey(keyCode);
				int digit = this.resolveDigitKey(keyCode, mappedKey);

				for (int i = 0; i < pressedKeyCount; ++i) {
					if (mappedKey == pressedKeys[i] && digit == pressedDigits[i]) {
						int j = i + 1;

						while (j < pressedKeyCount) {
							pressedKeys[j - 1] = pressedKeys[j];
							pressedDigits[j - 1] = pressedDigits[j];
							++j;
						}

						--pressedKeyCount;
					}
				}
			}
		}

	}



	/**
	 * Fills in a screen's layout fields according to its type and state. The first matching pair
	 * wins, and any other pair leaves the screen unchanged. Type 2 branches need a GameScreen and
	 * type 3 branches an InfoScreen, since the cast fails otherwise. Several branches assign the
	 * shared static arrays, while others allocate their own.
	 */
	public void configureScreen(Screen screen) {
		if(screen.type == 1 && screen.state == 1) {
			screen.background = 16777215;
			screen.iconPos = new int[]{9, 116, 20, 3};
			screen.iconClip = new int[]{0,0,222,67,1};
		} else if(screen.type == 1 && screen.state == 2) {
			screen.background = 0;
			screen.iconPos = new int[]{109, 169, 20, 20};
		} else if(screen.type == 1 && screen.state == 3) {
			screen.icon = 2;
			screen.iconPos = new int[]{0, -20, 20, 20};
		} else if (screen.type == 2 && screen.state == 0) {
			((GameScreen)screen).icon = 3;
			((GameScreen)screen).titlePos = menuButtonRect;
			((GameScreen)screen).softLeftPos = softKeyRect;
			((GameScreen)screen).softRightPos = headerRectAlt;
			((GameScreen)screen).savedClip = new int[]{0, 38, 240, 262, 20, 20};
			((GameScreen)screen).clip = pinsRect;
			((GameScreen)screen).softLeftClip = hudLabelRect;
			((GameScreen)screen).softLeftLabelPos = hudValueRect;
			((GameScreen)screen).softRightClip = hudLabelRectAlt;
			((GameScreen)screen).softRightLabelPos = hudValueRectAlt;
			((GameScreen)screen).bounds = pointerRect;
			((GameScreen)screen).cursorPos = pointerRectAlt;
			((GameScreen)screen).scrollY = 30;
			((GameScreen)screen).visibleRows = 8;
			((GameScreen)screen).rowGap = 7;
			((GameScreen)screen).leftIconPos = spinRect;
			((GameScreen)screen).rightIconPos = ballRect;
			((GameScreen)screen).leftIcon = spinIconRect;
			((GameScreen)screen).rightIcon = spinIconRectAlt;
		} else if (screen.type == 2 && screen.state == 10) {
			((GameScreen)screen).icon = 3;
			((GameScreen)screen).titleIconPos = new int[]{7, 0, 20, 17};
			((GameScreen)screen).softLeftPos = softKeyRect;
			((GameScreen)screen).softRightPos = headerRectAlt;
			((GameScreen)screen).savedClip = new int[]{0, 38, 240, 262, 20, 20};
			((GameScreen)screen).clip = pinsRect;
			((GameScreen)screen).titleIcon = 5;
			((GameScreen)screen).softLeftClip = hudLabelRect;
			((GameScreen)screen).softLeftLabelPos = hudValueRect;
			((GameScreen)screen).softRightClip = hudLabelRectAlt;
			((GameScreen)screen).softRightLabelPos = hudValueRectAlt;
			((GameScreen)screen).bounds = new int[]{1, 18, 20, 20};
			((GameScreen)screen).cursorPos = pointerRectAlt;
			((GameScreen)screen).scrollY = 30;
			((GameScreen)screen).visibleRows = 3;
			((GameScreen)screen).rowGap = 5;
			((GameScreen)screen).leftIconPos = spinRect;
			((GameScreen)screen).rightIconPos = ballRect;
			((GameScreen)screen).leftIcon = spinIconRect;
			((GameScreen)screen).rightIcon = spinIconRectAlt;
		} else if (screen.type == 3 && screen.state == 0) {
			((InfoScreen)screen).icon = 3;
			((InfoScreen)screen).titlePos = menuButtonRect;
			((InfoScreen)screen).softLeftPos = softKeyRect;
			((InfoScreen)screen).softRightPos = headerRectAlt;
			((InfoScreen)screen).clip = new int[]{10, 30, 200, 230, 20, 20};
			((InfoScreen)screen).scrollStep = 24;
			((InfoScreen)screen).leftIconPos = spinRect;
			((InfoScreen)screen).rightIconPos = ballRect;
			((InfoScreen)screen).leftIcon = spinIconRect;
			((InfoScreen)screen).rightIcon = spinIconRectAlt;
			((InfoScreen)screen).savedClip = new int[]{10, 30, 200, 270, 20, 20};
			((InfoScreen)screen).softLeftClip = hudLabelRect;
			((InfoScreen)screen).softLeftLabelPos = hudValueRect;
			((InfoScreen)screen).softRightClip = hudLabelRectAlt;
			((InfoScreen)screen).softRightLabelPos = hudValueRectAlt;
			((InfoScreen)screen).bounds = new int[]{1, 6, 20, 20};
			((InfoScreen)screen).scrollY = 6;
		} else if (screen.type == 3 && screen.state == 4) {
			((InfoScreen)screen).icon = 3;
			((InfoScreen)screen).titlePos = menuButtonRect;
			((InfoScreen)screen).softLeftPos = softKeyRect;
			((InfoScreen)screen).softRightPos = headerRectAlt;
			((InfoScreen)screen).clip = new int[]{0, 30, 240, 230, 20, 20};
			((InfoScreen)screen).scrollStep = 24;
			((InfoScreen)screen).leftIconPos = spinRect;
			((InfoScreen)screen).rightIconPos = ballRect;
			((InfoScreen)screen).leftIcon = spinIconRect;
			((InfoScreen)screen).rightIcon = spinIconRectAlt;
			((InfoScreen)screen).savedClip = new int[]{0, 30, 240, 270, 20, 20};
			((InfoScreen)screen).softLeftClip = hudLabelRect;
			((InfoScreen)screen).softLeftLabelPos = hudValueRect;
			((InfoScreen)screen).softRightClip = hudLabelRectAlt;
			((InfoScreen)screen).softRightLabelPos = hudValueRectAlt;
			((InfoScreen)screen).bounds = new int[]{1, 4, 20, 20};
			((InfoScreen)screen).scrollY = 6;
		} else if (screen.type == 3 && screen.state == 19) {
			((InfoScreen)screen).icon = 3;
			((InfoScreen)screen).titlePos = menuButtonRect;
			((InfoScreen)screen).softLeftPos = softKeyRect;
			((InfoScreen)screen).softRightPos = headerRectAlt;
			((InfoScreen)screen).clip = new int[]{0, 30, 240, 230, 20, 20};
			((InfoScreen)screen).scrollStep = 24;
			((InfoScreen)screen).leftIconPos = spinRect;
			((InfoScreen)screen).rightIconPos = ballRect;
			((InfoScreen)screen).leftIcon = spinIconRect;
			((InfoScreen)screen).rightIcon = spinIconRectAlt;
			((InfoScreen)screen).savedClip = new int[]{0, 30, 240, 270, 20, 20};
			((InfoScreen)screen).softLeftClip = hudLabelRect;
			((InfoScreen)screen).softLeftLabelPos = hudValueRect;
			((InfoScreen)screen).softRightClip = hudLabelRectAlt;
			((InfoScreen)screen).softRightLabelPos = hudValueRectAlt;
			((InfoScreen)screen).bounds = new int[]{10, 14, 20, 20};
			((InfoScreen)screen).scrollY = 6;
		} else if (screen.type == 3 && screen.state == 11) {
			((InfoScreen)screen).icon = 3;
			((InfoScreen)screen).titlePos = menuButtonRect;
			((InfoScreen)screen).softLeftPos = softKeyRect;
			((InfoScreen)screen).softRightPos = headerRectAlt;
			((InfoScreen)screen).clip = new int[]{10, 35, 200, 209, 20, 20};
			((InfoScreen)screen).scrollStep = 24;
			((InfoScreen)screen).leftIconPos = spinRect;
			((InfoScreen)screen).rightIconPos = new int[]{0, 245, 40, 36};
			((InfoScreen)screen).leftIcon = spinIconRect;
			((InfoScreen)screen).rightIcon = new int[]{0, 0, 240, 24, 0};
			((InfoScreen)screen).savedClip = new int[]{10, 35, 200, 209, 20, 20};
			((InfoScreen)screen).softLeftClip = hudLabelRect;
			((InfoScreen)screen).softLeftLabelPos = hudValueRect;
			((InfoScreen)screen).softRightClip = hudLabelRectAlt;
			((InfoScreen)screen).softRightLabelPos = hudValueRectAlt;
			((InfoScreen)screen).bounds = new int[]{1, 6, 20, 20};
			((InfoScreen)screen).scrollY = 6;
		} else if (screen.type == 3 && screen.state == 5) {
			((InfoScreen)screen).icon = 3;
			((InfoScreen)screen).titlePos = menuButtonRect;
			((InfoScreen)screen).softLeftPos = softKeyRect;
			((InfoScreen)screen).softRightPos = headerRectAlt;
			((InfoScreen)screen).clip = new int[]{10, 30, 200, 230, 20, 20};
			((InfoScreen)screen).scrollStep = 24;
			((InfoScreen)screen).leftIconPos = spinRect;
			((InfoScreen)screen).rightIconPos = ballRect;
			((InfoScreen)screen).leftIcon = spinIconRect;
			((InfoScreen)screen).rightIcon = spinIconRectAlt;
			((InfoScreen)screen).savedClip = new int[]{10, 30, 200, 270, 20, 20};
			((InfoScreen)screen).softLeftClip = hudLabelRect;
			((InfoScreen)screen).softLeftLabelPos = hudValueRect;
			((InfoScreen)screen).softRightClip = hudLabelRectAlt;
			((InfoScreen)screen).softRightLabelPos = hudValueRectAlt;
			((InfoScreen)screen).bounds = new int[]{1, 6, 20, 20};
			((InfoScreen)screen).scrollY = 6;
		} else if (screen.type == 3 && screen.state == 18) {
			((InfoScreen)screen).icon = 3;
			((InfoScreen)screen).titlePos = menuButtonRect;
			((InfoScreen)screen).softLeftPos = softKeyRect;
			((InfoScreen)screen).softRightPos = headerRectAlt;
			((InfoScreen)screen).clip = new int[]{10, 35, 200, 225, 20, 20};
			((InfoScreen)screen).savedClip = new int[]{10, 35, 200, 265, 20, 20};
			((InfoScreen)screen).softLeftClip = hudLabelRect;
			((InfoScreen)screen).softLeftLabelPos = hudValueRect;
			((InfoScreen)screen).softRightClip = hudLabelRectAlt;
			((InfoScreen)screen).softRightLabelPos = hudValueRectAlt;
			((InfoScreen)screen).bounds = pointerRect;
			((InfoScreen)screen).scrollY = 8;
			((InfoScreen)screen).scrollStep = 24;
			((InfoScreen)screen).leftIconPos = spinRect;
			((InfoScreen)screen).rightIconPos = ballRect;
			((InfoScreen)screen).leftIcon = spinIconRect;
			((InfoScreen)screen).rightIcon = spinIconRectAlt;
		} else if (screen.type == 3 && screen.state == 6) {
			((InfoScreen)screen).icon = 30;
			((InfoScreen)screen).titlePos = new int[]{11, 5, 20, 6, 20};
			((InfoScreen)screen).playerNameRect = new int[]{10, 40, 20, 2, 20};
			((InfoScreen)screen).opponentNameRect = new int[]{10, 160, 20, 2, 20};
			((InfoScreen)screen).tieRect = new int[]{210, 40, 24, 4, 20};
			((InfoScreen)screen).winnerRect = new int[]{210, 160, 24, 4, 20};
			((InfoScreen)screen).softLeftPos = softKeyRect;
			((InfoScreen)screen).softRightPos = headerRectAlt;
			((InfoScreen)screen).clip = pinsRect;
			((InfoScreen)screen).savedClip = new int[]{10, 35, 220, 265, 20, 20};
			((InfoScreen)screen).softLeftClip = hudLabelRect;
			((InfoScreen)screen).softLeftLabelPos = hudValueRect;
			((InfoScreen)screen).softRightClip = hudLabelRectAlt;
			((InfoScreen)screen).softRightLabelPos = hudValueRectAlt;
			((InfoScreen)screen).bounds = pointerRect;
			((InfoScreen)screen).scrollY = 8;
			((InfoScreen)screen).scrollStep = 24;
			((InfoScreen)screen).leftIconPos = spinRect;
			((InfoScreen)screen).rightIconPos = ballRect;
			((InfoScreen)screen).leftIcon = spinIconRect;
			((InfoScreen)screen).rightIcon = spinIconRectAlt;
		} else if (screen.type == 3 && screen.state == 8) {
			((InfoScreen)screen).icon = 31;
			((InfoScreen)screen).tieRect = new int[]{74, 179, 3, 5, 20};
			((InfoScreen)screen).softLeftPos = softKeyRect;
			((InfoScreen)screen).softRightPos = headerRectAlt;
			((InfoScreen)screen).clip = pinsRect;
			((InfoScreen)screen).savedClip = new int[]{10, 35, 220, 265, 20, 20};
			((InfoScreen)screen).softLeftClip = hudLabelRect;
			((InfoScreen)screen).softLeftLabelPos = hudValueRect;
			((InfoScreen)screen).softRightClip = hudLabelRectAlt;
			((InfoScreen)screen).softRightLabelPos = hudValueRectAlt;
			((InfoScreen)screen).bounds = pointerRect;
			((InfoScreen)screen).scrollY = 8;
			((InfoScreen)screen).scrollStep = 24;
			((InfoScreen)screen).leftIconPos = spinRect;
			((InfoScreen)screen).rightIconPos = ballRect;
			((InfoScreen)screen).leftIcon = spinIconRect;
			((InfoScreen)screen).rightIcon = spinIconRectAlt;
		} else if (screen.type == 3 && screen.state == 9) {
			((InfoScreen)screen).icon = 32;
			((InfoScreen)screen).tieRect = new int[]{114, 177, 3, 5, 20};
			((InfoScreen)screen).softLeftPos = softKeyRect;
			((InfoScreen)screen).softRightPos = headerRectAlt;
			((InfoScreen)screen).clip = pinsRect;
			((InfoScreen)screen).savedClip = new int[]{10, 35, 220, 265, 20, 20};
			((InfoScreen)screen).softLeftClip = hudLabelRect;
			((InfoScreen)screen).softLeftLabelPos = hudValueRect;
			((InfoScreen)screen).softRightClip = hudLabelRectAlt;
			((InfoScreen)screen).softRightLabelPos = hudValueRectAlt;
			((InfoScreen)screen).bounds = pointerRect;
			((InfoScreen)screen).scrollY = 8;
			((InfoScreen)screen).scrollStep = 24;
			((InfoScreen)screen).leftIconPos = spinRect;
			((InfoScreen)screen).rightIconPos = ballRect;
			((InfoScreen)screen).leftIcon = spinIconRect;
			((InfoScreen)screen).rightIcon = spinIconRectAlt;
		} else if (screen.type == 3 && screen.state == 7) {
			((InfoScreen)screen).icon = 3;
			((InfoScreen)screen).titlePos = menuButtonRect;
			((InfoScreen)screen).statValueRect = new int[]{10, 20, 20, 1, 20};
			((InfoScreen)screen).statLabelRect = new int[]{210, 20, 24, 1, 20};
			((InfoScreen)screen).rowHeight = 20;
			((InfoScreen)screen).softLeftPos = softKeyRect;
			((InfoScreen)screen).softRightPos = headerRectAlt;
			((InfoScreen)screen).clip = pinsRect;
			((InfoScreen)screen).savedClip = new int[]{10, 35, 220, 265, 20, 20};
			((InfoScreen)screen).softLeftClip = hudLabelRect;
			((InfoScreen)screen).softLeftLabelPos = hudValueRect;
			((InfoScreen)screen).softRightClip = hudLabelRectAlt;
			((InfoScreen)screen).softRightLabelPos = hudValueRectAlt;
			((InfoScreen)screen).bounds = pointerRect;
			((InfoScreen)screen).scrollY = 8;
			((InfoScreen)screen).scrollStep = 24;
			((InfoScreen)screen).leftIconPos = spinRect;
			((InfoScreen)screen).rightIconPos = ballRect;
			((InfoScreen)screen).leftIcon = spinIconRect;
			((InfoScreen)screen).rightIcon = spinIconRectAlt;
		} else if (screen.type == 3 && screen.state == 17) {
			((InfoScreen)screen).icon = 3;
			((InfoScreen)screen).titlePos = menuButtonRect;
			((InfoScreen)screen).softLeftPos = softKeyRect;
			((InfoScreen)screen).softRightPos = headerRectAlt;
			((InfoScreen)screen).clip = pinsRect;
			((InfoScreen)screen).savedClip = new int[]{10, 35, 220, 265, 20, 20};
			((InfoScreen)screen).softLeftClip = hudLabelRect;
			((InfoScreen)screen).softLeftLabelPos = hudValueRect;
			((InfoScreen)screen).softRightClip = hudLabelRectAlt;
			((InfoScreen)screen).softRightLabelPos = hudValueRectAlt;
			((InfoScreen)screen).bounds = pointerRect;
			((InfoScreen)screen).scrollY = 8;
			((InfoScreen)screen).scrollStep = 24;
			((InfoScreen)screen).leftIconPos = spinRect;
			((InfoScreen)screen).rightIconPos = ballRect;
			((InfoScreen)screen).leftIcon = spinIconRect;
			((InfoScreen)screen).rightIcon = spinIconRectAlt;
		} else if (screen.type == 8 && screen.state == 15) {
			// Types 7 and 8 use base Screen fields directly, so they need no subclass cast.
			screen.icon = 3;
			screen.titlePos = menuButtonRect;
			screen.softLeftPos = softKeyRect;
			screen.softRightPos = headerRectAlt;
			screen.clip = new int[]{0, 35, 240, 234, 20, 20};
			screen.softLeftClip = hudLabelRect;
			screen.softLeftLabelPos = hudValueRect;
			screen.softRightClip = hudLabelRectAlt;
			screen.softRightLabelPos = hudValueRectAlt;
		} else if (screen.type == 8 && screen.state == 16) {
			screen.icon = 3;
			screen.titlePos = menuButtonRect;
			screen.softLeftPos = softKeyRect;
			screen.softRightPos = headerRectAlt;
			screen.clip = new int[]{0, 35, 240, 234, 20, 20};
			screen.softLeftClip = hudLabelRect;
			screen.softLeftLabelPos = hudValueRect;
			screen.softRightClip = hudLabelRectAlt;
			screen.softRightLabelPos = hudValueRectAlt;
		} else if (screen.type == 7 && screen.state == 20) {
			screen.icon = 3;
			screen.titlePos = menuButtonRect;
			screen.softLeftPos = softKeyRect;
			screen.softRightPos = headerRectAlt;
			screen.clip = new int[]{0, 35, 240, 234, 20, 20};
			screen.softLeftClip = hudLabelRect;
			screen.softLeftLabelPos = hudValueRect;
			screen.softRightClip = hudLabelRectAlt;
			screen.softRightLabelPos = hudValueRectAlt;
			// Only states 20 and 11 of type 7 get the side icons; states 12 to 14 keep whatever
			// those fields already held.
			screen.leftIconPos = spinRect;
			screen.rightIconPos = ballRect;
			screen.leftIcon = spinIconRect;
			screen.rightIcon = spinIconRectAlt;
		} else if (screen.type == 7 && screen.state == 11) {
			screen.icon = 3;
			screen.titlePos = menuButtonRect;
			screen.softLeftPos = softKeyRect;
			screen.softRightPos = headerRectAlt;
			screen.clip = new int[]{0, 35, 240, 234, 20, 20};
			screen.softLeftClip = hudLabelRect;
			screen.softLeftLabelPos = hudValueRect;
			screen.softRightClip = hudLabelRectAlt;
			screen.softRightLabelPos = hudValueRectAlt;
			screen.leftIconPos = spinRect;
			screen.rightIconPos = ballRect;
			screen.leftIcon = spinIconRect;
			screen.rightIcon = spinIconRectAlt;
		} else if (screen.type == 7 && screen.state == 12) {
			screen.icon = 3;
			screen.titlePos = menuButtonRect;
			screen.softLeftPos = softKeyRect;
			screen.softRightPos = headerRectAlt;
			screen.clip = new int[]{0, 35, 240, 234, 20, 20};
			screen.softLeftClip = hudLabelRect;
			screen.softLeftLabelPos = hudValueRect;
			screen.softRightClip = hudLabelRectAlt;
			screen.softRightLabelPos = hudValueRectAlt;
		} else if (screen.type == 7 && screen.state == 13) {
			screen.icon = 3;
			screen.titlePos = menuButtonRect;
			screen.softLeftPos = softKeyRect;
			screen.softRightPos = headerRectAlt;
			screen.clip = new int[]{0, 35, 240, 234, 20, 20};
			screen.softLeftClip = hudLabelRect;
			screen.softLeftLabelPos = hudValueRect;
			screen.softRightClip = hudLabelRectAlt;
			screen.softRightLabelPos = hudValueRectAlt;
		} else if (screen.type == 7 && screen.state == 14) {
			screen.icon = 3;
			screen.titlePos = menuButtonRect;
			screen.softLeftPos = softKeyRect;
			screen.softRightPos = headerRectAlt;
			screen.clip = new int[]{0, 35, 240, 234, 20, 20};
			screen.softLeftClip = hudLabelRect;
			screen.softLeftLabelPos = hudValueRect;
			screen.softRightClip = hudLabelRectAlt;
			screen.softRightLabelPos = hudValueRectAlt;
		}
	}



	/**
	 * Applies the same pattern to menu items. Kind and style pick a layout, the cast must match
	 * the kind (Button for 1, Slider for 5, Label for 4, ScrollBar for 7), and unknown pairs are
	 * left alone.
	 */
	public void configureWidget(MenuItem item) {
		if (item.kind == 1 && item.style == 0) {
			((Button) item).bounds = new int[]{0, 0, 20, 1, 20};
			((Button) item).focusedTextPos = new int[]{0, 0, 20, 1, 20};
		} else if (item.kind == 5 && item.style == 0) {
			((Slider) item).bounds = new int[]{3, 10, 20, 1, 20};
			((Slider) item).barRect = new int[]{0, 5, 100, 24, 20, 36};
			((Slider) item).barColor = 0;
			((Slider) item).textColor = 16777215;
			((Slider) item).selectedColor = 16711680;
			((Slider) item).valuePos = new int[]{3, 3, 20, 1, 20};
		} else if (item.kind == 5 && item.style == 1) {
			((Slider) item).bounds = tutorialRect;
			((Slider) item).barRect = new int[]{100, 5, 100, 24, 20, 36};
			((Slider) item).barColor = 0;
			((Slider) item).textColor = 16777215;
			((Slider) item).selectedColor = 16711680;
			((Slider) item).valuePos = new int[]{3, 3, 20, 1, 20};
		} else if (item.kind == 4 && item.style == 0) {
			((Label) item).bounds = new int[]{10, 0, 20, 1, 20};
			((Label) item).textPos = new int[]{10, 0, 20, 1, 20};
			((Label) item).fontIndex = 7;
			((Label) item).backgroundRect = new int[]{0, 0, 240, 20, 20, 20};
		} else if (item.kind == 7 && item.style == 0) {
			((ScrollBar) item).bounds = new int[]{10, 0, 20, 1, 20};
			((ScrollBar) item).valuePos = new int[]{10, 0, 20, 1, 20};
			((ScrollBar) item).value = 0;
			((ScrollBar) item).offset = 0;
			((ScrollBar) item).fontIndex = 7;
			((ScrollBar) item).backgroundRect = new int[]{0, 0, 240, 20, 20, 20};
			((ScrollBar) item).barRect = new int[]{10, 2, 80, 15, 20, 20};
		}

	}


	/**
	 * Both the game thread and the sound thread run this method, and each loop checks its own
	 * identity field. The sound thread fails the game-loop test at once and drops into the sound
	 * loop, while the game thread skips the sound loop after its own ends. Both threads first
	 * pause for 200 ms.
	 */
	public void run() {


		try {
			Thread.sleep(200L);
		} catch(Exception e) {

		}

		// game loop: ticks the current screen and services repaint requests
		try {
			// The test is repeated under lock just below, because stopThread can clear gameThread
			// between this test and the lock being taken.
			while(this.gameThread == Thread.currentThread()) {
				boolean shouldRepaint = false;
				GameCanvas target = null;
				synchronized(this.lock) {
					if(this.gameThread != Thread.currentThread()) {
						break;
					}

					long now = System.currentTimeMillis();
					// Ticks at most once per frameDelay. The screen gets event type 2 with now
					// minus lastTickTime in the key argument, so with a 100 ms delay, a pass 130
					// ms after the last tick passes 130.
					if(this.lastTickTime == 0L || now - this.lastTickTime >= this.frameDelay) {
						this.dispatchKey((byte)2, (int)(now - this.lastTickTime), 0);
						this.lastTickTime = now;
					}

					// The flag is consumed under lock, but the repaint itself is requested after
					// the lock is released.
					if(this.repaintPending && activeCanvas != null) {
						shouldRepaint = true;
						target = activeCanvas;
						this.repaintPending = false;
					}
				}

				if(shouldRepaint) {
					// Always repaints the whole area given by canvasWidth and canvasHeight.
					target.repaint(0, 0, canvasWidth, canvasHeight);
				}

				boolean shouldYield = true;
				synchronized(this.lock) {
					// Waits only for what is left of the frame: a pass that used 30 ms of a 100 ms
					// delay waits 70 ms, and wait releases lock so UI callbacks can run in the
					// meantime. When no time is left, or the thread has been stopped, it yields
					// instead.
					long delay = this.frameDelay - (System.currentTimeMillis() - this.lastTickTime);
					if(this.gameThread == Thread.currentThread() && delay > 0L) {
						try {
							this.lock.wait(delay);
						} catch(InterruptedException e) {
						}
						// A timed wait counts as this pass's pause, so no yield follows it.
						shouldYield = false;
					}
				}

				if(shouldYield) {
					Thread.yield();
				}
			}
		} catch(Exception e) {
		}

		// sound loop: plays the most recently requested sound
		if(Thread.currentThread() == soundThread) {
			// event holds a request taken from the shared slot. It is played outside soundLock, so
			// a slow player start does not hold up requestSound.
			byte event = -1;
			int loops = 0;
			boolean running = true;
			long remaining = 0L;

			while(running) {
				try {
					long start = System.currentTimeMillis();
					synchronized(soundLock) {
						running = Thread.currentThread() == soundThread;
						// Takes the latest request and clears the slot; lastSoundTime records when
						// it was taken.
						if(running && pendingSoundEvent != -1) {
							event = pendingSoundEvent;
							loops = soundLoopCount;
							pendingSoundEvent = -1;
							lastSoundTime = start;
						}
					}

					if(event != -1) {
						playSound(event, loops);
						event = -1;
					}

					synchronized(soundLock) {
						running = Thread.currentThread() == soundThread;
						if(running) {
							// Polls about every 100 ms. The wait covers what is left of the 100 ms
							// since this pass began, and requestSound or stopSoundThread can cut
							// it short with notify.
							remaining = 100L - (System.currentTimeMillis() - start);
							if(remaining > 0L) {
								soundLock.wait(remaining);
							}
						}
					}

					// If playing took the whole 100 ms, no wait happens, so the thread yields
					// before polling again.
					if(running && remaining <= 0L) {
						Thread.yield();
					}
				} catch(Exception e) {

				}
			}
		}


	}

	/**
	 * Draws a frame of a cached image; the frame array is read as source x, source y, width and
	 * height.
	 */
	public void drawSpriteByIndex(Graphics graphics, int x, int y, int[] frame, byte imageIndex) {
		this.drawSprite(graphics, x, y, frame, this.loadImage(imageIndex));
	}

	public void drawSprite(Graphics graphics, int x, int y, int[] frame, Image image) {
		this.drawImageClipped(graphics, x, y, frame[0], frame[1], frame[2], frame[3], image);
	}

	/**
	 * Draws the width by height region at (srcX, srcY) of the image with its top-left corner at
	 * (x, y). The region is trimmed at coordinate 0 on the left and top and at the clip's right
	 * and bottom edges. Trimming on the left turns x -5, width 20, srcX 10 into x 0, width 15,
	 * srcX 15, so the visible part stays in place.
	 */
	public void drawImageClipped(Graphics graphics, int x, int y, int srcX, int srcY, int width, int height, Image image) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		if(x < 0) {
			width += x;
			srcX -= x;
			x = 0;
		}

		if(y < 0) {
			height += y;
			srcY -= y;
			y = 0;
		}

		if(x + width > clipX + clipWidth) {
			width -= x + width - clipWidth - clipX;
		}

		if(y + height > clipY + clipHeight) {
			height -= y + height - clipHeight - clipY;
		}

		if(width > 0 && height > 0) {
			// Narrowing the clip and drawing the whole image shifted by the source offset shows
			// only the chosen region. The old clip is put back afterwards because clipRect only
			// ever shrinks it. Nothing is drawn when trimming leaves no area.
			graphics.clipRect(x, y, width, height);
			graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}

	}

	/**
	 * Turns the anchor point into a top-left corner with the two helpers below, then draws with
	 * clipping.
	 */
	public void drawImageAligned(Graphics graphics, int x, int y, int srcX, int srcY, int width, int height, Image image, int anchor) {
		this.drawImageClipped(graphics, this.alignHorizontal(x, width, anchor), this.alignVertical(y, height, anchor), srcX, srcY, width, height, image);
	}

	/**
	 * LEFT is checked before RIGHT, and RIGHT before HCENTER; with none of them set, x is returned
	 * unchanged. With HCENTER, x 120 and width 40 give 100.
	 */
	public int alignHorizontal(int x, int width, int anchor) {
		if((anchor & Graphics.LEFT) == Graphics.LEFT) {
			return x;
		} else if((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			return x - width;
		} else {
			return (anchor & Graphics.HCENTER) == Graphics.HCENTER?x - width / 2:x;
		}
	}

	/**
	 * TOP, BOTTOM and VCENTER are checked in that order. Integer division drops the half for odd
	 * heights: y 50 with height 15 and VCENTER gives 50 - 7 = 43.
	 */
	public int alignVertical(int y, int height, int anchor) {
		if((anchor & Graphics.TOP) == Graphics.TOP) {
			return y;
		} else if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			return y - height;
		} else {
			return (anchor & Graphics.VCENTER) == Graphics.VCENTER?y - height / 2:y;
		}
	}

	/**
	 * Vibration goes through the application's display, and only when the user setting allows it.
	 */
	public void vibrate(int time) {
		if(GameData.vibrationEnabled) {
			ConcreteApplication.instance.display.vibrate(time);
		}
	}

	/**
	 * Any sound other than -2 is queued for the sound thread, replacing a request not yet taken.
	 * The thread is notified only when more than 500 ms have passed since it last took a request;
	 * otherwise it picks the request up at its next poll, at most 100 ms away. Id -2 stops
	 * playback at once on the calling thread. Requests are dropped when the settings disable that
	 * sound.
	 */
	public void requestSound(byte sound, int loopCount) {
		if(isSoundEnabled(sound)) {
			synchronized(soundLock) {
				if(sound != -2) {
					pendingSoundEvent = sound;
					soundLoopCount = loopCount;
					if(System.currentTimeMillis() - lastSoundTime > 500L) {
						soundLock.notify();
					}
				} else {
					this.playSound(sound, loopCount);
				}

			}
		}
	}

	/**
	 * -2, the stop request, is always allowed. Sound 0 needs both sound and music enabled, and any
	 * other id needs sound enabled.
	 */
	private static boolean isSoundEnabled(byte type) {
		if(type == -2) {
			return true;
		} else {
			return type == 0?GameData.soundEnabled & GameData.musicEnabled:GameData.soundEnabled;
		}
	}

	/**
	 * The level is the user's volume scaled by the sound's percentage, using the music volume for
	 * sound 0. A sound volume of 80 for sound 2 (scale 60) gives 80 * 60 / 100 = 48. A player
	 * without a VolumeControl keeps its level.
	 */
	private static void setSoundVolume(byte sound, Object player) {
		VolumeControl control = (VolumeControl) ((Player) player).getControl("VolumeControl");
		if(control != null) {
			byte volume = GameData.soundVolume;
			if(sound == 0) {
				volume = GameData.musicVolume;
			}

			control.setLevel(volume * soundVolumes[sound] / 100);
		}

	}

	/**
	 * Starts the player for a sound id unless the current player is still in the STARTED state, in
	 * which case the request is dropped rather than queued. Players are created on first use and
	 * cached under their id.
	 */
	private void playSound(byte sound, int loopCount) {
		if(isSoundEnabled(sound)) {
			try {

				// -2 stops the current player if it is playing and starts nothing in either path.
				if(sound == -2) {
					try {
						Player playing = (Player)currentPlayer;
						if(playing != null && playing.getState() == Player.STARTED) {
							playing.stop();
						}

						return;
					} catch (Exception e) {
						return;
					}
				}

				Player playing = (Player)currentPlayer;
				if(playing != null && playing.getState() == Player.STARTED) {
					return;
				}

				// createPlayer stores the new player in the cache itself; if creation failed, the
				// slot is still null and the request ends here.
				if(resourceCache[2][sound] == null) {
					this.createPlayer(sound);
					if(resourceCache[2][sound] == null) {
						return;
					}
				}

				Player player = (Player) resourceCache[2][sound];
				System.currentTimeMillis();
				if(player != null) {
					// Switching to a different player deallocates the previous one, and the new
					// one is realized and prefetched as it becomes current; restarting the same
					// player skips those steps.
					if(currentPlayer != player) {
						if(currentPlayer != null) {
							((Player)currentPlayer).deallocate();
						}

						currentPlayer = player;
						player.realize();
						player.prefetch();
					}

					setSoundVolume(sound, player);
					// loopCount counts repeats beyond the first play: 0 plays once and 2 plays
					// three times.
					player.setLoopCount(loopCount + 1);
					player.start();
					return;
				}
			} catch (Exception e) {
				// On any failure the cached player is discarded, so the next request for this
				// sound creates a new one.
				resourceCache[2][sound] = null;
				return;
			}
		}

	}


	/**
	 * Builds the resource path "/" + name + ".mid", creates a MIDI player from that stream and
	 * caches it under the sound id. Returns null when the name entry is null or creation throws,
	 * leaving the cache slot unchanged.
	 */
	private Object createPlayer(byte sound) {
		if(this.soundEventNames[sound] == null) {
			return null;
		} else {
			new StringBuffer().append("/").append(this.soundEventNames[sound]).toString();
			String basePath = new StringBuffer().append("/").append(this.soundEventNames[sound]).toString();
			String path = new StringBuffer().append(basePath).append(".mid").toString();
			boolean prefetch = false;
			if(path != null && path.length() != 0) {
				try {
					// The path always ends in ".mid" here, so the content type is "audio/midi".
					Player player = Manager.createPlayer(new Object().getClass().getResourceAsStream(path), path.endsWith(".mid")?"audio/midi":"audio/x-wav");
					if(prefetch) {
						player.prefetch();
					}

					resourceCache[2][sound] = player;
					return player;
				} catch (Exception e) {
					return null;
				}
			}
		}

		return null;
	}

	/**
	 * Only one sound thread exists at a time. It is created under soundLock but started after the
	 * lock is released.
	 */
	public void startSoundThread() {
		Thread thread = null;
		synchronized(soundLock) {
			if(soundThread == null) {
				thread = soundThread = new Thread(this);
			}
		}

		if(thread != null) {
			thread.start();
		}

	}

	/**
	 * Stops current playback first, then clears soundThread and notifies, so the sound loop wakes,
	 * finds it is no longer the sound thread and exits.
	 */
	public void stopSoundThread() {
		this.playSound((byte)-2, 1);
		synchronized(soundLock) {
			if(soundThread != null) {
				soundThread = null;
				soundLock.notify();
			}

		}
	}


	/**
	 * Greedy word wrap that fills lineEnds with the exclusive end offset of each line and returns
	 * the total height, which is the line count times (line height + lineGap). For null or empty
	 * text or a zero width it returns 0 and leaves lineEnds untouched. A line breaks after the
	 * last space or '/' that fits; with no such point it ends before the character that overflows.
	 * A newline ends its line and stays in it as its last character.
	 */
	public int wrapText(String string, int width, byte fontIndex, Vector lineEnds, int lineGap) {
		if(string != null && string.length() != 0 && width != 0) {
			int length = string.length();
			lineEnds.removeAllElements();
			int totalHeight = 0;
			BitmapFont font = this.getFont(fontIndex);
			int end;

			// With every character 6 wide and width 30, "ab cd ef" gives ends 6 and 8. The 'd'
			// reaches exactly 30, the following space is allowed to hang at 36, and the
			// overflowing 'e' sends the break back to offset 6, just after that space.
			for(int i = 0; i < length; i = end) {
				int lineWidth = 0;
				end = i + 1;
				int breakPos = 0;
				int breakWidth = 0;
				boolean spaceOverflow = false;
				boolean newline = false;

				for(; end <= length; ++end) {
					int index = end - 1;
					newline = false;
					if(string.charAt(index) == '\n') {
						lineEnds.addElement(new Integer(end));
						totalHeight += font.getLineHeight() + lineGap;
						newline = true;
						break;
					}

					int charWidth = font.charWidth(string.charAt(index));
					if(lineWidth + charWidth > width) {
						// One overflowing space may hang past the edge, so a line can end in a
						// space that drawWrappedLines then leaves out; any later overflow breaks
						// the line.
						if(string.charAt(index) != ' ' || spaceOverflow) {
							// breakWidth becomes non-zero once a break point has been seen on this
							// line.
							if(breakWidth != 0) {
								end = breakPos;
								break;
							}
							end--;
							break;
						}

						if(string.charAt(index) == ' ') {
							spaceOverflow = true;
						}
					}

					lineWidth += charWidth;
					// remember the last position where the line may be broken
					if(string.charAt(index) == ' ' || string.charAt(index) == '/') {
						breakPos = end;
						breakWidth = lineWidth;
					}
				}

				// When the inner loop runs to its end, end is one past the last character, so it
				// is clamped to the text length.
				if(end > length) {
					end = length;
				}

				// A newline has already recorded its line, so the line is added here only when it
				// ended because of width or the end of the text.
				if(!newline) {
					lineEnds.addElement(new Integer(end));
					totalHeight += font.getLineHeight() + lineGap;
				}
			}

			return totalHeight;
		} else {
			return 0;
		}
	}
}
