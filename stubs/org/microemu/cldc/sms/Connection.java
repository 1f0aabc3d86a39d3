// Stand-in for a phone's SMS sender (Wireless Messaging API, JSR-120), which MicroEmulator does
// not serve. MicroEmulator's Connector.open(url) loads the class org.microemu.cldc.<scheme>.Connection
// for the url's scheme, so this class answers "sms://<number>" with no registration.
// A url with no number is refused with IllegalArgumentException, as a phone refuses it.
// send() appends one line, <number> TAB <text>, in UTF-8 to the file named by the system property
// sms.outbox (default: sms-outbox.txt in the working directory); line breaks in the text are
// written as \n and \r and a backslash as \\, so each message stays on one line.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        number = name.substring("sms://".length());
        if (number.length() == 0) {
            throw new IllegalArgumentException("no number in " + name);
        }
        return this;
    }

    public Message newMessage(String type) {
        if (!"text".equals(type)) {
            throw new IllegalArgumentException("message type " + type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        String text = ((Text) msg).text;
        StringBuffer line = new StringBuffer(number).append('\t');
        for (int i = 0; text != null && i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                line.append("\\n");
            } else if (c == '\r') {
                line.append("\\r");
            } else if (c == '\\') {
                line.append("\\\\");
            } else {
                line.append(c);
            }
        }
        line.append('\n');
        OutputStream out = new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true);
        try {
            out.write(line.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
