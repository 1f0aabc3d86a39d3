import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A download to a file, a page saved for reading without the server, and the stored bookmark list. */
@RunWith(Phone.class)
public class TransferTest {
    @Test
    public void downloadEndsInAFile() throws Exception {
        Phone.behindGate();
        File folder = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        ListItem transfer = download("logo.png");
        assertTrue(transfer.error, transfer.complete);
        assertArrayEquals(Files.readAllBytes(new File("stubs/site/logo.png").toPath()),
                Files.readAllBytes(new File(folder, "logo.png").toPath()));

        transfer = download("missing.png");
        assertTrue(transfer.isFailed());
        assertFalse(new File(folder, "missing.png").exists());
    }

    /** Starts the transfer of the stand-in's file name to the memory card and waits until it ends. */
    private static ListItem download(String name) throws InterruptedException {
        ListItem transfer = new ListItem(Phone.site(name), "", "", name, "c/" + name);
        transfer.expand();
        for (int i = 0; i < 250 && transfer.state == ListItem.RUNNING; i++) {
            Thread.sleep(20);
        }
        return transfer;
    }

    @Test
    public void savedPageOpensWithoutTheServer() throws Exception {
        BrowserCanvas canvas = Phone.behindGate();
        String server = RecordUtil.defaultServerUrl;
        keepPages(true);
        try {
            // the stand-in's site is named by its port, which the server setting gives
            String index = Phone.site("index.html");
            Phone.open(index);
            Phone.open(Phone.site("form.html"));
            ServerSocket closed = new ServerSocket(0);
            closed.close();
            RecordUtil.defaultServerUrl = "socket://127.0.0.1:" + closed.getLocalPort();
            MultiplexStream.release();
            canvas.handleCommand(RecordUtil.optionKey(53269), null, null); // Tools > Saved pages
            int row = row(Phone.showing(RecordUtil.optionKey(53269)), index);
            assertTrue("listed on the saved-pages page", row >= 0);
            canvas.currentPage.focusItem(row);
            canvas.currentPage.handleAction(8, 0);
            assertEquals("Sample site", Phone.showing(index).pageTitle);

            canvas.currentPage.goBack(false);
            canvas.currentPage.focusItem(row(Phone.showing(RecordUtil.optionKey(53269)), index));
            canvas.handleCommand(RecordUtil.optionKey(524), null, null); // Menu > Delete
            Phone.showing(RecordUtil.optionKey(524));
            canvas.commandAction(BrowserCanvas.commands[5], canvas); // Yes
            Phone.showing(RecordUtil.optionKey(53269));
            assertEquals(null, canvas.bookmarkManager.find(index));
        } finally {
            RecordUtil.defaultServerUrl = server;
            keepPages(false);
        }
    }

    /** The item of the saved-pages page that links the address, or -1. */
    private static int row(PageLoader saved, String address) {
        int row = -1;
        for (int i = 0; i < saved.heights2.length; i++) {
            row = saved.readString(saved.heights2[i]).startsWith(address) ? i : row;
        }
        return row;
    }

    /** Presses OK on both saved-pages rows of Settings > Display (the 4th and 5th check box) and saves the page. */
    private static void keepPages(boolean on) throws InterruptedException {
        BrowserCanvas canvas = BrowserCanvas.instance2;
        canvas.handleCommand(RecordUtil.optionKey(29508), null, null);
        PageLoader page = Phone.showing(RecordUtil.optionKey(29508));
        for (int i = 0, box = 0; i < page.heights2.length; i++) {
            if (page.byteAt(page.heights2[i]) == 'c' && ++box >= 4) {
                canvas.currentPage.focusItem(i);
                canvas.currentPage.handleAction(8, 0);
            }
        }
        canvas.currentPage.focusItem(Phone.item(page, 'u'));
        canvas.currentPage.handleAction(8, 0);
        Phone.showing(RecordUtil.optionKey(OptionPage.SETTINGS));
        assertEquals(on, RecordUtil.needsRedraw && RecordUtil.enabled2);
    }

    @Test
    public void progressScreenOpensItsOwnPage() throws Exception {
        Phone.behindGate();
        PageLoader page = Phone.open(Phone.site("index.html"));
        assertFalse(page.fromCache);
        RecordUtil view = page.view;
        int counter = view.indexCounter;
        ProgressView progress = new ProgressView(view);
        progress.paused = true;
        try {
            progress.showProgress();
            assertEquals(61456, RecordUtil.optionCode(view.page.getRequestUrl()));
        } finally {
            view.indexCounter = counter;
        }
    }

    @Test
    public void bookmarkListIsReadBackFromItsStore() throws Exception {
        Phone.canvas();
        RecordUtil.ensureRecords();
        Object[] bookmark = {"http://127.0.0.1/c.html", "Page C", null, new Byte((byte) 0), "/"};
        RecordUtil.currentView.entries.addElement(bookmark);
        RecordUtil.currentView.changed = true;
        RecordUtil.releaseScreens();
        RecordUtil.ensureRecords();
        Object[] read = (Object[]) RecordUtil.currentView.entries.lastElement();
        assertEquals(java.util.Arrays.asList(bookmark), java.util.Arrays.asList(read));
    }
}
