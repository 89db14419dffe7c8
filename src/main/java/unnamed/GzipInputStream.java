package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a gzip body (RFC 1952): the member header (with its optional extra field, name, comment
 * and header CRC) is checked and skipped, then the deflate data is inflated through
 * Decompressor. The trailer (CRC-32 and size) is not checked.
 */
public final class GzipInputStream extends InputStream {
    private final InputStream in;
    /**
     * true: a gzip member holds bare deflate data, with no zlib header or Adler-32.
     */
    private final Decompressor inflater = new Decompressor(true);
    private final byte[] buf = new byte[1024];
    private final byte[] one = new byte[1];

    public GzipInputStream(InputStream in) throws IOException {
        this.in = in;
        // Magic bytes 1F 8B, then compression method 8 (deflate).
        if (readByte() != 0x1F || readByte() != 0x8B || readByte() != 8) {
            throw new IOException("not gzip data");
        }
        int flags = readByte();
        // modification time, extra flags, operating system
        for (int i = 0; i < 6; i++) {
            readByte();
        }
        // FEXTRA: a two-byte little-endian length, then that many bytes.
        if ((flags & 4) != 0) {
            int n = readByte() | (readByte() << 8);
            while (n-- > 0) {
                readByte();
            }
        }
        // file name, then comment, each ending in a zero byte
        for (int bit = 8; bit <= 16; bit <<= 1) {
            if ((flags & bit) != 0) {
                while (readByte() != 0) {
                }
            }
        }
        // FHCRC: the two-byte header CRC is skipped, not checked.
        if ((flags & 2) != 0) {
            readByte();
            readByte();
        }
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("gzip: unexpected end");
        }
        return b;
    }

    public int read() throws IOException {
        // Returns -1 only at the end of the deflate data; otherwise the byte as 0..255.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // len 0 returns 0 without reading anything.
        if (len == 0) {
            return 0;
        }
        while (!inflater.finished()) {
            // Input is read only once the inflater has used up the last piece, so setInput drops
            // no unread bytes.
            if (inflater.needsInput()) {
                int n = in.read(buf, 0, buf.length);
                if (n < 0) {
                    throw new IOException("gzip: unexpected end");
                }
                inflater.setInput(buf, 0, n);
            }
            int n;
            try {
                n = inflater.inflate(b, off, len);
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
            // Any output returns at once, even if it is fewer than len bytes.
            if (n > 0) {
                return n;
            }
            // No output, input left and no end means another pass would not progress either.
            if (!inflater.needsInput() && !inflater.finished()) {
                throw new IOException("gzip: no progress");
            }
        }
        // Bytes after the deflate data, such as the trailer, are left unread in buf or in the
        // stream.
        return -1;
    }

    public void close() throws IOException {
        in.close();
    }
}
