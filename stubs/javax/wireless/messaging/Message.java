/*
 * Stand-in for the WMA (SMS) API, which no registry serves: the members the game calls. No SMS
 * service is behind it: the emulator's Connector has no sms protocol, so a send always fails.
 */
package javax.wireless.messaging;

public interface Message {
	void setAddress(String address);
}
