import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The next start shows again the page on show at the exit, from the saved-pages store when it is there. */
@RunWith(Phone.class)
public class RestoreTest {
    @Test
    public void savedPageOnShowComesBackFromTheStore() throws Exception {
        BrowserCanvas canvas = Phone.behindGate();
        // the first screen's key presses (randomness), once
        for (int i = 0; i < 40 && RecordUtil.verified; i++) {
            canvas.keyReleased(Canvas.KEY_NUM5);
        }
        // The saved-pages store is switched back off in Started, in the new start.
        TransferTest.keepPages(true);
        String form = Phone.site("form.html?restored");
        goTo(canvas, form);
        // a server that takes the connection and never answers: only the store can show the page
        ServerSocket silent = new ServerSocket(0);
        String server = RecordUtil.defaultServerUrl;
        try {
            serverAddress(canvas, "socket://127.0.0.1:" + silent.getLocalPort());
            // the page again, typed as before, from the store, on show at the exit
            goTo(canvas, form);
            // Exit.
            canvas.handleCommand(RecordUtil.optionKey(522), null, null);
            Phone.restart(Started.class, form, server);
        } finally {
            // The socket is closed only after restart has returned, so the new start also finds a
            // server that never answers.
            silent.close();
        }
    }

    @Test
    public void aFailedReloadLeavesTheSavedCopy() throws Exception {
        BrowserCanvas canvas = Phone.behindGate();
        TransferTest.keepPages(true);
        HttpServer web = Phone.serve("<html><head><title>Kept</title></head><body>kept</body></html>".getBytes("UTF-8"), null, null);
        String page = "http://127.0.0.1:" + web.getAddress().getPort() + "/kept.html";
        try {
            goTo(canvas, page);
            web.stop(0);
            // Reload (Menu): the web server is gone, the stand-in answers with its error page
            final PageLoader kept = canvas.currentPage.page;
            // Reload.
            canvas.handleCommand(RecordUtil.optionKey(84), null, null);
            // the reply has the same address: it is on show once it has taken the kept page's place
            Phone.waitWhile(() -> canvas.currentPage.page == kept);
            assertEquals("Error", Phone.showing("0/" + page).pageTitle);
            goTo(canvas, Phone.site("index.html?left"));
            // typed again: the saved copy
            goTo(canvas, page);
            assertEquals("Kept", canvas.currentPage.page.pageTitle);
        } finally {
            TransferTest.keepPages(false);
        }
    }

    /** Types address into Go to address and waits for its page, requested as the editor sends it. */
    static void goTo(BrowserCanvas canvas, String address) throws InterruptedException {
        // Go to address.
        canvas.handleCommand(RecordUtil.optionKey(45056), null, null);
        Page editor = (Page) Phone.shown(Page.class);
        editor.setString(address);
        Phone.ok(editor);
        Phone.showing("0/" + address);
    }

    /** Types address into the field of Settings > Server and saves the page. */
    static void serverAddress(BrowserCanvas canvas, String address) throws InterruptedException {
        // Settings > Server.
        canvas.handleCommand(RecordUtil.optionKey(29509), null, null);
        PageLoader page = Phone.showing(RecordUtil.optionKey(29509));
        // Action 8 on the focused text field opens its editor.
        canvas.currentPage.focusItem(Phone.item(page, 'x'));
        canvas.currentPage.handleAction(8, 0);
        Page editor = (Page) Phone.shown(Page.class);
        editor.setString(address);
        Phone.ok(editor);
        // The 'u' item saves the page and returns to Settings.
        canvas.currentPage.focusItem(Phone.item(page, 'u'));
        canvas.currentPage.handleAction(8, 0);
        Phone.showing(RecordUtil.optionKey(OptionPage.SETTINGS));
        assertEquals(address, RecordUtil.defaultServerUrl);
    }

    /** Checks the new start: run in the MIDlet that MicroEmulator has loaded anew. */
    public static class Started {
        /**
         * This must be public, since restart invokes public methods named run.
         */
        public void run(String form, String server) throws Exception {
            BrowserCanvas canvas = Phone.behindGate();
            try {
                Phone.showing("0/" + form);
                assertFalse("keys act from the first press", RecordUtil.verified);
            } finally {
                serverAddress(canvas, server);
                TransferTest.keepPages(false);
            }
        }
    }
}
