import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Edits a colour as "#RRGGBB". Opened from an editor (target set), OK inserts the colour at the
 * caret; opened from a setcol:/// item, OK stores it in the colour slot that the current page
 * recorded in colorSlot, and the page is laid out again to show it. Either way the dialog then
 * returns to where it was opened from.
 */
public final class ColorDialog extends TextBox implements CommandListener {
    private int color;
    private Page target;

    public ColorDialog(int color, String title, Page target) {
        // Seven characters hold "#" and six hex digits.
        super(title, "#".concat(RecordUtil.toPaddedHex(color)), 7, TextField.ANY);
        this.color = color;
        this.target = target;
        addCommand(BrowserCanvas.commands[10]);
        addCommand(BrowserCanvas.commands[11]);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == BrowserCanvas.commands[10]) {
            // a text that is not a number keeps the colour the dialog opened with
            color = RecordUtil.parseNumberOrDefault(getString(), color) & 0xFFFFFF;
            if (target != null) {
                target.insert("#".concat(RecordUtil.toPaddedHex(color)), true);
            }
            else {
                RecordUtil page = BrowserCanvas.instance2.currentPage;
                if (page != null && page.colorSlot != -1) {
                    RecordUtil.colorIndexes[page.colorSlot] = color;
                    page.colorSlot = -1;
                    page.reload();
                }
            }
        }
        // Cancel returns here too, with nothing changed.
        RecordUtil.setCurrentDisplay(target != null ? (Displayable) target : BrowserCanvas.instance2);
    }
}
