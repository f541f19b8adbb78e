// Stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager, which serves no player for
// a locator, so the phone camera ("capture://video") is missing. This Manager serves it with the
// stand-in camera (CapturePlayer) and does everything else as MicroEmulator's own Manager does,
// with MicroEmulator's own players and tone generator, so sound is unchanged.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    /** Null asks for every protocol: the camera's. */
    public static String[] getSupportedProtocols(String contentType) {
        return contentType == null ? new String[] {"capture"} : new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!"capture://video".equals(locator)) {
            return null;
        }
        Player player = new CapturePlayer();
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
