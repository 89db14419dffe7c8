/*
 * Stand-in for the JSR-120 text message type (see Message.java): only the members called.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
