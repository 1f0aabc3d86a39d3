// Stand-in for MicroEmulator's javax.microedition.media.Manager, which it hides: MicroEmulator's
// MIDlet class loader leaves javax.* classes to the application class loader, and the stubs are
// compiled into the MIDlet's classes, which come before the MicroEmulator jars on the classpath.
// MicroEmulator has no camera and its createPlayer(String) gives no player for any locator; this
// one answers "capture://video" with CapturePlayer, the stand-in camera. Everything else is as
// MicroEmulator's Manager does it, for the members the MIDlet calls.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://video")) {
            return new CapturePlayer();
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        Player player = null;
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            sampled.open(stream, type);
            player = sampled;
        } else if (type.equals("audio/midi")) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        }
        if (player != null) {
            MIDletBridge.addMediaPlayer(player);
        }
        return player;
    }
}
