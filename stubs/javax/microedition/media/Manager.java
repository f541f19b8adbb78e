// Stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager, which serves no player for
// a locator, so the phone camera ("capture://video") is missing. This Manager serves it with the
// stand-in camera (CapturePlayer) and hands the game's sounds to MicroEmulator's own players, as
// MicroEmulator's own Manager does, so sound is unchanged. Only the members the game calls.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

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
}
