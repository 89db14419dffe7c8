package unnamed;

/**
 * A file-browser job for FileTaskQueue, run off the key thread: 2 opens the selected entry (the Fire
 * key), 4 lists the folder the browser was sent to (navigateTo, or a new view mode).
 */
final class FileTask implements Runnable {

    private final FileBrowser browser;

    private final byte op;

    FileTask(FileBrowser browser, byte op) {
        this.browser = browser;
        this.op = op;
    }

    public final void run() {
        // Any other op does nothing. The queue runs tasks one at a time, so an open and a reload
        // never overlap.
        if (op == 2) {
            browser.openSelected((byte) 0);
        } else if (op == 4) {
            browser.reload();
        }
    }
}
