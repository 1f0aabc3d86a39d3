import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Ignore;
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

    @Ignore("saved pages are never stored: test-findings.md 2")
    @Test
    public void savedPageOpensWithoutTheServer() throws Exception {
        Phone.behindGate();
        boolean snapshots = RecordUtil.needsRedraw;
        boolean persistent = RecordUtil.enabled2;
        String server = RecordUtil.defaultServerUrl;
        RecordUtil.needsRedraw = true;
        RecordUtil.enabled2 = true;
        try {
            Phone.open(Phone.site("index.html"));
            Phone.open(Phone.site("form.html"));
            ServerSocket closed = new ServerSocket(0);
            closed.close();
            RecordUtil.defaultServerUrl = "socket://127.0.0.1:" + closed.getLocalPort();
            MultiplexStream.release();
            assertEquals("Sample site", Phone.open(Phone.site("index.html")).pageTitle);
        } finally {
            RecordUtil.defaultServerUrl = server;
            RecordUtil.needsRedraw = snapshots;
            RecordUtil.enabled2 = persistent;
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
