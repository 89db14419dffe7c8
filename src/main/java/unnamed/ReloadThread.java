package unnamed;

/**
 * Writes the configuration on a separate thread; the host argument is never used.
 */
final class ReloadThread extends Thread {
	ReloadThread(AdvancedSetupScreen host) {
	}

	public final void run() {
		AppConfig.save();
	}
}
