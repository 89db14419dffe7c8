package unnamed;

/**
 * Background thread for saving settings
 */
final class SettingsSaveThread extends Thread {
    SettingsSaveThread(BaseScreen screen) {
    }

    /**
     * Saves AppConfig only; the screen passed to the constructor is not used.
     */
    public final void run() {
        AppConfig.save();
    }
}
