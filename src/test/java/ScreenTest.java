/*
 * Drives the browser's own screens from the start page and checks what they show and store. setUp
 * puts the program behind the key check and, when no record "r" is stored, clears the cursor flag
 * and runs DelayedTask 9 before any test starts. Each test then reaches its screen through fire,
 * which shows the start page, focuses the link whose text equals optionKey(code), presses key 8
 * and waits for a screen of the given type. The tests work the address editor with its history
 * list, the history page's details and delete, a settings colour dialog, and the editor's
 * clipboard list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Behind the key check: the screens the start page's commands open (editor, list picker, colour dialog). */
@RunWith(Phone.class)
public class ScreenTest {
    /**
     * Set anew before each test by setUp.
     */
    private BrowserCanvas canvas;

    @Before
    public void setUp() throws Exception {
        canvas = Phone.behindGate();
        // registered: the start page is 65, not the gate page 72
        if (RecordUtil.readRecordStore("r") == null) {
            RecordUtil.cursorVisible = false;
            new DelayedTask(9).run();
        }
    }

    @Test
    public void typedAddressLoadsAndTheHistoryListOffersItAgain() throws Exception {
        String address = Phone.site("index.html?typed");
        Page editor = (Page) fire(45056, Page.class);
        assertEquals("www.", editor.getString());
        editor.setString(address);
        Phone.ok(editor);
        assertEquals("Sample site", Phone.showing("0/" + address).pageTitle);
        fire(45058, BrowserCanvas.class);
        PageLoader visits = Phone.showing(RecordUtil.optionKey(45058));
        // A history row's link text is the page title, a NUL character and the address with the
        // "0/" prefix it was requested with.
        assertEquals("Sample site\0" + "0/" + address, visits.readString(visits.linkStarts[Phone.item(visits, 'L')]));

        editor = (Page) fire(45056, Page.class);
        // On the editor, commands[14] opens the list of typed addresses, whose first row must be
        // the address typed above.
        canvas.commandAction(BrowserCanvas.commands[14], editor);
        ScreenFactory history = (ScreenFactory) Phone.shown(ScreenFactory.class);
        assertEquals(address, history.getString(0));
        // Selecting the row must return to the same editor object, now holding that address.
        canvas.commandAction(List.SELECT_COMMAND, history);
        assertSame(editor, Phone.shown(Page.class));
        assertEquals(address, editor.getString());
        canvas.commandAction(BrowserCanvas.commands[11], editor);
    }

    @Test
    public void historyDetailsShowTheFocusedRowWhoseYesDeletesIt() throws Exception {
        String first = Phone.site("index.html?details1");
        String second = Phone.site("form.html?details2");
        for (String address : new String[] {first, second}) {
            // handleCommand with a plain address loads it directly, without the editor.
            canvas.handleCommand(address, null, null);
            Phone.showing(address);
        }
        fire(45058, BrowserCanvas.class);
        PageLoader visits = Phone.showing(RecordUtil.optionKey(45058));
        // the older visit, below the newer one
        int row = visits.linkStarts.length;
        // The scan runs from the last row up, so row ends at the highest index whose text ends
        // with the first address.
        while (--row >= 0 && !visits.readString(visits.linkStarts[row]).endsWith(first)) {}
        canvas.currentPage.focusItem(row);
        canvas.handleCommand(RecordUtil.optionKey(22372), null, null); // Menu > Details
        PageLoader details = Phone.showing(RecordUtil.optionKey(514));
        // The details page's first link holds the address behind a prefix that stripPrefix
        // removes.
        assertEquals(first, RecordUtil.stripPrefix(details.readString(details.linkStarts[Phone.item(details, 'L')])));
        // commands[5] is sent with the canvas as its screen; the history list must then show again
        // without the first visit.
        canvas.commandAction(BrowserCanvas.commands[5], canvas); // Yes
        visits = Phone.showing(RecordUtil.optionKey(45058));
        String rows = "";
        for (int i = 0; i < visits.linkStarts.length; i++) {
            rows += visits.readString(visits.linkStarts[i]) + "\n";
        }
        // Passing rows as the message shows every row when the check fails.
        assertTrue(rows, rows.indexOf(second) >= 0 && rows.indexOf(first) < 0);
    }

    @Test
    public void colourDialogShowsAndStoresTheColourOfItsField() throws Exception {
        fire(53290, BrowserCanvas.class);
        PageLoader colours = Phone.showing(RecordUtil.optionKey(17235));
        int field = Phone.item(colours, 'x');
        canvas.currentPage.focusItem(field);
        canvas.currentPage.handleAction(8, 0);
        ColorDialog dialog = (ColorDialog) Phone.shown(ColorDialog.class);
        // The dialog shows "#" plus toPaddedHex of the stored value; after "#123456" and OK, the
        // slot must hold 0x123456, which is 1193046.
        assertEquals("#" + RecordUtil.toPaddedHex(RecordUtil.colorIndexes[0]), dialog.getString());
        dialog.setString("#123456");
        dialog.commandAction(BrowserCanvas.commands[10], dialog);
        assertEquals(0x123456, RecordUtil.colorIndexes[0]);

        // the page laid out again opens the dialog with the new value
        Phone.shown(BrowserCanvas.class);
        canvas.currentPage.focusItem(field);
        canvas.currentPage.handleAction(8, 0);
        dialog = (ColorDialog) Phone.shown(ColorDialog.class);
        assertEquals("#123456", dialog.getString());
        dialog.commandAction(BrowserCanvas.commands[11], dialog);
    }

    @Test
    public void copiedTextIsPickedFromTheClipboardListAndPasted() throws Exception {
        // The setting is read first and put back in finally, along with clearClipboard, so later
        // tests in this start see neither the flag nor the copy.
        boolean keepCopies = RecordUtil.enabledCheck;
        RecordUtil.enabledCheck = true; // the editing setting that keeps copies (and offers the list)
        try {
            Page editor = (Page) fire(45056, Page.class);
            editor.setString("");
            canvas.commandAction(BrowserCanvas.commands[18], editor); // Mark
            editor.setString("typed");
            canvas.commandAction(BrowserCanvas.commands[20], editor); // Copy
            // getCommands is reached through reflection with setAccessible, to check that the
            // Clipboard command was added once a copy exists.
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            assertTrue(((Vector) commands.invoke(editor)).contains(BrowserCanvas.commands[23]));
            canvas.commandAction(BrowserCanvas.commands[23], editor); // Clipboard
            ScreenFactory clips = (ScreenFactory) Phone.shown(ScreenFactory.class);
            assertEquals("typed", clips.getString(0));
            // commands[31] picks the row and returns to the editor, where Paste appends the copy
            // to "typed", giving "typedtyped".
            canvas.commandAction(BrowserCanvas.commands[31], clips);
            assertSame(editor, Phone.shown(Page.class));
            canvas.commandAction(BrowserCanvas.commands[21], editor); // Paste
            assertEquals("typedtyped", editor.getString());
        } finally {
            RecordUtil.enabledCheck = keepCopies;
            Page.clearClipboard();
        }
    }

    /** Fires the start page's link to code and waits for a screen of type. */
    private Object fire(int code, Class<?> type) throws Exception {
        // showMainMenu brings the start page up again, so fire works from whatever screen is on
        // show.
        canvas.showMainMenu();
        PageLoader start = Phone.showing(RecordUtil.optionKey(65));
        for (int i = 0; i < start.linkStarts.length; i++) {
            if (RecordUtil.optionKey(code).equals(start.readString(start.linkStarts[i]))) {
                canvas.currentPage.focusItem(i);
                // Key 8 on the focused link acts as the OK press that follows it.
                canvas.handleKey(8, 0);
                return Phone.shown(type);
            }
        }
        throw new AssertionError("no link to " + code);
    }
}
