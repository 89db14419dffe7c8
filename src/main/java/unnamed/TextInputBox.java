/*
 * Native text editor with OK and Cancel commands, built either for an InputField or for a text
 * SettingItem. OK writes the entered string back to whichever target the box was built for. Both
 * commands then hand the display back to the Navigator canvas through resumeAll, which redraws
 * every layer.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputBox extends TextBox implements CommandListener {
	private InputField inputField;
	private SettingItem setting;
	public TextInputBox(InputField field) {
		// Text is limited to 255 characters (a longer text is cut there, as TextBox refuses it) and
		// uses the field's input constraints.
		super("", field.getText() != null && field.getText().length() > 255 ? field.getText().substring(0, 255) : field.getText(), 255, field.getInputMode());
		this.inputField = field;
		addCommands();
	}
	public TextInputBox(SettingItem setting) {
		// Unlike the InputField constructor, this one passes the setting text without cutting it
		// at 255 characters.
		super("", setting.text, 255, TextField.ANY);
		this.setting = setting;
		// Any failure here leaves the box untitled or with constraints TextField.ANY.
		try {
			setTitle(setting.label);
			setConstraints(((Integer) setting.value).intValue());
		} catch (Throwable ignored){
		}
		addCommands();
	}

	private void addCommands(){
		Command okCommand = new Command(LocalizedStrings.get("OK"), Command.OK, 1);

		Command cancelCommand = new Command(LocalizedStrings.get("Cancel"), Command.EXIT, 1);

		addCommand(okCommand);
		addCommand(cancelCommand);

		setCommandListener(this);
	}
	public final void commandAction(Command command, Displayable displayable){
		String label = command.getLabel();
		// Commands are told apart by their localized label, so OK and Cancel need different
		// labels.
		if (label.equals(LocalizedStrings.get("OK"))) {
			if (this.inputField != null) {
				this.inputField.setText(getString());
			} else if (this.setting != null) {
				this.setting.text = getString();
			}

			Navigator.getInstance().resumeAll();
		} else {
			Navigator.getInstance().resumeAll();
		}
	}
}
