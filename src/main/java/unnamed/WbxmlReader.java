package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Stand-in: the check BrowserRequest and NoticeScreen make on a reply before they parse it as a
 * page. A reply may carry the program's own binary envelope in place of a page; that envelope is
 * read entry by entry and dropped, not shown. Its real layout is unknown, so this one is: the four
 * bytes FF 00 'A' 'V', an int count, then per entry an unsigned short token and an int-length
 * payload. readHeader() is false for anything else, so WBXML (first byte 00..03), text and HTML
 * always go on to the page parsers.
 */
public final class WbxmlReader {
    /**
     * Kept so readHeader can test the magic bytes before anything is consumed from the stream.
     */
    private final byte[] data;
    private final DataInputStream in;

    public WbxmlReader(byte[] data) {
        // A null reply becomes empty data, so readHeader is false for it rather than failing.
        this.data = data == null ? new byte[0] : data;
        this.in = new DataInputStream(new ByteArrayInputStream(this.data));
    }

    /** True when the envelope's magic bytes lead the data; they are then consumed. */
    public boolean readHeader() throws IOException {
        // Eight bytes at least: the four magic bytes and the int count that readCount reads next.
        if (data.length < 8 || data[0] != (byte) 0xFF || data[1] != 0 || data[2] != 'A' || data[3] != 'V') {
            return false;
        }
        in.skip(4);
        return true;
    }

    public int readCount() throws IOException {
        return in.readInt();
    }

    public int readToken() throws IOException {
        return in.readUnsignedShort();
    }

    /** The payload of the entry whose token was just read. */
    public byte[] readEntry(int token) throws IOException {
        // The int before the payload is its length; readFully throws EOFException if the data ends
        // first.
        byte[] entry = new byte[in.readInt()];
        in.readFully(entry);
        return entry;
    }

    /** Drops an entry read with readEntry. */
    public void skipEntry(byte[] entry) {
    }

    public void close() {
        try {
            in.close();
        } catch (IOException e) {
        }
    }
}
