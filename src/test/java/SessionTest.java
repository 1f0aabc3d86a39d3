import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/** What an exit keeps for the next start: the visit history and the tabs with their pages. */
@RunWith(Phone.class)
public class SessionTest {
    @Test
    public void historyAndTabsOutliveAnExit() throws Exception {
        BrowserCanvas old = Phone.behindGate();
        // addresses no other test opens, so neither comes from the page cache
        String index = Phone.site("index.html?kept");
        // another host: the history may keep one visit a host and day
        String form = Phone.site("form.html?kept").replace("127.0.0.1", "localhost");
        // addresses as the address box sends them
        old.handleCommand(index, null, null);
        Phone.showing(index);
        old.handleCommand(RecordUtil.optionKey(45086), null, null);
        old.handleCommand(form, null, null);
        Phone.showing(form);
        int tabs = old.views.length;

        // saved as exitApp does, then read back as a start does: the MIDlet builds a new canvas
        RecordUtil.persistState(true, false);
        BrowserCanvas.instance2 = null;
        Method start = Browser.class.getDeclaredMethod("startApp");
        start.setAccessible(true);
        start.invoke(old.browser);
        // still behind the gate: its state stays in the statics
        BrowserCanvas canvas = Phone.canvas();
        assertNotSame(old, canvas);

        Vector visited = new Vector();
        for (int i = 0; i < RecordUtil.cachedEntries.size(); i++) {
            visited.addElement(RecordUtil.stripPrefix((String) ((Object[]) RecordUtil.cachedEntries.elementAt(i))[0]));
        }
        assertEquals(form, visited.elementAt(0));
        assertTrue(visited.contains(index));
        Phone.showing(form);
        assertEquals(tabs, canvas.views.length);
        canvas.handleCommand(RecordUtil.optionKey(45090), null, null);
        Phone.showing(index);
        canvas.handleCommand(RecordUtil.optionKey(45087), null, null);
    }
}
