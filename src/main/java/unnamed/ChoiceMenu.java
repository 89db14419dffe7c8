/*
 * Shows a setting's options as a popup list and writes the chosen option back to the setting. The
 * options come from the setting's value as a String[][] whose column 0 is the label. Each entry
 * holds a Boolean that is true only for the entry equal to the setting's current text. Choosing an
 * entry stores its label as the setting's text and pops the popup; Close only pops it.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class ChoiceMenu extends BaseScreen {
	private SettingItem setting;
	public ChoiceMenu(SettingItem setting){
		this.setting = setting;
		setTitle(this.setting.label);

		String[][] options = (String[][]) this.setting.value;
		for (int j = 0; (options != null) && (j < options.length); j++) {
			SettingItem option = new SettingItem(this, null, options[j][0], null, null, (byte) 3, new Boolean(false));

			// mark the entry matching the current value as selected
			if ((this.setting.text != null) && 
					(this.setting.text.equals(options[j][0]))) {
				option.value = new Boolean(true);
			}

			addItem(option);
		}

		setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
	}

	public final void onItemAction(ListItem item){
		SettingItem option = (SettingItem) item;
		this.setting.text = option.label;
		AppCore.canvas.popPopup();
	}

	public final void onCommand(MenuCommand command, ActionSource source){
		String label = command.getLabel();
		if (label.equals(LocalizedStrings.get("Close"))) {
			AppCore.canvas.popPopup();
		}
	}
}
