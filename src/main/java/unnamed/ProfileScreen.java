/*
 * Lists the stored profiles as switch rows, with the active one switched on, and lets the user
 * add, delete or load a profile. reloadProfiles rebuilds the rows from AppConfig after each add or
 * delete. loadSelectedProfile applies the selected profile by switching AppConfig, reloading its
 * theme and resetting the canvas. Turning on a switch row and pressing Load both reach
 * loadSelectedProfile.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class ProfileScreen extends BaseScreen {

	private ButtonAction[] buttons = null;

	public ProfileScreen() {
		setTitle(LocalizedStrings.get("Profile"));
		setListener(this);

		buttons = new ButtonAction[]{
			new ButtonAction(LocalizedStrings.get("New")),
			new ButtonAction(LocalizedStrings.get("Delete")),
			new ButtonAction(LocalizedStrings.get("Load")),
			new ButtonAction(LocalizedStrings.get("Return"))};

		this.reloadProfiles();

		ButtonGroup buttonGroup = new ButtonGroup(this, buttons);
		setMenu(buttonGroup);
		setCommand(new MenuCommand(LocalizedStrings.get("Return"), Command.EXIT, 1));
	}

	private void reloadProfiles() {
		super.clearItems();

		String[] profileNameList = AppConfig.listProfileNames();
		int configureIndex = AppConfig.configureIndex;
		// An out-of-range active index falls back to marking the first row; with two profiles and
		// an index of 5, row 0 is switched on.
		if (configureIndex > profileNameList.length - 1) {
			configureIndex = 0;
		}
		for (int index = 0; index < profileNameList.length; index++) {
			addItem(new SettingItem(this, null, profileNameList[index], null, null, (byte)3, new Boolean(index == configureIndex)));
		}
	}

	private void loadSelectedProfile() {
		int index = getSelectedIndex();
		// Profiles are switched only when more than one exists and the selection is in range, as
		// with delete.
		if (-1 != index && index < this.itemCount && this.itemCount > 1) {
			AppConfig.selectProfile(index);
			ConfigLoader.loadTheme(AppConfig.themeName);
			AppCore.canvas.clearAll();
			AppCore.canvas.resetBackgrounds();
		}
	}

	public final void onCommand(final MenuCommand command, ActionSource src) {
		String lbl = command.getLabel();
		if (lbl.equals(LocalizedStrings.get("Return"))) {
			AppCore.canvas.popPopup();
		}

	}

	public final void onItemAction(ListItem item) {
		if (item instanceof SettingItem) {
			SettingItem sItem = (SettingItem) item;
			boolean isSwitch = sItem.type == 3;
			if (isSwitch) {
				boolean state = true;
				try {
					// A value that is not a Boolean counts as on, so the tap is ignored.
					state = ((Boolean) sItem.value).booleanValue();
				} catch (Exception e) {
				}
				// Tapping a row that is already on does nothing, so the profile is not reloaded.
				if (state) {
					return;
				}
				// only the chosen profile stays switched on
				int i = 0;
				while (i < itemCount) {
					// Every row can be cast to SettingItem because reloadProfiles adds no other
					// kind of item.
					SettingItem other = (SettingItem) getItem(i);
					other.value = new Boolean(false);
					i++;
				}
				sItem.value = new Boolean(true);
				this.loadSelectedProfile();
			}
		}
	}

	public void onCommand(ActionSource actionSource, MenuCommand command, Object[] args) {
		String lbl = command.getLabel();
		if (lbl.equals(LocalizedStrings.get("New"))) {
			try {
				// The active index is read before the add and passed to loadProfile after the list
				// has been rebuilt.
				int origIndex = AppConfig.configureIndex;
				AppConfig.addProfile(LocalizedStrings.get("Profile"));
				this.reloadProfiles();
				AppConfig.loadProfile(origIndex, false);
				this.layout();
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		} else if (lbl.equals(LocalizedStrings.get("Delete"))) {
			int index = getSelectedIndex();
			// The last remaining profile cannot be deleted, because deletion needs at least two
			// rows.
			if (-1 != index && index < this.itemCount && this.itemCount > 1) {
				AppConfig.removeProfile(index);
				this.reloadProfiles();
				this.layout();
			}

			return;
		} else if (lbl.equals(LocalizedStrings.get("Return"))) {
			AppCore.canvas.popPopup();
			return;
		} else if (lbl.equals(LocalizedStrings.get("Load"))) {
			this.loadSelectedProfile();

		}

	}
}
