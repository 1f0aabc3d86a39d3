import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import com.sun.net.httpserver.HttpServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Behind the key check: a JPEG on a page, a sound link and a photo posted from an upload field. */
@RunWith(Phone.class)
public class MediaTest {
    private BrowserCanvas canvas;

    @Before
    public void setUp() throws Exception {
        canvas = Phone.behindGate();
        // registered: record "r" holds the decoder's tables
        RecordUtil.writeRecord(-1, Files.readAllBytes(new File("stubs/record-r1.bin").toPath()), "r", true);
    }

    @Test
    public void jpegOnAPageIsDecodedByJpegDecoder() throws Exception {
        PageLoader page = Phone.open(Phone.site("media.html"));
        // tables dropped before the pictures, so whichever decode comes next (a paint or ours) loads them
        JpegDecoder.rangeTable = null;
        // Releasing the frames makes getImage decode again instead of returning the picture
        // already made.
        page.releaseFrames();
        Image image = page.getImage(0);
        assertNotNull("tables loaded by a JpegDecoder", JpegDecoder.rangeTable);
        assertEquals(16, image.getWidth());
        int[] rgb = new int[256];
        image.getRGB(rgb, 0, 16, 0, 0, 16, 16);
        // left half red, right half blue
        assertTrue(Integer.toHexString(rgb[16 * 8 + 2]), (rgb[16 * 8 + 2] >> 16 & 255) > 200 && (rgb[16 * 8 + 2] & 255) < 60);
        assertTrue(Integer.toHexString(rgb[16 * 8 + 13]), (rgb[16 * 8 + 13] & 255) > 200 && (rgb[16 * 8 + 13] >> 16 & 255) < 60);
    }

    @Test
    public void soundLinkPlaysThroughMediaPlayer() throws Exception {
        PageLoader page = Phone.open(Phone.site("media.html"));
        // Kept so the player can be checked to belong to this same view.
        RecordUtil view = canvas.currentPage;
        view.focusItem(Phone.item(page, 'L'));
        view.handleAction(8, 0);
        assertTrue(Phone.showing(Phone.site("beep.wav")).isMedia);
        MediaPlayer player = (MediaPlayer) MediaManager.players.lastElement();
        assertSame(view, player.page);
        // task 41 starts it; it closes at the end of the sound, and the page's own right soft key (Back) comes back
        Phone.waitWhile(() -> player.isWaiting() || player.playTime != -1 || canvas.rightCommand != BrowserCanvas.commands[4]);
        assertNull(player.error);
        assertTrue("started", player.startTime > 0);
        assertEquals(-1, player.playTime);
        assertNull(view.page.rightCommand);
        assertSame(BrowserCanvas.commands[4], canvas.rightCommand);
        // one R goes back; the same link again, taken from the saved pages, plays again
        canvas.handleKey(-7, 0);
        Phone.showing(Phone.site("media.html"));
        view.focusItem(Phone.item(view.page, 'L'));
        view.handleAction(8, 0);
        Phone.showing(Phone.site("beep.wav"));
        // A closed player is not reused; the second visit makes a new one.
        assertTrue("a player for the second visit", MediaManager.players.lastElement() != player);
    }

    @Test
    public void soundPageFromTheStorePlaysOnce() throws Exception {
        // The store is switched off again in finally, so later tests do not open stored snapshots.
        TransferTest.keepPages(true);
        try {
            PageLoader page = Phone.open(Phone.site("media.html"));
            canvas.currentPage.focusItem(Phone.item(page, 'L'));
            canvas.currentPage.handleAction(8, 0);
            Phone.showing(Phone.site("beep.wav"));
            canvas.commandAction(BrowserCanvas.commands[4], canvas); // Back
            page = Phone.showing(Phone.site("media.html"));
            // Counted after the first visit, so only the players added by the second one are
            // measured.
            int players = MediaManager.players.size();
            // the same link again: the saved snapshot, parsed again, brings the one player of the shown page
            canvas.currentPage.focusItem(Phone.item(page, 'L'));
            canvas.currentPage.handleAction(8, 0);
            PageLoader sound = Phone.showing(Phone.site("beep.wav"));
            assertEquals("one player", players + 1, MediaManager.players.size());
            assertTrue(sound.fromSnapshot);
            assertSame(sound, MediaManager.current.loader);
        } finally {
            TransferTest.keepPages(false);
        }
    }

    @Test
    public void longPressOnALinkOpensTheLinkMenu() throws Exception {
        // the first screen's key presses (randomness), before which the pointer is not taken
        for (int i = 0; i < 40 && RecordUtil.verified; i++) {
            canvas.keyReleased(Canvas.KEY_NUM5);
        }
        Phone.open(Phone.site("media.html"));
        Phone.open(Phone.site("index.html"));
        canvas.handleKey(-7, 0); // Back: the saved page is shown, and painted, before the key returns
        PageLoader page = Phone.showing(Phone.site("media.html"));
        RecordUtil view = canvas.currentPage;
        // the Beep link starts its row: the pointer is held just inside it
        int row = page.linkFirstLines[Phone.item(page, 'L')];
        // The top of the link's row, from page to canvas coordinates: 4 px in from the bar and 2
        // px below the row's top edge.
        final int x = view.barOffset + 4, y = view.clipY + view.scrollOffset + page.lineBottoms[row] - page.lineHeights[row] + 2;
        // on the display's event thread, as the host sends presses: never in the middle of a paint
        final java.util.concurrent.CountDownLatch pressed = new java.util.concurrent.CountDownLatch(1);
        canvas.display.callSerially(() -> {
            canvas.pointerPressed(x, y);
            pressed.countDown();
        });
        // Bounds the wait so a stuck event thread fails the test instead of hanging it.
        assertTrue("pressed", pressed.await(20, java.util.concurrent.TimeUnit.SECONDS));
        // The field is private, so it is read by reflection.
        Field scene = BrowserCanvas.class.getDeclaredField("contextMenuPane"); // the menu task 37 opens
        scene.setAccessible(true);
        // Polls up to 2000 * 10 ms = 20 s; the release must come only once the menu is built, or
        // it would count as a short press.
        for (int i = 0; i < 2000 && (scene.get(canvas) == null || ((RecordUtil) scene.get(canvas)).page == null); i++) {
            Thread.sleep(10);
        }
        canvas.pointerReleased(x, y);
        // 288 is the page code of the link menu.
        assertEquals(288, RecordUtil.optionCode(((RecordUtil) scene.get(canvas)).page.getRequestUrl()));
        canvas.handleKey(-7, 0); // Cancel
    }

    @Test
    public void badSoundShowsItsErrorOnTheMediaPlayer() throws Exception {
        PageLoader page = Phone.open(Phone.site("media.html"));
        // The link after Beep, bad.wav; this depends on the order of the links on media.html.
        canvas.currentPage.focusItem(Phone.item(page, 'L') + 1);
        canvas.currentPage.handleAction(8, 0);
        Phone.showing(Phone.site("bad.wav"));
        MediaPlayer player = (MediaPlayer) MediaManager.players.lastElement();
        // its error notice is up and the player closed (setError, then close), so the OK below finds the notice
        Phone.waitWhile(() -> player.error == null || player.playTime != -1);
        canvas.handleCommand(RecordUtil.optionKey(53280), null, null); // Tools > Media player
        Form screen = (Form) Phone.shown(MediaScreen.class);
        String shown = "";
        for (int i = 0; i < screen.size(); i++) {
            // Only StringItem text is collected; the gauge and other items add nothing.
            shown += screen.get(i) instanceof StringItem ? ((StringItem) screen.get(i)).getText() + "\n" : "";
        }
        assertTrue(shown, shown.contains(Phone.site("bad.wav")) && shown.contains(player.error));
        assertTrue(canvas.alertText, canvas.alertText.endsWith(player.error)); // and as a notice
        ((MediaScreen) screen).commandAction(BrowserCanvas.commands[4], screen); // Back
        // Without this OK the notice would stay up for the next test.
        canvas.commandAction(BrowserCanvas.commands[10], canvas); // OK closes the notice
    }

    @Test
    public void mediaPlayerShowsTheEndOfItsSound() throws Exception {
        PageLoader page = Phone.open(Phone.site("media.html"));
        canvas.currentPage.focusItem(Phone.item(page, 'L') + 2); // Tone, a 2 s sound
        canvas.currentPage.handleAction(8, 0);
        Phone.showing(Phone.site("tone.wav"));
        MediaPlayer player = MediaManager.current;
        canvas.handleCommand(RecordUtil.optionKey(53280), null, null); // Tools > Media player, while it plays
        Form screen = (Form) Phone.shown(MediaScreen.class);
        // Waits for the end of the sound while the Media player screen is on show.
        Phone.waitWhile(() -> player.isWaiting() || player.playTime != -1);
        // at the end of the sound the screen shows the player's new state, as after its own Stop
        Phone.left(screen);
        screen = (Form) Phone.shown(MediaScreen.class);
        assertEquals(RecordUtil.getStringEntry(1030 + MediaPlayer.CLOSED), ((Gauge) screen.get(1)).getLabel());
        // getCommands is not public, so it is called by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        assertFalse("no Stop", ((Vector) commands.invoke(screen)).contains(BrowserCanvas.commands[42]));
        ((MediaScreen) screen).commandAction(BrowserCanvas.commands[4], screen); // Back
    }

    @Test
    public void photoFromUploadFieldIsPosted() throws Exception {
        // One-element holder, so the server can hand back the posted body.
        final byte[][] posted = new byte[1][];
        final byte[] html = Files.readAllBytes(new File("stubs/site/media.html").toPath());
        HttpServer http = Phone.serve(html, null, posted);
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/media.html";
            PageLoader form = Phone.open(url);
            canvas.currentPage.focusItem(Phone.item(form, 'U'));
            canvas.handleKey(8, 0); // the upload field: menu 301, file or camera
            // 6 is Canvas.DOWN, moving to the second entry, camera.
            canvas.handleKey(6, 0);
            canvas.handleKey(8, 0); // camera (53277): the viewfinder page 117
            assertNotNull(canvas.camera);
            assertEquals(117, RecordUtil.optionCode(canvas.currentPage.page.getRequestUrl()));
            canvas.handleKey(8, 0); // OK: the snapshot (task 15)
            CameraCapture camera = canvas.camera;
            Phone.waitWhile(() -> camera.snapshot == null);
            byte[] photo = camera.snapshot;
            assertNotNull("snapshot", photo);
            Phone.waitWhile(() -> RecordUtil.icons2[2] == null);
            assertNotNull("preview (task 23)", RecordUtil.icons2[2]);
            // the snapshot's thread (task 15, then 23) builds the page anew after the preview; keys wait for that load
            Phone.waitWhile(() -> Thread.getAllStackTraces().values().stream().anyMatch(s -> s.length > 1
                    && s[s.length - 1].getClassName().equals("java.lang.Thread") && s[s.length - 2].getClassName().equals("DelayedTask")));
            Phone.showing(RecordUtil.optionKey(117));
            canvas.handleKey(8, 0); // OK again: posted through the upload field
            Phone.waitWhile(() -> posted[0] == null);
            assertNotNull("post received; on show " + canvas.currentPage.page.getRequestUrl() + ", loading " + canvas.currentPage.currentLoad + ", notice up " + (canvas.overlay != null), posted[0]);
            String body = new String(posted[0], "ISO-8859-1");
            // a multipart form: the other fields, then the photo under the field's name
            assertTrue(body, body.contains("; name=\"who\"\r\n\r\nme\r\n--"));
            assertTrue(body.contains("; name=\"photo\"; filename=\"photo\"\r\nContent-Type: application/octet-stream\r\n\r\n"
                    + new String(photo, "ISO-8859-1") + "\r\n--"));
            // The reply to the post is keyed "1/" plus the form's address.
            Phone.showing("1/" + url); // the reply to the post
            assertNull("the camera's return page is dropped", canvas.currentPage.cache);
        } finally {
            // Stops at once; without it the port would stay bound for later tests.
            http.stop(0);
        }
    }
}
