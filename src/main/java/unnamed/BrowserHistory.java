/*
 * Keeps one shared list of bookmark entries. Each entry is a two-element String array holding the
 * title and then the URL, stored in a Vector reached through a lazily created single instance. The
 * constructor fills the list from the record named "browserhistory" via load, and any failure is
 * swallowed, so a missing or unreadable record leaves the list empty. addEntry, removeEntry and
 * clear change only the in-memory list, so callers must call save afterwards for a change to reach
 * storage. save serializes with toBytes, and parseEntries reads the same layout back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Manages browser bookmarks/history entries
 */
public final class BrowserHistory {
    /**
     * Holds String[2] arrays, with the title at index 0 and the URL at index 1; getEntries hands
     * out these same array objects, not copies.
     */
    private Vector entries;
    private static BrowserHistory instance;

    static {
        BrowserHistory.instance = null;
    }

    private BrowserHistory() {
        this.entries = new Vector();
        try {
            this.load();
        } catch (Exception ex) {
        }
    }

    /**
     * The first call builds the instance and so reads the stored record; every later call returns
     * that same object.
     */
    public static final BrowserHistory getInstance() {
        if (BrowserHistory.instance == null) {
            BrowserHistory.instance = new BrowserHistory();
        }
        return BrowserHistory.instance;
    }

    public final boolean addEntry(final String title, final String url) {
        if (url != null && title != null && !"".equals(title) && url.toLowerCase().startsWith("http://")) {
            for (int size = this.entries.size(), i = 0; i < size; ++i) {
                final String[] array;
                if (url.equals((array = (String[]) this.entries.elementAt(i))[1])) {
                    array[0] = title;
                    this.entries.setElementAt(array, i);
                    return true;
                }
            }
            this.entries.addElement(new String[]{
                    title, url
            });
            return true;
        }
        return false;
    }

    /**
     * Returns null rather than an empty array when there are no entries, so callers must check for
     * null.
     */
    public final String[][] getEntries() {
        String[][] array2D = null;
        if (this.entries != null && this.entries.size() != 0) {
            final String[][] array = new String[this.entries.size()][];
            for (int i = 0; i < array.length; ++i) {
                array[i] = (String[]) this.entries.elementAt(i);
            }
            array2D = array;
        }
        return array2D;
    }

    /**
     * Failures are printed and otherwise ignored, so the caller gets no signal that the write did
     * not happen.
     */
    public final void save() {
        try {
            RecordStoreHelper.saveRecord("browserhistory", this.toBytes());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the in-memory list with the stored entries, keeping their stored order; a null
     * record leaves the list empty.
     */
    private void load() throws IOException {
        final String[][] entries = parseEntries(RecordStoreHelper.readRecord("browserhistory"));
        this.entries.removeAllElements();
        if (entries != null) {
            for (int i = 0; i < entries.length; ++i) {
                this.entries.addElement(entries[i]);
            }
        }
    }

    public final void clear() {
        if (this.entries != null) {
            this.entries.removeAllElements();
        }
    }

    /**
     * The layout is an int 1, an int entry count, then each title and URL as a length-prefixed
     * modified-UTF string. For example, one entry gives 8 header bytes followed by two strings. An
     * empty list returns null rather than a zero-count record.
     */
    public final byte[] toBytes() throws IOException {
        byte[] byteArray = null;
        if (this.entries != null && this.entries.size() != 0) {
            final int size = this.entries.size();
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(1);
            dataOutputStream.writeInt(size);
            for (int i = 0; i < size; ++i) {
                final String[] array;
                dataOutputStream.writeUTF((array = (String[]) this.entries.elementAt(i))[0]);
                dataOutputStream.writeUTF(array[1]);
            }
            dataOutputStream.close();
            byteArrayOutputStream.close();
            byteArray = byteArrayOutputStream.toByteArray();
        }
        return byteArray;
    }

    /**
     * Skips the first int without checking it, reads the count, allocates that many two-slot rows
     * and fills each with two UTF strings. A buffer cut short makes readUTF throw EOFException,
     * which propagates to the caller.
     */
    public static String[][] parseEntries(final byte[] buf) throws IOException {
        if (buf == null) {
            return null;
        }
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buf);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        dataInputStream.readInt();
        final String[][] array = new String[dataInputStream.readInt()][2];
        for (int i = 0; i < array.length; ++i) {
            array[i][0] = dataInputStream.readUTF();
            array[i][1] = dataInputStream.readUTF();
        }
        return array;
    }

    /**
     * An index outside 0 to size-1 is ignored without any signal.
     */
    public final void removeEntry(final int index) {
        if (this.entries != null && index >= 0 && index < this.entries.size()) {
            this.entries.removeElementAt(index);
        }
    }
}
