import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The screen option 53280 opens (BrowserCanvas.handleCommand), also the type of
 * DelayedTask.display: while a task holds it, the long-press task 37 clears its tapCount. The
 * code says nothing of what it shows, so it is an empty screen; Back returns to the browser.
 */
public final class MediaScreen extends Form implements CommandListener {
    public int tapCount;

    public MediaScreen() {
        super(null);
        addCommand(BrowserCanvas.commands[4]);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        RecordUtil.setCurrentDisplay(BrowserCanvas.instance2);
    }
}
