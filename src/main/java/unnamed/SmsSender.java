package unnamed;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends each String of messages, in order, as one text message to phone through the Wireless
 * Messaging API (sms://), on its own thread. The result is shown in an Alert. A phone without the
 * API, or any other failure, ends in an error Alert.
 */
final class SmsSender implements Runnable {
  String phone = null;
  Vector messages = null;

  final void start() {
    new Thread(this).start();
  }

  public final void run() {
    MessageConnection connection = null;
    try {
      connection = (MessageConnection) Connector.open("sms://" + phone);
      for (int i = 0; i < messages.size(); i++) {
        TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
        message.setPayloadText((String) messages.elementAt(i));
        connection.send(message);
      }
      DeviceInfo.getDisplay().setCurrent(new Alert("Success", "sent to: " + phone, null, AlertType.INFO));
    } catch (Throwable ex) {
      // Throwable, since a phone without javax.wireless.messaging throws NoClassDefFoundError.
      DeviceInfo.getDisplay().setCurrent(new Alert("Error", ex.toString(), null, AlertType.ERROR));
    } finally {
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (Throwable ex) {
      }
    }
  }
}
