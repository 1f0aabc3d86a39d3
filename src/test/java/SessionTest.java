import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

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
        String index = Phone.site("index.html");
        String form = Phone.site("form.html");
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

        Vector visited = RecordUtil.cachedEntries;
        assertEquals(form, RecordUtil.stripPrefix((String) ((Object[]) visited.elementAt(0))[0]));
        assertEquals(index, RecordUtil.stripPrefix((String) ((Object[]) visited.elementAt(1))[0]));
        Phone.showing(form);
        assertEquals(tabs, canvas.views.length);
        canvas.handleCommand(RecordUtil.optionKey(45090), null, null);
        Phone.showing(index);
    }
}
