/*
 * Starts the MIDlet and checks that its canvas is shown and that server work waits behind the key
 * gate. Both gate tests clear backupPending and cursorVisible before acting. With no key, the main
 * menu shows page option 72. The connection test runs DelayedTask 9, then expects status 2 for the
 * test and for every slot, the cursor still hidden and no store "r".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Start, and the key gate in front of everything the server does. */
@RunWith(Phone.class)
public class StartTest {
    @Test
    public void startShowsTheCanvas() throws Exception {
        BrowserCanvas canvas = Phone.canvas();
        assertEquals(8, RecordUtil.textOffset);
        assertSame(canvas, canvas.display.getCurrent());
    }

    @Test
    public void unregisteredShowsTheGatePage() throws Exception {
        BrowserCanvas canvas = Phone.canvas();
        RecordUtil.backupPending = false;
        RecordUtil.cursorVisible = false;
        canvas.showMainMenu();
        Phone.showing(RecordUtil.optionKey(72));
    }

    @Test
    public void connectionTestWithoutServerKeyIsRefused() throws Exception {
        Phone.canvas();
        RecordUtil.backupPending = false;
        RecordUtil.cursorVisible = false;
        // Deleted first, so the null read at the end shows the task wrote no store "r".
        RecordUtil.deleteStore("r");
        // run() is called on the test thread, so its results are there to check as soon as it
        // returns.
        new DelayedTask(9).run();
        assertEquals(2, RecordUtil.testStatus);
        for (int i = 0; i < RecordUtil.slotStates.length; i++) {
            assertEquals("slot " + i, 2, RecordUtil.slotStates[i]);
        }
        assertFalse(RecordUtil.cursorVisible);
        assertNull(RecordUtil.readRecordStore("r"));
    }
}
