package unnamed;

/**
 * Creates the task on a background thread and reports the outcome on the console.
 */
final class CreateTaskThread extends Thread {

	private final ConsoleHost consolo;

	CreateTaskThread(ConsoleHost consolo) {
		this.consolo = consolo;
	}

	public final void run() {
		if (MainMenu.createTask()) {
			// On success the message names AppConfig.rootPath in place of %1.
			this.consolo.print(Localizer.format("create success: %1", new String[]{AppConfig.rootPath}));
		} else {
			this.consolo.print(Localizer.get("failed!"));
		}
	}

}
