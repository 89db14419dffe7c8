package unnamed;

final class SearchThread extends Thread {
    private final SearchPage owner;
    private final TextReaderScreen data;

    SearchThread(TextReaderScreen data, SearchPage owner) {
        this.data = data;
        this.owner = owner;
    }

    public final void run() {
        owner.setSearchEnabled(false);
        byte[] target = new byte[0];
        switch (data.getModeB()) {
            case 1:
                target = BitmapFont.toBytes(data.getPendingPath());
                break;
            case 2:
                // UTF-16LE encoding of the search text
                target = new byte[data.getPendingPath().length() << 1];
                for (int i = 0; i < data.getPendingPath().length(); i++) {
                    char c = data.getPendingPath().charAt(i);
                    target[i << 1] = (byte) c;
                    target[(i << 1) + 1] = (byte) (c >> 8);
                }
                break;
            case 3:
                try {
                    target = data.getPendingPath().getBytes("UTF-8");
                } catch (Exception e) {
                    data.showError(new StringBuffer().append(1047).append(e.toString()).toString());
                    return;
                }
                break;
        }
        if (!data.isAscending()) {
            data.lowerAsciiBytes(target);
        }
        int targetLength;
        if ((targetLength = target.length) <= 0) {
            data.showError("Not Found");
            return;
        }
        int line = data.getCurrentLine();
        int offset = ((TextLine) data.lines.elementAt(line)).offset;
        data.setBufferE(new byte[0]);
        boolean found = false;
        boolean eof = false;
        int pos = 0;
        if (data.getSearchFlag()) {
            data.setPositionC(data.getBlockSizeE());
        } else {
            data.setPositionD(offset);
        }
        data.getReaderL().seek(data.getPositionG());
        if (data.getCurrentPath().equals(data.getPendingPath())) {
            data.getReaderM().readBytes(1);
            data.postIncrementF();
        }
        byte[] chunk = data.getReaderN().readBytes(AppConfig.bufferLength);
        if (!data.isAscending()) {
            data.lowerAsciiBytes(chunk);
        }
        int chunkLength = chunk.length;
        // Slide over the file; when fewer bytes than the target remain, append the next block
        while (!found && !eof) {
            if (data.matchBytesAt(target, chunk, pos)) {
                found = true;
            } else {
                pos++;
                data.postIncrementG();
                if (--chunkLength < targetLength) {
                    byte[] kept = new byte[chunkLength];
                    System.arraycopy(chunk, pos, kept, 0, chunkLength);
                    pos = 0;
                    byte[] next = data.getReaderO().readBytes(AppConfig.bufferLength);
                    if (next != null && next.length != 0) {
                        chunk = new byte[kept.length + next.length];
                        System.arraycopy(kept, 0, chunk, 0, kept.length);
                        System.arraycopy(next, 0, chunk, kept.length, next.length);
                        if (!data.isAscending()) {
                            data.lowerAsciiBytes(chunk);
                        }
                        chunkLength = chunk.length;
                    } else {
                        eof = true;
                    }
                }
            }
        }
        if (!found) {
            data.setPositionE(offset);
            data.showError(LocalizedStrings.get("Not Found"));
        }
        data.setSearchLabel(data.getPendingPath());
        AppCore.setBusy(false);
        data.startLoad(data.getPositionH(), false);
        data.updateView();
        TextReaderScreen.getDisplay().flush();
        owner.setSearchEnabled(true);
    }
}
