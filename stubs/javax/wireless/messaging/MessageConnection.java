// Stand-in for javax.wireless.messaging.MessageConnection (Wireless Messaging API, JSR-120),
// which MicroEmulator does not serve. Only the members SmsSender calls; Connector.open("sms://...")
// returns org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
