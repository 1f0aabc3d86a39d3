// Stand-in for javax.wireless.messaging.Message (Wireless Messaging API, JSR-120), which
// MicroEmulator does not serve. No member of it is called; it is the type send() takes.
package javax.wireless.messaging;

/**
 * Empty here; JSR-120 declares getAddress, setAddress and getTimestamp.
 */
public interface Message {
}
