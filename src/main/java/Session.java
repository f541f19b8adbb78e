import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Camera motion: tells from the phone camera when the phone is swept forward and how hard.
 * On its own thread (start()) it takes snapshots through JSR-135 ("capture://video" and its
 * VideoControl) while it watches, and compares each snapshot with the last: the pictures' rows
 * are matched to find how far the picture slid. Sweeping the phone forward tilts the camera up,
 * so the picture slides down; a slide of an eighth of the picture or more between two snapshots
 * is a swing, and its speed is the power (100 is a picture height per second).
 *
 * What the game uses, for each throw:
 * watch() starts watching for a swing (the camera opens when it is closed).
 * isReady() is true once the camera gives pictures and the first one is kept; the game then
 * tells the player to swing.
 * getPower() is 0 until a swing is seen, then its power, 1 to 100; watching stops there.
 * reset() drops what was seen and stops watching, ready for the next throw; the camera closes
 * unless setKeepCamera(true).
 */
public class Session implements Runnable {

    /**
     * A slide of PICTURE_SHARE or more of the picture's height between two snapshots is a swing.
     */
    private static final int PICTURE_SHARE = 8;
    /**
     * Power 100 is a slide of one picture height per second (slides up to a third of the picture
     * between two snapshots are measured).
     */
    private static final int POWER_PER_HEIGHT = 100;

    private final Object lock = new Object();
    /** Clearing thread is the stop signal (release). */
    private Thread thread;
    private Player player;
    private VideoControl video;

    private boolean keepCamera;
    /** Sleep between two snapshots. */
    private int pauseMs = 200;
    /** Sleep after the camera opens, between its first snapshot (dropped) and the first one kept. */
    private int settleMs = 325;

    private boolean watching;
    /** Bumped by reset() and watch(), so a snapshot taken before them is not counted. */
    private int throwId;
    private volatile boolean ready;
    private volatile int power;

    /** Row brightness of the last snapshot kept, and when it was taken. Camera thread only. */
    private int[] lastRows;
    private long lastMs;

    /**
     * Whether the phone offers video capture: its supports.video.capture property, or, where the
     * phone leaves that unset, a capture protocol among Manager's.
     */
    public boolean isSupported() {
        String value = System.getProperty("supports.video.capture");
        if (value != null) {
            return value.equals("true");
        }
        String[] protocols = Manager.getSupportedProtocols(null);
        for (int i = 0; i < protocols.length; i++) {
            if ("capture".equals(protocols[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the camera player stays open between throws.
     */
    public void setKeepCamera(boolean keep) {
        keepCamera = keep;
    }

    /**
     * @param pauseMs sleep between two snapshots
     * @param settleMs sleep after the camera opens before the first snapshot kept
     */
    public void setSleepTimes(int pauseMs, int settleMs) {
        this.pauseMs = pauseMs;
        this.settleMs = settleMs;
    }

    public void start() {
        synchronized (lock) {
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
        }
    }

    /**
     * Stops the thread; it closes the camera.
     */
    public void release() {
        synchronized (lock) {
            thread = null;
            watching = false;
            lock.notify();
        }
    }

    /**
     * Drops what was seen and stops watching; the camera closes unless it is kept.
     */
    public void reset() {
        restart(false);
    }

    /**
     * Starts watching for a swing, from a fresh picture.
     */
    public void watch() {
        restart(true);
    }

    private void restart(boolean watch) {
        synchronized (lock) {
            watching = watch;
            ready = false;
            power = 0;
            throwId++;
            lock.notify();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public int getPower() {
        return power;
    }

    public void run() {
        Thread self = Thread.currentThread();
        int seenId = -1;
        while (thread == self) {
            int id;
            synchronized (lock) {
                if (thread != self) {
                    break;
                }
                if (!watching) {
                    if (player != null && !keepCamera) {
                        closeCamera();
                    } else {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    continue;
                }
                id = throwId;
            }
            if (id != seenId) {
                seenId = id;
                lastRows = null;
            }
            try {
                if (player == null) {
                    player = Manager.createPlayer("capture://video");
                    player.realize();
                    video = (VideoControl) player.getControl("VideoControl");
                    video.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
                    player.start();
                    // The first picture of a camera just opened is often dark or blurred.
                    video.getSnapshot(null);
                    sleep(settleMs);
                }
                int[] rows = snapshotRows();
                long now = System.currentTimeMillis();
                synchronized (lock) {
                    if (id == throwId && watching) {
                        if (lastRows == null) {
                            ready = true;
                        } else {
                            int seen = measure(lastRows, rows, now - lastMs);
                            if (seen > 0) {
                                power = seen;
                                watching = false;
                            }
                        }
                    }
                }
                lastRows = rows;
                lastMs = now;
            } catch (Exception e) {
                // No camera, or the user refused it: this throw sees nothing.
                e.printStackTrace();
                synchronized (lock) {
                    watching = false;
                    closeCamera();
                }
            }
            sleep(pauseMs);
        }
        synchronized (lock) {
            closeCamera();
        }
    }

    private void closeCamera() {
        if (player != null) {
            player.close();
            player = null;
            video = null;
        }
    }

    private static void sleep(int ms) {
        try {
            if (ms > 0) {
                Thread.sleep(ms);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Average brightness of each row of a snapshot, 0 to 255.
     */
    private int[] snapshotRows() throws Exception {
        byte[] data = video.getSnapshot(null);
        Image picture = Image.createImage(data, 0, data.length);
        int width = picture.getWidth();
        int[] line = new int[width];
        int[] rows = new int[picture.getHeight()];
        for (int y = 0; y < rows.length; y++) {
            picture.getRGB(line, 0, width, 0, y, width, 1);
            int sum = 0;
            for (int x = 0; x < width; x++) {
                int c = line[x];
                sum += ((c >> 16) & 0xFF) + ((c >> 7) & 0x1FE) + (c & 0xFF);
            }
            rows[y] = sum / (width * 4);
        }
        return rows;
    }

    /**
     * Finds how many rows the picture slid from before to after (positive: down, a forward sweep),
     * trying slides up to a third of its height, and gives the swing's power, or 0 when the slide is
     * no forward swing.
     */
    static int measure(int[] before, int[] after, long elapsedMs) {
        int height = Math.min(before.length, after.length);
        int best = 0;
        int bestError = rowError(before, after, height, 0);
        for (int slide = 1; slide <= height / 3; slide++) {
            for (int sign = 1; sign >= -1; sign -= 2) {
                int error = rowError(before, after, height, slide * sign);
                if (error < bestError) {
                    bestError = error;
                    best = slide * sign;
                }
            }
        }
        if (best * PICTURE_SHARE < height) {
            return 0;
        }
        long speed = best * 1000L * POWER_PER_HEIGHT / (height * Math.max(elapsedMs, 1));
        return (int) Math.max(1, Math.min(100, speed));
    }

    /**
     * Mean difference (x256) between row r of before and row r + slide of after, over the rows both
     * hold.
     */
    private static int rowError(int[] before, int[] after, int height, int slide) {
        int from = Math.max(0, -slide);
        int to = Math.min(height, height - slide);
        int sum = 0;
        for (int r = from; r < to; r++) {
            sum += Math.abs(before[r] - after[r + slide]);
        }
        return sum * 256 / (to - from);
    }
}
