import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The next start shows again the page on show at the exit, from the saved-pages store when it is there. */
@RunWith(Phone.class)
public class RestoreTest {
    @Test
    public void savedPageOnShowComesBackFromTheStore() throws Exception {
        BrowserCanvas canvas = Phone.behindGate();
        TransferTest.keepPages(true);
        String form = Phone.site("form.html?restored");
        Phone.open(form);
        // a server that takes the connection and never answers: only the store can show the page
        ServerSocket silent = new ServerSocket(0);
        String server = RecordUtil.defaultServerUrl;
        try {
            serverAddress(canvas, "socket://127.0.0.1:" + silent.getLocalPort());
            // the page again, from the store, on show at the exit
            Phone.open(form);
            canvas.handleCommand(RecordUtil.optionKey(522), null, null);
            Phone.restart(Started.class, form, server);
        } finally {
            silent.close();
        }
    }

    /** Types address into the field of Settings > Server and saves the page. */
    static void serverAddress(BrowserCanvas canvas, String address) throws InterruptedException {
        canvas.handleCommand(RecordUtil.optionKey(29509), null, null);
        PageLoader page = Phone.showing(RecordUtil.optionKey(29509));
        canvas.currentPage.focusItem(Phone.item(page, 'x'));
        canvas.currentPage.handleAction(8, 0);
        Page editor = (Page) Phone.shown(Page.class);
        editor.setString(address);
        canvas.commandAction(BrowserCanvas.commands[10], editor);
        canvas.currentPage.focusItem(Phone.item(page, 'u'));
        canvas.currentPage.handleAction(8, 0);
        Phone.showing(RecordUtil.optionKey(OptionPage.SETTINGS));
        assertEquals(address, RecordUtil.defaultServerUrl);
    }

    /** Checks the new start: run in the MIDlet that MicroEmulator has loaded anew. */
    public static class Started {
        public void run(String form, String server) throws Exception {
            BrowserCanvas canvas = Phone.behindGate();
            try {
                Phone.showing(form);
            } finally {
                serverAddress(canvas, server);
                TransferTest.keepPages(false);
            }
        }
    }
}
