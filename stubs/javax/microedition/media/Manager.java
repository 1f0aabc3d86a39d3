// Stand-in for MicroEmulator's javax.microedition.media.Manager, which it hides: MicroEmulator's
// MIDlet class loader leaves javax.* classes to the application class loader, and the stubs are
// compiled into the MIDlet's classes, which come before the MicroEmulator jars on the classpath.
// MicroEmulator has no camera and its createPlayer(String) gives no player for any locator; this
// one answers "capture://video" with CapturePlayer, the stand-in camera, and plays sampled sound
// through SpeakerPlayer where this machine has no sound output. Everything else is as
// MicroEmulator's Manager does it, for the members the MIDlet calls.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;

import org.microemu.MIDletBridge;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://video")) {
            return new CapturePlayer();
        }
        // Other locators give null; JSR-135 throws MediaException.
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        Player player = null;
        if ((type.equals("audio/x-wav") || type.equals("audio/basic")) && !AudioSystem.isLineSupported(new Line.Info(Clip.class))) {
            // no sound output on this machine: the speaker stand-in
            player = new SpeakerPlayer(stream, type);
        } else if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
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
        // Unknown types give null; JSR-135 throws MediaException.
        return player;
    }
}
