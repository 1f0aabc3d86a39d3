import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/** What an exit keeps for the next start: the visit history and the tabs with their pages. */
@RunWith(Phone.class)
public class SessionTest {
    @Test
    public void historyAndTabsOutliveAnExit() throws Exception {
        // The gate has to be passed first, because everything the server does sits behind it.
        BrowserCanvas old = Phone.behindGate();
        // addresses no other test opens, so neither comes from the page cache
        String index = Phone.site("index.html?kept");
        // another host: the history may keep one visit a host and day
        String form = Phone.site("form.html?kept").replace("127.0.0.1", "localhost");
        // addresses as the address box sends them
        old.handleCommand(index, null, null);
        // Wait until index is on show so that its visit is recorded before the next command runs.
        Phone.showing(index);
        old.handleCommand(RecordUtil.optionKey(45086), null, null);
        old.handleCommand(form, null, null);
        Phone.showing(form);
        // The tab count is read before the exit, and the new start must show the same number.
        int tabs = old.views.length;
        // Exit, as the browser menu sends it: it saves what the next start reads
        old.handleCommand(RecordUtil.optionKey(522), null, null);
        // The values reach Started.run in this order, so they must match its parameters (String,
        // String, Integer); tabs is boxed here.
        Phone.restart(Started.class, index, form, tabs);
    }

    /** Checks the new start: run in the MIDlet that MicroEmulator has loaded anew. */
    public static class Started {
        /**
         * Called in the new start with the values Phone.restart was given.
         */
        public void run(String index, String form, Integer tabs) throws Exception {
            BrowserCanvas canvas = Phone.behindGate();
            Vector visited = new Vector();
            // Each visitedPages entry is an Object[] holding the stored address at [0], and
            // stripPrefix turns that back into the address as it was sent.
            for (int i = 0; i < RecordUtil.visitedPages.size(); i++) {
                visited.addElement(RecordUtil.stripPrefix((String) ((Object[]) RecordUtil.visitedPages.elementAt(i))[0]));
            }
            // form was opened last, so the newest visit comes first.
            assertEquals(form, visited.elementAt(0));
            assertTrue(visited.contains(index));
            // each tab opens again the page it had at the exit, the last one on show
            Phone.waitWhile(() -> !form.equals(canvas.currentPage.getEntryText(canvas.currentPage.cursorX)));
            assertEquals(tabs.intValue(), canvas.views.length);
            assertEquals(form, canvas.currentPage.getEntryText(canvas.currentPage.cursorX));
            // After this command the tab holding index must come on show.
            canvas.handleCommand(RecordUtil.optionKey(45090), null, null);
            Phone.waitWhile(() -> !index.equals(canvas.currentPage.getEntryText(canvas.currentPage.cursorX)));
            assertEquals(index, canvas.currentPage.getEntryText(canvas.currentPage.cursorX));
            canvas.handleCommand(RecordUtil.optionKey(45087), null, null);
        }
    }
}
