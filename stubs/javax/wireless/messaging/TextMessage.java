/*
 * Stand-in for the WMA (SMS) API, which no registry serves: the member the game calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String text);
}
