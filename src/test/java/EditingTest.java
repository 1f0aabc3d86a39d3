import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Settings > Editing, saved, outlives an exit: the next start reads it back. */
@RunWith(Phone.class)
public class EditingTest {
    @Test
    public void editingSettingsOutliveAnExit() throws Exception {
        BrowserCanvas canvas = Phone.behindGate();
        // untick Text tools, tick Capitalise sentences
        toggleTheFirstTwo(canvas);
        // Exit, as the browser menu sends it
        canvas.handleCommand(RecordUtil.optionKey(522), null, null);
        // Runs Started.run in the new start.
        Phone.restart(Started.class);
    }

    /** Presses OK on the first two check boxes of Settings > Editing and saves the page. */
    static void toggleTheFirstTwo(BrowserCanvas canvas) throws InterruptedException {
        canvas.handleCommand(RecordUtil.optionKey(29518), null, null);
        PageLoader page = Phone.showing(RecordUtil.optionKey(29518));
        // Only items whose link starts with 'c' count; box grows only for them, so exactly the
        // first two check boxes are pressed.
        for (int i = 0, box = 0; i < page.linkStarts.length; i++) {
            if (page.byteAt(page.linkStarts[i]) == 'c' && box++ < 2) {
                canvas.currentPage.focusItem(i);
                canvas.currentPage.handleAction(8, 0);
            }
        }
        // The 'u' item saves the page, which returns to Settings.
        canvas.currentPage.focusItem(Phone.item(page, 'u'));
        canvas.currentPage.handleAction(8, 0);
        Phone.showing(RecordUtil.optionKey(OptionPage.SETTINGS));
    }

    /** Checks the new start: run in the MIDlet that MicroEmulator has loaded anew. */
    public static class Started {
        public void run() throws Exception {
            BrowserCanvas canvas = Phone.behindGate();
            // once the page on show at the exit is restored
            Phone.showing(RecordUtil.optionKey(OptionPage.SETTINGS));
            // Read before toggleTheFirstTwo flips them back; the asserts come after it so the
            // defaults are restored even if one fails.
            boolean textTools = RecordUtil.soundFx, capitalise = RecordUtil.enabledCheck;
            // back to the defaults for the tests after this one
            toggleTheFirstTwo(canvas);
            assertFalse("Text tools", textTools);
            assertTrue("Capitalise sentences", capitalise);
        }
    }
}
