package unnamed;

/**
 * Saves the configuration on its own thread; the screen argument is never used.
 */
final class ApplySettingsThread extends Thread {
	ApplySettingsThread(ReaderSetupScreen screen) {
	}
	public final void run() {
		AppConfig.save();
	}
}
