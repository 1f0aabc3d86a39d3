// Stand-in for a phone's speaker, for machines without a sound output line (there MicroEmulator's
// SampledAudioPlayer fails to open); Manager (the stand-in beside it) creates it then. It reads the
// sound with Java Sound as that player does and plays it in silence: start() posts STARTED, and
// END_OF_MEDIA follows once the sound's length has passed. Each event it posts goes to stderr too.
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.microemu.midp.media.BasicPlayer;

final class SpeakerPlayer extends BasicPlayer implements Runnable {
    private final String type;
    // in microseconds
    private final long duration;

    SpeakerPlayer(InputStream stream, String type) throws MediaException {
        this.type = type;
        try {
            AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(stream));
            duration = (long) (audio.getFrameLength() * 1000000L / audio.getFormat().getFrameRate());
        } catch (Exception e) {
            throw new MediaException(e.toString());
        }
    }

    public String getContentType() {
        return type;
    }

    public long getDuration() {
        return duration;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    /**
     * A null type gives null here; JSR-135 throws IllegalArgumentException.
     */
    public Control getControl(String controlType) {
        return null;
    }

    public void start() throws MediaException {
        super.start();
        // STARTED always carries 0 here; JSR-135 posts the media time.
        post(PlayerListener.STARTED, new Long(0));
        new Thread(this).start();
    }

    public void run() {
        try {
            Thread.sleep(duration / 1000);
        } catch (InterruptedException e) {
        }
        if (getState() == STARTED) {
            setState(PREFETCHED);
            post(PlayerListener.END_OF_MEDIA, new Long(duration));
        }
    }

    public void close() {
        setState(CLOSED);
        post(PlayerListener.CLOSED, null);
    }

    private void post(String event, Object data) {
        // what a listener would hear, for whoever reads the log
        System.err.println("speaker: " + event + " " + type + ", " + duration / 1000 + " ms");
        Object[] listeners = getListenersVector() == null ? new Object[0] : getListenersVector().toArray();
        for (int i = 0; i < listeners.length; i++) {
            ((PlayerListener) listeners[i]).playerUpdate(this, event, data);
        }
    }
}
