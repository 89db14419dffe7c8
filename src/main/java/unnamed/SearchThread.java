/*
 * Searches the reader's file for its search text on a background thread and moves the reader to
 * the first match. The text is encoded to bytes that fit the reader's file type, lowercased along
 * with each file block when case is ignored, and compared byte by byte from the start of the file
 * or of the current line. Searching on the page is disabled while this runs, and the reader's busy
 * state is cleared before returning. The reader then reloads from the match, or from the line
 * start when nothing matched.
 */
package unnamed;

final class SearchThread extends Thread {
    private final SearchPage page;
    private final TextReaderScreen reader;

    SearchThread(TextReaderScreen reader, SearchPage page) {
        this.reader = reader;
        this.page = page;
    }

    public final void run() {
        page.setSearchEnabled(false);
        // File types other than 1, 2 and 3 leave the target empty, which ends in the Not Found
        // branch below.
        byte[] target = new byte[0];
        switch (reader.fileType) {
            case 1:
                target = BitmapFont.toBytes(reader.searchText);
                break;
            case 2:
                // UTF-16LE encoding of the search text
                target = new byte[reader.searchText.length() << 1];
                // Low byte first, then high byte: 'A' (0x41) becomes 0x41, 0x00.
                for (int i = 0; i < reader.searchText.length(); i++) {
                    char c = reader.searchText.charAt(i);
                    target[i << 1] = (byte) c;
                    target[(i << 1) + 1] = (byte) (c >> 8);
                }
                break;
            case 3:
                try {
                    target = reader.searchText.getBytes("UTF-8");
                } catch (Exception e) {
                    reader.showMessage(new StringBuffer().append(1047).append(e.toString()).toString());
                    AppCore.setBusy(false);
                    return;
                }
                break;
        }
        // Both the target and every file block are lowercased, so the byte comparison ignores
        // case.
        if (!reader.caseSensitive) {
            TextReaderScreen.toLowerCase(target);
        }
        int targetLength;
        if ((targetLength = target.length) <= 0) {
            reader.showMessage("Not Found");
            AppCore.setBusy(false);
            page.setSearchEnabled(true);
            return;
        }
        // The byte offset of the line currently shown is the start point and also where the reader
        // returns when nothing matches.
        int line = reader.currentLineIndex();
        int offset = ((TextLine) reader.lines.elementAt(line)).start;
        reader.buffer = new byte[0];
        boolean found = false;
        boolean eof = false;
        int pos = 0;
        // A search from the start skips the byte order mark, which is bomLength bytes long.
        if (reader.searchFromStart) {
            reader.currentOffset = reader.bomLength;
        } else {
            reader.currentOffset = offset;
        }
        reader.file.seek(reader.currentOffset);
        // Repeating the previous text steps one byte past the start, so a match beginning exactly
        // there is passed over and the next one is found.
        if (reader.lastSearchText.equals(reader.searchText)) {
            reader.file.readBytes(1);
            reader.currentOffset++;
        }
        byte[] chunk = reader.file.readBytes(AppConfig.bufferLength);
        if (!reader.caseSensitive) {
            TextReaderScreen.toLowerCase(chunk);
        }
        // chunkLength counts the bytes from pos to the end of chunk and drops by one with each
        // step of pos.
        int chunkLength = chunk.length;
        // Slide over the file; when fewer bytes than the target remain, append the next block
        while (!found && !eof) {
            if (TextReaderScreen.matchesAt(target, chunk, pos)) {
                found = true;
            } else {
                pos++;
                // currentOffset moves in step with pos, so on a match it holds the file offset of
                // the match's first byte.
                reader.currentOffset++;
                // With a 4096-byte block and a 5-byte target the refill happens when pos reaches
                // 4092: the 4 bytes left are kept, the next block is appended and pos restarts at
                // 0, so a match across a block boundary is still found.
                if (--chunkLength < targetLength) {
                    byte[] kept = new byte[chunkLength];
                    System.arraycopy(chunk, pos, kept, 0, chunkLength);
                    pos = 0;
                    byte[] next = reader.file.readBytes(AppConfig.bufferLength);
                    if (next != null && next.length != 0) {
                        chunk = new byte[kept.length + next.length];
                        System.arraycopy(kept, 0, chunk, 0, kept.length);
                        System.arraycopy(next, 0, chunk, kept.length, next.length);
                        if (!reader.caseSensitive) {
                            TextReaderScreen.toLowerCase(chunk);
                        }
                        chunkLength = chunk.length;
                    } else {
                        // An empty or null read means the file ended without a match.
                        eof = true;
                    }
                }
            }
        }
        if (!found) {
            // Without a match the reader returns to the start of the line where the search began.
            reader.currentOffset = offset;
            reader.showMessage(LocalizedStrings.get("Not Found"));
        }
        // Stored so that the next identical search skips past this match.
        reader.lastSearchText = reader.searchText;
        AppCore.setBusy(false);
        // Reloading from currentOffset shows the text from the match, or from the restored line
        // start.
        reader.startLoad(reader.currentOffset, false);
        reader.markDirty();
        TextReaderScreen.getDisplay().repaintAll();
        page.setSearchEnabled(true);
    }
}
