import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A download from a link and from a typed address, a file posted from an upload field, a page saved for reading without the server, the saved pages when snapshots are switched, the page before picked from the tab's pages with snapshots on, and the stored bookmark list. */
@RunWith(Phone.class)
public class TransferTest {
    @Test
    public void downloadEndsInAFile() throws Exception {
        BrowserCanvas canvas = Phone.behindGate();
        File folder = new File(System.getProperty("user.home"), ".microemulator/filesystem/e");
        // Menu > Page... > Download link on the focused link, the folder typed on the new-transfer page, Start
        PageLoader page = Phone.open(Phone.site("index.html"));
        canvas.currentPage.focusItem(Phone.item(page, 'L'));
        canvas.handleCommand(RecordUtil.optionKey(53287), null, null);
        ListItem transfer = start(canvas, null, "e/");
        assertTrue(transfer.error, transfer.complete);
        assertEquals(Phone.site("form.html"), transfer.url);
        assertArrayEquals(Files.readAllBytes(new File("stubs/site/form.html").toPath()),
                Files.readAllBytes(new File(folder, "form.html").toPath()));
        // A failed transfer stays in the list, so the count goes up by one.
        int listed = Settings.transfers.size();

        // the Transfers page's Menu > New transfer, with a typed address the server does not have
        canvas.handleCommand(RecordUtil.optionKey(17457), null, null);
        transfer = start(canvas, Phone.site("missing.png"), "e/");
        assertTrue(transfer.isFailed());
        // A failed download leaves no file behind.
        assertFalse(new File(folder, "missing.png").exists());
        assertEquals(listed + 1, Settings.transfers.size());
    }

    @Test
    public void downloadArrivesAsTheWebServerSendsIt() throws Exception {
        BrowserCanvas canvas = Phone.behindGate();
        final byte[] data = new byte[40000];
        new java.util.Random(1).nextBytes(data);
        final long[] arrived = new long[1];
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // A known length (40000) lets the server send each piece on as it arrives; without a
            // length it would read the whole body before replying, and the test could not see a
            // partial arrival.
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data, 0, data.length / 2);
            exchange.getResponseBody().flush();
            // the second half once the transfer has shown some of the first (at most 20 s later)
            for (int i = 0; i < 1000 && (arrived[0] = ((ListItem) Settings.transfers.lastElement()).done) == 0; i++) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
            exchange.getResponseBody().write(data, data.length / 2, data.length - data.length / 2);
            exchange.close();
        });
        http.start();
        try {
            canvas.handleCommand(RecordUtil.optionKey(17457), null, null); // Menu > New transfer
            ListItem transfer = start(canvas, "http://127.0.0.1:" + http.getAddress().getPort() + "/slow.bin", "e/");
            assertTrue(transfer.error, transfer.complete);
            // The server loop leaves arrived[0] at 0 if it gave up after 20 s, so this passes only
            // when the transfer had counted some bytes of the first 20000 before the last 20000
            // were written.
            assertTrue("arrived before the web server sent all", arrived[0] > 0);
            assertArrayEquals(data, Files.readAllBytes(new File(System.getProperty("user.home"), ".microemulator/filesystem/e/slow.bin").toPath()));
        } finally {
            // The web server is stopped even when an assertion fails, so its port and thread do
            // not outlive the test.
            http.stop(0);
        }
    }

    @Test
    public void savedRequestKeepsItsFolder() throws Exception {
        BrowserCanvas canvas = Phone.behindGate();
        // Transfers: Menu > New transfer, the address, a file name (then none) and the folder typed,
        // Menu > Save for later; opened again from Saved requests (its last row before Delete all) and started
        String[][] requests = {{"logo.png", "named.png"}, {"photo.jpg", null}};
        for (int i = 0; i < requests.length; i++) {
            canvas.handleCommand(RecordUtil.optionKey(17457), null, null);
            type(canvas, Phone.site(requests[i][0]), requests[i][1], "e/");
            canvas.handleCommand(RecordUtil.optionKey(17459), null, null);
            PageLoader saved = Phone.showing(RecordUtil.optionKey(17466));
            // The row just before the last one is the request saved most recently.
            canvas.currentPage.focusItem(saved.linkStarts.length - 2);
            canvas.currentPage.handleAction(8, 0);
            Phone.showing(RecordUtil.optionKey(17458));
            ListItem transfer = start(canvas);
            assertTrue(transfer.error, transfer.complete);
            String file = requests[i][1] != null ? requests[i][1] : requests[i][0];
            assertEquals("e/" + file, transfer.path);
            assertArrayEquals(Files.readAllBytes(new File("stubs/site/" + requests[i][0]).toPath()),
                    Files.readAllBytes(new File(System.getProperty("user.home"), ".microemulator/filesystem/e/" + file).toPath()));
        }
    }

    /** On the new-transfer page: types the address and folder, then starts it (start(canvas)). */
    private static ListItem start(BrowserCanvas canvas, String address, String folder) throws InterruptedException {
        // The file name is the address's last path segment; with no address, only the folder is
        // typed.
        type(canvas, address, address == null ? null : address.substring(address.lastIndexOf('/') + 1), folder);
        return start(canvas);
    }

    /**
     * On the new-transfer page: types the address, the file name and the folder (each unless null)
     * into their fields.
     */
    private static void type(BrowserCanvas canvas, String address, String name, String folder) throws InterruptedException {
        PageLoader form = Phone.showing(RecordUtil.optionKey(17457));
        // the text fields: address, file name, folder ...
        String[] typed = {address, name, folder};
        // Only the first three text fields are visited: address, file name and folder.
        for (int i = 0, field = 0; i < form.linkStarts.length && field < typed.length; i++) {
            // field counts every text field, typed or not, so a null entry skips its field and
            // keeps the next value on the next field; field - 1 below is the entry just tested.
            if (form.byteAt(form.linkStarts[i]) == 'x' && typed[field++] != null) {
                canvas.currentPage.focusItem(i);
                canvas.currentPage.handleAction(8, 0);
                Page editor = (Page) Phone.shown(Page.class);
                editor.setString(typed[field - 1]);
                Phone.ok(editor);
                Phone.shown(BrowserCanvas.class);
            }
        }
    }

    /** On a transfer request's page: presses Start and waits until the transfer it lists ends. */
    private static ListItem start(BrowserCanvas canvas) throws InterruptedException {
        canvas.handleCommand(RecordUtil.optionKey(17464), null, null);
        Phone.showing(RecordUtil.optionKey(17456));
        ListItem transfer = Settings.selectedItem();
        // The transfer is returned finished, either complete or failed; callers check which.
        Phone.waitWhile(() -> transfer.state == ListItem.RUNNING);
        return transfer;
    }

    @Test
    public void fileChosenForUploadFieldIsPosted() throws Exception {
        BrowserCanvas canvas = Phone.behindGate();
        // longer than one request frame (65533 bytes): the post goes out in two
        byte[] song = new String(new char[8000]).replace("\0", "la la la\n").getBytes("ISO-8859-1");
        FileAccess file = RecordUtil.ensureController(null);
        file.setPath("e/songs.txt");
        file.createFile();
        file.writeBytes(song);
        file.close();
        final byte[][] posted = new byte[1][];
        HttpServer http = Phone.serve(new String(Files.readAllBytes(new File("stubs/site/media.html").toPath()), "UTF-8").replace("\"me\"", "\"me+you\"").getBytes("UTF-8"), null, posted);
        try {
            PageLoader form = Phone.open("http://127.0.0.1:" + http.getAddress().getPort() + "/media.html");
            canvas.currentPage.focusItem(Phone.item(form, 'U'));
            canvas.handleKey(8, 0); // the upload field: menu 301
            canvas.handleKey(8, 0); // Choose a file (53276): the file manager in mode 16
            for (String name : new String[] {"e/", "songs.txt"}) {
                fire(canvas, name);
            }
            assertSame(form, Phone.showing(form.getRequestUrl()));
            assertEquals("songs.txt", form.entries[1].value); // the upload field, after the name field
            canvas.currentPage.focusItem(Phone.item(form, 'u'));
            canvas.handleKey(8, 0); // Send
            Phone.waitWhile(() -> posted[0] == null);
            assertNotNull("post received", posted[0]);
            String body = new String(posted[0], "ISO-8859-1");
            // a multipart form: the other fields, then the file under the field's name
            assertTrue(body, body.contains("; name=\"who\"\r\n\r\nme+you\r\n--"));
            // The file part is named "photo" after the field, because no file name travels with
            // the upload.
            assertTrue(body, body.contains("; name=\"photo\"; filename=\"photo\"\r\nContent-Type: application/octet-stream\r\n\r\n"
                    + new String(song, "ISO-8859-1") + "\r\n--"));
        } finally {
            http.stop(0);
            // the file manager opens where it was left: the next test finds it at the roots
            RecordUtil.filePanels[canvas.currentPage.phase].goRoot();
            // The next test is left to wait until the file manager has finished going to the
            // roots.
            Phone.waitWhile(() -> PathUtil.running);
        }
    }

    /** Focuses the link to name once the page on show has it, and presses OK on it. */
    private static void fire(BrowserCanvas canvas, String name) throws InterruptedException {
        // 1000 rounds of 20 ms allow 20 s for the file manager to show the link.
        for (int wait = 0; wait < 1000; wait++) {
            PageLoader page = canvas.currentPage.page;
            // Links are looked for only when no load is running, so a page about to be replaced is
            // not focused.
            for (int i = 0; page != null && canvas.currentPage.currentLoad == null && i < page.linkStarts.length; i++) {
                if (page.byteAt(page.linkStarts[i]) == 'L' && name.equals(page.readString(page.linkStarts[i]))) {
                    canvas.currentPage.focusItem(i);
                    canvas.handleKey(8, 0);
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no link " + name);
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
            // A port that was free and is now closed has nothing listening on it, so no request
            // can be answered and the page shown next can only come from the saved copy.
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
            // the index as the next start reads it
            canvas.bookmarkManager.reload(false);
            assertEquals(null, canvas.bookmarkManager.find(index));
        } finally {
            RecordUtil.defaultServerUrl = server;
            keepPages(false);
        }
    }

    @Test
    public void pageTypedInGoToAddressIsDeletedFromSavedPages() throws Exception {
        BrowserCanvas canvas = Phone.behindGate();
        keepPages(true);
        try {
            String typed = Phone.site("index.html?typed");
            RestoreTest.goTo(canvas, typed);
            canvas.handleCommand(RecordUtil.optionKey(53269), null, null); // Tools > Saved pages
            canvas.currentPage.focusItem(row(Phone.showing(RecordUtil.optionKey(53269)), "0/" + typed));
            canvas.handleCommand(RecordUtil.optionKey(524), null, null); // Menu > Delete
            Phone.showing(RecordUtil.optionKey(524));
            canvas.commandAction(BrowserCanvas.commands[5], canvas); // Yes
            Phone.showing(RecordUtil.optionKey(53269));
            canvas.bookmarkManager.reload(false);
            assertEquals(null, canvas.bookmarkManager.find("0/" + typed));
        } finally {
            keepPages(false);
        }
    }

    /** The item of the saved-pages page that links the address, or -1. */
    private static int row(PageLoader saved, String address) {
        int row = -1;
        for (int i = 0; i < saved.linkStarts.length; i++) {
            // startsWith also matches addresses with a query after them, and the last matching row
            // wins.
            row = saved.readString(saved.linkStarts[i]).startsWith(address) ? i : row;
        }
        return row;
    }

    /** Presses OK on both saved-pages rows of Settings > Display (the 4th and 5th check box) and saves the page. */
    static void keepPages(boolean on) throws InterruptedException {
        // This presses boxes 4 and 5, which toggles them rather than setting them, so on only
        // states the expected result; calls must come in pairs to leave the setting as it was.
        saveDisplay(5);
        assertEquals(on, RecordUtil.snapshotPages && RecordUtil.persistentSnapshots);
    }

    /** Presses OK on Settings > Display's 4th check box, Save pages as snapshots, and on the next ones up to the last'th, and saves the page. */
    static void saveDisplay(int last) throws InterruptedException {
        BrowserCanvas canvas = BrowserCanvas.instance2;
        canvas.handleCommand(RecordUtil.optionKey(29508), null, null);
        PageLoader page = Phone.showing(RecordUtil.optionKey(29508));
        for (int i = 0, box = 0; i < page.linkStarts.length; i++) {
            // box counts only check boxes, and each one from the 4th to the last'th is pressed
            // once, which flips it.
            if (page.byteAt(page.linkStarts[i]) == 'c' && ++box >= 4 && box <= last) {
                canvas.currentPage.focusItem(i);
                canvas.currentPage.handleAction(8, 0);
            }
        }
        canvas.currentPage.focusItem(Phone.item(page, 'u'));
        canvas.currentPage.handleAction(8, 0);
        Phone.showing(RecordUtil.optionKey(OptionPage.SETTINGS));
    }

    @Test
    public void pagesOpenAndHistoryRowsGoAfterSnapshotsAreSwitchedEitherWay() throws Exception {
        BrowserCanvas canvas = Phone.behindGate();
        RestoreTest.goTo(canvas, Phone.site("index.html?kept"));
        RestoreTest.goTo(canvas, Phone.site("form.html?kept"));
        saveDisplay(4); // snapshots on, with the tab's pages kept before
        try {
            assertTrue(RecordUtil.snapshotPages);
            RestoreTest.goTo(canvas, Phone.site("index.html?snapshots"));
        } finally {
            // A second identical call flips the snapshot box back, so later tests start with it as
            // before.
            saveDisplay(4);
        }
        // off again, with the snapshots kept since: History > the row > Details > Yes
        canvas.handleCommand(RecordUtil.optionKey(45058), null, null);
        PageLoader visits = Phone.showing(RecordUtil.optionKey(45058));
        int row = visits.linkStarts.length;
        // The search runs from the last row back; if no row matches, row ends at -1.
        while (--row >= 0 && !visits.readString(visits.linkStarts[row]).endsWith("snapshots")) {}
        canvas.currentPage.focusItem(row);
        canvas.handleCommand(RecordUtil.optionKey(22372), null, null);
        Phone.showing(RecordUtil.optionKey(514));
        canvas.commandAction(BrowserCanvas.commands[5], canvas); // Yes
        visits = Phone.showing(RecordUtil.optionKey(45058));
        for (int i = 0; i < visits.linkStarts.length; i++) {
            assertFalse(visits.readString(visits.linkStarts[i]).endsWith("snapshots"));
        }
    }

    @Test
    public void pageBeforeComesBackFromTheTabsPagesWithSnapshotsOn() throws Exception {
        BrowserCanvas canvas = Phone.behindGate();
        saveDisplay(4);
        canvas.handleCommand(RecordUtil.optionKey(45086), null, null); // New tab
        try {
            // Go to address, its link, Go to address again; Pages of this tab > Previous tab
            RestoreTest.goTo(canvas, Phone.site("index.html?strip"));
            canvas.currentPage.focusItem(Phone.item(canvas.currentPage.page, 'L'));
            canvas.handleKey(8, 0);
            Phone.showing(Phone.site("form.html"));
            RestoreTest.goTo(canvas, Phone.site("index.html?again"));
            canvas.handleCommand(RecordUtil.optionKey(45102), null, null);
            canvas.repaint(); // the strip's paint, which puts the page on screen in the tab's list
            canvas.serviceRepaints();
            canvas.handleCommand(RecordUtil.optionKey(45090), null, null);
            assertEquals(Phone.site("form.html"), canvas.currentPage.page.getRequestUrl());
        } finally {
            if (canvas.pageStripShown) {
                canvas.handleCommand(RecordUtil.optionKey(45102), null, null);
            }
            canvas.handleCommand(RecordUtil.optionKey(45087), null, null); // Close tab
            // This undoes the saveDisplay(4) at the start of the test; the strip is closed first,
            // and only if it is still shown, because command 45102 toggles it.
            saveDisplay(4);
        }
    }

    @Test
    public void progressScreenOpensItsOwnPage() throws Exception {
        Phone.behindGate();
        PageLoader page = Phone.open(Phone.site("index.html"));
        assertFalse(page.progressPage);
        RecordUtil view = page.view;
        int counter = view.transferState;
        ProgressView progress = new ProgressView(view);
        progress.singleTransfer = true;
        try {
            progress.showProgress();
            assertEquals(61456, RecordUtil.optionCode(view.page.getRequestUrl()));
        } finally {
            // The shared view's transferState is put back even if showProgress throws, so later
            // tests see the value it had before.
            view.transferState = counter;
        }
    }

    @Test
    public void bookmarkListIsReadBackFromItsStore() throws Exception {
        Phone.canvas();
        RecordUtil.loadBookmarksAndEngines();
        Object[] bookmark = {"http://127.0.0.1/c.html", "Page C", null, new Byte((byte) 0), "/"};
        RecordUtil.bookmarkModel.entries.addElement(bookmark);
        RecordUtil.bookmarkModel.changed = true;
        RecordUtil.releaseScreens();
        // This load reads the list back from its store, so the last entry equals the added one
        // only if releaseScreens wrote it.
        RecordUtil.loadBookmarksAndEngines();
        Object[] read = (Object[]) RecordUtil.bookmarkModel.entries.lastElement();
        // Comparing as lists compares each element with equals, so the Byte and the strings match
        // by value.
        assertEquals(java.util.Arrays.asList(bookmark), java.util.Arrays.asList(read));
    }
}
