/*
 * Runs on its own thread to load the reader's view from its startOffset, then puts the cursor on
 * the first line and repaints, but only if a file exists and the book opened.
 */
package unnamed;

final class OpenTask extends Thread {

    private final UmdReader reader;
    
    OpenTask(final UmdReader umdReader) {
        this.reader = umdReader;
    }
    
    public final void run() {
        if (null == UmdReader.fileOf(this.reader) || !UmdReader.openedOf(this.reader)) {
            return;
        }
        this.reader.seekTo(this.reader.startOffset);
        UmdReader.resetCursor(this.reader, 0);
        AppCore.repaintCanvas();
    }
}
