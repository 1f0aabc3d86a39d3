/*
 * Sends two messages from the links of sms.html and checks each outcome in the outbox file named
 * by the sms.outbox system property and in the canvas's alert text. The first link's message is
 * added to that file as one line, and its alert ends with string entry 71. The second link's send
 * fails: the file keeps its length and the alert ends with string entry 72. send clears alertText
 * before firing, so its wait ends only on the alert of that message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Text messages: an sms: link on a page, its confirm page 517 and SmsSender, through the SMS stand-in. */
@RunWith(Phone.class)
public class SmsTest {
    @Test
    public void messageIsSentOrItsFailureShown() throws Exception {
        BrowserCanvas canvas = Phone.behindGate();
        // Counted first, so lines left in the file by earlier runs do not change the expected
        // totals.
        int sent = outbox().size();
        send(canvas, 0);
        List<String> outbox = outbox();
        assertEquals(sent + 1, outbox.size());
        // Number, a tab, then the text with its line break written as a backslash and n, which
        // keeps each message on one line of the file.
        assertEquals("+49170123\tHi\\nthere", outbox.get(outbox.size() - 1));
        assertTrue(canvas.alertText, canvas.alertText.endsWith(RecordUtil.getStringEntry(71)));

        send(canvas, 1);
        assertTrue(canvas.alertText, canvas.alertText.endsWith(RecordUtil.getStringEntry(72)));
        // Still one more than before the test: the failed send wrote no line.
        assertEquals(sent + 1, outbox().size());
    }

    /** Fires the n-th message link of sms.html and answers Yes on its confirm page. */
    private static void send(BrowserCanvas canvas, int n) throws Exception {
        if (canvas.overlay != null) {
            canvas.commandAction(BrowserCanvas.commands[10], canvas); // OK closes the last message
        }
        PageLoader page = Phone.open(Phone.site("sms.html"));
        // n counts on from the item Phone.item finds for 'm', so 0 picks that link and 1 the one
        // after it.
        int item = Phone.item(page, 'm') + n;
        canvas.currentPage.focusItem(item);
        // Cleared so the wait below ends on this send's alert, not on the one still set from the
        // last message.
        canvas.alertText = null;
        canvas.handleKey(8, 0);
        Phone.showing(RecordUtil.optionKey(517));
        // Yes on the confirm page; the send's result then arrives as alert text.
        canvas.commandAction(BrowserCanvas.commands[5], canvas);
        Phone.waitWhile(() -> canvas.alertText == null);
    }

    private static List<String> outbox() throws Exception {
        File file = new File(System.getProperty("sms.outbox"));
        // No file yet means nothing sent, so the count starts at zero.
        return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : java.util.Collections.<String>emptyList();
    }
}
