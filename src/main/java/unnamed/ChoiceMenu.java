package unnamed;

import javax.microedition.lcdui.Command;

public final class ChoiceMenu extends BaseScreen {
	private SettingItem setting;
	public ChoiceMenu(SettingItem setting){
		this.setting = setting;
		setTitle(this.setting.label);

		// Each row's first column names one option, and every option becomes a selectable entry.
		String[][] str = (String[][]) this.setting.value;
		for (int j = 0; (str != null) && (j < str.length); j++) {
			SettingItem localSettingItem = new SettingItem(this, null, str[j][0], null, null, (byte) 3, new Boolean(false));

			// mark the entry matching the current value as selected
			if ((this.setting.text != null) && 
					(this.setting.text.equals(str[j][0]))) {
				localSettingItem.value = new Boolean(true);
			}

			addItem(localSettingItem);
		}

		setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
	}

	/**
	 * Choosing an option stores its label as the setting's text and closes this popup.
	 */
	public final void onItemAction(ListItem paramListItem){
		SettingItem localSettingItem = (SettingItem) paramListItem;
		this.setting.text = localSettingItem.label;
		AppCore.canvas.popPopup();
	}

	public final void onCommand(MenuCommand paramCommand, ActionSource paramActionSource){
		String str = ((Command) paramCommand).getLabel();
		if (str.equals(LocalizedStrings.get("Close"))) {
			AppCore.canvas.popPopup();
		}
	}
}
