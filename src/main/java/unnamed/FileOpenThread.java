/*
 * Opens a file on a background thread: requests a canvas repaint, then calls the viewer's open
 * with the stored path and mode.
 */
package unnamed;

final class FileOpenThread extends Thread {
    private final UmdImageViewer viewer;
    private final String path;
    private final byte mode;

    FileOpenThread(UmdImageViewer viewer, String path, byte mode) {
        this.viewer = viewer;
        this.path = path;
        this.mode = mode;
    }

    public final void run() {
        AppCore.repaintCanvas();
        viewer.open(path, mode);
    }
}
