/*
 * Stand-in for the WMA (SMS) API, which no registry serves: the members the game calls. Nothing
 * implements it here, so opening an sms:// connection fails and the purchase answers unpaid.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
