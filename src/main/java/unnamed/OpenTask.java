package unnamed;

final class OpenTask extends Thread {

    private final UmdReader _this;
    
    OpenTask(final UmdReader umdReader) {
        this._this = umdReader;
    }
    
    public final void run() {
        if (null == UmdReader.fileOf(this._this) || !UmdReader.openedOf(this._this)) {
            return;
        }
        this._this.seekTo(this._this.startOffset);
        UmdReader.resetCursor(this._this, 0);
        AppCore.repaintCanvas();
    }
}
