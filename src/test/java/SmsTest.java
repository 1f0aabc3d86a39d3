import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Text messages through the SMS stand-in. */
@RunWith(Phone.class)
public class SmsTest {
    @Test
    public void messageIsSentOrItsFailureShown() throws Exception {
        BrowserCanvas canvas = Phone.behindGate();
        new SmsSender(canvas, "+49 (170) 123", "Hi\nthere", true).run();
        List<String> outbox = Files.readAllLines(new File(System.getProperty("sms.outbox")).toPath(), StandardCharsets.UTF_8);
        assertEquals("+49170123\tHi\\nthere", outbox.get(outbox.size() - 1));
        assertTrue(canvas.alertText, canvas.alertText.endsWith(RecordUtil.getStringEntry(71)));

        new SmsSender(canvas, "", "lost", true).run();
        assertTrue(canvas.alertText, canvas.alertText.endsWith(RecordUtil.getStringEntry(72)));
        assertEquals(outbox.size(), Files.readAllLines(new File(System.getProperty("sms.outbox")).toPath()).size());
    }
}
