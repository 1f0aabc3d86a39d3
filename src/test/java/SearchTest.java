import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Find in page (Page menu: Find, Find next) and web search from the search:/// field of the stand-in's home page. */
@RunWith(Phone.class)
public class SearchTest {
    private BrowserCanvas canvas;

    @Before
    public void setUp() throws Exception {
        canvas = Phone.behindGate();
        // A message left by an earlier test would take the next key.
        if (canvas.overlay != null) {
            canvas.commandAction(BrowserCanvas.commands[10], canvas); // OK closes the last message
        }
    }

    /** Fires the first focusable item of that type on the page on show (the OK key). */
    private static void fire(PageLoader page, char type) {
        fire(Phone.item(page, type));
    }

    private static void fire(int item) {
        BrowserCanvas.instance2.currentPage.focusItem(item);
        BrowserCanvas.instance2.currentPage.handleAction(8, 0);
    }

    /** The number of the link to address on the page. */
    private static int link(PageLoader page, String address) {
        for (int i = 0; i < page.linkStarts.length; i++) {
            if (address.equals(page.readString(page.linkStarts[i]))) {
                return i;
            }
        }
        throw new AssertionError("no link " + address);
    }

    /** Types text into the field of that type through its editor. */
    private static void type(PageLoader page, char type, String text) throws Exception {
        type(Phone.item(page, type), text);
    }

    private static void type(int item, String text) throws Exception {
        fire(item);
        Page editor = (Page) Phone.shown(Page.class);
        editor.setString(text);
        Phone.ok(editor);
        Phone.shown(BrowserCanvas.class);
    }

    /** Waits for the search engines list ("se:?" and each engine's address) on show. */
    private static PageLoader engines() throws InterruptedException {
        RecordUtil view = BrowserCanvas.instance2.currentPage;
        Phone.waitWhile(() -> view.page == null || !view.page.getRequestUrl().startsWith("se:") || view.currentLoad != null);
        return view.page;
    }

    /** Settings, Search engines, where an engine at address (no "http://") is added; returns its row. */
    private static int addEngine(String address) throws Exception {
        BrowserCanvas.instance2.handleCommand(RecordUtil.optionKey(OptionPage.SETTINGS), null, null);
        fire(link(Phone.showing(RecordUtil.optionKey(OptionPage.SETTINGS)), "se:"));
        PageLoader engines = engines();
        // The field after the first text field takes the engine's address.
        type(Phone.item(engines, 'x') + 1, address);
        fire(engines, 'u');
        // The list's address stays "se:", so the new list is told apart by its PageLoader object.
        Phone.waitWhile(() -> BrowserCanvas.instance2.currentPage.page == engines); // the list built again
        // The engine just added is the last one in searchEngines.
        return RecordUtil.searchEngines.size() - 1;
    }

    /** Chooses row n of the search engines list: back on Settings, with the cursor on Search engines. */
    private static PageLoader choose(int n) throws Exception {
        fire(link(engines(), "setsrh:///" + n));
        PageLoader settings = Phone.showing(RecordUtil.optionKey(OptionPage.SETTINGS));
        // focusOffset is where the focused link's data starts.
        assertEquals("se:", settings.readString(BrowserCanvas.instance2.currentPage.focusOffset));
        return settings;
    }

    /** Whether the label of the link at item is bold: the style set after its address. */
    private static boolean bold(PageLoader page, int item) {
        // A link holds a type byte, a 2-byte length and the address, and its style record follows.
        // For example, with "se:" at offset 100 the length is 3, so the style byte sits at 106.
        int at = page.linkStarts[item] + 3 + RecordUtil.readShort(page.rawData, page.linkStarts[item] + 1);
        // The byte after 'Y' indexes page.fonts.
        return page.rawData[at] == 'Y' && page.fonts[page.rawData[at + 1]].isBold();
    }

    /** The text of the text record whose match offset is at (its width field's end). */
    private static String text(PageLoader page, int at) throws Exception {
        // The text's 2-byte length sits at at+1, and its UTF-8 bytes start at at+3.
        return new String(page.rawData, at + 3, RecordUtil.readShort(page.rawData, at + 1), "UTF-8");
    }

    /** The match after last, once Find next has moved on. */
    private static int next(int last) throws InterruptedException {
        // searchStart is -1 when there is no match. After 20 s this returns last unchanged.
        Phone.waitWhile(() -> RecordUtil.searchStart == last);
        return RecordUtil.searchStart;
    }

    @Test
    public void findHighlightsAndMovesToTheNextMatch() throws Exception {
        StringBuilder html = new StringBuilder("<title>Fruit</title>");
        // The 40 paragraphs push the matches far down, so that showing a match needs a scroll.
        for (int i = 0; i < 40; i++) {
            html.append("<p>Apples.</p>");
        }
        // "Banana" is typed while the page says "banana", so the find must ignore case.
        html.append("<p>A banana in the morning.</p><p>Pears.</p><p>Another banana at night.</p><p>Une \u00c9COLE.</p>");
        HttpServer http = Phone.serve(html.toString().getBytes("UTF-8"), null, null);
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
            PageLoader page = Phone.open(url);
            // Find, whose form is page 90.
            canvas.handleCommand(RecordUtil.optionKey(45061), null, null);
            PageLoader form = Phone.showing(RecordUtil.optionKey(90));
            type(form, 'x', "Banana");
            fire(form, 'u');
            Phone.showing(url);
            // The same PageLoader: a find never reloads the page.
            assertSame(page, canvas.currentPage.page);
            int first = RecordUtil.searchStart;
            assertTrue(page.highlightMatches);
            assertTrue(text(page, first).startsWith("A banana"));
            // its row is in view, far down the page, once painted
            RecordUtil view = canvas.currentPage;
            int row = page.findLineAt(first);
            // A row is in view when its top, which is its bottom minus its height, is at or below
            // -scrollOffset, and its bottom is within viewHeight - scrollOffset.
            java.util.function.BooleanSupplier inView = () -> page.lineBottoms[row] - page.lineHeights[row] >= -view.scrollOffset && page.lineBottoms[row] <= view.viewHeight - view.scrollOffset;
            Phone.waitWhile(() -> {
                // Each look paints, so that a scroll set while painting takes place.
                canvas.repaint();
                canvas.serviceRepaints();
                return !inView.getAsBoolean();
            });
            assertTrue("scroll " + view.scrollOffset + " of " + page.contentHeight + ", view " + view.viewHeight + ", row at " + page.lineBottoms[row], inView.getAsBoolean());

            // Find next.
            canvas.handleCommand(RecordUtil.optionKey(45065), null, null);
            int second = next(first);
            assertTrue(second > first);
            assertTrue(text(page, second).startsWith("Another banana"));
            canvas.handleCommand(RecordUtil.optionKey(45065), null, null);
            // After the last match, Find next goes back to the first.
            assertEquals(first, next(second));

            canvas.handleCommand(RecordUtil.optionKey(45061), null, null);
            form = Phone.showing(RecordUtil.optionKey(90));
            type(form, 'x', "cherry");
            fire(form, 'u');
            Phone.showing(url);
            // A word with no match leaves searchStart at -1.
            assertEquals(-1, next(first));
            assertEquals(RecordUtil.getStringEntry(907) + "cherry", canvas.alertText);

            // an accented capital matches its small letter
            canvas.commandAction(BrowserCanvas.commands[10], canvas); // OK closes the message
            canvas.handleCommand(RecordUtil.optionKey(45061), null, null);
            form = Phone.showing(RecordUtil.optionKey(90));
            type(form, 'x', "\u00e9cole");
            fire(form, 'u');
            Phone.showing(url);
            // Waits for searchStart to leave -1.
            int accented = next(-1);
            assertTrue(accented != -1 && text(page, accented).startsWith("Une"));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void searchFieldShowsTheChosenEnginesResults() throws Exception {
        String[] query = new String[1];
        String[] other = new String[1];
        HttpServer http = Phone.serve("<title>Fruit</title><p>Results here</p>".getBytes("UTF-8"), query, null);
        // This engine is chosen first, then replaced, so other[0] must stay null.
        HttpServer first = Phone.serve("<title>Other</title>".getBytes("UTF-8"), other, null);
        try {
            Phone.open("http://127.0.0.1:" + http.getAddress().getPort() + "/");
            // Settings, Search engines: two new engines on this machine, the first chosen, then the second
            int one = addEngine("127.0.0.1:" + first.getAddress().getPort() + "/find?w=%s");
            int two = addEngine("127.0.0.1:" + http.getAddress().getPort() + "/find?w=%s");
            // Choosing returns to Settings, and firing se: opens the list again.
            fire(link(choose(one), "se:"));
            // the list again marks the engine chosen now
            fire(link(choose(two), "se:"));
            PageLoader engines = engines();
            // The chosen engine's row is the one in bold.
            assertTrue(bold(engines, link(engines, "setsrh:///" + two)));
            assertFalse(bold(engines, link(engines, "setsrh:///" + one)));

            // the search field of the stand-in's home page
            type(Phone.open(Phone.site("")), 'x', "banana split");
            PageLoader results = Phone.showing("search:///");
            // The words replace %s, with the space sent as %20.
            assertEquals("w=banana%20split", query[0]);
            assertNull(other[0]);
            assertEquals("Fruit", results.pageTitle);
        } finally {
            http.stop(0);
            first.stop(0);
        }
    }

    /** A restart: the last test of the class, in JUnit's order (by its name's hash), as the next classes run in the new start. */
    @Test
    public void resultsOnShowAtExitAreSearchedAgain() throws Exception {
        String[] query = new String[1];
        HttpServer engine = Phone.serve("<title>Found</title><p>found</p>".getBytes("UTF-8"), query, null);
        try {
            choose(addEngine("127.0.0.1:" + engine.getAddress().getPort() + "/find?w=%s"));
            type(Phone.open(Phone.site("")), 'x', "kiwi");
            Phone.showing("search:///");
            // Cleared so that only the new start's request is checked.
            query[0] = null;
            // Exit on the results: the next start asks for them again, as its history entry keeps them
            String results = canvas.currentPage.getEntryText(canvas.currentPage.historyIndex);
            // Exit.
            canvas.handleCommand(RecordUtil.optionKey(522), null, null);
            // The same array goes to the new start, and this engine's handler keeps writing into
            // it.
            Phone.restart(Searched.class, results, query);
        } finally {
            // The engine stops only after the new start's check has run.
            engine.stop(0);
        }
    }

    /** Checks the new start: the engine is asked again for the same words, and its page is on show. */
    public static class Searched {
        /**
         * Public, since restart invokes it by name.
         */
        public void run(String results, String[] query) throws Exception {
            // not behindGate: its release of the session would cut the search under way
            Phone.canvas();
            // The engine gets the words again, so the page came from a new request.
            assertEquals("Found", Phone.showing(results).pageTitle);
            assertEquals("w=kiwi", query[0]);
        }
    }
}
