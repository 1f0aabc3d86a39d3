import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * The screen option 53280 opens (BrowserCanvas.handleCommand), also the type of
 * DelayedTask.display: while a task holds it, the long-press task 37 clears its tapCount. It shows
 * the player of the focused media item (MediaManager.current) as the playback shown with its
 * progress (RecordUtil.activePlayback, mode 1: the time limit as progress): its address, state and
 * error; Stop stops what plays (MediaManager.stopPlaying), Back returns to the browser.
 */
public final class MediaScreen extends Form implements CommandListener {
    public int tapCount;

    public MediaScreen() {
        super(RecordUtil.getStringEntry(703));
        MediaPlayer player = MediaManager.current;
        if (player != null) {
            RecordUtil.activePlayback = new MediaManager();
            RecordUtil.activePlayback.player = player;
            RecordUtil.activePlayback.mode = 1;
            // With a total of 100, the gauge shows the share of RecordUtil.mediaTimeout already
            // used, in percent.
            player.total = 100;
            // Elapsed time is divided by a hundredth of the time limit. A limit of 30000 ms gives
            // a divisor of 300, so 6000 ms played gives 20. A player that is not playing starts at
            // 0.
            player.progress = player.isPlaying() ? (System.currentTimeMillis() - player.startTime) / (RecordUtil.mediaTimeout / 100) : 0;
            append(player.address);
            // The state label is the string id 1030 plus the player state, one id per state.
            append(new Gauge(RecordUtil.getStringEntry(1030 + player.state), false, player.total, (int) player.progress));
            if (player.error != null) {
                append(RecordUtil.joinParts(RecordUtil.getStringEntry(627), ": ", player.error));
            }
            // Stop is offered only while there is something to stop: this player is not closed, or
            // some player is playing or loading.
            if (player.state != MediaPlayer.CLOSED || MediaManager.playingCount() + MediaManager.loadingCount() > 0) {
                addCommand(BrowserCanvas.commands[42]);
            }
        }
        addCommand(BrowserCanvas.commands[4]);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == BrowserCanvas.commands[42]) {
            MediaManager.stopPlaying();
            // A new screen shows the state after stopping and sets a fresh activePlayback of its
            // own.
            RecordUtil.setCurrentDisplay(new MediaScreen());
            return;
        }
        if (RecordUtil.activePlayback != null) {
            RecordUtil.activePlayback.release();
        }
        RecordUtil.setCurrentDisplay(BrowserCanvas.instance2);
    }
}
