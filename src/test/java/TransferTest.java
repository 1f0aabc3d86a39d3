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
        boolean snapshots = RecordUtil.needsRedraw;
        boolean persistent = RecordUtil.enabled2;
        String server = RecordUtil.defaultServerUrl;
        RecordUtil.needsRedraw = true;
        RecordUtil.enabled2 = true;
        // what start step 5 makes when the settings ask for persistent saved pages
        canvas.bookmarkManager = new BookmarkStore();
        try {
            // the stand-in's site is named by its port, which the server setting gives
            String index = Phone.site("index.html");
            Phone.open(index);
            Phone.open(Phone.site("form.html"));
            ServerSocket closed = new ServerSocket(0);
            closed.close();
            RecordUtil.defaultServerUrl = "socket://127.0.0.1:" + closed.getLocalPort();
            MultiplexStream.release();
            PageLoader saved = Phone.open(RecordUtil.optionKey(53269));
            boolean listed = false;
            for (Object link : RecordUtil.extractText(0, saved, false, Integer.MAX_VALUE, null, false, false, false)) {
                listed |= ((String[]) link)[0].startsWith(index);
            }
            assertTrue("listed on the saved-pages page", listed);
            assertEquals("Sample site", Phone.open(index).pageTitle);
        } finally {
            RecordUtil.defaultServerUrl = server;
            RecordUtil.needsRedraw = snapshots;
            RecordUtil.enabled2 = persistent;
            canvas.bookmarkManager = null;
        }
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
