import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Behind the key check: registration, pages, links, forms and the form-field editor, against the stand-in. */
@RunWith(Phone.class)
public class BrowsingTest {
    /**
     * The canvas under test, assigned before every test by setUp. Tests reach the view on screen
     * through canvas.currentPage, and reach its page through currentPage.page.
     */
    private BrowserCanvas canvas;

    @Before
    public void setUp() throws Exception {
        canvas = Phone.behindGate();
    }

    @Test
    public void registrationStoresRecordR() throws Exception {
        // Cleared first, so that the assertion after run() shows the task itself set the flag and
        // not some earlier test.
        RecordUtil.cursorVisible = false;
        new DelayedTask(9).run();
        assertTrue(RecordUtil.cursorVisible);
        assertEquals(1, RecordUtil.slotStates[0]);
        // Record "r" is compared only over the length of the stub file. Arrays.copyOf truncates a
        // longer stored record, so a longer one passes when its prefix matches. It pads a shorter
        // one with zeros, so a shorter one fails unless the file ends in zeros.
        byte[] sent = Files.readAllBytes(new File("stubs/record-r1.bin").toPath());
        assertArrayEquals(sent, Arrays.copyOf(RecordUtil.readRecordStore("r"), sent.length));
    }

    @Test
    public void pageHasTitleTextLinkAndImage() throws Exception {
        PageLoader page = Phone.open(Phone.site("index.html"));
        assertEquals("Sample site", page.pageTitle);
        // text() collapses every run of white space to one space, so the expected string does not
        // depend on how the page's markup breaks its lines.
        assertEquals("Sample site Pages served by the server stand-in. Try the sample form. Search:", text(page));
        // With the third argument false, the entries are String arrays whose element 0 is a link
        // address. The first entry must be the link to form.html.
        Vector links = RecordUtil.extractText(0, page, false, Integer.MAX_VALUE, null, false, false, false);
        assertEquals(Phone.site("form.html"), ((String[]) links.elementAt(0))[0]);
        assertTrue(page.getImage(0).getWidth() > 0);
    }

    @Test
    public void pageLoadsOnAFirstStart() throws Exception {
        // A null historyLog is the state before settings record "m" exists. The page must still
        // load and get its title.
        RecordUtil.historyLog = null; // as before the first settings record "m" is written
        assertEquals("Sample site", Phone.open(Phone.site("index.html")).pageTitle);
    }

    @Test
    public void linkIsFollowedAndBackReturns() throws Exception {
        PageLoader index = Phone.open(Phone.site("index.html"));
        RecordUtil view = canvas.currentPage;
        // The item that Phone.item picks for 'L' is focused. Action code 8 then fires it, which
        // follows the link to form.html. goBack(false) below must bring index.html back.
        view.focusItem(Phone.item(index, 'L'));
        view.handleAction(8, 0);
        Phone.showing(Phone.site("form.html"));
        view.goBack(false);
        Phone.showing(Phone.site("index.html"));
    }

    @Test
    public void forwardAndReloadFocusThePagesOwnItem() throws Exception {
        HttpServer http = Phone.serve("<html><body><a href=\"a.html\">a</a> <a href=\"b.html\">b</a> <a href=\"c.html\">c</a></body></html>".getBytes("UTF-8"), null, null);
        try {
            String site = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
            Phone.open(site + "a.html");
            // Items count from zero, so item 2 is the third link, c.html, and firing it with key 8
            // shows c.html.
            canvas.currentPage.focusItem(2);
            canvas.handleKey(8, 0);
            Phone.showing(site + "c.html");
            canvas.handleCommand(RecordUtil.optionKey(82), null, null); // Back
            Phone.showing(site + "a.html");
            canvas.handleCommand(RecordUtil.optionKey(45066), null, null); // Forward
            Phone.showing(site + "c.html");
            // waitWhile polls until the condition is false. If c.html kept link number 2 from
            // a.html, the wait would not end with 0 and the assertion reports it.
            Phone.waitWhile(() -> canvas.currentPage.activeLink != 0);
            assertEquals("not the link number of the page before", 0, canvas.currentPage.activeLink);
            canvas.currentPage.focusItem(1);
            canvas.handleCommand(RecordUtil.optionKey(84), null, null); // Reload
            Phone.showing(site + "c.html");
            // After Reload, the link focused before the reload (1, the b.html link) must be the
            // one focused again.
            Phone.waitWhile(() -> canvas.currentPage.activeLink != 1);
            assertEquals("reload keeps the link", 1, canvas.currentPage.activeLink);
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void firstFireAfterALoadActsOnTheNewPage() throws Exception {
        PageLoader form = Phone.open(Phone.site("form.html"));
        // linkStarts has one entry per link, so length - 1 is the index of the last link on
        // form.html.
        canvas.currentPage.focusItem(form.linkStarts.length - 1); // the link back to index.html
        canvas.handleKey(8, 0);
        Phone.showing(Phone.site("index.html"));
        // No arrow key moves the focus first. Showing form.html therefore proves the fire acted on
        // index.html's first link, and not on the last link index carried over from form.html.
        canvas.handleKey(8, 0); // the first link of index.html, with no arrow pressed
        Phone.showing(Phone.site("form.html"));
    }

    @Test
    public void firstFireOnAPageFromTheCacheActs() throws Exception {
        PageLoader index = Phone.open(Phone.site("index.html"));
        PageLoader form = Phone.open(Phone.site("form.html"));
        canvas.currentPage.focusItem(form.linkStarts.length - 1); // the link back to index.html
        canvas.handleKey(8, 0);
        // assertSame proves that the very PageLoader opened earlier is shown again, so going back
        // to index.html did not load the page anew.
        assertSame(index, Phone.showing(Phone.site("index.html"))); // from the tab's page cache
        canvas.handleKey(8, 0);
        Phone.showing(Phone.site("form.html"));
    }

    @Test
    public void firstFireInATabOpenedInBackgroundActs() throws Exception {
        PageLoader form = Phone.open(Phone.site("form.html"));
        canvas.currentPage.focusItem(form.linkStarts.length - 1); // the link to index.html
        canvas.handleCommand(RecordUtil.optionKey(45089), null, null); // Open in background
        // The tab opened in the background is read as the last entry of canvas.views.
        RecordUtil tab = canvas.views[canvas.views.length - 1];
        // The wait ends only when the tab's page is index.html, the tab has no load pending, and
        // Phone.running() no longer holds the page. Only then can the first fire act on it.
        Phone.waitWhile(() -> tab.page == null || !Phone.site("index.html").equals(tab.page.getRequestUrl())
                || tab.currentLoad != null || Phone.running().contains(tab.page));
        canvas.handleCommand(RecordUtil.optionKey(45091), null, null); // the next tab, never shown
        canvas.handleKey(8, 0); // the first link of index.html, with no arrow pressed
        Phone.showing(Phone.site("form.html"));
        // The same command the tab test below labels Close tab. It removes the tab this test
        // opened.
        canvas.handleCommand(RecordUtil.optionKey(45087), null, null);
    }

    @Test
    public void pageFromTheCacheStaysWhileAnotherLoadRuns() throws Exception {
        // Holds back the slow server's reply until the test releases it, so the slow load is still
        // running while the cached page is shown.
        final java.util.concurrent.CountDownLatch answer = new java.util.concurrent.CountDownLatch(1);
        HttpServer slow = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            byte[] html = "<html><body>slow</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        slow.start();
        try {
            PageLoader index = Phone.open(Phone.site("index.html"));
            PageLoader form = Phone.open(Phone.site("form.html"));
            // A URL passed as the command starts a load of the slow page in the current tab.
            canvas.handleCommand("http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.html", null, null);
            // while it loads, the link back to index.html: its page comes from the tab's page cache
            canvas.currentPage.focusItem(form.linkStarts.length - 1);
            canvas.handleKey(8, 0);
            assertSame(index, Phone.showing(Phone.site("index.html")));
            // The reply is released only after index.html has come from the cache. The wait below
            // then lets the slow load finish.
            answer.countDown();
            Phone.waitWhile(() -> !Phone.running().isEmpty());
            // Once no load is running, index.html must still be the page on screen, not the slow
            // page that finished after it.
            assertSame("the slow page ended unshown", index, canvas.currentPage.page);
        } finally {
            // countDown on a latch already at zero has no effect. Counting down here as well frees
            // the handler thread if an assertion failed first, before the server stops.
            answer.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void pageOpenedAfterScrollingShowsItsTop() throws Exception {
        StringBuilder html = new StringBuilder("<html><body>");
        // Eighty paragraphs make the page taller than the screen, so paging down moves the view.
        for (int i = 0; i < 80; i++) {
            html.append("<p>line ").append(i).append("</p>");
        }
        HttpServer http = Phone.serve(html.append("</body></html>").toString().getBytes("UTF-8"), null, null);
        HttpServer small = Phone.serve("<html><body>short</body></html>".getBytes("UTF-8"), null, null);
        try {
            Phone.open("http://127.0.0.1:" + http.getAddress().getPort() + "/long.html");
            for (int i = 0; i < 40; i++) {
                canvas.handleKey(5, 0); // page down, to the end
            }
            // A negative scrollOffset is the view scrolled down. The next page must reset it to 0
            // on its first paint.
            assertTrue(canvas.currentPage.scrollOffset < 0);
            Phone.open("http://127.0.0.1:" + small.getAddress().getPort() + "/short.html");
            canvas.repaint();
            canvas.serviceRepaints();
            assertEquals(0, canvas.currentPage.scrollOffset);
        } finally {
            http.stop(0);
            small.stop(0);
        }
    }

    @Test
    public void pagePickedFromTheTabsPagesComesBackWhereItWasLeft() throws Exception {
        StringBuilder html = new StringBuilder("<html><body>");
        for (int i = 1; i <= 30; i++) {
            // Paragraph i links to p<i>.html and paragraphs count from 1. Link k, counted from 0,
            // therefore leads to p(k+1).html: link 0 leads to p1.html.
            html.append("<p>line ").append(i).append(" <a href=\"p").append(i).append(".html\">link</a></p>");
        }
        HttpServer http = Phone.serve(html.append("</body></html>").toString().getBytes("UTF-8"), null, null);
        canvas.handleCommand(RecordUtil.optionKey(45086), null, null); // New tab
        try {
            String site = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
            canvas.handleCommand(site + "long.html", null, null);
            Phone.showing(site + "long.html");
            for (int i = 0; i < 40; i++) {
                // Key 6 thirty times, then key 1 ten times. This leaves the page scrolled with
                // some link focused, and the scroll and link are both recorded below.
                canvas.handleKey(i < 30 ? 6 : 1, 0); // down thirty, then up ten: the page stays scrolled
            }
            int scroll = canvas.currentPage.scrollOffset, link = canvas.currentPage.activeLink;
            assertTrue(scroll < 0);
            canvas.handleKey(8, 0);
            // link + 1 turns the zero-based link number into the paragraph number used in the
            // address. With link 19, for example, the page is p20.html.
            PageLoader left = Phone.showing(site + "p" + (link + 1) + ".html");
            canvas.handleCommand(RecordUtil.optionKey(45102), null, null); // Pages of this tab
            canvas.repaint();
            canvas.serviceRepaints();
            assertSame("the page on screen stays", left, canvas.currentPage.page);
            canvas.handleCommand(RecordUtil.optionKey(45090), null, null); // Previous tab: the page before
            assertEquals(site + "long.html", canvas.currentPage.page.getRequestUrl());
            assertEquals("its scroll", scroll, canvas.currentPage.scrollOffset);
            assertEquals("its link", link, canvas.currentPage.activeLink);
            // Move tabs by dragging: the tab bar, above the pages; a tap on the first tab goes there
            canvas.handleCommand(RecordUtil.optionKey(45092), null, null);
            canvas.repaint();
            canvas.serviceRepaints();
            // The tab width is the screen width divided by the number of tabs, less 2. For
            // example, a width of 240 with 2 tabs gives tab = 118.
            int width = BrowserCanvas.getRotatedWidth(), tab = width / canvas.views.length - 2;
            // x is the left margin (width - tabs * tab) / 2 plus half a tab, which is the centre
            // of the first tab. With the numbers above, (240 - 236) >> 1 = 2, plus 59 gives 61. y
            // is one and a half header heights above the view's clipY, inside the tab bar.
            tap(((width - canvas.views.length * tab) >> 1) + tab / 2, canvas.currentPage.clipY - canvas.headerHeight * 3 / 2);
            assertEquals(0, canvas.activePanelIndex);
        } finally {
            // Each setting this test may have left on is turned off again, the first tab is left
            // for the new one, and that tab is closed. The next test then starts from the tab set
            // setUp gave it.
            if (BrowserCanvas.tabBarPinned) {
                canvas.handleCommand(RecordUtil.optionKey(45092), null, null);
            }
            if (canvas.pageStripShown) {
                canvas.handleCommand(RecordUtil.optionKey(45102), null, null);
            }
            if (canvas.activePanelIndex == 0) {
                canvas.handleCommand(RecordUtil.optionKey(45090), null, null); // Previous tab: the new one again
            }
            canvas.handleCommand(RecordUtil.optionKey(45087), null, null); // Close tab
            http.stop(0);
        }
    }

    /** Presses and releases the pointer at x, y on the display's event thread, as the host sends them. */
    private void tap(final int x, final int y) throws InterruptedException {
        // Releases KEY_NUM5 at most 40 times, stopping as soon as RecordUtil.verified is false.
        for (int i = 0; i < 40 && RecordUtil.verified; i++) {
            canvas.keyReleased(javax.microedition.lcdui.Canvas.KEY_NUM5); // the first screen's presses, before which the pointer is not taken
        }
        final java.util.concurrent.CountDownLatch tapped = new java.util.concurrent.CountDownLatch(1);
        // The press and release run on the display's own thread through callSerially. The latch
        // lets the test wait for them, for at most 20 seconds.
        canvas.display.callSerially(() -> {
            canvas.pointerPressed(x, y);
            canvas.pointerReleased(x, y);
            tapped.countDown();
        });
        assertTrue("tapped", tapped.await(20, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    public void formIsSubmittedWithItsValues() throws Exception {
        final String[] query = new String[1];
        // no option marked selected: the select sends its first
        final byte[] html = new String(Files.readAllBytes(new File("stubs/site/form.html").toPath()), "UTF-8").replace(" selected", "").getBytes("UTF-8");
        HttpServer http = Phone.serve(html, query, null);
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/form.html";
            PageLoader form = Phone.open(url);
            // The value is set directly on the first entry, without the editor.
            form.entries[0].value = "Ann+Lee";
            RecordUtil view = canvas.currentPage;
            view.focusItem(Phone.item(form, 'u'));
            view.handleAction(8, 0);
            Phone.showing(url);
            // URLDecoder turns a bare + into a space. Getting Ann+Lee back therefore shows the
            // plus was sent percent-encoded.
            assertEquals("name=Ann+Lee&news=yes&size=s&go=Send", URLDecoder.decode(query[0], "UTF-8"));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void plusTypedInAPostedFieldReachesTheWebServerAsAPlus() throws Exception {
        final byte[][] body = new byte[1][];
        // The third argument collects the body of a posted request into body[0].
        HttpServer http = Phone.serve("<form action=\"f\" method=\"post\"><input name=\"q\"><input type=\"submit\" name=\"go\" value=\"Send\"></form>".getBytes("UTF-8"), null, body);
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/f";
            PageLoader form = Phone.open(url);
            canvas.currentPage.focusItem(Phone.item(form, 'x'));
            canvas.currentPage.handleAction(8, 0);
            // Firing the text field shows a Page that edits it. Phone.ok confirms the typed
            // string.
            Page editor = (Page) Phone.shown(Page.class);
            editor.setString("a+b c&d");
            Phone.ok(editor);
            canvas.currentPage.focusItem(Phone.item(form, 'u'));
            canvas.handleKey(8, 0); // Send
            Phone.showing("1/" + url);
            // The body is encoded as + to %2B, space to %20 and & to %26. The typed characters
            // therefore cannot be read as a space or as a field separator.
            assertEquals("q=a%2Bb%20c%26d&go=Send", new String(body[0], "UTF-8"));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void postReplyOpenedAgainByBackIsPostedWithItsFields() throws Exception {
        final String[] query = new String[1];
        final byte[][] body = new byte[1][];
        HttpServer http = Phone.serve("<form action=\"f\" method=\"post\"><input type=\"hidden\" name=\"q\" value=\"a+b c\"><input type=\"submit\" name=\"go\" value=\"Send\"></form><a href=\"g\">g</a>".getBytes("UTF-8"), query, body);
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/f";
            PageLoader form = Phone.open(url);
            canvas.currentPage.focusItem(Phone.item(form, 'u'));
            canvas.handleKey(8, 0); // Send
            PageLoader reply = Phone.showing("1/" + url);
            canvas.currentPage.focusItem(Phone.item(reply, 'L'));
            canvas.handleKey(8, 0); // the link, elsewhere
            Phone.showing("http://127.0.0.1:" + http.getAddress().getPort() + "/g");
            // Cleared so that the wait below ends only when the reopened reply has been posted
            // again.
            body[0] = null;
            canvas.handleCommand(RecordUtil.optionKey(82), null, null); // Back, onto the reply to the post
            Phone.waitWhile(() -> body[0] == null);
            assertEquals("posted again, its fields as the body", "q=a%2Bb%20c&go=Send", body[0] == null ? null : new String(body[0], "UTF-8"));
            // query[0] stays null: the fields go in the body, not in the address.
            assertEquals("the address without the fields", null, query[0]);
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void pageTheWebServerSendsOverMoreThanTenSecondsShowsAndStopStopsIt() throws Exception {
        // Two hundred x characters make the page 258 characters long, counting the markup around
        // them.
        final String html = "<html><head><title>Slow</title></head><body>" + new String(new char[200]).replace('\0', 'x') + "</body></html>";
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, html.length());
            try {
                // a tenth of the page every 1.3 s
                for (int at = 0; at < html.length(); at += html.length() / 10 + 1) {
                    exchange.getResponseBody().write(html.substring(at, Math.min(html.length(), at + html.length() / 10 + 1)).getBytes("UTF-8"));
                    exchange.getResponseBody().flush();
                    Thread.sleep(1300);
                }
            } catch (Exception e) {
                // stopped
            }
            exchange.close();
        });
        // A cached thread pool lets the second request be served while the first handler is still
        // sleeping.
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/slow.html";
            Phone.open(Phone.site("index.html")); // a session that has served a page gives a request 10 s
            canvas.currentPage.navigate(url, false, false, null, null, null);
            Phone.waitWhile(() -> canvas.currentPage.currentLoad != null);
            assertEquals("Slow", Phone.showing(url).pageTitle);

            // A second load of the same slow page. It is stopped two seconds in, well before it
            // could finish.
            canvas.currentPage.navigate(url + "?again", false, false, null, null, null);
            Thread.sleep(2000);
            canvas.commandAction(BrowserCanvas.commands[3], canvas); // Stop
            Phone.waitWhile(() -> canvas.currentPage.currentLoad != null);
            assertEquals(null, canvas.currentPage.currentLoad);
            // After Stop, no load is pending and the page from the first load is the one still
            // shown.
            assertEquals(url, canvas.currentPage.page.getRequestUrl());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void pageLeftShownByStoppedLoadsIsDrawnWhole() throws Exception {
        final java.util.concurrent.CountDownLatch end = new java.util.concurrent.CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                // The handler waits and never sends headers, so each load of slow.html stays
                // pending until Stop.
                end.await(); // no answer while the test runs
            } catch (InterruptedException e) {
                // ended
            }
            exchange.close();
        });
        slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        slow.start();
        // links that wrap, so the view's bottom row ends within a link
        StringBuilder html = new StringBuilder("<html><body><h1>Walnut</h1>");
        for (int i = 0; i < 20; i++) {
            html.append("<p>line ").append(i).append(" <a href=\"a\">a link with a text long enough to wrap</a></p>");
        }
        HttpServer http = Phone.serve(html.append("</body></html>").toString().getBytes("UTF-8"), null, null);
        try {
            Phone.open("http://127.0.0.1:" + http.getAddress().getPort() + "/q2.html");
            // Twenty-five rounds of starting a load, painting and stopping it. Through them the
            // long page stays on screen.
            for (int i = 0; i < 25; i++) { // the page stays shown, its stamp older than the tab's last load
                canvas.handleCommand("http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.html", null, null);
                canvas.repaint();
                canvas.serviceRepaints();
                canvas.commandAction(BrowserCanvas.commands[3], canvas); // Stop
            }
            // The canvas is painted into an off-screen image so that its pixels can be read back.
            javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight());
            canvas.paint(shot.getGraphics()); // as the host draws the screen
            int[] row = new int[canvas.getWidth() / 2]; // the text, left of the scroll bar
            boolean drawn = false;
            // Scans the rows from half to three quarters of the height, over the left half of the
            // width. A pixel whose RGB part is 0 counts as drawn text.
            for (int y = canvas.getHeight() / 2; y < canvas.getHeight() * 3 / 4; y++) {
                shot.getRGB(row, 0, row.length, 0, y, row.length, 1);
                for (int rgb : row) {
                    drawn |= (rgb & 0xffffff) == 0;
                }
            }
            assertTrue("the text below the first link is drawn", drawn);
        } finally {
            end.countDown();
            slow.stop(0);
            http.stop(0);
        }
    }

    @Test
    public void templatesLinkOpensItsPageInANewView() throws Exception {
        final byte[] html = "<html><body><a href=\"o:&#17;&#208;\">templates</a></body></html>".getBytes("UTF-8");
        HttpServer http = Phone.serve(html, null, null);
        try {
            PageLoader page = Phone.open("http://127.0.0.1:" + http.getAddress().getPort() + "/t.html");
            RecordUtil view = canvas.currentPage;
            view.focusItem(Phone.item(page, 'L'));
            canvas.handleKey(8, 0);
            // The view the link was fired from is kept as directoryView.previousView, and
            // directoryView becomes the view on screen.
            assertSame(view, canvas.directoryView.previousView);
            assertSame(canvas.directoryView, canvas.currentPage);
            assertEquals(53265, RecordUtil.optionCode(canvas.currentPage.page.getRequestUrl()));
        } finally {
            http.stop(0);
            // Puts the previous view back in its slot and as the current view, and clears
            // directoryView, so later tests find the tab as it was.
            if (canvas.directoryView != null) {
                canvas.views[canvas.currentPage.slotIndex] = canvas.currentPage = canvas.directoryView.previousView;
                canvas.directoryView = null;
            }
        }
    }

    @Test
    public void unreachableAddressGivesErrorPage() throws Exception {
        // The port was free a moment ago. Once the socket is closed, nothing is expected to listen
        // on it, so the connection should fail.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        PageLoader page = Phone.open("http://127.0.0.1:" + closed.getLocalPort() + "/");
        assertTrue(page.errorPage);
        assertEquals("Error", page.pageTitle);
    }

    @Test
    public void editorTextReachesFormField() throws Exception {
        PageLoader form = Phone.open(Phone.site("form.html"));
        canvas.currentPage.focusItem(Phone.item(form, 'x'));
        canvas.currentPage.handleAction(8, 0);
        Page editor = (Page) Phone.shown(Page.class);
        // The editor is bound to the form's first entry, the same object the page holds.
        assertSame(form.entries[0], editor.formItem);
        editor.setString("typed text");
        Phone.ok(editor);
        // Phone.ok must copy the editor's text into that entry's value.
        assertEquals("typed text", form.entries[0].value);
    }

    /** The page's text as extractText gives it, white space collapsed. */
    private static String text(PageLoader page) {
        StringBuilder sb = new StringBuilder();
        // With the third argument true, the entries are text runs. Appending them gives the page's
        // words in order.
        for (Object run : RecordUtil.extractText(0, page, true, Integer.MAX_VALUE, null, false, false, false)) {
            sb.append(run);
        }
        return sb.toString().replaceAll("\\s+", " ").trim();
    }
}
