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
        switch (data.fileType) {
            case 1:
                target = BitmapFont.toBytes(data.searchText);
                break;
            case 2:
                // UTF-16LE encoding of the search text
                target = new byte[data.searchText.length() << 1];
                for (int i = 0; i < data.searchText.length(); i++) {
                    char c = data.searchText.charAt(i);
                    target[i << 1] = (byte) c;
                    target[(i << 1) + 1] = (byte) (c >> 8);
                }
                break;
            case 3:
                try {
                    target = data.searchText.getBytes("UTF-8");
                } catch (Exception e) {
                    data.showMessage(new StringBuffer().append(1047).append(e.toString()).toString());
                    AppCore.setBusy(false);
                    return;
                }
                break;
        }
        if (!data.caseSensitive) {
            TextReaderScreen.toLowerCase(target);
        }
        int targetLength;
        if ((targetLength = target.length) <= 0) {
            data.showMessage("Not Found");
            AppCore.setBusy(false);
            owner.setSearchEnabled(true);
            return;
        }
        int line = data.currentLineIndex();
        int offset = ((TextLine) data.lines.elementAt(line)).start;
        data.buffer = new byte[0];
        boolean found = false;
        boolean eof = false;
        int pos = 0;
        if (data.searchFromStart) {
            data.currentOffset = data.bomLength;
        } else {
            data.currentOffset = offset;
        }
        data.file.seek(data.currentOffset);
        if (data.lastSearchText.equals(data.searchText)) {
            data.file.readBytes(1);
            data.currentOffset++;
        }
        byte[] chunk = data.file.readBytes(AppConfig.bufferLength);
        if (!data.caseSensitive) {
            TextReaderScreen.toLowerCase(chunk);
        }
        int chunkLength = chunk.length;
        // Slide over the file; when fewer bytes than the target remain, append the next block
        while (!found && !eof) {
            if (TextReaderScreen.matchesAt(target, chunk, pos)) {
                found = true;
            } else {
                pos++;
                data.currentOffset++;
                if (--chunkLength < targetLength) {
                    byte[] kept = new byte[chunkLength];
                    System.arraycopy(chunk, pos, kept, 0, chunkLength);
                    pos = 0;
                    byte[] next = data.file.readBytes(AppConfig.bufferLength);
                    if (next != null && next.length != 0) {
                        chunk = new byte[kept.length + next.length];
                        System.arraycopy(kept, 0, chunk, 0, kept.length);
                        System.arraycopy(next, 0, chunk, kept.length, next.length);
                        if (!data.caseSensitive) {
                            TextReaderScreen.toLowerCase(chunk);
                        }
                        chunkLength = chunk.length;
                    } else {
                        eof = true;
                    }
                }
            }
        }
        if (!found) {
            data.currentOffset = offset;
            data.showMessage(LocalizedStrings.get("Not Found"));
        }
        data.lastSearchText = data.searchText;
        AppCore.setBusy(false);
        data.startLoad(data.currentOffset, false);
        data.markDirty();
        TextReaderScreen.getDisplay().repaintAll();
        owner.setSearchEnabled(true);
    }
}
