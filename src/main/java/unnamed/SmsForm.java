/*
 * Collects a phone number and message text in a MIDP form. On Send with a non-blank number, it
 * starts an SmsSender thread with the trimmed number and a one-element Vector holding the trimmed
 * body. Both commands first call Navigator.getInstance().resumeAll(); Send with a blank number
 * then sends nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SmsForm extends Form implements CommandListener {

	private Command sendCommand = new Command("发送", Command.OK, 1);
	private Command cancelCommand = new Command("取消", Command.CANCEL, 1);
	private TextField phoneField;
	private TextField bodyField;


	public SmsForm(String phoneNumber, String defaultBody) {
		super("发送短信");

		phoneField = new TextField("电话号码：", "", 100, TextField.PHONENUMBER);
		bodyField = new TextField("正文", "", 300, TextField.ANY);

		addCommand(sendCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
		
		// A null number becomes empty, so the field starts blank.
		if (phoneNumber == null) {
			phoneNumber = "";
		}
		phoneField.setString(phoneNumber);
		// Under MIDP, setString throws IllegalArgumentException if the text is longer than the
		// field's 300-character limit.
		bodyField.setString(defaultBody);

		append(phoneField);
		append(bodyField);
	}

	public final void commandAction(Command cmd, Displayable scr) {
		if (cmd == sendCommand) {
			Navigator.getInstance().resumeAll();
			String phoneNumber = phoneField.getString().trim();
			if (!"".equals(phoneNumber)) {
				Vector messages = new Vector();
				messages.addElement(bodyField.getString().trim()); // body
				SmsSender sender = new SmsSender();
				sender.phone = phoneNumber;
				sender.messages = messages;
				sender.start();
				return;
			}
		} else if (cmd == cancelCommand) {
			Navigator.getInstance().resumeAll();
			return;
		}
	}
}
