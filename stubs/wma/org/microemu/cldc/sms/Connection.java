/*
 * Stand-in for a phone's SMS service: the sms:// connection that MicroEmulator's Connector opens
 * (it looks up org.microemu.cldc.<protocol>.Connection). Nothing is sent anywhere: each message is
 * appended, with its number, to the file user.home/.microemulator/sms-sent.txt (UTF-8), where a user
 * can read what was sent.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return new Text(address);
    }

    public void send(Message msg) throws IOException {
        if (address == null) {
            throw new IOException("connection closed");
        }
        String number = msg.getAddress().substring("sms://".length());
        File file = new File(System.getProperty("user.home"), ".microemulator/sms-sent.txt");
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file, true);
        try {
            String text = ((TextMessage) msg).getPayloadText();
            out.write(("To: " + number + "\n" + text + "\n\n").getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public void close() {
        address = null;
    }

    private static final class Text implements TextMessage {
        private final String address;
        private String text = "";

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
