// Stand-in for JSR-135's javax.microedition.media.control.VideoControl, which MicroEmulator does
// not serve: the members CameraCapture and DelayedTask call on a camera's video control.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * JSR-135 has it extend GUIControl.
 */
public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object container);

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
