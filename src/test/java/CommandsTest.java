import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Page... > Templates opened from a page, then Tabs... > Move tabs by dragging and Page... > Images,
 * kept by the key table's Quit without asking for the next start.
 */
@RunWith(Phone.class)
public class CommandsTest {
    @Test
    public void templatesGoBackToThePageAndSettingsOutliveAQuitWithoutAsking() throws Exception {
        // Every test starts from the canvas behind the key check; an earlier test's message may
        // still be up on it.
        BrowserCanvas canvas = Phone.behindGate();
        if (canvas.overlay != null) {
            // Without this, the notice text checked below could be the old message rather than
            // this test's.
            canvas.commandAction(BrowserCanvas.commands[10], canvas); // OK closes a message an earlier test left
        }
        String index = Phone.site("index.html?templates");
        PageLoader page = Phone.open(index);
        // the list opened from the page: the right soft key (Back) shows the page again, loaded anew
        canvas.handleCommand(RecordUtil.optionKey(53264), null, null);
        PageLoader list = Phone.showing(RecordUtil.optionKey(53265));
        canvas.handleKey(-7, 0);
        // Waits until neither the list nor the old page is on show, so the check below sees the
        // page loaded anew.
        Phone.waitWhile(() -> canvas.currentPage.page == list || canvas.currentPage.page == page);
        Phone.showing(index);
        // The first press turns Move tabs by dragging on; the new start checks it and presses
        // again to restore it.
        canvas.handleCommand(RecordUtil.optionKey(45092), null, null);
        // the first press turns pictures off: a page opened afterwards shows none
        canvas.handleCommand(RecordUtil.optionKey(45076), null, null);
        // Entry 399 is the notice the Images change raises; it must close before the next page
        // opens.
        assertEquals(RecordUtil.getStringEntry(399), canvas.alertText);
        Phone.waitWhile(() -> canvas.overlay != null);
        String off = Phone.site("index.html?off");
        assertNull("picture with Images off", Phone.open(off).getImage(0));
        // as the key table sends it: the next start finds what the quit stored
        canvas.handleCommand(RecordUtil.optionKey(45074), null, null);
        // Runs Started.run in the new start, with the page that was on show at the quit.
        Phone.restart(Started.class, off);
    }

    /** Checks the new start: run in the MIDlet that MicroEmulator has loaded anew. */
    public static class Started {
        public void run(String off) throws Exception {
            BrowserCanvas canvas = Phone.behindGate();
            // once the page on show at the quit is restored
            Phone.showing(off);
            // Both flags are read before the presses below flip them back, so the asserts see what
            // the start restored and the defaults come back even if an assert fails.
            boolean dragging = BrowserCanvas.tabBarPinned, images = RecordUtil.imageEnabled;
            // back to the defaults for the tests after this one; with Images on, pictures show again
            canvas.handleCommand(RecordUtil.optionKey(45092), null, null);
            canvas.handleCommand(RecordUtil.optionKey(45076), null, null);
            Phone.waitWhile(() -> canvas.overlay != null);
            assertTrue("Move tabs by dragging", dragging);
            assertFalse("Images", images);
            assertNotNull("picture with Images on", Phone.open(Phone.site("index.html?on")).getImage(0));
        }
    }
}
