import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Behind the key check: the commands of the menus and the key shortcuts, as the keys send them. */
@RunWith(Phone.class)
public class MenusTest {
    private BrowserCanvas canvas;

    @Before
    public void setUp() throws Exception {
        canvas = Phone.behindGate();
    }

    /** Opens index.html and presses OK on its link to form.html. */
    private void followLinkToForm() throws Exception {
        PageLoader index = Phone.open(Phone.site("index.html"));
        canvas.currentPage.focusItem(Phone.item(index, 'L'));
        // 8 is Canvas.FIRE: OK on the focused link.
        canvas.handleKey(8, 0);
        Phone.showing(Phone.site("form.html"));
    }

    @Test
    public void forwardReturnsAfterBack() throws Exception {
        followLinkToForm();
        // 82 goes Back; 45066 then goes Forward.
        canvas.handleCommand(RecordUtil.optionKey(82), null, null);
        Phone.showing(Phone.site("index.html"));
        canvas.handleCommand(RecordUtil.optionKey(45066), null, null);
        Phone.showing(Phone.site("form.html"));
    }

    @Test
    public void pageOptionsOfferAddBookmarkForThePage() throws Exception {
        Phone.open(Phone.site("form.html"));
        canvas.handleCommand(RecordUtil.optionKey(25443), null, null);
        Phone.showing(RecordUtil.optionKey(513));
        // Answering No must return to the page it was asked from.
        canvas.commandAction(BrowserCanvas.commands[6], canvas); // No
        Phone.showing(Phone.site("form.html"));
        canvas.handleCommand(RecordUtil.optionKey(45068), null, null);
        PageLoader options = Phone.showing(RecordUtil.optionKey(513));
        // Page 513 was also the question answered by No above; opened from the options, it carries
        // actionCode 0.
        assertEquals(0, options.actionCode);
        canvas.currentPage.focusItem(Phone.item(options, 'L'));
        canvas.handleKey(8, 0);
        PageLoader form = Phone.showing(RecordUtil.optionKey(512));
        // The bookmark form's second entry is filled in with the page's address.
        assertEquals(Phone.site("form.html"), form.entries[1].value);
    }

    @Test
    public void upAboveTheFirstRowLetsEditMakeASecondTemplate() throws Exception {
        canvas.handleCommand(RecordUtil.optionKey(45056), null, null); // Go to address
        Page box = (Page) Phone.shown(Page.class);
        canvas.commandAction(BrowserCanvas.commands[24], box); // Menu > Templates
        Phone.left(box);
        Phone.showing(RecordUtil.optionKey(53265));
        // Counted first, so the test does not rest on how many templates exist already.
        int before = RecordUtil.templateModel.entries.size();
        newTemplate("uno");
        newTemplate("dos");
        Phone.showing(RecordUtil.optionKey(53265));
        assertEquals(before + 2, RecordUtil.templateModel.entries.size());
        canvas.commandAction(BrowserCanvas.commands[4], canvas); // Back, to the text box
        canvas.commandAction(BrowserCanvas.commands[11], (Page) Phone.shown(Page.class)); // its Cancel
    }

    /** On the template list: Up, Menu > Edit, and the New page's name typed and saved. */
    private void newTemplate(String name) throws Exception {
        PageLoader list = Phone.showing(RecordUtil.optionKey(53265));
        // as the list is shown its first row takes the focus
        Phone.waitWhile(() -> !RecordUtil.templateModel.entries.isEmpty() && list.indexOfOffset(canvas.currentPage.focusOffset) != 0);
        // 1 is Canvas.UP, moving above the first row.
        canvas.handleKey(1, 0);
        canvas.handleCommand(RecordUtil.optionKey(100), null, null);
        PageLoader form = Phone.showing(RecordUtil.optionKey(523));
        // 'x' is the name field and 'u' below saves the page.
        canvas.currentPage.focusItem(Phone.item(form, 'x'));
        canvas.handleKey(8, 0);
        Page editor = (Page) Phone.shown(Page.class);
        editor.setString(name);
        Phone.ok(editor);
        canvas.currentPage.focusItem(Phone.item(form, 'u'));
        canvas.handleKey(8, 0);
    }

    @Test
    public void clearingAllHistoryOpensTheServersHomePage() throws Exception {
        String form = Phone.site("form.html");
        canvas.handleCommand(form, null, null); // as the address box sends it
        Phone.showing(form);
        canvas.handleCommand(RecordUtil.optionKey(25443), null, null);
        Phone.showing(RecordUtil.optionKey(513));
        // Yes to clearing all history.
        canvas.commandAction(BrowserCanvas.commands[5], canvas);
        assertEquals("Sample site", Phone.showing(RecordUtil.homeUrl).pageTitle);
        // the History list keeps only the page opened since
        assertEquals(1, RecordUtil.visitedPages.size());
        assertEquals(RecordUtil.homeUrl, ((Object[]) RecordUtil.visitedPages.elementAt(0))[0]);
        // and a start without an exit finds no stored list
        assertNull(RecordUtil.readRecordStore("h3"));
    }

    @Test
    public void menuEntrysKeyShowsOnceTheFocusRestsOnIt() throws Exception {
        Phone.open(Phone.site("index.html"));
        canvas.handleKey(-6, 0); // Menu, with Go to address (key-table slot 0) focused
        Phone.waitWhile(() -> !canvas.menuOpen || canvas.menuPane.page == null || canvas.menuPane.currentLoad != null);
        canvas.refreshKeys(false); // as the bar's paint does
        // the clock, not the key, until the focus has stayed 1.5 s
        assertTrue("key shown at once", canvas.barKey == 95 || canvas.keyHintDue);
        // Waits out the 1.5 s delay, after which slot 0's key shows.
        Phone.waitWhile(() -> canvas.barKey == 95);
        assertEquals(0, canvas.barKey);
        canvas.handleKey(-7, 0); // Cancel
    }

    @Test
    public void keyBoundToASecondRowRunsOnlyItsCommand() throws Exception {
        Phone.open(Phone.site("index.html"));
        canvas.handleCommand(RecordUtil.optionKey(45094), null, null);
        PageLoader table = Phone.showing(RecordUtil.optionKey(118));
        canvas.currentPage.focusItem(Phone.item(table, 's'));
        canvas.handleKey(8, 0);
        // '3', then OK, on the row of slot 1 (the start page, 45057), then on that of slot 3 (Bookmarks, 45059)
        for (int slot = 1; slot <= 3; slot += 2) {
            canvas.currentPage.focusItem(Phone.item(Phone.showing(RecordUtil.optionKey(118)), 'L') + slot);
            canvas.handleKey(8, 0);
            canvas.handleKey('3', 0);
            canvas.commandAction(BrowserCanvas.commands[10], canvas);
        }
        Phone.showing(RecordUtil.optionKey(118));
        canvas.handleKey(-7, 0);
        Phone.showing(RecordUtil.optionKey(118));
        // Pressing '3' must open Bookmarks only, not the start page first.
        canvas.handleKey('3', 0);
        Phone.showing(RecordUtil.optionKey(45059));
    }
}
