import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The file manager panel (PathUtil) on the JSR-75 and the RMS backends, and the bookmark export and import. */
@RunWith(Phone.class)
public class StorageTest {
    /**
     * Index into filePanels and fileBackends for the view the test starts on.
     */
    private int phase;

    @Before
    public void setUp() throws Exception {
        phase = Phone.behindGate().currentPage.phase;
    }

    @After
    public void tearDown() throws Exception {
        // After Phone.restart these statics belong to the old start, and cleaning up would touch
        // that start instead of the new one.
        if (RecordUtil.class.getClassLoader() != org.microemu.app.util.MIDletResourceLoader.classLoader) {
            return; // the start these classes belong to has made way for a new one (Phone.restart)
        }
        // 45104 toggles, so it is sent only while the record stores are in use.
        if (RecordUtil.useRecordStores) {
            // split screen off again, from a page that is not the file panel's
            command(65);
            splitScreen();
        }
        // the file manager opens where it was left: the next test finds it at the roots
        if (RecordUtil.filePanels != null && RecordUtil.filePanels[phase] != null) {
            // The wait lets the root listing finish before the next test begins.
            RecordUtil.filePanels[phase].goRoot();
            idle();
        }
    }

    @Test
    public void detailsOfAFolderStayOnScreen() throws Exception {
        command(65);
        command(45083);
        open("c/");
        BrowserCanvas canvas = Phone.canvas();
        canvas.handleCommand(RecordUtil.optionKey(26167), null, null);
        RecordUtil notice = canvas.overlay;
        Phone.waitWhile(() -> notice.page == null || notice.currentLoad != null); // the notice's page is built by a load of its own
        // the notice's text is still drawn when the screen is painted again
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        canvas.paint(screen.getGraphics());
        // A 4-pixel border on each side is left out. A 120×60 notice samples 112×52 = 5824 pixels.
        int[] pixels = new int[(notice.viewWidth - 8) * (notice.viewHeight - 8)];
        // The scan length equals the sample width, so the rows lie back to back in pixels.
        screen.getRGB(pixels, 0, notice.viewWidth - 8, notice.barOffset + 4, notice.clipY + 4, notice.viewWidth - 8, notice.viewHeight - 8);
        int dark = 0;
        for (int i = 0; i < pixels.length; i++) {
            // A pixel counts as dark when each channel is below 0x40: 0x3f3f3f counts, 0x404040
            // does not. Alpha is masked off.
            if ((pixels[i] & 0xc0c0c0) == 0) {
                dark++;
            }
        }
        // More than 20 dark pixels means text was drawn, not just a stray dot.
        assertTrue("text pixels: " + dark, dark > 20);
        canvas.commandAction(BrowserCanvas.commands[4], canvas);
    }

    @Test
    public void filesOnTheMemoryCard() throws Exception {
        command(65);
        command(45083);
        open("c/");
        Phone.canvas().handleCommand(RecordUtil.optionKey(26160), null, null); // New folder: no page, its name box
        answer("docs");
        assertTrue(names().contains("docs/"));

        // Written on the host under the emulator's root for c/, outside the phone's own file
        // calls.
        File card = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/a.txt");
        Files.write(card.toPath(), "hello".getBytes());
        command(26161);
        // a file is opened as a page of its own; Back returns to its folder
        focus("a.txt");
        fire();
        // errorPage is false once the file opened as a page.
        assertFalse(Phone.showing("file:///c/a.txt").errorPage);
        BrowserCanvas canvas = Phone.canvas();
        PageLoader file = canvas.currentPage.page;
        canvas.commandAction(canvas.rightCommand, canvas);
        shown(file);
        // Coming back does not move the panel away from c/.
        assertEquals("c/", RecordUtil.filePanels[canvas.currentPage.phase].getBaseDir());
        assertTrue(names().contains("a.txt"));

        // copy the focused, unmarked file and paste it in the folder
        focus("a.txt");
        command(24880);
        open("docs/");
        command(61489);
        assertEquals("[a.txt]", names().toString());
        // The copy keeps the file's bytes unchanged.
        assertEquals("hello", new String(Files.readAllBytes(new File(card.getParentFile(), "docs/a.txt").toPath())));

        rename("a.txt", "b.txt");
        assertEquals("[b.txt]", names().toString());

        // the focused file is marked, and the marked one deleted though the focus is elsewhere
        focus("b.txt");
        command(45085);
        // Marks are kept by bare name, without the folder.
        assertEquals("[b.txt]", PathUtil.markedNames.toString());
        // The focus leaves b.txt, so the delete must go by the mark alone.
        focus("../");
        command(26162);
        assertEquals("[]", names().toString());
        // Deleting docs/b.txt leaves the a.txt in c/ in place.
        assertTrue(card.exists());
    }

    @Test
    public void renameOntoAnExistingNameKeepsBothFiles() throws Exception {
        command(65);
        command(45083);
        open("c/");
        File charlie = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/charlie.txt");
        File notes = new File(charlie.getParentFile(), "notes.txt");
        Files.write(charlie.toPath(), "charlie".getBytes());
        Files.write(notes.toPath(), "the notes".getBytes());
        command(26161);
        rename("charlie.txt", "notes.txt");
        // The target keeps its own contents, and the renamed file stays under its old name.
        assertEquals("the notes", new String(Files.readAllBytes(notes.toPath())));
        assertEquals("charlie", new String(Files.readAllBytes(charlie.toPath())));
        assertTrue(names().contains("charlie.txt"));
        // Removed so later tests find c/ without them.
        charlie.delete();
        notes.delete();
    }

    @Test
    public void filesInTheRecordStores() throws Exception {
        command(65);
        splitScreen();
        command(45083);
        // With the record stores in use, the roots list only RMS:/.
        assertEquals("[RMS:/]", names().toString());
        open("RMS:/");
        Phone.canvas().handleCommand(RecordUtil.optionKey(26160), null, null); // New folder: no page, its name box
        answer("docs");
        assertTrue(names().contains("docs/"));

        // fileBackends is indexed by phase, as filePanels is.
        FileAccess file = RecordUtil.fileBackends[Phone.canvas().currentPage.phase];
        file.setPath("RMS:/a.txt");
        file.createFile();
        file.writeBytes("hello".getBytes());
        file.setPath("RMS:/a.txt.bak");
        file.writeBytes("kept".getBytes());
        command(26161);
        // the record stores move (a copy there is a move): the marked file goes into the folder,
        // a file whose name begins with its name stays
        focus("a.txt");
        command(45085);
        command(24883);
        open("docs/");
        command(61489);
        assertEquals("[a.txt]", names().toString());
        command(57603);
        // The root has lost a.txt, because the paste moved it, but kept a.txt.bak.
        assertFalse(names().contains("a.txt"));
        assertTrue(names().contains("a.txt.bak"));
        open("docs/");

        rename("a.txt", "b.txt");
        assertEquals("[b.txt]", names().toString());
        file.setPath("RMS:/docs/b.txt");
        // A rename in the record stores keeps the contents.
        assertArrayEquals("hello".getBytes(), file.readBytes());

        focus("b.txt");
        command(26162);
        assertEquals("[]", names().toString());
    }

    /** Renames the focused entry through the menu's Rename (24887) and its page's form. */
    private void rename(String from, String to) throws Exception {
        focus(from);
        command(24887);
        PageLoader form = Phone.showing(RecordUtil.optionKey(53262));
        // The form's first entry starts out holding the old name.
        assertEquals(from, form.entries[0].value);
        form.entries[0].value = to;
        // The 'u' item is the form's submit, fired the way OK fires it.
        Phone.canvas().currentPage.focusItem(Phone.item(form, 'u'));
        fire();
    }

    @Test
    public void folderIsMadeAndDeleted() throws Exception {
        BrowserCanvas canvas = list();
        int size = RecordUtil.bookmarkModel.entries.size();
        canvas.handleCommand(RecordUtil.optionKey(25168), null, null); // Menu > Paste, nothing cut or marked: nothing moves
        Phone.showing(RecordUtil.optionKey(97));
        assertEquals(size, RecordUtil.bookmarkModel.entries.size());
        PageLoader list = add("Work/");
        canvas.currentPage.focusItem(list.linkStarts.length - 1); // the new folder, last in the list
        // Page 515 asks first; the folder is still counted until Yes is answered.
        canvas.handleCommand(RecordUtil.optionKey(515), null, null);
        Phone.showing(RecordUtil.optionKey(515));
        assertEquals(size + 1, RecordUtil.bookmarkModel.entries.size());
        canvas.commandAction(BrowserCanvas.commands[5], canvas); // Yes
        Phone.showing(RecordUtil.optionKey(97));
        assertEquals(size, RecordUtil.bookmarkModel.entries.size());
        // a new start without Exit finds the folder gone (this test runs last of the class, in
        // JUnit's order: the tests after a restart run in the new start)
        Phone.restart(Restarted.class, "Work/");
    }

    /** Checks the new start: run in the MIDlet that MicroEmulator has loaded anew. */
    public static class Restarted {
        public void run(String deleted) throws Exception {
            Phone.behindGate();
            list();
            Vector entries = RecordUtil.bookmarkModel.entries;
            for (int i = 0; i < entries.size(); i++) {
                // entry[1] holds the entry's name.
                assertFalse(deleted.equals(((Object[]) entries.elementAt(i))[1]));
            }
        }
    }

    @Test
    public void markedFolderIsPastedWithItsBookmarks() throws Exception {
        list();
        add("Moved/");
        add("Into/");
        row("Moved/");
        command(26210); // Open folder
        add("inner");
        command(25700); // Up one level
        row("Moved/");
        command(45085); // Mark
        row("Into/");
        command(26210);
        command(25168); // Paste
        command(25700);
        // the bookmark in the folder goes along with it
        Object[] inner = null;
        for (int i = 0; i < RecordUtil.bookmarkModel.entries.size(); i++) {
            Object[] entry = (Object[]) RecordUtil.bookmarkModel.entries.elementAt(i);
            // Keeps the last entry named inner that the list holds.
            inner = "inner".equals(entry[1]) ? entry : inner;
        }
        // entry[4] holds the folder path, so Moved now sits inside Into.
        assertEquals("/Into/Moved/", inner[4]);
    }

    /** Page options > Add bookmark on the list, saved under name (a folder where it ends in '/'); gives the list shown again. */
    private static PageLoader add(String name) throws Exception {
        BrowserCanvas canvas = BrowserCanvas.instance2;
        canvas.handleCommand(RecordUtil.optionKey(512), null, null);
        PageLoader form = Phone.showing(RecordUtil.optionKey(512));
        form.entries[0].value = name;
        canvas.currentPage.focusItem(Phone.item(form, 'u'));
        canvas.currentPage.handleAction(8, 0);
        return Phone.showing(RecordUtil.optionKey(97));
    }

    /** Focuses the row of the entry named name on the bookmark list at its root. */
    private static void row(String name) {
        DirectoryModel model = RecordUtil.bookmarkModel;
        // Row i of the list shows entries[indexMap[i]], and focusItem takes the row.
        for (int i = 0; i < model.indexMap.size(); i++) {
            if (name.equals(((Object[]) model.entries.elementAt(((Integer) model.indexMap.elementAt(i)).intValue()))[1])) {
                BrowserCanvas.instance2.currentPage.focusItem(i);
                return;
            }
        }
        throw new AssertionError("no entry " + name);
    }

    @Test
    public void bookmarksAreImportedAndExportedThroughTheChooser() throws Exception {
        FileAccess file = bookmarkFile("c/mine.htm", "<TITLE>Bookmarks</TITLE>\n<DL><P>\n<DT><A HREF=\"http://127.0.0.1/a.html\">Page A</A>\n"
                + "<DT><A HREF=\"http://127.0.0.1/b.html\">Page B</A>\n</DL><P>\n");
        BrowserCanvas canvas = list();

        importFile(26978, "mine.htm"); // Import and replace
        Vector imported = RecordUtil.bookmarkModel.entries;
        // Replace leaves only the file's two bookmarks.
        assertEquals(2, imported.size());
        assertEquals("Page B", ((Object[]) imported.elementAt(1))[1]);
        // the import's worker ends after it has replaced the list
        java.lang.reflect.Field worker = BookmarkManager.class.getDeclaredField("worker");
        worker.setAccessible(true);
        Thread running = (Thread) worker.get(RecordUtil.bookmarkTransfer);
        if (running != null) {
            running.join(20000);
        }
        list();

        canvas.handleCommand(RecordUtil.optionKey(25954), null, null); // Export
        PathUtil panel = idle();
        PageLoader folder = Phone.showing(RecordUtil.optionKey(26189));
        fire(folder, RecordUtil.optionKey(26163)); // Use this folder
        // The panel stays in mode 3 until the export has ended.
        Phone.waitWhile(() -> panel.mode == 3);
        shown(folder); // listed again with the file written
        // The export names its file bookmark.htm.
        assertTrue(names(idle()).contains("bookmark.htm"));
        file.setPath("c/bookmark.htm");
        String html = new String(file.readBytes(), "UTF-8");
        assertTrue(html, html.contains("<A HREF=\"http://127.0.0.1/a.html\">Page A</A>"));
        assertTrue(html, html.contains("<A HREF=\"http://127.0.0.1/b.html\">Page B</A>"));
    }

    @Test
    public void importAndAddLeavesTheChooserForTheList() throws Exception {
        bookmarkFile("c/added.txt", "no bookmarks");
        FileAccess file = bookmarkFile("c/added.htm", "<DL><P>\n<DT><A HREF=\"http://127.0.0.1/c.html\">Page C</A>\n</DL><P>\n");
        list();
        int before = RecordUtil.bookmarkModel.entries.size();

        importFile(26977, "added.htm"); // Import and add
        // back on the list, where a second OK opens a bookmark and imports nothing again
        assertEquals(before + 1, RecordUtil.bookmarkModel.entries.size());
        // The panel is back in mode 2, as it is after the picture is saved.
        assertEquals(2, idle().mode);
        Phone.waitWhile(() -> BookmarkManager.mergeImport); // the import's worker ends
        // a file that is no .htm picked first in the chooser (opened at the roots again): the import still adds
        RecordUtil.filePanels[phase].goRoot();
        idle();
        list();
        importFile(26977, "added.txt", "added.htm");
        assertEquals(before + 2, RecordUtil.bookmarkModel.entries.size());
        Phone.waitWhile(() -> BookmarkManager.mergeImport);
        file.deleteFile(false);
    }

    /** Writes a bookmark file of the export's format on the phone's files, at path. */
    private FileAccess bookmarkFile(String path, String html) throws Exception {
        // Makes sure fileBackends[phase] exists before any panel has been opened.
        RecordUtil.ensureFilePanel();
        FileAccess file = RecordUtil.fileBackends[phase];
        file.setPath(path);
        file.createFile();
        file.writeBytes(html.getBytes());
        return file;
    }

    /**
     * Runs the list's import command through the chooser on the files c/name, one after the other
     * once the pick before has ended; the import leaves the chooser for the list.
     */
    private void importFile(int command, String... names) throws Exception {
        BrowserCanvas.instance2.handleCommand(RecordUtil.optionKey(command), null, null);
        idle();
        PageLoader roots = Phone.showing(RecordUtil.optionKey(26189));
        // The chooser opens at the roots.
        fire(roots, "c/");
        shown(roots);
        java.lang.reflect.Field worker = BookmarkManager.class.getDeclaredField("worker");
        worker.setAccessible(true);
        for (int i = 0; i < names.length; i++) {
            // Each pick waits for the worker of the pick before it.
            Thread running = (Thread) worker.get(RecordUtil.bookmarkTransfer);
            if (running != null) {
                running.join(20000);
            }
            fire(Phone.showing(RecordUtil.optionKey(26189)), names[i]);
        }
        Phone.showing(RecordUtil.optionKey(97));
    }

    /** Opens the bookmark list as the browser menu's Bookmarks does. */
    private static BrowserCanvas list() throws InterruptedException {
        BrowserCanvas canvas = BrowserCanvas.instance2;
        canvas.handleCommand(RecordUtil.optionKey(97), null, null);
        Phone.showing(RecordUtil.optionKey(97));
        return canvas;
    }

    /** Focuses the link to address on the page on show and presses OK on it. */
    private static void fire(PageLoader page, String address) {
        for (int i = 0; i < page.linkStarts.length; i++) {
            // Only records beginning with 'L' are links; readString gives the address.
            if (page.byteAt(page.linkStarts[i]) == 'L' && address.equals(page.readString(page.linkStarts[i]))) {
                BrowserCanvas.instance2.currentPage.focusItem(i);
                BrowserCanvas.instance2.currentPage.handleAction(8, 0);
                return;
            }
        }
        throw new AssertionError("no link " + address);
    }

    @Test
    public void pictureOfThePageIsSavedInAChosenFolder() throws Exception {
        Phone.open(Phone.site("index.html"));
        Phone.canvas().handleCommand(RecordUtil.optionKey(45080), null, null);
        javax.microedition.lcdui.List images = (javax.microedition.lcdui.List) Phone.shown(javax.microedition.lcdui.List.class);
        // SELECT_COMMAND picks the list's current image.
        RecordUtil.contentViewer.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, images);
        PathUtil panel = idle();
        assertEquals(12, panel.mode);
        panel.followLink("c/", true);
        idle();
        Phone.canvas().handleCommand(RecordUtil.optionKey(26163), null, null);
        answer("saved.png");
        assertEquals(2, panel.mode);
        FileAccess file = RecordUtil.fileBackends[phase];
        file.setPath("c/saved.png");
        // The page's picture is stubs/site/logo.png, and it must be saved byte for byte.
        assertArrayEquals(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/site/logo.png")), file.readBytes());
        file.deleteFile(false);
    }

    @Test
    public void pageIsSavedAsAFileAndOpenedFromItOffline() throws Exception {
        // The server is stopped before the file is opened, so the page can only come from
        // kept.oms.
        com.sun.net.httpserver.HttpServer http = Phone.serve("<html><head><title>Kept</title></head><body>Kept offline</body></html>".getBytes(), null, null);
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/kept.html";
        Phone.open(url);
        command(45081); // Page... > Save page as file
        assertEquals(5, idle().mode);
        open("c/");
        Phone.canvas().handleCommand(RecordUtil.optionKey(26163), null, null); // Use this folder
        answer("kept.oms");
        http.stop(0);
        command(45082); // Tools... > Open page file
        assertEquals(6, idle().mode);
        open("kept.oms");
        PageLoader kept = Phone.showing("file:///c/kept.oms");
        assertEquals("Kept", kept.pageTitle);
        // getUrl(false) still gives the address the page was saved from.
        assertEquals(url, kept.getUrl(false));
        FileAccess file = RecordUtil.fileBackends[phase];
        file.setPath("c/kept.oms");
        file.deleteFile(false);
    }

    /** Waits until the panel's operation has ended and returns the panel. */
    private PathUtil idle() throws InterruptedException {
        Phone.waitWhile(() -> PathUtil.running);
        // waitWhile may give up, and this assertion turns that into a failure.
        assertFalse("file operation still running", PathUtil.running);
        return RecordUtil.filePanels[phase];
    }

    /** Runs the command a menu entry sends, and waits for the page it shows. */
    private static void command(int code) throws Exception {
        BrowserCanvas canvas = Phone.canvas();
        // Read before the command, so that shown waits for a different page.
        PageLoader before = canvas.currentPage.page;
        canvas.handleCommand(RecordUtil.optionKey(code), null, null);
        shown(before);
    }

    /** Split screen on or off (45104) as the tools menu sends it: no page, a notice that closes by itself. */
    private static void splitScreen() throws Exception {
        Phone.canvas().handleCommand(RecordUtil.optionKey(45104), null, null);
        // The notice closes by itself, and the next command needs it gone.
        Phone.waitWhile(() -> BrowserCanvas.instance2.overlay != null);
    }

    /** Fires the focused link or button, as OK does, and waits for the page it shows. */
    private static void fire() throws Exception {
        RecordUtil view = Phone.canvas().currentPage;
        PageLoader before = view.page;
        view.handleAction(8, 0);
        shown(before);
    }

    /** Waits until an operation has ended and a page other than before is on show. */
    private static void shown(PageLoader before) throws Exception {
        RecordUtil view = Phone.canvas().currentPage;
        // Gives up after 1000 × 20 ms = 20 s. Only a still-running operation fails the test; an
        // unchanged page or a pending load falls through.
        for (int i = 0; i < 1000 && (PathUtil.running || view.page == before || view.currentLoad != null); i++) {
            Thread.sleep(20);
            // Reread every time, since a switch may replace the view.
            view = Phone.canvas().currentPage;
        }
        assertFalse("file operation still running", PathUtil.running);
    }

    /** Moves the focus to the entry's link on the page, as the arrow keys do, once the page shows it. */
    private static void focus(String name) throws Exception {
        // A listing may still be under way, so the entry is looked for again for up to 20 s.
        for (int tries = 0; tries < 1000; tries++) {
            RecordUtil view = Phone.canvas().currentPage;
            for (int i = 0; i < view.page.linkStarts.length; i++) {
                if (name.equals(view.page.readString(view.page.linkStarts[i]))) {
                    view.focusItem(i);
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no entry " + name + " in " + names());
    }

    private static void open(String name) throws Exception {
        focus(name);
        fire();
    }

    /** Types the name into the panel's name box and presses its OK. */
    private static void answer(String name) throws Exception {
        TextBox box = (TextBox) Phone.shown(TextBox.class);
        PageLoader before = Phone.canvas().currentPage.page;
        box.setString(name);
        // The box is passed as the source, so the panel reads the name from it.
        RecordUtil.filePanels[Phone.canvas().currentPage.phase].commandAction(BrowserCanvas.commands[10], box);
        shown(before);
    }

    private static Vector names() throws Exception {
        return names(RecordUtil.filePanels[Phone.canvas().currentPage.phase]);
    }

    private static Vector names(PathUtil panel) {
        Vector names = new Vector();
        for (int i = 0; i < panel.entries.size(); i++) {
            // Each entry is a String[] with the name first; folder names end in '/'.
            names.addElement(((String[]) panel.entries.elementAt(i))[0]);
        }
        return names;
    }
}
