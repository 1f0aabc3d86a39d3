import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The file manager panel (PathUtil) on the JSR-75 and the RMS backends, and the bookmark export and import. */
@RunWith(Phone.class)
public class StorageTest {
    private int phase;

    @Before
    public void setUp() throws Exception {
        phase = Phone.behindGate().currentPage.phase;
    }

    @After
    public void tearDown() throws Exception {
        useBackend(RecordUtil.scrollY);
    }

    @Test
    public void filesOnTheMemoryCard() throws Exception {
        manage("c/", false);
    }

    @Test
    public void filesInTheRecordStores() throws Exception {
        useBackend(4);
        manage("RMS:/", true);
    }

    /** Lists root, makes a folder, copies (or, on RMS, moves) a file into it, renames it and deletes it. */
    private void manage(String root, boolean move) throws Exception {
        RecordUtil.showMessageById(2);
        PathUtil panel = idle();
        assertTrue(names(panel).contains(root));
        panel.addPath(root, true);
        idle();

        panel.createFolder();
        answer(panel, "docs");
        assertTrue(names(panel).contains("docs/"));

        FileAccess file = RecordUtil.bottomArrows[phase];
        file.setPath(root + "a.txt");
        file.createFile();
        file.writeBytes("hello".getBytes());
        PathUtil.itemList.addElement("a.txt");
        if (move) {
            panel.moveSelection(false);
        } else {
            panel.copySelection(false);
        }
        panel.addPath("docs/", true);
        idle();
        panel.paste();
        assertEquals("[a.txt]", names(idle()).toString());
        panel.goUp();
        assertEquals(!move, names(idle()).contains("a.txt"));
        panel.addPath("docs/", true);
        idle();

        panel.tag = "a.txt";
        panel.rename();
        answer(panel, "b.txt");
        assertEquals("[b.txt]", names(panel).toString());
        file.setPath(root + "docs/b.txt");
        assertArrayEquals("hello".getBytes(), file.readBytes());

        PathUtil.itemList.addElement("b.txt");
        panel.deleteSelected();
        assertEquals("[]", names(idle()).toString());
    }

    @Test
    public void folderIsMadeAndDeleted() throws Exception {
        BrowserCanvas canvas = list();
        int size = RecordUtil.currentView.entries.size();
        canvas.handleCommand(RecordUtil.optionKey(512), null, null); // Page options > Add bookmark
        PageLoader form = Phone.showing(RecordUtil.optionKey(512));
        form.entries[0].label = "Work/";
        canvas.currentPage.focusItem(Phone.item(form, 'u'));
        canvas.currentPage.handleAction(8, 0);
        PageLoader list = Phone.showing(RecordUtil.optionKey(97));
        canvas.currentPage.focusItem(list.heights2.length - 1); // the new folder, last in the list
        canvas.handleCommand(RecordUtil.optionKey(515), null, null);
        Phone.showing(RecordUtil.optionKey(515));
        assertEquals(size + 1, RecordUtil.currentView.entries.size());
        canvas.commandAction(BrowserCanvas.commands[5], canvas); // Yes
        Phone.showing(RecordUtil.optionKey(97));
        assertEquals(size, RecordUtil.currentView.entries.size());
    }

    @Test
    public void bookmarksAreImportedAndExportedThroughTheChooser() throws Exception {
        RecordUtil.prepareView();
        FileAccess file = RecordUtil.bottomArrows[phase];
        file.setPath("c/mine.htm");
        file.createFile();
        file.writeBytes(("<TITLE>Bookmarks</TITLE>\n<DL><P>\n<DT><A HREF=\"http://127.0.0.1/a.html\">Page A</A>\n"
                + "<DT><A HREF=\"http://127.0.0.1/b.html\">Page B</A>\n</DL><P>\n").getBytes());
        BrowserCanvas canvas = list();

        canvas.handleCommand(RecordUtil.optionKey(26978), null, null); // Import and replace
        idle();
        fire(Phone.showing(RecordUtil.optionKey(26189)), "c/");
        idle();
        fire(Phone.showing(RecordUtil.optionKey(26189)), "mine.htm");
        for (int i = 0; i < 100 && RecordUtil.currentView.entries.size() != 2; i++) {
            Thread.sleep(20);
        }
        Vector imported = RecordUtil.currentView.entries;
        assertEquals(2, imported.size());
        assertEquals("Page B", ((Object[]) imported.elementAt(1))[1]);
        Thread.sleep(300); // the import's worker ends after it has replaced the list
        list();

        canvas.handleCommand(RecordUtil.optionKey(25954), null, null); // Export
        PathUtil panel = idle();
        fire(Phone.showing(RecordUtil.optionKey(26189)), RecordUtil.optionKey(26163)); // Use this folder
        for (int i = 0; i < 100 && panel.mode == 3; i++) {
            Thread.sleep(20);
        }
        assertTrue(names(idle()).contains("bookmark.htm"));
        file.setPath("c/bookmark.htm");
        String html = new String(file.readBytes(), "UTF-8");
        assertTrue(html, html.contains("<A HREF=\"http://127.0.0.1/a.html\">Page A</A>"));
        assertTrue(html, html.contains("<A HREF=\"http://127.0.0.1/b.html\">Page B</A>"));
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
        for (int i = 0; i < page.heights2.length; i++) {
            if (page.byteAt(page.heights2[i]) == 'L' && address.equals(page.readString(page.heights2[i]))) {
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
        RecordUtil.command.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, images);
        PathUtil panel = idle();
        assertEquals(12, panel.mode);
        panel.addPath("c/", true);
        idle();
        Phone.canvas().handleCommand(RecordUtil.optionKey(26163), null, null);
        answer(panel, "saved.png");
        assertEquals(2, panel.mode);
        FileAccess file = RecordUtil.bottomArrows[phase];
        file.setPath("c/saved.png");
        assertArrayEquals(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/site/logo.png")), file.readBytes());
        file.deleteFile(false);
    }

    /** The storage backend the settings choose (RecordUtil.firstTotal), for a file manager opened after this. */
    private void useBackend(int id) {
        RecordUtil.firstTotal = id;
        RecordUtil.bottomArrows[phase] = null;
        RecordUtil.colorSet[phase] = null;
    }

    /** Waits until the panel's operation has ended and returns the panel. */
    private PathUtil idle() throws InterruptedException {
        for (int i = 0; i < 250 && PathUtil.running; i++) {
            Thread.sleep(20);
        }
        assertFalse("file operation still running", PathUtil.running);
        return RecordUtil.colorSet[phase];
    }

    /** Types the name into the panel's name box and confirms it. */
    private void answer(PathUtil panel, String name) throws Exception {
        TextBox box = (TextBox) Phone.shown(TextBox.class);
        box.setString(name);
        panel.commandAction(BrowserCanvas.commands[10], box);
        idle();
    }

    private static Vector names(PathUtil panel) {
        Vector names = new Vector();
        for (int i = 0; i < panel.entries.size(); i++) {
            names.addElement(((String[]) panel.entries.elementAt(i))[0]);
        }
        return names;
    }
}
