/*
 * Runs a full-screen MIDP canvas for a bowling game. A background thread sends timed tick events
 * and requested repaints to the application's current screen, and key presses and releases are
 * forwarded to that same screen. The canvas also supplies lazily cached images, bitmap fonts and
 * MIDI players. Painting, key dispatch and ticks each run while holding the instance lock, so
 * screen code does not run on two threads at once. The same run method also serves a sound thread,
 * which picks up the latest queued sound request about every 100 ms and plays it outside that
 * lock. Static tables hold font metrics and pixel layouts, which configureLayout and
 * configureSprite assign to screens and widgets by their kind and state codes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Acts as the Runnable for two threads: the game loop thread started in showNotify and the sound
 * thread started in startSoundThread. run tells them apart by comparing the current thread with
 * loopThread and soundThread.
 */
public class BowlingCanvas extends Canvas implements Runnable {

    /**
     * Supplies the current screen that paint, key dispatch and ticks all go through; every
     * callback reads it fresh, so a screen change takes effect on the next event.
     */
    private ConcreteApplication app;

    /** [0] images, [1] bitmap fonts, [2] sounds. */
    private static Object[][] resourceCache = {new Object[43], new Object[11], new Object[12]};

    /** The canvas now shown (used by {@link #requestRepaint}). */
    public static BowlingCanvas shownCanvas;
    /** The canvas whose game thread is running. */
    public static BowlingCanvas runningCanvas;

    /**
     * Record of held keys in press order, with pressedDigits as a parallel array. Only entries 0
     * to pressedCount-1 are valid. The arrays are static, so every canvas instance shares one
     * record.
     */
    private static int[] pressedKeys = new int[3];
    private static int[] pressedDigits = new int[3];
    /**
     * Number of valid entries in pressedKeys and pressedDigits, from 0 to 3; it is changed only
     * under lock, by sendKeyEvent and releaseKey.
     */
    private static byte pressedCount;

    /**
     * True after a recorded press of soft key -6, soft key -7 or FIRE. While it is set,
     * sendKeyEvent's finally block empties the whole key record right after the screen handles the
     * event.
     */
    public boolean softKeyDown;
    /**
     * Stays false until paint has drawn a current screen at least once; keyPressed ignores every
     * press before that.
     */
    public boolean painted;
    /**
     * Set by requestRepaint and cleared by the loop thread when it hands the repaint to the shown
     * canvas, so several requests between two loop passes collapse into one repaint.
     */
    public boolean repaintPending;
    /**
     * The only thread allowed to run the game loop. stopThread sets it to null, and the loop ends
     * at its next check because its thread no longer matches.
     */
    private Thread loopThread;
    /**
     * Time of the last tick event in milliseconds; 0 means no tick has been sent yet, which forces
     * a tick on the first pass.
     */
    private long lastTickMs;

    /**
     * Serialises paint, key events, ticks and the loop-thread fields. The loop thread waits on
     * this object between frames, and requestRepaint and stopThread notify it so the loop wakes
     * early.
     */
    public Object lock = new Object();

    /**
     * The repaint area the loop thread requests, in pixels; it covers the whole canvas at these
     * sizes.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    /**
     * Target time between tick events. The loop sleeps for whatever remains of this interval after
     * each pass.
     */
    public int frameIntervalMs = 100;

    /**
     * Indexed by sound id. loadSound builds the resource path by putting a slash before the name
     * and ".mid" after it, so id 1 loads "/game_start.mid".
     */
    public final String[] soundNames = {
        "title",
        "game_start",
        "ball_rolling",
        "crowd",
        "few_pins",
        "strike_pins"
    };

    /**
     * Per-sound volume percentage, indexed like soundNames; setVolume multiplies the user's volume
     * by this and divides by 100.
     */
    private static final byte[] volumeScales = { 100, 100, 60, 100, 100, 100 };
    /**
     * The player most recently prepared by playSoundNow. A new sound is not started while this one
     * is in the STARTED state, and it is deallocated when another sound's player replaces it.
     */
    private static Object currentPlayer;
    /**
     * Loop count queued with pendingSound; both are written by playSound and taken by the sound
     * thread under soundLock.
     */
    private static int pendingLoops;
    /**
     * Sound id waiting for the sound thread; -1 means nothing is queued. A newer request
     * overwrites an older one that has not been taken yet.
     */
    private static byte pendingSound = -1;
    /**
     * Time the sound thread last took a request. playSound uses it to wake the thread only when
     * more than 500 ms have passed since then.
     */
    private static long lastSoundMs;
    /**
     * Guards pendingSound, pendingLoops, lastSoundMs and soundThread. The sound thread waits on it
     * between polls.
     */
    private static Object soundLock = new Object();
    /**
     * The thread allowed to run the sound loop in run; setting it to null in stopMusic ends that
     * loop at its next check.
     */
    private static Thread soundThread;

    /**
     * Indexed by image id for loadImage. loadImage puts a slash before each name to form an
     * absolute resource path. The 43 names match the 43 image slots in resourceCache.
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
        "bg_reno.png"
    };

    /**
     * One entry per font id, passed as the first BitmapFont constructor argument. The 11 entries
     * match the 11 font slots in resourceCache.
     */
    private static final byte[] fontHeights = { 0x08, 0x09, 0x09, 0x0B, 0x0B, 0x0A, 0x0A, 0x0C, 0x0C, 0x09, 0x09 };

    /**
     * One table per font id, each with 94 entries. That is one entry for each character of the
     * same font's string in fontCharsets, in the same order.
     */
    private static final byte[][] fontWidthTables = {
        {
            0x06, 0x04, 0x05, 0x05, 0x04, 0x04, 0x06, 0x05, 0x01, 0x03, 0x05, 0x04, 0x07, 0x05, 0x07, 0x04,
            0x07, 0x04, 0x05, 0x05, 0x05, 0x06, 0x08, 0x05, 0x05, 0x05, 0x04, 0x04, 0x04, 0x05, 0x05, 0x04,
            0x05, 0x04, 0x01, 0x02, 0x04, 0x01, 0x07, 0x04, 0x05, 0x04, 0x05, 0x02, 0x04, 0x03, 0x04, 0x05,
            0x07, 0x04, 0x05, 0x04, 0x05, 0x03, 0x04, 0x05, 0x05, 0x04, 0x05, 0x04, 0x05, 0x05, 0x06, 0x01,
            0x07, 0x04, 0x03, 0x08, 0x05, 0x06, 0x04, 0x02, 0x02, 0x05, 0x05, 0x01, 0x03, 0x03, 0x01, 0x03,
            0x01, 0x05, 0x05, 0x04, 0x02, 0x02, 0x05, 0x03, 0x03, 0x02, 0x02, 0x01, 0x02, 0x01
        },
        {
            0x09, 0x07, 0x07, 0x07, 0x07, 0x06, 0x08, 0x07, 0x01, 0x05, 0x08, 0x06, 0x09, 0x07, 0x08, 0x07,
            0x08, 0x07, 0x07, 0x07, 0x07, 0x09, 0x0D, 0x07, 0x07, 0x07, 0x05, 0x05, 0x05, 0x05, 0x05, 0x04,
            0x05, 0x05, 0x01, 0x02, 0x05, 0x01, 0x09, 0x05, 0x05, 0x05, 0x05, 0x03, 0x05, 0x03, 0x05, 0x05,
            0x09, 0x05, 0x05, 0x05, 0x06, 0x03, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x07, 0x01,
            0x0C, 0x08, 0x05, 0x0A, 0x05, 0x08, 0x05, 0x03, 0x03, 0x07, 0x07, 0x01, 0x03, 0x03, 0x02, 0x03,
            0x01, 0x06, 0x06, 0x05, 0x02, 0x03, 0x07, 0x04, 0x04, 0x02, 0x02, 0x01, 0x01, 0x01
        },
        {
            0x09, 0x07, 0x07, 0x07, 0x07, 0x06, 0x08, 0x07, 0x01, 0x05, 0x08, 0x06, 0x09, 0x07, 0x08, 0x07,
            0x08, 0x07, 0x07, 0x07, 0x07, 0x09, 0x0D, 0x07, 0x07, 0x07, 0x05, 0x05, 0x05, 0x05, 0x05, 0x04,
            0x05, 0x05, 0x01, 0x02, 0x05, 0x01, 0x09, 0x05, 0x05, 0x05, 0x05, 0x03, 0x05, 0x03, 0x05, 0x05,
            0x09, 0x05, 0x05, 0x05, 0x06, 0x03, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x07, 0x01,
            0x0C, 0x08, 0x05, 0x0A, 0x05, 0x08, 0x05, 0x03, 0x03, 0x07, 0x07, 0x01, 0x03, 0x03, 0x02, 0x03,
            0x01, 0x06, 0x06, 0x05, 0x02, 0x03, 0x07, 0x04, 0x04, 0x02, 0x02, 0x01, 0x01, 0x01
        },
        {
            0x09, 0x09, 0x09, 0x09, 0x08, 0x07, 0x0A, 0x09, 0x02, 0x07, 0x09, 0x07, 0x0B, 0x09, 0x0A, 0x08,
            0x0A, 0x0A, 0x08, 0x09, 0x09, 0x09, 0x0D, 0x09, 0x09, 0x08, 0x07, 0x07, 0x06, 0x07, 0x07, 0x06,
            0x07, 0x07, 0x02, 0x04, 0x06, 0x02, 0x0A, 0x07, 0x07, 0x06, 0x06, 0x05, 0x06, 0x05, 0x07, 0x07,
            0x0B, 0x06, 0x07, 0x06, 0x07, 0x04, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x08, 0x02,
            0x0A, 0x07, 0x07, 0x0C, 0x08, 0x0A, 0x05, 0x03, 0x03, 0x08, 0x08, 0x02, 0x05, 0x04, 0x02, 0x05,
            0x02, 0x07, 0x07, 0x08, 0x03, 0x04, 0x07, 0x04, 0x04, 0x03, 0x03, 0x02, 0x02, 0x02
        },
        {
            0x09, 0x09, 0x09, 0x09, 0x08, 0x07, 0x0A, 0x09, 0x02, 0x07, 0x09, 0x07, 0x0B, 0x09, 0x0A, 0x08,
            0x0A, 0x0A, 0x08, 0x09, 0x09, 0x09, 0x0D, 0x09, 0x09, 0x08, 0x07, 0x07, 0x06, 0x07, 0x07, 0x06,
            0x07, 0x07, 0x02, 0x04, 0x06, 0x02, 0x0A, 0x07, 0x07, 0x06, 0x06, 0x05, 0x06, 0x05, 0x07, 0x07,
            0x0B, 0x06, 0x07, 0x06, 0x07, 0x04, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x08, 0x02,
            0x0A, 0x07, 0x07, 0x0C, 0x08, 0x0A, 0x05, 0x03, 0x03, 0x08, 0x08, 0x02, 0x05, 0x04, 0x02, 0x05,
            0x02, 0x07, 0x07, 0x08, 0x03, 0x04, 0x07, 0x04, 0x04, 0x03, 0x03, 0x02, 0x02, 0x02
        },
        {
            0x09, 0x08, 0x09, 0x09, 0x08, 0x07, 0x09, 0x08, 0x01, 0x06, 0x09, 0x07, 0x09, 0x08, 0x0A, 0x08,
            0x0A, 0x09, 0x08, 0x09, 0x08, 0x09, 0x0F, 0x09, 0x09, 0x08, 0x06, 0x06, 0x06, 0x06, 0x06, 0x04,
            0x06, 0x06, 0x01, 0x03, 0x06, 0x01, 0x0B, 0x06, 0x06, 0x06, 0x06, 0x04, 0x06, 0x04, 0x06, 0x07,
            0x0B, 0x07, 0x07, 0x06, 0x06, 0x03, 0x06, 0x06, 0x07, 0x06, 0x06, 0x06, 0x06, 0x06, 0x08, 0x01,
            0x0A, 0x08, 0x07, 0x0B, 0x05, 0x09, 0x05, 0x03, 0x02, 0x08, 0x07, 0x01, 0x03, 0x03, 0x01, 0x03,
            0x01, 0x07, 0x07, 0x06, 0x02, 0x04, 0x07, 0x04, 0x04, 0x03, 0x03, 0x01, 0x01, 0x01
        },
        {
            0x09, 0x08, 0x09, 0x09, 0x08, 0x07, 0x09, 0x08, 0x01, 0x06, 0x09, 0x07, 0x09, 0x08, 0x0A, 0x08,
            0x0A, 0x09, 0x08, 0x09, 0x08, 0x09, 0x0F, 0x09, 0x09, 0x08, 0x06, 0x06, 0x06, 0x06, 0x06, 0x04,
            0x06, 0x06, 0x01, 0x03, 0x06, 0x01, 0x0B, 0x06, 0x06, 0x06, 0x06, 0x04, 0x06, 0x04, 0x06, 0x07,
            0x0B, 0x07, 0x07, 0x06, 0x06, 0x03, 0x06, 0x06, 0x07, 0x06, 0x06, 0x06, 0x06, 0x06, 0x08, 0x01,
            0x0A, 0x08, 0x07, 0x0B, 0x05, 0x09, 0x05, 0x03, 0x02, 0x08, 0x07, 0x01, 0x03, 0x03, 0x01, 0x03,
            0x01, 0x07, 0x07, 0x06, 0x02, 0x04, 0x07, 0x04, 0x04, 0x03, 0x03, 0x01, 0x01, 0x01
        },
        {
            0x09, 0x07, 0x07, 0x07, 0x07, 0x06, 0x08, 0x07, 0x01, 0x05, 0x08, 0x06, 0x09, 0x07, 0x08, 0x07,
            0x08, 0x07, 0x07, 0x07, 0x07, 0x09, 0x0D, 0x07, 0x07, 0x07, 0x05, 0x05, 0x05, 0x05, 0x05, 0x04,
            0x05, 0x05, 0x01, 0x02, 0x05, 0x01, 0x09, 0x05, 0x05, 0x05, 0x05, 0x03, 0x05, 0x03, 0x05, 0x05,
            0x09, 0x05, 0x05, 0x05, 0x06, 0x03, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x07, 0x01,
            0x0C, 0x08, 0x05, 0x0A, 0x05, 0x08, 0x05, 0x03, 0x03, 0x07, 0x07, 0x01, 0x03, 0x03, 0x02, 0x03,
            0x01, 0x06, 0x06, 0x05, 0x02, 0x03, 0x07, 0x04, 0x04, 0x02, 0x02, 0x01, 0x01, 0x01
        },
        {
            0x09, 0x07, 0x07, 0x07, 0x07, 0x06, 0x08, 0x07, 0x01, 0x05, 0x08, 0x06, 0x09, 0x07, 0x08, 0x07,
            0x08, 0x07, 0x07, 0x07, 0x07, 0x09, 0x0D, 0x07, 0x07, 0x07, 0x05, 0x05, 0x05, 0x05, 0x05, 0x04,
            0x05, 0x05, 0x01, 0x02, 0x05, 0x01, 0x09, 0x05, 0x05, 0x05, 0x05, 0x03, 0x05, 0x03, 0x05, 0x05,
            0x09, 0x05, 0x05, 0x05, 0x06, 0x03, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x07, 0x01,
            0x0C, 0x08, 0x05, 0x0A, 0x05, 0x08, 0x05, 0x03, 0x03, 0x07, 0x07, 0x01, 0x03, 0x03, 0x02, 0x03,
            0x01, 0x06, 0x06, 0x05, 0x02, 0x03, 0x07, 0x04, 0x04, 0x02, 0x02, 0x01, 0x01, 0x01
        },
        {
            0x09, 0x07, 0x07, 0x07, 0x07, 0x06, 0x08, 0x07, 0x01, 0x05, 0x08, 0x06, 0x09, 0x07, 0x08, 0x07,
            0x08, 0x07, 0x07, 0x07, 0x07, 0x09, 0x0D, 0x07, 0x07, 0x07, 0x05, 0x05, 0x05, 0x05, 0x05, 0x04,
            0x05, 0x05, 0x01, 0x02, 0x05, 0x01, 0x09, 0x05, 0x05, 0x05, 0x05, 0x03, 0x05, 0x03, 0x05, 0x05,
            0x09, 0x05, 0x05, 0x05, 0x06, 0x03, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x07, 0x01,
            0x0C, 0x08, 0x05, 0x0A, 0x05, 0x08, 0x05, 0x03, 0x03, 0x07, 0x07, 0x01, 0x03, 0x03, 0x02, 0x03,
            0x01, 0x06, 0x06, 0x05, 0x02, 0x03, 0x07, 0x04, 0x04, 0x02, 0x02, 0x01, 0x01, 0x01
        },
        {
            0x09, 0x07, 0x07, 0x07, 0x07, 0x06, 0x08, 0x07, 0x01, 0x05, 0x08, 0x06, 0x09, 0x07, 0x08, 0x07,
            0x08, 0x07, 0x07, 0x07, 0x07, 0x09, 0x0D, 0x07, 0x07, 0x07, 0x05, 0x05, 0x05, 0x05, 0x05, 0x04,
            0x05, 0x05, 0x01, 0x02, 0x05, 0x01, 0x09, 0x05, 0x05, 0x05, 0x05, 0x03, 0x05, 0x03, 0x05, 0x05,
            0x09, 0x05, 0x05, 0x05, 0x06, 0x03, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x07, 0x01,
            0x0C, 0x08, 0x05, 0x0A, 0x05, 0x08, 0x05, 0x03, 0x03, 0x07, 0x07, 0x01, 0x03, 0x03, 0x02, 0x03,
            0x01, 0x06, 0x06, 0x05, 0x02, 0x03, 0x07, 0x04, 0x04, 0x02, 0x02, 0x01, 0x01, 0x01
        }
    };

    /**
     * The character set of each font id, 94 characters each; its order must stay aligned with the
     * matching width table.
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
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789~!@#$%^&*()_+|{}:\"'<>?`-=\\/[];,."
    };

    /**
     * One row of eight values per font id; getFont reads the columns in the order noted there.
     */
    private static final int[][] fontConfigs = {
        { 10, 10, 1, 0, 2, 0x000000, 0, 0x000000 },
        { 13, 13, 1, 3, 2, 0x000000, 1, 0x000000 },
        { 13, 13, 1, 3, 2, 0xFFFFFF, 1, 0x000000 },
        { 18, 15, 1, 0, 2, 0xFF0000, 1, 0x000000 },
        { 18, 15, 1, 0, 2, 0xFFFFFF, 1, 0x000000 },
        { 18, 15, 1, 0, 2, 0x000000, 1, 0x000000 },
        { 18, 15, 1, 0, 2, 0xFFFFFF, 1, 0x000000 },
        { 13, 13, 1, 3, 2, 0x000000, 1, 0x000000 },
        { 13, 13, 1, 3, 2, 0xFF0000, 1, 0x000000 },
        { 13, 13, 1, 3, 2, 0x000000, 1, 0x000000 },
        { 13, 13, 1, 3, 2, 0xFFFFFF, 1, 0x000000 }
    };

    // Layout data (rectangles, positions and times).

    public static final int[] titleTextRect = { 0x09, 0x04, 0x14, 0x05, 0x14 };
    /**
     * Arrays in this block are handed out by reference. configureLayout and configureSprite give
     * the same array object to many screens and widgets, so writing into one changes it for all of
     * them. Give a screen its own copy before changing it.
     */
    public static final int[] leftSoftRect = { 0x02, 0xC6, 0x14, 0x24 };
    public static final int[] rightSoftRect = { 0x58, 0xC6, 0x14, 0x28 };
    public static final int[] bodyClipRect = { 0x08, 0x1D, 0xA0, 0xA3, 0x14, 0x14 };
    public static final int[] upArrowPosRect = { 0x9A, 0x2D, 0x18, 0x14 };
    public static final int[] downArrowPosRect = { 0x9A, 0xBA, 0x28, 0x24 };
    public static final int[] downArrowRect = { 0x10, 0x44, 0x10, 0x08, 0x06 };
    public static final int[] upArrowRect = { 0x10, 0x3C, 0x10, 0x08, 0x06 };
    public static final int[] avatarRect = { 0x00, 0x00, 0x23, 0x23, 0x14, 0x14 };
    public static final int[] dividerRect = { 0x00, 0x26, 0xB0, 0x02, 0x06 };
    public static final int[] selectedRowRect = { 0x00, 0x00, 0xB0, 0x26, 0x06 };
    public static final int[] rowRect = { 0x00, 0x26, 0xB0, 0x10, 0x06 };
    public static final int[] leftArrowIconRect = { 0x08, 0x3D, 0x08, 0x0F, 0x06 };
    public static final int[] rightArrowIconRect = { 0x00, 0x3D, 0x08, 0x0F, 0x06 };
    public static final int[] arrowLeftRect = { 0x10, 0x44, 0x0F, 0x08, 0x06 };
    public static final int[] arrowLeftHoverRect = { 0x10, 0x3C, 0x0F, 0x08, 0x06 };
    public static final int[] leftArrowPressedRect = { 0x27, 0x3D, 0x08, 0x0F, 0x06 };
    public static final int[] rightArrowPressedRect = { 0x1F, 0x3D, 0x08, 0x0F, 0x06 };
    public static final int[] arrowRightRect = { 0x2F, 0x44, 0x0F, 0x08, 0x06 };
    public static final int[] arrowRightHoverRect = { 0x2F, 0x3C, 0x0F, 0x08, 0x06 };
    public static final int[] itemLabelRect = { 0x03, -0x02, 0x14, 0x01, 0x14 };
    public static final int[] laneTypeIconRect = { 0x00, 0x00, 0x26, 0x24, 0x14, 0x14 };
    public static final int[] locationIconRect = { 0x00, 0x00, 0x26, 0x24, 0x14, 0x14 };
    public static final int[] itemValueRect = { 0x08, 0x15, 0x14, 0x01, 0x14 };
    public static final int[] itemDetailRect = { 0x02, 0x1C, 0x14, 0x00, 0x14 };
    public static final int[] pinRect = { 0x67, 0x05, 0x1E, 0x1C, 0x14, 0x14 };
    public static final int[] pinAltRect = { 0x69, 0x05, 0x1E, 0x1C, 0x14, 0x14 };
    public static final int[] ballNameRect = { 0x58, 0x20, 0x11, 0x01, 0x14 };
    public static final int[] ballViewRect = { 0x2E, 0x31, 0x54, 0x54, 0x14, 0x14 };
    public static final int[] weightLabelRect = { 0x1E, 0x91, 0x06, 0x01, 0x14 };
    public static final int[] weightValueRect = { 0x75, 0x96, 0x06, 0x00, 0x14 };
    public static final int[] specialLabelRect = { 0x1E, 0xA8, 0x06, 0x01, 0x14 };
    public static final int[] specialValueRect = { 0x75, 0xAB, 0x06, 0x00, 0x14 };
    public static final int[] leftArrowPosRect = { 0x0F, 0x5A, 0x14, 0x14 };
    public static final int[] rightArrowPosRect = { 0xA1, 0x5A, 0x14, 0x14 };
    public static final int[] aimArrowRect = { 0x00, 0x0E, 0x3C, 0x0E, 0x12 };
    public static final int[] digitAltRect = { 0x3C, 0x0E, 0x3C, 0x0E, 0x12 };
    public static final int[] positionArrowRect = { 0x00, 0x00, 0x3C, 0x0E, 0x12 };
    public static final int[] digitTopAltRect = { 0x3C, 0x00, 0x3C, 0x0E, 0x12 };
    public static final int[] yesRect = { 0x2C, 0x91, 0x14, 0x14 };
    public static final int[] noRect = { 0x84, 0x91, 0x14, 0x14 };
    public static final int[] helpRect = { 0x49, 0x4C, 0x14, 0x14 };
    public static final int[] scrollRect = { 0x00, -0x15E, 0x08 };
    public static final int[] scrollSizeRect = { 0x0154, 0x0154 };
    public static final int[] spinBarRect = { 0x00, 0x00, 0x36, 0x13, 0x15 };
    public static final int[] frameAltRect = { 0x58, 0x45, 0x14, 0x14 };
    public static final int[] strikeRect = { 0x00, 0x00, 0x3C, 0x15, 0x16 };
    public static final int[] spareRect = { 0x00, 0x16, 0x3C, 0x15, 0x16 };
    public static final int[] splitRect = { 0x00, 0x2B, 0x3C, 0x15, 0x16 };
    public static final int[] pauseRect = { 0x58, 0x65, 0x14, 0x14 };
    public static final int[] scrollOffset = { 0x00, -0x15E, 0x14 };
    public static final int[] timeoutMs = { 0x0DAC, 0x0DAC, 0x0DAC };
    public static final int[] quitRect = { 0x69, 0x3A, 0x14, 0x14 };
    public static final int[] scoreboardRect = { 0x00, 0x00, 0x5E, 0x59, 0x14, 0x14 };
    public static final int[] retryRect = { 0x58, 0x4C, 0x14, 0x14 };
    public static final int[] backgroundRect = { 0x00, 0x00, 0xB0, 0x96, 0x14, 0x14 };
    public static final int[] footerRect = { 0x00, 0x96, 0x14, 0x14 };
    public static final int[] player1NameRect = { 0x00, 0x02, 0x14, 0x14 };
    public static final int[] player2NameRect = { 0x00, 0x1E, 0x14, 0x14 };
    public static final int[] delayMs = { 0x04E2, 0x03E8, 0x03E8 };
    public static final int[] tenthFrameRect = { 0x00, 0x00, 0x19, 0x0D, 0x18 };
    public static final int[] strikeMarkRect = { 0x00, 0x00, 0x08, 0x08, 0x19 };
    public static final int[] spareMarkRect = { 0x08, 0x00, 0x08, 0x08, 0x19 };
    public static final int[] dotFrame2Rect = { 0x11, 0x00, 0x08, 0x08, 0x19 };
    public static final int[] dotFrame3Rect = { 0x19, 0x00, 0x08, 0x08, 0x19 };
    /**
     * Three entries of four shorts each.
     */
    public static final short[][] frameNumberRects = { { 0x23, 0x3C, 0x19, 0x09 }, { 0x3E, 0x3C, 0x19, 0x09 }, { 0x58, 0x3C, 0x19, 0x09 } };
    /**
     * Two outer groups of four entries each. The first three entries of a group hold three
     * four-value rectangles, and the fourth holds four.
     */
    public static final short[][][][] hudFrameRects = {
        {
            { { 0x24, 0x02, 0x0C, 0x0D }, { 0x30, 0x02, 0x0D, 0x0D }, { 0x24, 0x0F, 0x19, 0x0C } },
            { { 0x3F, 0x02, 0x0C, 0x0D }, { 0x4B, 0x02, 0x0D, 0x0D }, { 0x3E, 0x0F, 0x19, 0x0C } },
            { { 0x59, 0x02, 0x0C, 0x0D }, { 0x65, 0x02, 0x0D, 0x0D }, { 0x59, 0x0F, 0x19, 0x0C } },
            { { 0x5A, 0x02, 0x08, 0x0D }, { 0x63, 0x02, 0x09, 0x0D }, { 0x6B, 0x02, 0x08, 0x0D }, { 0x5A, 0x0F, 0x19, 0x0C } }
        },
        {
            { { 0x24, 0x1E, 0x0C, 0x0D }, { 0x30, 0x1E, 0x0D, 0x0D }, { 0x24, 0x2B, 0x19, 0x0C } },
            { { 0x3F, 0x1E, 0x0C, 0x0D }, { 0x4B, 0x1E, 0x0D, 0x0D }, { 0x3E, 0x2B, 0x19, 0x0C } },
            { { 0x59, 0x1E, 0x0C, 0x0D }, { 0x65, 0x1E, 0x0D, 0x0D }, { 0x59, 0x2B, 0x19, 0x0C } },
            { { 0x5A, 0x1E, 0x08, 0x0D }, { 0x63, 0x1E, 0x09, 0x0D }, { 0x6B, 0x1E, 0x08, 0x0D }, { 0x5A, 0x2B, 0x19, 0x0C } }
        }
    };
    /**
     * Two outer groups of eleven entries each. Each of the first ten holds three four-value
     * rectangles, and the eleventh holds four, the same shape as hudFrameRects.
     */
    public static final short[][][][] frameRects = {
        {
            { { 0x0C, 0x2B, 0x0C, 0x0D }, { 0x18, 0x2B, 0x0D, 0x0D }, { 0x0C, 0x38, 0x19, 0x0C } },
            { { 0x2D, 0x2B, 0x0C, 0x0D }, { 0x38, 0x2B, 0x0D, 0x0D }, { 0x2D, 0x38, 0x19, 0x0C } },
            { { 0x4D, 0x2B, 0x0C, 0x0D }, { 0x58, 0x2B, 0x0D, 0x0D }, { 0x4D, 0x38, 0x19, 0x0C } },
            { { 0x6C, 0x2B, 0x0C, 0x0D }, { 0x78, 0x2B, 0x0D, 0x0D }, { 0x6C, 0x38, 0x19, 0x0C } },
            { { 0x8C, 0x2B, 0x0C, 0x0D }, { 0x97, 0x2B, 0x0D, 0x0D }, { 0x8C, 0x38, 0x19, 0x0C } },
            { { 0x0C, 0x47, 0x0C, 0x0D }, { 0x18, 0x47, 0x0D, 0x0D }, { 0x0C, 0x54, 0x19, 0x0C } },
            { { 0x2D, 0x47, 0x0C, 0x0D }, { 0x38, 0x47, 0x0D, 0x0D }, { 0x2D, 0x54, 0x19, 0x0C } },
            { { 0x4D, 0x47, 0x0C, 0x0D }, { 0x58, 0x47, 0x0D, 0x0D }, { 0x4D, 0x54, 0x19, 0x0C } },
            { { 0x6C, 0x47, 0x0C, 0x0D }, { 0x78, 0x47, 0x0D, 0x0D }, { 0x6C, 0x54, 0x19, 0x0C } },
            { { 0x8B, 0x47, 0x0C, 0x0D }, { 0x96, 0x47, 0x0D, 0x0D }, { 0x8B, 0x54, 0x19, 0x0C } },
            { { 0x8B, 0x47, 0x08, 0x0D }, { 0x93, 0x47, 0x09, 0x0D }, { 0x9C, 0x47, 0x08, 0x0D }, { 0x8B, 0x54, 0x19, 0x0C } }
        },
        {
            { { 0x0C, 0x7C, 0x0C, 0x0D }, { 0x18, 0x7C, 0x0D, 0x0D }, { 0x0C, 0x88, 0x19, 0x0C } },
            { { 0x2D, 0x7C, 0x0C, 0x0D }, { 0x38, 0x7C, 0x0D, 0x0D }, { 0x2D, 0x88, 0x19, 0x0C } },
            { { 0x4D, 0x7C, 0x0C, 0x0D }, { 0x58, 0x7C, 0x0D, 0x0D }, { 0x4D, 0x88, 0x19, 0x0C } },
            { { 0x6C, 0x7C, 0x0C, 0x0D }, { 0x78, 0x7C, 0x0D, 0x0D }, { 0x6C, 0x88, 0x19, 0x0C } },
            { { 0x8C, 0x7C, 0x0C, 0x0D }, { 0x97, 0x7C, 0x0D, 0x0D }, { 0x8C, 0x88, 0x19, 0x0C } },
            { { 0x0C, 0x97, 0x0C, 0x0D }, { 0x18, 0x97, 0x0D, 0x0D }, { 0x0C, 0xA4, 0x19, 0x0C } },
            { { 0x2D, 0x97, 0x0C, 0x0D }, { 0x38, 0x97, 0x0D, 0x0D }, { 0x2D, 0xA4, 0x19, 0x0C } },
            { { 0x4D, 0x97, 0x0C, 0x0D }, { 0x58, 0x97, 0x0D, 0x0D }, { 0x4D, 0xA4, 0x19, 0x0C } },
            { { 0x6C, 0x97, 0x0C, 0x0D }, { 0x78, 0x97, 0x0D, 0x0D }, { 0x6C, 0xA4, 0x19, 0x0C } },
            { { 0x8C, 0x97, 0x0C, 0x0D }, { 0x97, 0x97, 0x0D, 0x0D }, { 0x8C, 0xA4, 0x19, 0x0C } },
            { { 0x8C, 0x98, 0x08, 0x0D }, { 0x94, 0x98, 0x09, 0x0D }, { 0x9E, 0x98, 0x08, 0x0D }, { 0x8B, 0xA5, 0x19, 0x0C } }
        }
    };
    /**
     * Two entries of two shorts each.
     */
    public static final short[][] lightRects = { { 0x7C, 0x3E }, { 0x88, 0x3E } };
    /**
     * Ten entries of two shorts each.
     */
    public static final short[][] pinPositions = {
        { 0x91, 0x28 }, { 0x8A, 0x1F }, { 0x98, 0x1F }, { 0x83, 0x17 }, { 0x91, 0x17 },
        { 0x9F, 0x17 }, { 0x7C, 0x0E }, { 0x8A, 0x0E }, { 0x98, 0x0E }, { 0xA6, 0x0E }
    };
    public static final int[] menuRect = { 0x91, 0xD0, 0x1D, 0x0C, 0x14, 0x14 };
    public static final int[] panelRect = { 0x08, 0x1D, 0xA0, 0xBF, 0x14, 0x14 };
    public static final int[] leftSoftIconRect = { 0x5A, 0x36, 0x56, 0x16, 0x06 };
    public static final int[] leftSoftLabelRect = { 0x2B, 0x0A, 0x03, 0x07, 0x03 };
    public static final int[] rightSoftIconRect = { 0x5A, 0x36, 0x56, 0x16, 0x06 };
    public static final int[] rightSoftLabelRect = { 0x2B, 0x0A, 0x03, 0x07, 0x03 };
    public static final int[] contentOriginRect = { 0x01, 0x02, 0x14, 0x14 };
    public static final int[] listLabelRect = { 0x0B, 0x04, 0x14, 0x14 };
    public static final int[] starRect = { 0x22, 0x1E, 0x14, 0x14 };
    public static final int[] meterRect = { 0x00, 0x32, 0x06, 0x14, 0x01 };
    public static final int[] bonusRect = { 0x14, 0xC1, 0x14, 0x14 };
    public static final int[] progressRect = { 0x14, 0xDD, 0x86, 0x09, 0x02 };

    /**
     * Only stores the application and switches to full-screen mode; no thread starts here. The
     * game loop starts in showNotify when the canvas is first shown.
     */
    public BowlingCanvas(ConcreteApplication app) {
        this.app = app;
        setFullScreenMode(true);
    }

    public void paint(Graphics g) {
        // Taken so drawing never overlaps a key event or tick on the same screen.
        synchronized (lock) {
            // With no current screen nothing is drawn, and painted keeps its old value.
            if (app.getCurrentScreen() != null) {
                ((Screen2) app.getCurrentScreen()).paint(g);
                painted = true;
            }
        }
    }

    /**
     * Asks for a repaint of the whole canvas on the loop thread. Only the current screen can do
     * this, and only while a canvas is shown; calls from any other screen are ignored.
     */
    public void requestRepaint(Object screen) {
        synchronized (lock) {
            if (shownCanvas != null && shownCanvas.isShown() & app.getCurrentScreen() == screen) {
                repaintPending = true;
                // Wakes the loop thread from its frame wait, so the repaint is issued on that pass
                // instead of after the rest of the frame interval.
                lock.notify();
            }
        }
    }

    /**
     * Loads the image for an id on first use and keeps it in the shared cache for later calls.
     */
    public Image loadImage(int index) {
        if (resourceCache[0][index] == null) {
            // For example, id 4 gives the path "/logo.png".
            String path = new StringBuffer().append("/").append(imageFileNames[index]).toString();
            // If createImage throws, the slot stays null and this call returns null; the next call
            // with the same id tries to load again.
            try {
                resourceCache[0][index] = Image.createImage(path);
                if (resourceCache[0][index] == null) {
                }
            } catch (Exception e) {
            }
        }
        return (Image) resourceCache[0][index];
    }

    /**
     * Builds the bitmap font for an id on first use from the parallel font tables, then returns
     * the cached instance.
     */
    public BitmapFont getFont(byte index) {
        if (resourceCache[1][index] == null) {
            // Columns 0 to 4 of fontConfigs go to the constructor, 5 to setColor, 6 to setStyle and
            // 7 to setShadowColor.
            BitmapFont f = new BitmapFont(
                fontHeights[index],
                fontWidthTables[index],
                fontConfigs[index][0],
                fontConfigs[index][1],
                fontConfigs[index][2],
                fontConfigs[index][3],
                fontConfigs[index][4],
                fontCharsets[index]
            );
            f.setColor(fontConfigs[index][5]);
            f.setStyle(fontConfigs[index][6]);
            f.setShadowColor(fontConfigs[index][7]);
            // Caches the font fully configured, so the colour and style set above apply to every
            // later caller too.
            resourceCache[1][index] = f;
        }
        return (BitmapFont) resourceCache[1][index];
    }

    /**
     * Area 0 holds images, 1 fonts and 2 sound players; the next request for that slot loads it
     * again. Only the reference is dropped: a cleared player is not stopped or deallocated here.
     */
    public void clearCache(byte area, byte index) {
        resourceCache[area][index] = null;
    }

    /**
     * Reads pos as x, y, alignment and font id, and returns whatever the font's drawString
     * returns.
     */
    public int drawText(Graphics g, String text, int[] pos) {
        return drawTextAt(g, text, pos[0], pos[1], pos[2], (byte) pos[3]);
    }

    /**
     * Fetches the font through getFont, so the first use of a font id also builds and caches it.
     */
    public int drawTextAt(Graphics g, String text, int x, int y, int alignment, byte fontId) {
        return getFont(fontId).drawString(g, text, x, y, alignment);
    }

    /**
     * Draws text broken into lines by wrapText. Each entry of lines is the end index of one line,
     * and null draws the whole text as a single line. mode sets both vertical placement (TOP,
     * BOTTOM, or bit 0x40 for centring) and horizontal placement (LEFT, RIGHT or HCENTER) within
     * the box.
     */
    public void drawWrappedText(Graphics g, String text, int x, int y, int width, int height, byte fontId, int mode, Vector lines, int lineSpacing) {
        text.length();
        BitmapFont f = getFont(fontId);
        // Distance between line tops; for example a line height of 13 and a lineSpacing of 2 give
        // 15.
        int step = f.getLineHeight() + lineSpacing;
        int count = lines == null ? 1 : lines.size();
        // Height of the block down to the last line's ascent. For example, 3 lines with a step of
        // 15 and an ascent of 10 give 15*2+10 = 40.
        int blockHeight = step * (count - 1) + f.getAscent();
        int firstLine = 0;
        int lastLine = 0;
        // Every line is drawn top-anchored; only the horizontal anchor bit changes below.
        int anchor = Graphics.TOP;
        int drawY = y;

        // TOP is tested first, then BOTTOM, then bit 0x40 (the value of Graphics.BASELINE). If
        // mode sets none of them, firstLine and lastLine stay 0 and no line is drawn.
        if ((mode & Graphics.TOP) == Graphics.TOP) {
            firstLine = 0;
            lastLine = count;
        } else if ((mode & Graphics.BOTTOM) == Graphics.BOTTOM) {
            lastLine = count;
            firstLine = lastLine - count;
            // Aligns the block's bottom with the box bottom; with height 100 and a block of 40,
            // drawing starts at y+60.
            drawY += height - blockHeight;
        } else if ((mode & 0x40) == 64) {
            firstLine = count / 2 - count / 2;
            lastLine = firstLine + count;
            // Centres the block vertically. With height 30 and a block of 40, the offset is -5,
            // which the check below clamps back to y, so a block that is too tall overflows
            // downward only.
            drawY += (height - blockHeight) / 2;
            if (drawY < y) {
                drawY = y;
            }
        }

        // Moves the anchor point to the left edge, right edge or centre of the box, and sets the
        // matching anchor bit for each line.
        int drawX = x;
        if ((mode & Graphics.LEFT) == Graphics.LEFT) {
            anchor |= Graphics.LEFT;
        } else if ((mode & Graphics.RIGHT) == Graphics.RIGHT) {
            drawX += width;
            anchor |= Graphics.RIGHT;
        } else if ((mode & Graphics.HCENTER) == Graphics.HCENTER) {
            drawX += width / 2;
            anchor |= Graphics.HCENTER;
        }

        // Clip bounds are read once; the loop below skips lines whose band lies outside them.
        int clipRight = g.getClipX() + g.getClipWidth();
        int clipBottom = g.getClipY() + g.getClipHeight();
        int right = drawX + width;
        int lineStart = 0;
        // Sets lineStart to the end index of the line before firstLine, since entries in lines are
        // end indices only.
        if (firstLine > 0) {
            lineStart = lines == null ? text.length() : ((Integer) lines.elementAt(firstLine - 1)).intValue();
        }

        for (int i = firstLine; i < lastLine; i++) {
            int lineEnd = lines == null ? text.length() : ((Integer) lines.elementAt(i)).intValue();
            // draws only the lines that cross the clip area
            int vertical = (drawY - clipBottom) * (drawY + step - g.getClipY());
            int horizontal = (drawX - clipRight) * (right - g.getClipX());
            // Each product is at most zero only when the span's two ends lie on opposite sides of
            // the clip edges, or touch them. Example: clip y from 30 to 130 with a step of 12;
            // drawY 20 gives (20-130)*(32-30) = -220 and is drawn, while drawY 140 gives 10*122 >
            // 0 and is skipped.
            if (vertical <= 0 && horizontal <= 0) {
                // A space or newline at the end of a line is not drawn. An empty line is drawn as
                // it is. With lines null, the whole text is one line.
                char last = lineEnd > lineStart ? text.charAt(lineEnd - 1) : 0;
                if (last != ' ' && last != '\n') {
                    drawTextAt(g, text.substring(lineStart, lineEnd), drawX, drawY, anchor, fontId);
                } else {
                    drawTextAt(g, text.substring(lineStart, lineEnd - 1), drawX, drawY, anchor, fontId);
                }
            }
            // Both values advance even for skipped lines, so each later line keeps the right start
            // index and position.
            lineStart = lineEnd;
            drawY += step;
        }
    }

    /**
     * Returns the per-line height without any lineSpacing, the same base value that wrapText and
     * drawWrappedText add spacing to.
     */
    public final int getFontHeight(byte fontId) {
        return getFont(fontId).getLineHeight();
    }

    public void keyPressed(int keyCode) {
        // Presses before the first successful paint are dropped, so a screen does not get keys
        // before it has been drawn.
        if (!painted) {
            return;
        }
        int k = Math.abs(keyCode);
        if (k == -6 || k == -7) {
            keyCode = k;
        }
        // Presses that map to action 0 are not sent or recorded; getGameAction returns 0 for keys
        // that have no game action.
        int action = mapKey(keyCode);
        int digit = mapDigit(keyCode, action);
        if (action != 0) {
            sendKeyEvent((byte) 1, action, digit);
        }
    }

    /**
     * Releases are not gated on painted. The key is removed from the held-key record before the
     * type-3 event is sent, so the screen already sees the record without it.
     */
    public void keyReleased(int keyCode) {
        releaseKey(true, keyCode);
        int action = mapKey(keyCode);
        int digit = mapDigit(keyCode, action);
        if (action != 0) {
            sendKeyEvent((byte) 3, action, digit);
        }
    }

    /**
     * Marks this canvas as the shown one. The loop thread is created only while loopThread is
     * null: once per canvas, and again after stopThread. The current screen must be set, because
     * onEnter is called on it directly.
     */
    public void showNotify() {
        synchronized (lock) {
            shownCanvas = this;
            if (loopThread == null) {
                runningCanvas = this;
                loopThread = new Thread(this);
                loopThread.start();
            }
            ((Screen2) app.getCurrentScreen()).onEnter();
        }
    }

    /**
     * Calls onExit on the current screen, which must not be null. shownCanvas is cleared only if
     * it still refers to this canvas, so a canvas shown in the meantime stays registered.
     */
    public void hideNotify() {
        synchronized (lock) {
            ((Screen2) app.getCurrentScreen()).onExit();
            if (shownCanvas == this) {
                shownCanvas = null;
            }
        }
    }

    /**
     * Ends the game loop by clearing loopThread. The notify wakes the loop from its frame wait so
     * it sees the change at once instead of after the rest of the interval.
     */
    public void stopThread() {
        synchronized (lock) {
            if (loopThread != null) {
                loopThread = null;
                runningCanvas = null;
                lock.notify();
            }
        }
    }

    /**
     * Sends one event to the current screen under lock and returns the screen's handleKey result.
     * It returns false when the current screen is not a Screen2 (including null) or when the
     * handler throws.
     */
    public boolean sendKeyEvent(byte eventType, int key, int digit) {
        synchronized (lock) {
            Object screen = app.getCurrentScreen();
            if (!(screen instanceof Screen2)) {
                return false;
            }
            try {
                if (screen == null) {
                    return false;
                }
                // Event types are 1 press, 2 tick and 3 release. Only presses are recorded, and
                // only the first three held keys. Further presses still reach the screen but are
                // not stored. pressedKeys holds the mapped action and pressedDigits the digit,
                // which is the pair releaseKey matches on.
                if (eventType == 1 && pressedCount < 3) {
                    pressedKeys[pressedCount] = key;
                    pressedDigits[pressedCount] = digit;
                    pressedCount++;
                    // Set only for recorded presses of soft key -6, soft key -7 or FIRE; any other
                    // recorded press sets it to false.
                    softKeyDown = key == -6 || key == -7 || key == FIRE;
                }
                return ((Screen2) screen).handleKey(eventType, key, digit);
            } catch (Throwable t) {
                t.printStackTrace();
                return false;
            } finally {
                // Runs after every event type, ticks included. When softKeyDown is set,
                // releaseKey(true, 0) empties the whole record and resets the flag; otherwise
                // releaseKey does nothing.
                releaseKey(softKeyDown, 0);
            }
        }
    }

    /**
     * Turns a raw key code into the action code that screens receive. Raw code 8 becomes FIRE, and
     * -6, -7 and -8 pass through unchanged. The digit keys and star all become -101, and mapDigit
     * tells them apart. Every other code goes through getGameAction.
     */
    private int mapKey(int keyCode) {
        int action = 0;
        if (keyCode == 8) {
            action = FIRE;
        } else if (keyCode == -6 || keyCode == -7) {
            action = keyCode;
        } else if (keyCode == -8) {
            action = -8;
        } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            action = -101;
        } else if (keyCode == KEY_STAR) {
            action = -101;
        } else {
            action = getGameAction(keyCode);
        }
        return action;
    }

    /**
     * Gives the second value for action -101: KEY_NUM7 (55) gives 7, and KEY_STAR gives its own
     * code 42, so star never collides with digits 0 to 9. Any other action gives 0.
     */
    private int mapDigit(int keyCode, int action) {
        int digit = 0;
        if (action == -101) {
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                digit = keyCode - KEY_NUM0;
            } else if (keyCode == KEY_STAR) {
                digit = KEY_STAR;
            }
        }
        return digit;
    }

    /**
     * Does nothing when clearStack is false. keyCode 0 empties the record and clears softKeyDown.
     * Any other code is mapped the same way as a press, and a record entry matching both action
     * and digit is removed by shifting later entries down. For example, [UP, 5, FIRE] becomes [UP,
     * FIRE] when 5 is released.
     */
    public void releaseKey(boolean clearStack, int keyCode) {
        if (clearStack) {
            synchronized (lock) {
                if (keyCode == 0) {
                    pressedCount = 0;
                    softKeyDown = false;
                } else {
                    int action = mapKey(keyCode);
                    int digit = mapDigit(keyCode, action);
                    for (int i = 0; i < pressedCount; i++) {
                        if (action == pressedKeys[i] && digit == pressedDigits[i]) {
                            for (int j = i + 1; j < pressedCount; j++) {
                                pressedKeys[j - 1] = pressedKeys[j];
                                pressedDigits[j - 1] = pressedDigits[j];
                            }
                            pressedCount--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets a screen's layout by its kind and state pair; a pair that matches no branch leaves the
     * screen unchanged. Kind 2 screens must be ListScreen and kind 3 screens ScrollList, or the
     * casts throw ClassCastException. Arrays created with new are fresh on each call, while the
     * named static arrays are shared.
     */
    public void configureLayout(Screen2 screen) {
        // Kind 1 screens set only a colour, a position and sometimes a background source or icon;
        // none of them gets soft-key or arrow fields.
        if (screen.kind == 1 && screen.state == 1) {
            screen.backColor = 0xFFFFFF;
            screen.position = new int[] { 0x08, 0x55, 0x14, 0x03 };
            screen.backgroundSrc = new int[] { 0x00, 0x00, 0x9F, 0x32, 0x01 };
        } else if (screen.kind == 1 && screen.state == 2) {
            screen.backColor = 0x000000;
            screen.position = new int[] { 0x50, 0x75, 0x14, 0x14 };
        } else if (screen.kind == 1 && screen.state == 3) {
            // State 3 sets a background icon instead of a colour, and it is the only kind 1 branch
            // that does.
            screen.backgroundIcon = 2;
            screen.position = new int[] { 0x00, 0x00, 0x14, 0x14 };
        } else if (screen.kind == 2 && screen.state == 0) {
            ((ListScreen) screen).backgroundIcon = 3;
            ((ListScreen) screen).textRect = titleTextRect;
            ((ListScreen) screen).leftSoftPos = leftSoftRect;
            ((ListScreen) screen).rightSoftPos = rightSoftRect;
            ((ListScreen) screen).fullClipRect = new int[] { 0x00, 0x26, 0xB0, 0xB6, 0x14, 0x14 };
            ((ListScreen) screen).clipRect = bodyClipRect;
            ((ListScreen) screen).leftIcon = leftSoftIconRect;
            ((ListScreen) screen).leftLabelPos = leftSoftLabelRect;
            ((ListScreen) screen).rightIcon = rightSoftIconRect;
            ((ListScreen) screen).rightLabelPos = rightSoftLabelRect;
            ((ListScreen) screen).contentRect = contentOriginRect;
            ((ListScreen) screen).labelRect = listLabelRect;
            ((ListScreen) screen).rowHeight = 0x16;
            ((ListScreen) screen).selectedFont = 0x08;
            ((ListScreen) screen).normalFont = 0x07;
            ((ListScreen) screen).upArrowPos = upArrowPosRect;
            ((ListScreen) screen).downArrowPos = downArrowPosRect;
            ((ListScreen) screen).downArrowSrc = downArrowRect;
            ((ListScreen) screen).upArrowSrc = upArrowRect;
        } else if (screen.kind == 2 && screen.state == 10) {
            ((ListScreen) screen).backgroundIcon = 3;
            ((ListScreen) screen).iconPos = new int[] { 0x06, 0x00, 0x14, 0x11 };
            ((ListScreen) screen).leftSoftPos = leftSoftRect;
            ((ListScreen) screen).rightSoftPos = rightSoftRect;
            ((ListScreen) screen).fullClipRect = new int[] { 0x00, 0x1D, 0xB0, 0xBF, 0x14, 0x14 };
            ((ListScreen) screen).clipRect = bodyClipRect;
            ((ListScreen) screen).iconIndex = 5;
            ((ListScreen) screen).leftIcon = leftSoftIconRect;
            ((ListScreen) screen).leftLabelPos = leftSoftLabelRect;
            ((ListScreen) screen).rightIcon = rightSoftIconRect;
            ((ListScreen) screen).rightLabelPos = rightSoftLabelRect;
            ((ListScreen) screen).contentRect = new int[] { 0x01, 0x03, 0x14, 0x14 };
            ((ListScreen) screen).labelRect = listLabelRect;
            ((ListScreen) screen).rowHeight = 0x16;
            ((ListScreen) screen).selectedFont = 0x03;
            ((ListScreen) screen).normalFont = 0x05;
            ((ListScreen) screen).upArrowPos = upArrowPosRect;
            ((ListScreen) screen).downArrowPos = downArrowPosRect;
            ((ListScreen) screen).downArrowSrc = downArrowRect;
            ((ListScreen) screen).upArrowSrc = upArrowRect;
        } else if (screen.kind == 3 && screen.state == 0) {
            ((ScrollList) screen).backgroundIcon = 3;
            ((ScrollList) screen).textRect = titleTextRect;
            ((ScrollList) screen).leftSoftPos = leftSoftRect;
            ((ScrollList) screen).rightSoftPos = rightSoftRect;
            ((ScrollList) screen).clipRect = new int[] { 0x08, 0x16, 0x92, 0xAA, 0x14, 0x14 };
            ((ScrollList) screen).scrollStep = 0x12;
            ((ScrollList) screen).upArrowPos = upArrowPosRect;
            ((ScrollList) screen).downArrowPos = downArrowPosRect;
            ((ScrollList) screen).downArrowSrc = downArrowRect;
            ((ScrollList) screen).upArrowSrc = upArrowRect;
            ((ScrollList) screen).fullClipRect = new int[] { 0x08, 0x16, 0x92, 0xC6, 0x14, 0x14 };
            ((ScrollList) screen).leftIcon = leftSoftIconRect;
            ((ScrollList) screen).leftLabelPos = leftSoftLabelRect;
            ((ScrollList) screen).rightIcon = rightSoftIconRect;
            ((ScrollList) screen).rightLabelPos = rightSoftLabelRect;
            ((ScrollList) screen).contentRect = new int[] { 0x01, 0x05, 0x14, 0x14 };
            ((ScrollList) screen).rowHeight = 0x05;
        } else if (screen.kind == 3 && screen.state == 4) {
            ((ScrollList) screen).backgroundIcon = 3;
            ((ScrollList) screen).textRect = titleTextRect;
            ((ScrollList) screen).leftSoftPos = leftSoftRect;
            ((ScrollList) screen).rightSoftPos = rightSoftRect;
            ((ScrollList) screen).clipRect = new int[] { 0x00, 0x15, 0xB0, 0xAB, 0x14, 0x14 };
            ((ScrollList) screen).scrollStep = 0x12;
            ((ScrollList) screen).upArrowPos = upArrowPosRect;
            ((ScrollList) screen).downArrowPos = downArrowPosRect;
            ((ScrollList) screen).downArrowSrc = downArrowRect;
            ((ScrollList) screen).upArrowSrc = upArrowRect;
            ((ScrollList) screen).fullClipRect = new int[] { 0x00, 0x15, 0xB0, 0xC7, 0x14, 0x14 };
            ((ScrollList) screen).leftIcon = leftSoftIconRect;
            ((ScrollList) screen).leftLabelPos = leftSoftLabelRect;
            ((ScrollList) screen).rightIcon = rightSoftIconRect;
            ((ScrollList) screen).rightLabelPos = rightSoftLabelRect;
            ((ScrollList) screen).contentRect = new int[] { 0x01, 0x03, 0x14, 0x14 };
            ((ScrollList) screen).rowHeight = 0x05;
        } else if (screen.kind == 3 && screen.state == 0x13) {
            ((ScrollList) screen).backgroundIcon = 3;
            ((ScrollList) screen).textRect = titleTextRect;
            ((ScrollList) screen).leftSoftPos = leftSoftRect;
            ((ScrollList) screen).rightSoftPos = rightSoftRect;
            ((ScrollList) screen).clipRect = new int[] { 0x00, 0x15, 0xB0, 0xAB, 0x14, 0x14 };
            ((ScrollList) screen).scrollStep = 0x12;
            ((ScrollList) screen).upArrowPos = upArrowPosRect;
            ((ScrollList) screen).downArrowPos = downArrowPosRect;
            ((ScrollList) screen).downArrowSrc = downArrowRect;
            ((ScrollList) screen).upArrowSrc = upArrowRect;
            ((ScrollList) screen).fullClipRect = new int[] { 0x00, 0x15, 0xB0, 0xC7, 0x14, 0x14 };
            ((ScrollList) screen).leftIcon = leftSoftIconRect;
            ((ScrollList) screen).leftLabelPos = leftSoftLabelRect;
            ((ScrollList) screen).rightIcon = rightSoftIconRect;
            ((ScrollList) screen).rightLabelPos = rightSoftLabelRect;
            ((ScrollList) screen).contentRect = new int[] { 0x08, 0x0A, 0x14, 0x14 };
            ((ScrollList) screen).rowHeight = 0x05;
        } else if (screen.kind == 3 && screen.state == 11) {
            ((ScrollList) screen).backgroundIcon = 3;
            ((ScrollList) screen).textRect = titleTextRect;
            ((ScrollList) screen).leftSoftPos = leftSoftRect;
            ((ScrollList) screen).rightSoftPos = rightSoftRect;
            ((ScrollList) screen).clipRect = new int[] { 0x00, 0x15, 0xB0, 0x9D, 0x14, 0x14 };
            ((ScrollList) screen).scrollStep = 0x12;
            ((ScrollList) screen).upArrowPos = upArrowPosRect;
            ((ScrollList) screen).downArrowPos = new int[] { 0x00, 0xB2, 0x28, 0x24 };
            ((ScrollList) screen).downArrowSrc = downArrowRect;
            ((ScrollList) screen).upArrowSrc = new int[] { 0x00, 0x00, 0xB0, 0x14, 0x00 };
            ((ScrollList) screen).fullClipRect = new int[] { 0x00, 0x15, 0xB0, 0x9D, 0x14, 0x14 };
            ((ScrollList) screen).leftIcon = leftSoftIconRect;
            ((ScrollList) screen).leftLabelPos = leftSoftLabelRect;
            ((ScrollList) screen).rightIcon = rightSoftIconRect;
            ((ScrollList) screen).rightLabelPos = rightSoftLabelRect;
            ((ScrollList) screen).contentRect = new int[] { 0x01, 0x05, 0x14, 0x14 };
            ((ScrollList) screen).rowHeight = 0x05;
        } else if (screen.kind == 3 && screen.state == 5) {
            ((ScrollList) screen).backgroundIcon = 3;
            ((ScrollList) screen).textRect = titleTextRect;
            ((ScrollList) screen).leftSoftPos = leftSoftRect;
            ((ScrollList) screen).rightSoftPos = rightSoftRect;
            ((ScrollList) screen).clipRect = new int[] { 0x08, 0x16, 0x92, 0xAA, 0x14, 0x14 };
            ((ScrollList) screen).scrollStep = 0x12;
            ((ScrollList) screen).upArrowPos = upArrowPosRect;
            ((ScrollList) screen).downArrowPos = downArrowPosRect;
            ((ScrollList) screen).downArrowSrc = downArrowRect;
            ((ScrollList) screen).upArrowSrc = upArrowRect;
            ((ScrollList) screen).fullClipRect = new int[] { 0x08, 0x16, 0x92, 0xC6, 0x14, 0x14 };
            ((ScrollList) screen).leftIcon = leftSoftIconRect;
            ((ScrollList) screen).leftLabelPos = leftSoftLabelRect;
            ((ScrollList) screen).rightIcon = rightSoftIconRect;
            ((ScrollList) screen).rightLabelPos = rightSoftLabelRect;
            ((ScrollList) screen).contentRect = new int[] { 0x01, 0x05, 0x14, 0x14 };
            ((ScrollList) screen).rowHeight = 0x05;
        } else if (screen.kind == 3 && screen.state == 0x12) {
            ((ScrollList) screen).backgroundIcon = 3;
            ((ScrollList) screen).textRect = titleTextRect;
            ((ScrollList) screen).leftSoftPos = leftSoftRect;
            ((ScrollList) screen).rightSoftPos = rightSoftRect;
            ((ScrollList) screen).clipRect = new int[] { 0x08, 0x14, 0x92, 0xAC, 0x14, 0x14 };
            ((ScrollList) screen).fullClipRect = new int[] { 0x08, 0x14, 0x92, 0xC8, 0x14, 0x14 };
            ((ScrollList) screen).leftIcon = leftSoftIconRect;
            ((ScrollList) screen).leftLabelPos = leftSoftLabelRect;
            ((ScrollList) screen).rightIcon = rightSoftIconRect;
            ((ScrollList) screen).rightLabelPos = rightSoftLabelRect;
            ((ScrollList) screen).contentRect = contentOriginRect;
            ((ScrollList) screen).rowHeight = 0x06;
            ((ScrollList) screen).scrollStep = 0x12;
            ((ScrollList) screen).upArrowPos = upArrowPosRect;
            ((ScrollList) screen).downArrowPos = downArrowPosRect;
            ((ScrollList) screen).downArrowSrc = downArrowRect;
            ((ScrollList) screen).upArrowSrc = upArrowRect;
        } else if (screen.kind == 3 && screen.state == 6) {
            ((ScrollList) screen).backgroundIcon = 0x1E;
            ((ScrollList) screen).textRect = new int[] { 0x09, 0x04, 0x14, 0x06, 0x14 };
            ((ScrollList) screen).player1Box = new int[] { 0x08, 0x1A, 0x14, 0x02, 0x14 };
            ((ScrollList) screen).player2Box = new int[] { 0x08, 0x6A, 0x14, 0x02, 0x14 };
            ((ScrollList) screen).resultBox = new int[] { 0xAA, 0x1A, 0x18, 0x04, 0x14 };
            ((ScrollList) screen).player2ResultBox = new int[] { 0xAA, 0x6A, 0x18, 0x04, 0x14 };
            ((ScrollList) screen).leftSoftPos = leftSoftRect;
            ((ScrollList) screen).rightSoftPos = rightSoftRect;
            ((ScrollList) screen).clipRect = new int[] { 0x08, 0x19, 0xA8, 0xC3, 0x14, 0x14 };
            ((ScrollList) screen).fullClipRect = new int[] { 0x08, 0x19, 0xA8, 0xC3, 0x14, 0x14 };
            ((ScrollList) screen).leftIcon = leftSoftIconRect;
            ((ScrollList) screen).leftLabelPos = leftSoftLabelRect;
            ((ScrollList) screen).rightIcon = rightSoftIconRect;
            ((ScrollList) screen).rightLabelPos = rightSoftLabelRect;
            ((ScrollList) screen).contentRect = contentOriginRect;
            ((ScrollList) screen).rowHeight = 0x06;
            ((ScrollList) screen).scrollStep = 0x12;
            ((ScrollList) screen).upArrowPos = upArrowPosRect;
            ((ScrollList) screen).downArrowPos = downArrowPosRect;
            ((ScrollList) screen).downArrowSrc = downArrowRect;
            ((ScrollList) screen).upArrowSrc = upArrowRect;
        } else if (screen.kind == 3 && screen.state == 8) {
            ((ScrollList) screen).backgroundIcon = 0x1F;
            ((ScrollList) screen).resultBox = new int[] { 0x33, 0x82, 0x03, 0x05, 0x14 };
            ((ScrollList) screen).leftSoftPos = leftSoftRect;
            ((ScrollList) screen).rightSoftPos = rightSoftRect;
            ((ScrollList) screen).clipRect = bodyClipRect;
            ((ScrollList) screen).fullClipRect = new int[] { 0x08, 0x19, 0xA0, 0xC3, 0x14, 0x14 };
            ((ScrollList) screen).leftIcon = leftSoftIconRect;
            ((ScrollList) screen).leftLabelPos = leftSoftLabelRect;
            ((ScrollList) screen).rightIcon = rightSoftIconRect;
            ((ScrollList) screen).rightLabelPos = rightSoftLabelRect;
            ((ScrollList) screen).contentRect = contentOriginRect;
            ((ScrollList) screen).rowHeight = 0x06;
            ((ScrollList) screen).scrollStep = 0x12;
            ((ScrollList) screen).upArrowPos = upArrowPosRect;
            ((ScrollList) screen).downArrowPos = downArrowPosRect;
            ((ScrollList) screen).downArrowSrc = downArrowRect;
            ((ScrollList) screen).upArrowSrc = upArrowRect;
        } else if (screen.kind == 3 && screen.state == 9) {
            ((ScrollList) screen).backgroundIcon = 0x20;
            ((ScrollList) screen).resultBox = new int[] { 0x54, 0x82, 0x03, 0x05, 0x14 };
            ((ScrollList) screen).leftSoftPos = leftSoftRect;
            ((ScrollList) screen).rightSoftPos = rightSoftRect;
            ((ScrollList) screen).clipRect = bodyClipRect;
            ((ScrollList) screen).fullClipRect = new int[] { 0x08, 0x19, 0xA0, 0xC3, 0x14, 0x14 };
            ((ScrollList) screen).leftIcon = leftSoftIconRect;
            ((ScrollList) screen).leftLabelPos = leftSoftLabelRect;
            ((ScrollList) screen).rightIcon = rightSoftIconRect;
            ((ScrollList) screen).rightLabelPos = rightSoftLabelRect;
            ((ScrollList) screen).contentRect = contentOriginRect;
            ((ScrollList) screen).rowHeight = 0x06;
            ((ScrollList) screen).scrollStep = 0x12;
            ((ScrollList) screen).upArrowPos = upArrowPosRect;
            ((ScrollList) screen).downArrowPos = downArrowPosRect;
            ((ScrollList) screen).downArrowSrc = downArrowRect;
            ((ScrollList) screen).upArrowSrc = upArrowRect;
        } else if (screen.kind == 3 && screen.state == 7) {
            ((ScrollList) screen).backgroundIcon = 3;
            ((ScrollList) screen).textRect = titleTextRect;
            ((ScrollList) screen).initialsBox = new int[] { 0x08, 0x0E, 0x14, 0x01, 0x14 };
            ((ScrollList) screen).scoreBox = new int[] { 0x9A, 0x0E, 0x18, 0x01, 0x14 };
            ((ScrollList) screen).scoreRowHeight = 0x0F;
            ((ScrollList) screen).leftSoftPos = leftSoftRect;
            ((ScrollList) screen).rightSoftPos = rightSoftRect;
            ((ScrollList) screen).clipRect = bodyClipRect;
            ((ScrollList) screen).fullClipRect = new int[] { 0x08, 0x10, 0xA0, 0xCC, 0x14, 0x14 };
            ((ScrollList) screen).leftIcon = leftSoftIconRect;
            ((ScrollList) screen).leftLabelPos = leftSoftLabelRect;
            ((ScrollList) screen).rightIcon = rightSoftIconRect;
            ((ScrollList) screen).rightLabelPos = rightSoftLabelRect;
            ((ScrollList) screen).contentRect = contentOriginRect;
            ((ScrollList) screen).rowHeight = 0x06;
            ((ScrollList) screen).scrollStep = 0x12;
            ((ScrollList) screen).upArrowPos = upArrowPosRect;
            ((ScrollList) screen).downArrowPos = downArrowPosRect;
            ((ScrollList) screen).downArrowSrc = downArrowRect;
            ((ScrollList) screen).upArrowSrc = upArrowRect;
        } else if (screen.kind == 3 && screen.state == 0x11) {
            ((ScrollList) screen).backgroundIcon = 3;
            ((ScrollList) screen).textRect = titleTextRect;
            ((ScrollList) screen).leftSoftPos = leftSoftRect;
            ((ScrollList) screen).rightSoftPos = rightSoftRect;
            ((ScrollList) screen).clipRect = bodyClipRect;
            ((ScrollList) screen).fullClipRect = new int[] { 0x08, 0x19, 0xA0, 0xC3, 0x14, 0x14 };
            ((ScrollList) screen).leftIcon = leftSoftIconRect;
            ((ScrollList) screen).leftLabelPos = leftSoftLabelRect;
            ((ScrollList) screen).rightIcon = rightSoftIconRect;
            ((ScrollList) screen).rightLabelPos = rightSoftLabelRect;
            ((ScrollList) screen).contentRect = contentOriginRect;
            ((ScrollList) screen).rowHeight = 0x06;
            ((ScrollList) screen).scrollStep = 0x12;
            ((ScrollList) screen).upArrowPos = upArrowPosRect;
            ((ScrollList) screen).downArrowPos = downArrowPosRect;
            ((ScrollList) screen).downArrowSrc = downArrowRect;
            ((ScrollList) screen).upArrowSrc = upArrowRect;
        } else if (screen.kind == 8 && screen.state == 0x0F) {
            // Kind 8 screens and kind 7 states 0x0C to 0x0E get title, soft keys and clip but no
            // scroll-arrow fields. Only kind 7 states 0x14 and 0x0B also get the shared arrow
            // positions and sources.
            screen.backgroundIcon = 3;
            screen.textRect = titleTextRect;
            screen.rightSoftPos = rightSoftRect;
            screen.leftSoftPos = leftSoftRect;
            screen.clipRect = new int[] { 0x00, 0x19, 0xB0, 0xAD, 0x14, 0x14 };
            screen.leftIcon = leftSoftIconRect;
            screen.leftLabelPos = leftSoftLabelRect;
            screen.rightIcon = rightSoftIconRect;
            screen.rightLabelPos = rightSoftLabelRect;
        } else if (screen.kind == 8 && screen.state == 0x10) {
            screen.backgroundIcon = 3;
            screen.textRect = titleTextRect;
            screen.leftSoftPos = leftSoftRect;
            screen.rightSoftPos = rightSoftRect;
            screen.clipRect = new int[] { 0x00, 0x19, 0xB0, 0xAD, 0x14, 0x14 };
            screen.leftIcon = leftSoftIconRect;
            screen.leftLabelPos = leftSoftLabelRect;
            screen.rightIcon = rightSoftIconRect;
            screen.rightLabelPos = rightSoftLabelRect;
        } else if (screen.kind == 7 && screen.state == 0x14) {
            screen.backgroundIcon = 3;
            screen.textRect = titleTextRect;
            screen.leftSoftPos = leftSoftRect;
            screen.rightSoftPos = rightSoftRect;
            screen.clipRect = new int[] { 0x00, 0x19, 0xB0, 0xAD, 0x14, 0x14 };
            screen.leftIcon = leftSoftIconRect;
            screen.leftLabelPos = leftSoftLabelRect;
            screen.rightIcon = rightSoftIconRect;
            screen.rightLabelPos = rightSoftLabelRect;
            screen.upArrowPos = upArrowPosRect;
            screen.downArrowPos = downArrowPosRect;
            screen.downArrowSrc = downArrowRect;
            screen.upArrowSrc = upArrowRect;
        } else if (screen.kind == 7 && screen.state == 0x0B) {
            screen.backgroundIcon = 3;
            screen.textRect = titleTextRect;
            screen.leftSoftPos = leftSoftRect;
            screen.rightSoftPos = rightSoftRect;
            screen.clipRect = new int[] { 0x00, 0x19, 0xB0, 0xAD, 0x14, 0x14 };
            screen.leftIcon = leftSoftIconRect;
            screen.leftLabelPos = leftSoftLabelRect;
            screen.rightIcon = rightSoftIconRect;
            screen.rightLabelPos = rightSoftLabelRect;
            screen.upArrowPos = upArrowPosRect;
            screen.downArrowPos = downArrowPosRect;
            screen.downArrowSrc = downArrowRect;
            screen.upArrowSrc = upArrowRect;
        } else if (screen.kind == 7 && screen.state == 0x0C) {
            screen.backgroundIcon = 3;
            screen.textRect = titleTextRect;
            screen.leftSoftPos = leftSoftRect;
            screen.rightSoftPos = rightSoftRect;
            screen.clipRect = new int[] { 0x00, 0x19, 0xB0, 0xAD, 0x14, 0x14 };
            screen.leftIcon = leftSoftIconRect;
            screen.leftLabelPos = leftSoftLabelRect;
            screen.rightIcon = rightSoftIconRect;
            screen.rightLabelPos = rightSoftLabelRect;
        } else if (screen.kind == 7 && screen.state == 0x0D) {
            screen.backgroundIcon = 3;
            screen.textRect = titleTextRect;
            screen.leftSoftPos = leftSoftRect;
            screen.rightSoftPos = rightSoftRect;
            screen.clipRect = new int[] { 0x00, 0x19, 0xB0, 0xAD, 0x14, 0x14 };
            screen.leftIcon = leftSoftIconRect;
            screen.leftLabelPos = leftSoftLabelRect;
            screen.rightIcon = rightSoftIconRect;
            screen.rightLabelPos = rightSoftLabelRect;
        } else if (screen.kind == 7 && screen.state == 0x0E) {
            screen.backgroundIcon = 3;
            screen.textRect = titleTextRect;
            screen.leftSoftPos = leftSoftRect;
            screen.rightSoftPos = rightSoftRect;
            screen.clipRect = new int[] { 0x00, 0x19, 0xB0, 0xAD, 0x14, 0x14 };
            screen.leftIcon = leftSoftIconRect;
            screen.leftLabelPos = leftSoftLabelRect;
            screen.rightIcon = rightSoftIconRect;
            screen.rightLabelPos = rightSoftLabelRect;
        }
    }

    /**
     * Sets a widget's layout by its kind and layer pair; a pair that matches no branch leaves the
     * widget unchanged. Kind 1 must be a TextItem, kind 5 a ButtonSprite, kind 4 a SpriteState and
     * kind 7 a Slider, or the cast throws. Every branch builds new arrays, except kind 5 layer 1,
     * which shares itemLabelRect.
     */
    public void configureSprite(Widget sprite) {
        if (sprite.kind == 1 && sprite.layer == 0) {
            ((TextItem) sprite).bounds = new int[] { 0x00, 0x00, 0x14, 0x01, 0x14 };
            ((TextItem) sprite).textBox = new int[] { 0x00, 0x00, 0x14, 0x01, 0x14 };
        } else if (sprite.kind == 5 && sprite.layer == 0) {
            ((ButtonSprite) sprite).bounds = new int[] { 0x03, 0x07, 0x14, 0x01, 0x14 };
            ((ButtonSprite) sprite).padding = new int[] { 0x00, 0x04, 0x49, 0x14, 0x14, 0x24 };
            ((ButtonSprite) sprite).cursorColor = 0x00;
            ((ButtonSprite) sprite).backColor = 0xFFFFFF;
            ((ButtonSprite) sprite).borderColor = 0xFF0000;
            ((ButtonSprite) sprite).textPadding = new int[] { 0x03, 0x01, 0x14, 0x01, 0x14 };
        } else if (sprite.kind == 5 && sprite.layer == 1) {
            ((ButtonSprite) sprite).bounds = itemLabelRect;
            ((ButtonSprite) sprite).padding = new int[] { 0x49, 0x04, 0x49, 0x11, 0x14, 0x24 };
            ((ButtonSprite) sprite).cursorColor = 0x00;
            ((ButtonSprite) sprite).backColor = 0xFFFFFF;
            ((ButtonSprite) sprite).borderColor = 0xFF0000;
            ((ButtonSprite) sprite).textPadding = new int[] { 0x03, 0x01, 0x14, 0x01, 0x14 };
        } else if (sprite.kind == 4 && sprite.layer == 0) {
            ((SpriteState) sprite).bounds = new int[] { 0x08, -0x02, 0x14, 0x01, 0x14 };
            ((SpriteState) sprite).focusedBounds = new int[] { 0x08, -0x02, 0x14, 0x01, 0x14 };
            ((SpriteState) sprite).imageIndex = 0x07;
            ((SpriteState) sprite).imageBounds = new int[] { 0x00, 0x00, 0xB0, 0x0E, 0x14, 0x14 };
        } else if (sprite.kind == 7 && sprite.layer == 0) {
            ((Slider) sprite).bounds = new int[] { 0x08, -0x02, 0x14, 0x01, 0x14 };
            ((Slider) sprite).labelBox = new int[] { 0x08, -0x02, 0x14, 0x01, 0x14 };
            ((Slider) sprite).activeColor = 0x00;
            ((Slider) sprite).inactiveColor = 0x00;
            ((Slider) sprite).iconIndex = 7;
            ((Slider) sprite).iconBox = new int[] { 0x00, 0x00, 0xB0, 0x12, 0x14, 0x14 };
            ((Slider) sprite).barBox = new int[] { 0x08, 0x04, 0x3B, 0x0B, 0x14, 0x14 };
        }
    }

    /**
     * Runs the body of both threads. The game loop thread stays in the first loop. The sound
     * thread fails the loopThread check on its first pass, leaves that loop at once and enters the
     * sound loop further down.
     */
    public void run() {
        try {
            // Both threads wait 200 ms before their first pass; an interrupt just cuts this short.
            Thread.sleep(200L);
        } catch (Exception e) {
        }

        try {
            boolean running = true;
            while (running) {
                // The check is repeated under lock below, because stopThread may clear loopThread
                // between the two checks.
                running = loopThread == Thread.currentThread();
                if (running) {
                    boolean flip = false;
                    BowlingCanvas target = null;
                    synchronized (lock) {
                        if (loopThread != Thread.currentThread()) {
                            break;
                        }
                        long now = System.currentTimeMillis();
                        // The first pass always ticks, because lastTickMs is 0. The elapsed time
                        // is sent as the key value: with the last tick at 1000 and now at 1105 the
                        // screen gets 105. On the very first tick the value is the whole current
                        // time, since it is measured from 0.
                        if (lastTickMs == 0L || now - lastTickMs >= frameIntervalMs) {
                            sendKeyEvent((byte) 2, (int) (now - lastTickMs), 0);
                            lastTickMs = now;
                        }
                        // The repaint request is taken under lock but issued after the lock is
                        // released; repaint only queues the request, and paint later takes the
                        // same lock on the UI thread.
                        if (repaintPending && shownCanvas != null) {
                            flip = true;
                            target = shownCanvas;
                            repaintPending = false;
                        }
                    }
                    if (flip) {
                        target.repaint(0, 0, screenWidth, screenHeight);
                    }

                    boolean yieldSpin = true;
                    synchronized (lock) {
                        // Sleeps for what is left of the frame; if the tick was at 1000 and it is
                        // now 1030, the wait is 70 ms. requestRepaint and stopThread can end the
                        // wait early through notify.
                        long waitMs = frameIntervalMs - (System.currentTimeMillis() - lastTickMs);
                        if (loopThread == Thread.currentThread() && waitMs > 0L) {
                            try {
                                lock.wait(waitMs);
                            } catch (InterruptedException e) {
                            }
                            yieldSpin = false;
                        }
                    }
                    // When the frame is already late (no wait left), the thread yields instead of
                    // sleeping, so other threads still get a turn.
                    if (yieldSpin) {
                        Thread.yield();
                    }
                }
            }
        } catch (Exception e) {
        }

        // Only the sound thread continues here; the loop thread ends when the game loop above
        // exits. An exception in the game loop ends that loop without any report.
        if (Thread.currentThread() == soundThread) {
            byte nextSound = -1;
            int loopCount = 0;
            boolean soundRunning = true;
            long sleepMs = 0L;
            long startTime = 0L;
            while (soundRunning) {
                try {
                    startTime = System.currentTimeMillis();
                    // Takes the queued request under soundLock and stamps lastSoundMs with the
                    // time this pass started.
                    synchronized (soundLock) {
                        soundRunning = Thread.currentThread() == soundThread;
                        if (soundRunning && pendingSound != -1) {
                            nextSound = pendingSound;
                            loopCount = pendingLoops;
                            pendingSound = -1;
                            lastSoundMs = startTime;
                        }
                    }
                    if (nextSound != -1) {
                        // Plays outside soundLock, so a playSound call is not blocked while a
                        // player is created, realised or prefetched.
                        playSoundNow(nextSound, loopCount);
                        nextSound = -1;
                    }
                    synchronized (soundLock) {
                        soundRunning = Thread.currentThread() == soundThread;
                        if (soundRunning) {
                            // Polls about every 100 ms. If playing took 30 ms the thread waits 70
                            // ms; if it took 150 ms there is no wait, and the thread yields
                            // instead.
                            sleepMs = 100L - (System.currentTimeMillis() - startTime);
                            if (sleepMs > 0L) {
                                // playSound's notify or stopMusic's notify can end this wait
                                // early.
                                soundLock.wait(sleepMs);
                            }
                        }
                    }
                    // Exceptions in one pass are swallowed below and the loop carries on; only
                    // clearing soundThread ends it.
                    if (soundRunning && sleepMs <= 0L) {
                        Thread.yield();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Draws part of a cached image, looking it up by id; the image loads on first use.
     */
    public void drawImageRectByIndex(Graphics g, int x, int y, int[] rect, byte imageIndex) {
        drawImageRect(g, x, y, rect, loadImage(imageIndex));
    }

    /**
     * Reads rect as source x, source y, width and height within the image.
     */
    public void drawImageRect(Graphics g, int x, int y, int[] rect, Image image) {
        drawImageClipped(g, x, y, rect[0], rect[1], rect[2], rect[3], image);
    }

    /**
     * Draws only the source rectangle of the image at the destination. It clips to that rectangle,
     * draws the whole image offset so the source area lands on it, and then restores the caller's
     * clip. The clipRect call intersects with the existing clip, so the drawing never spreads
     * beyond it.
     */
    public void drawImageClipped(Graphics g, int dstX, int dstY, int srcX, int srcY, int width, int height, Image image) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // Trims whatever lies left of x 0, and above y 0 below. Example: dstX -5, srcX 20 and
        // width 30 become dstX 0, srcX 25 and width 25. The top and left limit is the canvas
        // origin, not the clip origin.
        if (dstX < 0) {
            width += dstX;
            srcX -= dstX;
            dstX = 0;
        }
        if (dstY < 0) {
            height += dstY;
            srcY -= dstY;
            dstY = 0;
        }
        // Trims whatever lies past the clip's right edge, and past its bottom below. With a clip
        // from 0 to 176 wide, dstX 160 and width 30, the width becomes 16.
        if (dstX + width > clipX + clipW) {
            width -= (dstX + width - clipW - clipX);
        }
        if (dstY + height > clipY + clipH) {
            height -= (dstY + height - clipH - clipY);
        }

        // When trimming leaves no width or height, nothing is drawn and the clip is not touched.
        if (width > 0 && height > 0) {
            g.clipRect(dstX, dstY, width, height);
            g.drawImage(image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
            // Restores the clip saved on entry, so callers see their clip unchanged after the
            // draw.
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Turns an anchor point into a top-left destination with alignX and alignY, then draws with
     * clipping.
     */
    public void drawImageAligned(Graphics g, int dstX, int dstY, int srcX, int srcY, int width, int height, Image image, int alignment) {
        drawImageClipped(g, alignX(dstX, width, alignment), alignY(dstY, height, alignment), srcX, srcY, width, height, image);
    }

    /**
     * LEFT wins over RIGHT, and RIGHT over HCENTER. With no horizontal bit set, x is used
     * unchanged. Example: HCENTER with x 88 and width 40 gives 68.
     */
    public int alignX(int x, int width, int alignment) {
        if ((alignment & Graphics.LEFT) == Graphics.LEFT) {
            return x;
        } else if ((alignment & Graphics.RIGHT) == Graphics.RIGHT) {
            return x - width;
        } else if ((alignment & Graphics.HCENTER) == Graphics.HCENTER) {
            return x - width / 2;
        } else {
            return x;
        }
    }

    /**
     * TOP wins over BOTTOM, and BOTTOM over VCENTER. With no vertical bit set, y is used
     * unchanged. Example: BOTTOM with y 100 and height 30 gives 70.
     */
    public int alignY(int y, int height, int alignment) {
        if ((alignment & Graphics.TOP) == Graphics.TOP) {
            return y;
        } else if ((alignment & Graphics.BOTTOM) == Graphics.BOTTOM) {
            return y - height;
        } else if ((alignment & Graphics.VCENTER) == Graphics.VCENTER) {
            return y - height / 2;
        } else {
            return y;
        }
    }

    /**
     * The duration goes to Display.vibrate, which takes milliseconds.
     */
    public void vibrate(int duration) {
        if (GameData.vibrationOn) {
            // Vibration happens only while GameData.vibrationOn is set.
            ConcreteApplication.instance.display.vibrate(duration);
        }
    }

    /**
     * Queues a sound for the sound thread, except -2 (stop), which runs at once on the caller's
     * thread. Requests for disabled sounds are dropped before anything is queued.
     */
    public void playSound(byte sound, int loopCount) {
        if (!isSoundEnabled(sound)) {
            return;
        }
        synchronized (soundLock) {
            if (sound != -2) {
                // Overwrites any request the thread has not taken yet, so only the newest one of a
                // quick burst plays.
                pendingSound = sound;
                pendingLoops = loopCount;
                // Wakes the thread only when more than 500 ms have passed since it last took a
                // request. Otherwise the request waits for the next poll, which comes within about
                // 100 ms. With the last take at 1000, a request at 1300 waits; one at 1600 wakes
                // the thread.
                if (System.currentTimeMillis() - lastSoundMs > 500L) {
                    soundLock.notify();
                }
                return;
            }
            // Stopping is not queued, so it takes effect even if a play request is still waiting.
            playSoundNow(sound, loopCount);
        }
    }

    /**
     * -2 is always allowed, so stopping works while sound is off. Sound 0 needs both soundOn and
     * musicOn; every other id needs only soundOn.
     */
    private static boolean isSoundEnabled(byte sound) {
        if (sound == -2) {
            return true;
        }
        if (sound == 0) {
            return GameData.soundOn && GameData.musicOn;
        }
        return GameData.soundOn;
    }

    private static void setVolume(byte sound, Object player) {
        // A player without volume control returns null here, and its level is left as it is.
        VolumeControl ctl = (VolumeControl) ((Player) player).getControl("VolumeControl");
        if (ctl != null) {
            byte v = sound == 0 ? GameData.musicVolume : GameData.soundVolume;
            // The level is the volume setting scaled by the per-sound percentage. Example:
            // soundVolume 80 for sound 2, scaled by 60, gives 48. Sound 0 uses musicVolume and the
            // others use soundVolume.
            ctl.setLevel(v * volumeScales[sound] / 100);
        }
    }

    /**
     * Starts one sound, or stops the current one when sound is -2. While the current player is in
     * the STARTED state, any new sound is dropped rather than queued. The sound id indexes
     * soundNames and volumeScales, which have six entries each.
     */
    private void playSoundNow(byte sound, int loopCount) {
        if (!isSoundEnabled(sound)) {
            return;
        }
        try {
            // The stop path only stops a running player; it keeps it as currentPlayer and does not
            // deallocate it.
            if (sound == -2) {
                try {
                    Player p = (Player) currentPlayer;
                    if (p != null && p.getState() == Player.STARTED) {
                        p.stop();
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            }

            Player p = (Player) currentPlayer;
            if (p != null && p.getState() == Player.STARTED) {
                return;
            }

            // Loads the player on first use; if loading fails the request is dropped silently.
            if (resourceCache[2][sound] == null) {
                loadSound(sound);
                if (resourceCache[2][sound] == null) {
                    return;
                }
            }

            Player player = (Player) resourceCache[2][sound];
            System.currentTimeMillis();
            if (player != null) {
                // On a change of sound, the old player's resources are released, and the new one
                // is realised and prefetched before it starts. A repeat of the same sound skips
                // this step.
                if (currentPlayer != player) {
                    if (currentPlayer != null) {
                        ((Player) currentPlayer).deallocate();
                    }
                    currentPlayer = player;
                    player.realize();
                    player.prefetch();
                }
                setVolume(sound, player);
                // loopCount counts extra plays: 0 plays once and 2 plays three times.
                player.setLoopCount(loopCount + 1);
                player.start();
            }
        } catch (Exception e) {
            // Any failure drops the cached player for this id, so the next request loads a new
            // one.
            resourceCache[2][sound] = null;
        }
    }

    /**
     * Creates a player for a sound id from its MIDI resource and caches it in the sound area; it
     * returns null without caching when the name is missing or creation fails.
     */
    private Object loadSound(byte sound) {
        if (soundNames[sound] == null) {
            return null;
        }

        String baseName;
        baseName = new StringBuffer().append("/").append(soundNames[sound]).toString();
        baseName = new StringBuffer().append("/").append(soundNames[sound]).toString();
        String path;
        path = new StringBuffer().append(baseName).append(".mid").toString();
        // Kept false, so the player is not prefetched here; playSoundNow realises and prefetches
        // it before its first start.
        boolean prefetch = false;

        if (path == null || path.length() == 0) {
            return null;
        }

        try {
            // The path here always ends in ".mid", so the MIDI content type is the one chosen. The
            // resource is read from the root of the application's resources, because the path
            // starts with a slash.
            Player player = Manager.createPlayer(new Object().getClass().getResourceAsStream(path),
                path.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
            if (prefetch) {
                player.prefetch();
            }
            resourceCache[2][sound] = player;
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Starts the sound thread if none is registered; the thread is created under soundLock but
     * started after the lock is released. A second call while one is running does nothing.
     */
    public void startSoundThread() {
        Thread t = null;
        synchronized (soundLock) {
            if (soundThread == null) {
                t = soundThread = new Thread(this);
            }
        }
        if (t != null) {
            t.start();
        }
    }

    /**
     * Stops the current sound at once, then ends the sound thread by clearing soundThread and
     * waking it from its poll wait. startSoundThread can start a new thread afterwards.
     */
    public void stopMusic() {
        playSoundNow((byte) -2, 1);
        synchronized (soundLock) {
            if (soundThread != null) {
                soundThread = null;
                soundLock.notify();
            }
        }
    }

    // Breaks the text into lines: stores each line's end index in lines and returns the total height.
    public int wrapText(String text, int maxWidth, byte fontId, Vector lines, int lineSpacing) {
        // Returns 0 for null or empty text or a zero width; in that case lines is not cleared and
        // keeps its old entries.
        if (text == null || text.length() == 0 || maxWidth == 0) {
            return 0;
        }
        int totalChars = text.length();
        int pos = 0;
        // lines is cleared only here, then refilled with one end index per line. That is the
        // format drawWrappedText reads.
        lines.removeAllElements();
        int totalHeight = 0;
        BitmapFont f = getFont(fontId);

        // Each pass builds one line starting at pos. Example with 5-pixel characters, maxWidth 20
        // and "ab cd ef": lines become [3, 6, 8]. The total height is then 3 times the line height
        // plus lineSpacing.
        while (pos < totalChars) {
            int lineWidth = 0;
            // i points one past the character being measured, so text.charAt(i - 1) is the current
            // character and i is a valid end index.
            int i = pos + 1;
            // End index and width just after the last space or slash; a width of 0 means the line
            // has no break point yet.
            int lastBreakPos = 0;
            int lastBreakWidth = 0;
            // Lets one space per line overflow maxWidth, so a space at the edge stays on the line
            // and is later hidden by drawWrappedText.
            boolean widened = false;
            boolean newline = false;

            for (; i <= totalChars; i++) {
                newline = false;
                // A newline ends the line, and its end index includes the newline itself;
                // drawWrappedText leaves that character out when drawing.
                if (text.charAt(i - 1) == '\n') {
                    lines.addElement(new Integer(i));
                    totalHeight += f.getLineHeight() + lineSpacing;
                    newline = true;
                    break;
                }
                int charWidth = f.charWidth(text.charAt(i - 1));
                if (lineWidth + charWidth > maxWidth) {
                    // On overflow, the line ends at the last break point if there is one.
                    // Otherwise i-- ends it just before the character that does not fit, so a long
                    // word is split. In "ab cd ef" above, "d" overflows at width 25 and the line
                    // ends at 3, after "ab ".
                    if (text.charAt(i - 1) != ' ' || widened) {
                        if (lastBreakWidth != 0) {
                            i = lastBreakPos;
                            lineWidth = lastBreakWidth;
                        } else {
                            i--;
                        }
                        break;
                    }
                    if (text.charAt(i - 1) == ' ') {
                        widened = true;
                    }
                }
                lineWidth += charWidth;
                // Break points fall after a space or slash, so the slash stays at the end of the
                // first line.
                if (text.charAt(i - 1) == ' ' || text.charAt(i - 1) == '/') {
                    lastBreakPos = i;
                    lastBreakWidth = lineWidth;
                }
            }

            // When the inner loop runs off the end of the text, i is one past it; the clamp makes
            // the last line end exactly at the text length.
            if (i > totalChars) {
                i = totalChars;
            }
            // A newline line was already added inside the loop, so it is not added a second time
            // here.
            if (!newline) {
                lines.addElement(new Integer(i));
                totalHeight += f.getLineHeight() + lineSpacing;
            }
            pos = i;
        }
        return totalHeight;
    }
}
