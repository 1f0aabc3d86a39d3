// Stand-in for javax.wireless.messaging.TextMessage (Wireless Messaging API, JSR-120), which
// MicroEmulator does not serve. Only the member SmsSender calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
