package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The reading history: one BookInfo a book, oldest first, kept in the record store "avbookmark".
 * Marked ("locked") books survive remove and removeAll(false).
 */
public final class BookmarkStore {
    /**
     * Created lazily by getInstance, which holds the class lock while it creates.
     */
    private static BookmarkStore instance = null;
    private Vector books = new Vector();

    /**
     * A failed load is ignored, so the history starts empty.
     */
    private BookmarkStore() {
        try {
            this.load();
        } catch (Throwable t) {
        }
    }

    /**
     * Created on first use, which loads the stored record.
     */
    public static synchronized BookmarkStore getInstance() {
        if (instance == null) {
            instance = new BookmarkStore();
        }
        return instance;
    }

    /**
     * A linear search. A null path matches nothing, and every stored entry has a non-null path.
     */
    private int indexOf(String path) {
        if (path == null) {
            return -1;
        }
        for (int i = 0; i < this.books.size(); i++) {
            if (path.equals(((BookInfo) this.books.elementAt(i)).getPath())) {
                return i;
            }
        }
        return -1;
    }

    public final synchronized BookInfo find(String path) {
        int index = this.indexOf(path);
        return index < 0 ? null : (BookInfo) this.books.elementAt(index);
    }

    /**
     * Oldest to newest; empty, never null, when there are none.
     */
    public final synchronized BookInfo[] getBooks() {
        BookInfo[] list = new BookInfo[this.books.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = (BookInfo) this.books.elementAt(i);
        }
        return list;
    }

    /**
     * Puts the book in as the newest entry, replacing the one with the same path.
     */
    public final synchronized void save(BookInfo book) {
        // A book without a path is never stored, so indexOf can compare paths without a null
        // check.
        if (book == null || book.getPath() == null) {
            return;
        }
        int index = this.indexOf(book.getPath());
        // Removing first keeps paths unique and moves the book to the end, the newest place.
        if (index >= 0) {
            this.books.removeElementAt(index);
        }
        this.books.addElement(book);
    }

    /**
     * Removes the entry with the book's path, unless that entry is marked.
     */
    public final synchronized void remove(BookInfo book) {
        if (book == null) {
            return;
        }
        int index = this.indexOf(book.getPath());
        if (index >= 0 && !((BookInfo) this.books.elementAt(index)).isMarked()) {
            this.books.removeElementAt(index);
        }
    }

    /**
     * Empties the history; with includeLocked false the marked entries stay.
     */
    public final synchronized void removeAll(boolean includeLocked) {
        // The loop runs backwards, so removing an element does not shift the ones still to visit.
        for (int i = this.books.size() - 1; i >= 0; i--) {
            if (includeLocked || !((BookInfo) this.books.elementAt(i)).isMarked()) {
                this.books.removeElementAt(i);
            }
        }
    }

    /**
     * Writes the list: int count, then for each book an int length and BookInfo.toBytes().
     */
    public final synchronized void save() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            Vector records = new Vector();
            // Books whose toBytes gives null are dropped first, so the count written below matches
            // the records that follow.
            for (int i = 0; i < this.books.size(); i++) {
                byte[] record = ((BookInfo) this.books.elementAt(i)).toBytes();
                if (record != null) {
                    records.addElement(record);
                }
            }
            out.writeInt(records.size());
            for (int i = 0; i < records.size(); i++) {
                byte[] record = (byte[]) records.elementAt(i);
                out.writeInt(record.length);
                out.write(record);
            }
            out.close();
            RecordStoreHelper.saveRecord("avbookmark", buffer.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void load() throws Exception {
        byte[] data = RecordStoreHelper.readRecord("avbookmark");
        if (data == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // A short or corrupt record throws. The constructor swallows that, and the books read
        // before it stay loaded.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            byte[] record = new byte[in.readInt()];
            in.readFully(record);
            BookInfo book = BookInfo.fromBytes(record);
            if (book != null && book.getPath() != null) {
                this.books.addElement(book);
            }
        }
        in.close();
    }
}
