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
    private int phase;

    @Before
    public void setUp() throws Exception {
        phase = Phone.behindGate().currentPage.phase;
    }

    @After
    public void tearDown() throws Exception {
        if (RecordUtil.flagCV) {
            // split screen off again, from a page that is not the file panel's
            command(65);
            command(45104);
        }
    }

    @Test
    public void filesOnTheMemoryCard() throws Exception {
        command(65);
        command(45083);
        open("c/");
        command(26160);
        answer("docs");
        assertTrue(names().contains("docs/"));

        File card = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/a.txt");
        Files.write(card.toPath(), "hello".getBytes());
        command(26161);
        // a file is opened as a page of its own; Back returns to its folder
        focus("a.txt");
        fire();
        assertFalse(Phone.showing("file:///c/a.txt").errorPage);
        BrowserCanvas canvas = Phone.canvas();
        PageLoader file = canvas.currentPage.page;
        canvas.commandAction(canvas.rightCommand, canvas);
        shown(file);
        assertEquals("c/", RecordUtil.colorSet[canvas.currentPage.phase].getBaseDir());
        assertTrue(names().contains("a.txt"));

        // copy the focused, unmarked file and paste it in the folder
        focus("a.txt");
        command(24880);
        open("docs/");
        command(61489);
        assertEquals("[a.txt]", names().toString());
        assertEquals("hello", new String(Files.readAllBytes(new File(card.getParentFile(), "docs/a.txt").toPath())));

        rename("a.txt", "b.txt");
        assertEquals("[b.txt]", names().toString());

        // the focused file is marked, and the marked one deleted though the focus is elsewhere
        focus("b.txt");
        command(45085);
        assertEquals("[b.txt]", PathUtil.itemList.toString());
        focus("../");
        command(26162);
        assertEquals("[]", names().toString());
        assertTrue(card.exists());
    }

    @Test
    public void filesInTheRecordStores() throws Exception {
        command(65);
        command(45104);
        command(45083);
        assertEquals("[RMS:/]", names().toString());
        open("RMS:/");
        command(26160);
        answer("docs");
        assertTrue(names().contains("docs/"));

        FileAccess file = RecordUtil.bottomArrows[Phone.canvas().currentPage.phase];
        file.setPath("RMS:/a.txt");
        file.createFile();
        file.writeBytes("hello".getBytes());
        command(26161);
        // the record stores move (a copy there is a move): the marked file goes into the folder
        focus("a.txt");
        command(45085);
        command(24883);
        open("docs/");
        command(61489);
        assertEquals("[a.txt]", names().toString());
        command(57603);
        assertFalse(names().contains("a.txt"));
        open("docs/");

        rename("a.txt", "b.txt");
        assertEquals("[b.txt]", names().toString());
        file.setPath("RMS:/docs/b.txt");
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
        assertEquals(from, form.entries[0].label);
        form.entries[0].label = to;
        Phone.canvas().currentPage.focusItem(Phone.item(form, 'u'));
        fire();
    }

    @Test
    public void bookmarksAreExportedAndImported() throws Exception {
        RecordUtil.ensureRecords();
        Vector bookmarks = new Vector();
        bookmarks.addElement(new Object[] {"http://127.0.0.1/a.html", "Page A", null, new Byte((byte) 0), "/"});
        bookmarks.addElement(new Object[] {"http://127.0.0.1/b.html", "Page B", null, new Byte((byte) 0), "/"});
        RecordUtil.currentView.entries = bookmarks;

        RecordUtil.showMessageById(3);
        PathUtil panel = idle();
        panel.addPath("c/", true);
        idle();
        panel.runAction(0, null);
        for (int i = 0; i < 100 && panel.mode == 3; i++) {
            Thread.sleep(20);
        }
        assertTrue(names(idle()).contains("bookmark.htm"));

        RecordUtil.currentView.entries = new Vector();
        RecordUtil.showMessage(4, null);
        idle().addPath("bookmark.htm", true);
        for (int i = 0; i < 100 && RecordUtil.currentView.entries.isEmpty(); i++) {
            Thread.sleep(20);
        }
        Vector imported = RecordUtil.currentView.entries;
        assertEquals(2, imported.size());
        for (int i = 0; i < 2; i++) {
            Object[] entry = (Object[]) imported.elementAt(i);
            assertEquals(((Object[]) bookmarks.elementAt(i))[0], entry[0]);
            assertEquals(((Object[]) bookmarks.elementAt(i))[1], entry[1]);
        }
    }

    /** Waits until the panel's operation has ended and returns the panel. */
    private PathUtil idle() throws InterruptedException {
        for (int i = 0; i < 250 && PathUtil.running; i++) {
            Thread.sleep(20);
        }
        assertFalse("file operation still running", PathUtil.running);
        return RecordUtil.colorSet[phase];
    }

    /** Runs the command a menu entry sends, and waits for the page it shows. */
    private static void command(int code) throws Exception {
        BrowserCanvas canvas = Phone.canvas();
        PageLoader before = canvas.currentPage.page;
        canvas.handleCommand(RecordUtil.optionKey(code), null, null);
        shown(before);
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
        for (int i = 0; i < 250 && (PathUtil.running || view.page == before || view.currentForm != null); i++) {
            Thread.sleep(20);
            view = Phone.canvas().currentPage;
        }
        assertFalse("file operation still running", PathUtil.running);
    }

    /** Moves the focus to the entry's link on the page, as the arrow keys do. */
    private static void focus(String name) throws Exception {
        RecordUtil view = Phone.canvas().currentPage;
        for (int i = 0; i < view.page.heights2.length; i++) {
            if (name.equals(view.page.readString(view.page.heights2[i]))) {
                view.focusItem(i);
                return;
            }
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
        RecordUtil.colorSet[Phone.canvas().currentPage.phase].commandAction(BrowserCanvas.commands[10], box);
        shown(before);
    }

    private static Vector names() throws Exception {
        return names(RecordUtil.colorSet[Phone.canvas().currentPage.phase]);
    }

    private static Vector names(PathUtil panel) {
        Vector names = new Vector();
        for (int i = 0; i < panel.entries.size(); i++) {
            names.addElement(((String[]) panel.entries.elementAt(i))[0]);
        }
        return names;
    }
}
