// Stand-in for JSR-135's javax.microedition.media.control.VideoControl (the phone camera's
// control), which MicroEmulator 2.0.4 lacks. Only the members the game calls; in JSR-135,
// USE_GUI_PRIMITIVE and initDisplayMode come from GUIControl, which VideoControl extends.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    /** The video is shown by an lcdui Item that initDisplayMode returns. */
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);

    /** The current picture, encoded (PNG when imageType is null). */
    byte[] getSnapshot(String imageType) throws MediaException;
}
