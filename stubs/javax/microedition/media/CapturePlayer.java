// Stand-in for the phone camera behind "capture://video" (JSR-135), which MicroEmulator 2.0.4 does
// not have. Its snapshots are generated PNG pictures of bands of shades. While the phone is held,
// the picture drifts by a row or so between snapshots; every swingAfter snapshots the phone is
// swung, and for SWING_SNAPSHOTS snapshots the picture slides swingSpeed rows down (a forward
// sweep: the camera tilts up), or up when the speed is negative.
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.BasicPlayer;

public final class CapturePlayer extends BasicPlayer implements VideoControl {

    /** Snapshots held still before each simulated swing; negative: the phone is never swung. */
    public static int swingAfter = 6;
    /** Rows the picture slides per snapshot during a swing; positive is a forward sweep. */
    public static int swingSpeed = 10;

    static final int WIDTH = 80, HEIGHT = 60, SWING_SNAPSHOTS = 3;

    private final Random random = new Random();
    private int snapshots;
    private int offset;

    public void realize() {
        if (getState() == UNREALIZED) {
            setState(REALIZED);
        }
    }

    public void prefetch() {
        realize();
        if (getState() == REALIZED) {
            setState(PREFETCHED);
        }
    }

    public void start() {
        prefetch();
        setState(STARTED);
    }

    public void stop() {
        if (getState() == STARTED) {
            setState(PREFETCHED);
        }
    }

    public void close() {
        setState(CLOSED);
        MIDletBridge.removeMediaPlayer(this);
    }

    public String getContentType() {
        return "video/x-capture";
    }

    public Control getControl(String type) {
        return type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        if (getState() != STARTED) {
            throw new IllegalStateException("camera not started");
        }
        int shot = snapshots++;
        if (swingAfter >= 0 && shot % (swingAfter + SWING_SNAPSHOTS) >= swingAfter) {
            offset += swingSpeed;
        } else {
            offset += random.nextInt(3) - 1;
        }
        BufferedImage picture = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++) {
            int shade = shade(y - offset);
            for (int x = 0; x < WIDTH; x++) {
                int v = Math.max(0, Math.min(255, shade + random.nextInt(7) - 3));
                picture.setRGB(x, y, v << 16 | v << 8 | (v * 3 / 4));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "png", out);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }

    /** Bands of 6 rows, each a shade picked by its number, blended into the next. */
    private static int shade(int row) {
        int band = Math.floorDiv(row, 6);
        int a = band(band), b = band(band + 1);
        return a + (b - a) * Math.floorMod(row, 6) / 6;
    }

    private static int band(int n) {
        return ((n * 1103515245 + 12345) >>> 16) & 255;
    }
}
