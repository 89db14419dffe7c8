package unnamed;

/**
 * Creates the task on a background thread and reports the outcome on the console.
 */
final class CreateTaskThread extends Thread {

	private final AdvancedSetupScreen consolo;

	CreateTaskThread(AdvancedSetupScreen consolo) {
		this.consolo = consolo;
	}

	public final void run() {
		if (MainMenu.detectSystemPath()) {
			// On success the message names AppConfig.rootPath in place of %1.
			this.consolo.showMessage(LocalizedStrings.format("create success: %1", new String[]{AppConfig.rootPath}));
		} else {
			this.consolo.showMessage(LocalizedStrings.get("failed!"));
		}
	}

}
