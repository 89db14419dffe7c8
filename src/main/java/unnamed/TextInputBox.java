package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputBox extends TextBox implements CommandListener {
	private InputField inputField;
	private SettingItem setting;
	public TextInputBox(InputField form) {
		// Text is limited to 255 characters (a longer text is cut there, as TextBox refuses it) and
		// uses the field's input constraints.
		super("", form.getText() != null && form.getText().length() > 255 ? form.getText().substring(0, 255) : form.getText(), 255, form.getInputMode());
		this.inputField = form;
		addCommands();
	}
	public TextInputBox(SettingItem setting) {
		super("", setting.text, 255, TextField.ANY);
		this.setting = setting;
		// Any failure here leaves the box untitled or with constraints TextField.ANY.
		try {
			setTitle(setting.label);
			setConstraints(((Integer) setting.value).intValue());
		} catch (Throwable localThrowable){
		}
		addCommands();
	}

	private void addCommands(){
		Command localCommand1 = new Command(LocalizedStrings.get("OK"), Command.OK, 1);

		Command localCommand2 = new Command(LocalizedStrings.get("Cancel"), Command.EXIT, 1);

		addCommand(localCommand1);
		addCommand(localCommand2);

		setCommandListener(this);
	}
	/**
	 * Commands are matched by localized label. OK copies the text into whichever target is set.
	 * Both commands return to the canvas through resumeAll.
	 */
	public final void commandAction(Command paramCommand, Displayable paramDisplayable){
		String str = paramCommand.getLabel();
		if (str.equals(LocalizedStrings.get("OK"))) {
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
