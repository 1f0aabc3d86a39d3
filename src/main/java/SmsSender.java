import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
    private BrowserCanvas owner;
    private String phoneNumber;
    private String text;
    private boolean showSuccess;

    public SmsSender(final BrowserCanvas owner, final String number, final String text, final boolean showSuccess) {
        this.owner = owner;
        this.showSuccess = showSuccess;
        final StringBuffer sb = new StringBuffer();
        if (number != null) {
            // keep only digits and a leading plus sign
            for (int i = 0; i < number.length(); ++i) {
                // A plus counts only as the very first character: "+12-34" becomes "+1234", while
                // " +12" becomes "12".
                if (Character.isDigit(number.charAt(i)) || (number.charAt(i) == '+' && i == 0)) {
                    sb.append(number.charAt(i));
                }
            }
        }
        phoneNumber = RecordUtil.joinParts("sms://", sb.toString());
        this.text = text;
    }

    public final void run() {
        MessageConnection messageConnection = null;
        try {
            final TextMessage message;
            (message = (TextMessage)(messageConnection = (MessageConnection)Connector.open(phoneNumber)).newMessage("text")).setPayloadText(text);
            messageConnection.send(message);
            // Reached only after send returns without throwing.
            owner.showMessage(-1, showSuccess ? RecordUtil.getStringEntry(71) : RecordUtil.getStringEntry(106), "SMS");
        }
        catch (Throwable t) {
            owner.showMessage(-1, RecordUtil.getStringEntry(72), "SMS");
        }
        finally {
            // Runs on success and failure alike, including when open failed and the connection is
            // still null.
            RecordUtil.closeQuietly(messageConnection);
        }
    }
}
