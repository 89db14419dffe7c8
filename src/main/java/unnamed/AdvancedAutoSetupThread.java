package unnamed;

/**
 * Runs Auto Setup (MainMenu.createSystemPath) on a background thread and reports the outcome on
 * the Advanced Setup screen.
 */
final class AdvancedAutoSetupThread extends Thread {

	private final AdvancedSetupScreen screen;

	AdvancedAutoSetupThread(AdvancedSetupScreen screen) {
		this.screen = screen;
	}

	/**
	 * Runs after start() on its own thread. Exactly one message is shown when createSystemPath
	 * returns, whichever result it gives.
	 */
	public final void run() {
		if (MainMenu.createSystemPath()) {
			// On success the message names AppConfig.rootPath in place of %1.
			this.screen.showMessage(LocalizedStrings.format("create success: %1", new String[]{AppConfig.rootPath}));
		} else {
			this.screen.showMessage(LocalizedStrings.get("failed!"));
		}
	}

}
