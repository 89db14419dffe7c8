package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Steps the file browser tests share: open the browser, pick a row, use its menu, read a message. */
final class FileSteps {
    private FileSteps() {
    }

    /** From the main menu: Menu > Open, then up and down to the folder (path "e/", or below it). */
    static Object openBrowser(Phone p, String folder) {
        p.key(Phone.SOFT_LEFT);
        p.key('1');
        Object browser = p.waitTop("FileBrowser");
        // The listing must be loaded before currentPath and the rows are read.
        p.waitFor("the listing", () -> (Integer) p.get(browser, "itemCount") > 0);
        String at = (String) p.get(browser, "currentPath");
        // Go up with '0' until the current folder is a prefix of the target. A null path means the
        // roots list, above "e/".
        while (at != null && !folder.startsWith(at)) {
            p.key('0');
            at = (String) p.get(browser, "currentPath");
        }
        // At the roots, the whole target path is walked down from the top.
        if (at == null) {
            at = "";
        }
        // For example, at "e/" with folder "e/books/" the remainder is "books/". split drops the
        // trailing empty part, and the isEmpty check skips any other.
        for (String part : folder.substring(at.length()).split("/")) {
            if (!part.isEmpty()) {
                select(p, part + "/");
                p.key(Phone.FIRE);
                // The lambda needs its own copy, because at keeps changing.
                String next = at += part + "/";
                p.waitFor("the folder " + next, () -> next.equals(p.get(browser, "currentPath")));
            }
        }
        return browser;
    }

    /** Back to the main menu, whatever is open: the right soft key closes popups and readers. */
    static void home(Phone p) {
        // At most six presses. If that is not enough, the screen stack is cleared and a new main
        // menu is set.
        for (int i = 0; i < 6 && !isMain(p.top()); i++) {
            p.key(Phone.SOFT_RIGHT);
        }
        if (!isMain(p.top())) {
            p.call(p.canvas(), "clearAll");
            p.call(p.canvas(), "setScreen", p.make("MainMenu"));
        }
        p.waitTop("MainMenu");
    }

    private static boolean isMain(Object screen) {
        return screen != null && screen.getClass().getSimpleName().equals("MainMenu");
    }

    /** Moves the selection to the row of this name, down or up (the list wraps). */
    static void select(Phone p, String name) {
        Object browser = p.top();
        List<String> rows = rows(p, browser);
        int at = (Integer) p.get(browser, "selectedIndex");
        int target = rows.indexOf(name);
        // With no selection (-1), the first Down selects the top row.
        int down = at < 0 ? target + 1 : (target - at + rows.size()) % rows.size();
        int up = at < 0 ? down : rows.size() - down;
        for (int i = 0; i < Math.min(down, up); i++) {
            p.key(down <= up ? Phone.DOWN : Phone.UP);
        }
        // A missing name gives index -1. The selection lands elsewhere, and the message lists the
        // rows.
        assertTrue("no row " + name + " in " + rows, name.equals(selected(p, browser)));
    }

    /** The selected row's name. Fields only: a method called by reflection more than 15 times fails. */
    static String selected(Phone p, Object screen) {
        Object item = selectedItem(p, screen);
        return item == null ? null : (String) p.get(item, "text");
    }

    /** The selected row of a list screen, or null. */
    static Object selectedItem(Phone p, Object screen) {
        Vector<?> items = (Vector<?>) p.get(screen, "items");
        int index = (Integer) p.get(screen, "selectedIndex");
        // No items, no selection or an index past the end all give null.
        return items == null || index < 0 || index >= items.size() ? null : items.get(index);
    }

    /** The rows a list screen shows (file browser, history). */
    static List<String> rows(Phone p, Object screen) {
        List<String> rows = new ArrayList<String>();
        Vector<?> items = (Vector<?>) p.get(screen, "items");
        for (int i = 0; items != null && i < items.size(); i++) {
            rows.add((String) p.get(items.get(i), "text"));
        }
        return rows;
    }

    /** The text lines a reader has laid out (a Vector in the text reader, an array in the others). */
    static String pageText(Phone p, Object reader) {
        Object lines = p.get(reader, "lines");
        List<?> list = lines instanceof Vector ? (Vector<?>) lines
                : lines == null ? new ArrayList<Object>() : Arrays.asList((Object[]) lines);
        StringBuilder sb = new StringBuilder();
        for (Object line : list) {
            sb.append(p.get(line, "text")).append('\n');
        }
        return sb.toString();
    }

    /** The text of the message shown on top. */
    static String message(Phone p) {
        // Waits for a Notification to be on top. Its lines are joined with no separator, so
        // wrapped lines run together.
        Object note = p.waitTop("Notification");
        StringBuilder sb = new StringBuilder();
        for (Object line : (Object[]) p.get(note, "lines")) {
            sb.append(p.get(line, "text"));
        }
        return sb.toString();
    }

    // ---- sample files, built small

    /**
     * A zip of name, data pairs, with an archive comment if given: a String is stored deflated
     * (as UTF-8), a byte[] stored as it is. A name ending in '/' with null data is a folder entry.
     */
    static byte[] zip(String comment, Object... namesAndData) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        // Names are at even indexes and their data follow. An odd-length array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndData.length; i += 2) {
            Object data = namesAndData[i + 1];
            ZipEntry entry = new ZipEntry((String) namesAndData[i]);
            byte[] bytes = data == null ? new byte[0] : data instanceof String ? ((String) data).getBytes("UTF-8") : (byte[]) data;
            // ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry, or it
            // throws ZipException.
            if (data instanceof byte[]) {
                CRC32 crc = new CRC32();
                crc.update(bytes);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(bytes.length);
                entry.setCrc(crc.getValue());
            }
            zip.putNextEntry(entry);
            zip.write(bytes);
        }
        // The comment is set before close, because close writes the end record that holds it.
        zip.setComment(comment);
        zip.close();
        return out.toByteArray();
    }

    /**
     * A text UMD book: type tag, two title tags (which bring it past the reader's 512-byte
     * minimum), the text length, the chapter titles, one zlib block of UTF-16LE text.
     */
    static byte[] umd(String text) throws IOException {
        byte[] utf16 = text.getBytes("UTF-16LE");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, (byte) 0x9B, (byte) 0x9A, (byte) 0xDE});
        tag(out, 1, new byte[] {1, 0, 0});
        // 4 header bytes + 8 for tag 1 + 2 × 245 for the title tags = 502 bytes before the rest.
        byte[] title = new byte[240];
        tag(out, 2, title);
        tag(out, 3, title);
        // The text length is in UTF-16LE bytes.
        tag(out, 11, le32(utf16.length));
        tag(out, 0x84, le32(1));
        section(out, "A".getBytes("UTF-16LE"));
        Deflater deflater = new Deflater();
        deflater.setInput(utf16);
        deflater.finish();
        // The compressed block must fit the input length plus 64. Any longer output would be cut
        // off.
        byte[] block = new byte[utf16.length + 64];
        section(out, Arrays.copyOf(block, deflater.deflate(block)));
        tag(out, 12, new byte[0]);
        return out.toByteArray();
    }

    /**
     * The tag layout is '#', the id, two zero bytes, then one length byte that counts the 5-byte
     * head. write(int) keeps only the low 8 bits, so data must be at most 250 bytes.
     */
    private static void tag(ByteArrayOutputStream out, int id, byte[] data) {
        out.write('#');
        out.write(id);
        out.write(0);
        out.write(0);
        out.write(5 + data.length);
        out.write(data, 0, data.length);
    }

    /**
     * The section layout is '$', a 4-byte 1, then a 4-byte length that counts the 9-byte head.
     */
    private static void section(ByteArrayOutputStream out, byte[] data) {
        out.write('$');
        out.write(le32(1), 0, 4);
        out.write(le32(9 + data.length), 0, 4);
        out.write(data, 0, data.length);
    }

    /**
     * Little-endian: 0x01020304 becomes 04 03 02 01.
     */
    private static byte[] le32(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }
}
