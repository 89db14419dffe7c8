package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Lists stored profiles as switches, with exactly the active one turned on, and lets the user add,
 * delete or load them.
 */
public final class ProfileScreen extends BaseScreen {

	private ButtonAction[] buttons = null;

	public ProfileScreen() {
		setTitle(Localizer.get("Profile"));
		setListener((ListListener)this);

		buttons = new ButtonAction[]{
			new ButtonAction(Localizer.get("New")),
			new ButtonAction(Localizer.get("Delete")),
			new ButtonAction(Localizer.get("Load")),
			new ButtonAction(Localizer.get("Return"))};

		this.reloadProfiles();

		ButtonGroup buttonGroup = new ButtonGroup(this, buttons);
		addButtonGroup(buttonGroup);
		addMenuCommand(new MenuCommand(Localizer.get("Return"), Command.EXIT, 1));
	}

	private void reloadProfiles() {
		super.clearItems();

		String[] profileNameList = AppConfig.listProfileNames();
		int configureIndex = AppConfig.configureIndex;
		// An out-of-range stored index falls back to the first profile being shown as active.
		if (configureIndex > profileNameList.length - 1) {
			configureIndex = 0;
		}
		for (int index = 0; index < profileNameList.length; index++) {
			addItem(new SettingItem(this, null, profileNameList[index], null, null, (byte)3, new Boolean(index == configureIndex)));
		}
	}

	public final void onMenuCommand(final MenuCommand command, ActionSource src) {
		String lbl = command.getLabel();
		if (lbl.equals(Localizer.get("Return"))) {
			AppCore.instance.goBack();
		}

	}

	@Override
	public final void onItemChanged(ListItem item) {
		if (item instanceof SettingItem) {
			SettingItem sItem = (SettingItem) item;
			boolean isSwitch = sItem.type == 3;
			if (isSwitch) {
				boolean state = true;
				try {
					state = (Boolean) sItem.value;
				} catch (Exception e) {
				}
				// Turning a switch off is ignored, so it cannot leave the list with none selected.
				if (state) {
					return;
				}
				// only the chosen profile stays switched on
				int i = 0;
				while (i < itemCount) {
					SettingItem other = (SettingItem) getItem(i);
					Boolean newState = new Boolean(false);
					other.value = newState;
					i++;
				}
				Boolean newState = new Boolean(true);
				sItem.value = newState;
				// Profiles are switched only when more than one exists and the selection is in
				// range.
				i = this.getSelectedIndex();
				if (-1 != i && (i < this.itemCount && this.itemCount > 1)) {
					AppConfig.selectProfile(i);
					Constants.applyTheme(AppConfig.themeName);
					AppCore.instance.returnToMain();
				}
			}
		}
	}

	public void onCommand(ActionSource actionSource, MenuCommand command, Object[] args) {
		String lbl = command.getLabel();
		if (lbl.equals(Localizer.get("New"))) {
			try {
				// Adding a profile may change the active index, so the original profile is loaded
				// back afterwards.
				int origIndex = AppConfig.configureIndex;
				String _title = Localizer.get("Profile");
				AppConfig.addProfile(_title);
				this.reloadProfiles();
				AppConfig.loadProfile(origIndex, false);
				this.refreshList();
				AppCore.refreshProfiles();
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		} else if (lbl.equals(Localizer.get("Delete"))) {
			int index = getSelectedIndex();
			// The last remaining profile can never be deleted.
			if (-1 != index && index < this.itemCount && this.itemCount > 1) {
				AppConfig.removeProfile(index);
				this.reloadProfiles();
				this.refreshList();
				AppCore.refreshProfiles();
			}

			return;
		} else if (lbl.equals(Localizer.get("Return"))) {
			AppCore.instance.goBack();
			return;
		} else if (lbl.equals(Localizer.get("Load"))) {
			int index = getSelectedIndex();
			// As with delete, loading needs at least two profiles and a valid selection.
			if (-1 != index && index < this.itemCount && this.itemCount > 1) {
				AppConfig.selectProfile(index);
				Constants.applyTheme(AppConfig.themeName);
				AppCore.instance.returnToMain();
			}

		}

	}
}
