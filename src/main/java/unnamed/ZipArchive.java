package unnamed;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A zip archive on the memory card, read without java.util.zip. The central directory, found
 * through the end record (after the archive comment, if any), lists the entries as ArchiveEntry
 * records: the name (folders end with '/'), the size, the compressed size, the method (0 stored,
 * 8 deflated) and the offset of the local header. Sizes
 * come from the directory, so entries written with a data descriptor read the same way.
 * One entry at a time is read as a stream (openEntry, read, skip, seek), through FileAccessor; a
 * deflated entry goes through Decompressor in raw mode, and going back in it starts inflating
 * again from the entry's start.
 */
public final class ZipArchive {

    private final String path;

    /** The archive's data, opened on first use. */
    private FileAccessor file = null;

    /** ArchiveEntry records in directory order; null until the directory is read. */
    private Vector entries = null;

    /** The entry being read and the position in its uncompressed data. */
    private ArchiveEntry current = null;

    private int position = 0;

    /** False until the file stands at the current entry's data (again after other reads). */
    private boolean ready = false;

    /** File offset of the current entry's data. */
    private int dataStart = 0;

    /** Compressed bytes of the current deflated entry not yet read from the file. */
    private int inputLeft = 0;

    private Decompressor inflater = null;

    public ZipArchive(String path) {
        this.path = path;
    }

    /** Reads the directory once; false if the file is not a readable zip archive. */
    public final boolean open() {
        if (entries != null) {
            return true;
        }
        SeekableFileReader reader = new SeekableFileReader(path);
        try {
            entries = readDirectory(reader);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reader.close();
        return entries != null;
    }

    /** Closes the file; the directory stays known, and a later read opens the file again. */
    public final void close() {
        if (file != null) {
            file.close();
            file = null;
        }
        ready = false;
    }

    /** ArchiveEntry elements in directory order, empty if the archive cannot be read. */
    public final Enumeration entries() {
        if (!open()) {
            return new Vector().elements();
        }
        return entries.elements();
    }

    /** The entry of exactly this name, or null. */
    public final ArchiveEntry findEntry(String name) {
        if (open()) {
            for (int i = 0; i < entries.size(); i++) {
                ArchiveEntry entry = (ArchiveEntry) entries.elementAt(i);
                if (entry.name.equals(name)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** Makes entry the one read next, from its start; null reads nothing. */
    public final void openEntry(ArchiveEntry entry) {
        current = entry;
        position = 0;
        ready = false;
    }

    public final int getPosition() {
        return position;
    }

    /** The next n bytes of the entry at most, or null at its end. */
    public final byte[] read(int n) throws Exception {
        if (current == null) {
            return null;
        }
        if (!ready) {
            seek(position);
        }
        // The bytes left in the uncompressed entry bound n, so a read never runs past the entry's
        // end.
        int left = (int) current.size - position;
        if (n > left) {
            n = left;
        }
        if (n <= 0) {
            return null;
        }
        byte[] out;
        if (current.method == 0) {
            out = file.readBytes(n);
            if (out == null) {
                throw new ArchiveException("truncated entry " + current.name);
            }
        } else {
            out = new byte[n];
            int got = inflate(out, 0, n);
            // n is above zero here, so inflating nothing means the stream ended before the
            // directory's size.
            if (got == 0) {
                throw new ArchiveException("bad data in " + current.name);
            }
            if (got < n) {
                byte[] part = new byte[got];
                System.arraycopy(out, 0, part, 0, got);
                out = part;
            }
        }
        position += out.length;
        return out;
    }

    public final void skip(int n) throws Exception {
        seek(position + n);
    }

    /** Goes to pos in the entry's uncompressed data (kept within 0 and the entry's size). */
    public final void seek(int pos) throws Exception {
        if (current == null) {
            return;
        }
        if (pos < 0) {
            pos = 0;
        }
        if (pos > current.size) {
            pos = (int) current.size;
        }
        // Stored data can be reached by a direct file seek. Deflated data can only be reached by
        // inflating forward, so going back restarts it from the entry's start.
        if (!ready || (pos < position && current.method != 0)) {
            restart();
        }
        if (current.method == 0) {
            file.seek(dataStart + pos);
            position = pos;
            return;
        }
        // The scrap buffer holds at most 8192 bytes; when pos equals position it is empty and the
        // loop does not run.
        byte[] scrap = new byte[pos - position < 8192 ? pos - position : 8192];
        while (position < pos) {
            int got = inflate(scrap, 0, pos - position < scrap.length ? pos - position : scrap.length);
            if (got == 0) {
                throw new ArchiveException("bad data in " + current.name);
            }
            position += got;
        }
    }

    /** Places the file at the start of the current entry's data. */
    private void restart() throws Exception {
        if (file == null) {
            file = new FileAccessor(path);
        }
        file.seek(current.offset);
        // The local header is 30 fixed bytes; offsets 26 and 28 hold the name and extra field
        // lengths.
        byte[] header = file.readBytes(30);
        if (header == null || header.length < 30 || le32(header, 0) != 0x04034b50) {
            throw new ArchiveException("bad entry " + current.name);
        }
        // The local name and extra field may differ in length from the directory's copy.
        int skip = le16(header, 26) + le16(header, 28);
        file.skip(skip);
        // Stored entries are read at dataStart + pos by seek.
        dataStart = current.offset + 30 + skip;
        // inflate reads no more than compressedSize bytes from the file, so it never reads into
        // the next entry.
        inputLeft = (int) current.compressedSize;
        position = 0;
        if (current.method == 8) {
            if (inflater == null) {
                inflater = new Decompressor(true);
            }
            inflater.setInput(header, 30, 0);
            inflater.start();
        } else if (current.method != 0) {
            throw new ArchiveException("unsupported method " + current.method + " in " + current.name);
        }
        ready = true;
    }

    /** Inflates up to len bytes into out, reading compressed data as needed; the count made. */
    private int inflate(byte[] out, int off, int len) throws Exception {
        int got = 0;
        while (got < len) {
            if (inflater.needsInput()) {
                if (inputLeft <= 0) {
                    break;
                }
                // Compressed data is read in pieces of at most 8192 bytes.
                byte[] b = file.readBytes(inputLeft < 8192 ? inputLeft : 8192);
                if (b == null) {
                    break;
                }
                inputLeft -= b.length;
                inflater.setInput(b, 0, b.length);
            }
            int n = inflater.inflate(out, off + got, len - got);
            got += n;
            // No output while input is still pending means the deflate stream has finished.
            if (n == 0 && !inflater.needsInput()) {
                break; // the stream ended
            }
        }
        return got;
    }

    /** Free space where the archive lies, -1 if unknown. */
    public final long getAvailableSpace() {
        try {
            if (file == null) {
                file = new FileAccessor(path);
            }
            return file.getAvailableSize();
        } catch (Exception e) {
            return -1;
        }
    }

    /** The sum of the entries' uncompressed sizes. */
    public final long getTotalSize() {
        long total = 0;
        for (Enumeration e = entries(); e.hasMoreElements();) {
            total += ((ArchiveEntry) e.nextElement()).size;
        }
        return total;
    }

    /**
     * Checks that the archive can be read and makes the folder to extract into, which it returns:
     * dir, or with subFolder a folder in dir named after the archive, refused if it exists
     * already unless overwrite is set.
     */
    public final String extract(String dir, boolean subFolder, boolean overwrite) throws Exception {
        if (!open()) {
            throw new ArchiveException("can't read " + path);
        }
        if (subFolder) {
            // The archive path "e/books.zip" gives the folder "books/". A name whose only dot is
            // at the start is kept whole. dir must end with '/'.
            String name = path.substring(path.lastIndexOf('/') + 1);
            dir = dir + (name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name) + "/";
            FileAccessor folder = new FileAccessor(dir);
            boolean exists = folder.exists();
            folder.close();
            if (exists && !overwrite) {
                throw new ArchiveException(dir + " exists");
            }
        }
        FileAccessor.makeDirectory(dir);
        return dir;
    }

    /**
     * Writes one entry to dir + its name, making the folders of its name first. An existing file
     * is kept unless overwrite is set. The entry being read before is read on afterwards.
     */
    public final void extractEntry(ArchiveEntry entry, String dir, boolean overwrite) throws Exception {
        String target = dir + entry.name;
        // Makes every parent folder below dir: "a/b/c.txt" makes dir + "a/" and then dir + "a/b/".
        for (int i = target.indexOf('/', dir.length()); i > 0; i = target.indexOf('/', i + 1)) {
            FileAccessor.makeDirectory(target.substring(0, i + 1));
        }
        // A folder entry is done once its folders exist.
        if (entry.name.endsWith("/")) {
            return;
        }
        FileAccessor out = new FileAccessor(target, true);
        if (out.exists()) {
            out.close();
            if (!overwrite) {
                return;
            }
            FileAccessor.delete(target);
            out = new FileAccessor(target, true);
        }
        ArchiveEntry saved = current;
        int savedPosition = position;
        OutputStream os = null;
        try {
            if (!out.create() || (os = out.openOutputStream()) == null) {
                throw new ArchiveException("can't create " + target);
            }
            openEntry(entry);
            byte[] b;
            while ((b = read(8192)) != null) {
                os.write(b);
            }
        } finally {
            if (os != null) {
                os.close();
            }
            out.close();
            // ready is false, so the next read seeks back to the saved entry and position. For a
            // deflated entry this means inflating again.
            current = saved;
            position = savedPosition;
            ready = false;
        }
    }

    /**
     * Reads the central directory of the archive reader reads: ArchiveEntry records in directory
     * order. TocReader lists with it too.
     */
    static Vector readDirectory(SeekableFileReader reader) throws ArchiveException {
        int size = reader.getSize();
        byte[] tail = null;
        int end = -1;
        if (size >= 22) {
            // The end record is the last 22 bytes, unless a comment (up to 65535 bytes) follows it.
            reader.seek(size - 22);
            tail = reader.readBytes(22);
            end = findEnd(tail);
            if (end < 0 && size > 22) {
                // 65557 is the 22-byte end record plus the largest comment of 65535 bytes.
                int n = size < 65557 ? size : 65557;
                reader.seek(size - n);
                tail = reader.readBytes(n);
                end = findEnd(tail);
            }
        }
        if (end < 0) {
            throw new ArchiveException("not a zip file");
        }
        // End record fields: +10 entry count, +12 directory size, +16 directory offset.
        int count = le16(tail, end + 10);
        int dirSize = le32(tail, end + 12);
        reader.seek(le32(tail, end + 16));
        byte[] dir = reader.readBytes(dirSize);
        Vector list = new Vector();
        int p = 0;
        for (int i = 0; i < count; i++) {
            // A central header is 46 fixed bytes followed by the name, the extra field and the
            // comment, whose lengths are at +28, +30 and +32.
            if (dir == null || p + 46 > dir.length || le32(dir, p) != 0x02014b50
                    || p + 46 + le16(dir, p + 28) > dir.length) {
                throw new ArchiveException("bad zip directory");
            }
            int nameLength = le16(dir, p + 28);
            byte[] name = new byte[nameLength];
            System.arraycopy(dir, p + 46, name, 0, nameLength);
            ArchiveEntry entry = new ArchiveEntry();
            // Flag bit 11 marks a UTF-8 name; other names are taken as GBK.
            try {
                entry.name = (le16(dir, p + 8) & 0x800) != 0 ? new String(name, "UTF-8") : DotFontRenderer.decodeText(name);
            } catch (Exception e) {
                entry.name = new String(name);
            }
            entry.method = le16(dir, p + 10);
            // Sizes are masked to read as unsigned 32-bit values.
            entry.compressedSize = le32(dir, p + 20) & 0xFFFFFFFFL;
            entry.size = le32(dir, p + 24) & 0xFFFFFFFFL;
            entry.offset = le32(dir, p + 42);
            list.addElement(entry);
            p += 46 + nameLength + le16(dir, p + 30) + le16(dir, p + 32);
        }
        return list;
    }

    /** Offset of the end record in the last bytes of an archive, searched from the end; -1 if none. */
    private static int findEnd(byte[] tail) {
        for (int i = tail == null ? -1 : tail.length - 22; i >= 0; i--) {
            // The comment length at +20 must fit in the bytes after the record; this check and the
            // backward search select the last record that fits.
            if (le32(tail, i) == 0x06054b50 && i + 22 + le16(tail, i + 20) <= tail.length) {
                return i;
            }
        }
        return -1;
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    private static int le32(byte[] b, int off) {
        // The top bit can make the int negative; callers mask it where they need an unsigned
        // value.
        return le16(b, off) | le16(b, off + 2) << 16;
    }
}
