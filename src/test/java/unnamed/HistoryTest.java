package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Reading history (Menu > History): list, reopen, lock, empty, delete, backup and restore. */
public class HistoryTest {
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        Phone.home(HistoryTest.class);
        p = Phone.startAtMainMenu();
        // 300 lines make more than one page, so a page turn moves the saved place past 0.
        StringBuilder book = new StringBuilder();
        for (int i = 1; i <= 300; i++) {
            book.append("Line ").append(i).append(" of the book.\n");
        }
        p.put("h/a.txt", book.toString().getBytes("UTF-8"));
        p.put("h/b.txt", book.toString().getBytes("UTF-8"));
        // The BOM makes the record's format UTF-16 and its BOM length 2.
        p.put("h/c.txt", ("\uFEFF" + book).getBytes("UTF-16LE"));
    }

    @Before
    public void fromTheMainMenu() {
        FileSteps.home(p);
    }

    /** Opens a book from the browser, turns a page and goes back to the main menu. */
    private static Object read(String name) {
        FileSteps.openBrowser(p, "e/h/");
        FileSteps.select(p, name);
        p.key(Phone.FIRE);
        Object reader = p.waitTop("TextReaderScreen");
        p.waitFor("the text", () -> FileSteps.pageText(p, reader).contains("Line 2"));
        // This page turn is what makes getLastPage greater than 0.
        p.key(Phone.RIGHT);
        return reader;
    }

    private static Object history() {
        p.menu('2');
        return p.waitTop("ReadingHistoryScreen");
    }

    private static Object book(String path) {
        return p.call(p.call("BookmarkStore", "getInstance"), "find", path);
    }

    /** Job 57: newest first; Open goes back to the saved place; a locked book survives Empty. */
    @Test
    public void historyReopensLocksEmptiesAndDeletes() {
        read("a.txt");
        FileSteps.home(p);
        read("b.txt");
        FileSteps.home(p);
        Object list = history();
        // The newest read comes first.
        assertEquals(Arrays.asList("b.txt", "a.txt"), FileSteps.rows(p, list));
        int saved = (Integer) p.call(book("e/h/a.txt"), "getLastPage");
        assertTrue(saved > 0);
        FileSteps.select(p, "a.txt");
        p.menu('1'); // Open
        Object reader = p.waitTop("TextReaderScreen");
        assertEquals(saved, p.get(reader, "currentOffset"));

        FileSteps.home(p);
        history();
        FileSteps.select(p, "b.txt");
        p.menu('2'); // Lock
        // Empty removes only unlocked rows.
        p.menu('6'); // Empty
        assertEquals(Arrays.asList("b.txt"), FileSteps.rows(p, p.top()));
        // The locked row uses FileBrowser's lockIcon.
        assertEquals(p.get("FileBrowser", "lockIcon"), p.get(FileSteps.selectedItem(p, p.top()), "icon"));
        p.menu('2'); // now Unlock
        // Once unlocked, DELETE removes both the row and the book's record.
        p.key(Phone.DELETE);
        assertEquals(Collections.emptyList(), FileSteps.rows(p, p.top()));
        assertNull(book("e/h/b.txt"));

        // with no row left, Delete (key and menu row) and Lock do nothing, and the list still answers
        p.key(Phone.DELETE);
        p.menu('5'); // Delete
        p.menu('2'); // Lock
        p.key(Phone.SOFT_RIGHT); // Close
        p.waitTop("MainMenu");
    }

    /**
     * The history record keeps encoding, place, lock and bookmarks: through Backup to
     * rootPath/anyview.history and Restore, and through the record store.
     */
    @Test
    public void historyRecordRoundTripsThroughBackupAndTheRecordStore() throws Exception {
        read("c.txt");
        p.menu('2', '1'); // Bookmark > Add
        FileSteps.home(p);
        history();
        FileSteps.select(p, "c.txt");
        p.menu('2'); // Lock
        byte[] record = (byte[]) p.call(book("e/h/c.txt"), "toBytes");

        // Backup writes under rootPath, so the file lands in h/.
        p.set("AppConfig", "rootPath", "e/h/");
        p.menu('3'); // Backup
        FileSteps.message(p);
        p.key(Phone.SOFT_RIGHT);
        // The backup holds more than this one record's bytes.
        assertTrue(new File(p.card, "h/anyview.history").length() > record.length);
        p.menu('2'); // Unlock
        // The record is removed, so only Restore can bring it back.
        p.key(Phone.DELETE);
        assertNull(book("e/h/c.txt"));
        p.menu('4'); // Restore
        FileSteps.message(p);
        Object restored = book("e/h/c.txt");
        assertArrayEquals(record, (byte[]) p.call(restored, "toBytes"));
        assertEquals(2, p.call(restored, "getFormat")); // UTF-16
        assertEquals(2, p.call(restored, "getBomLength"));
        assertEquals(true, p.call(restored, "isMarked"));
        assertTrue((Integer) p.call(restored, "getLastPage") > 0);
        assertEquals(1, ((Object[]) p.call(restored, "getNotes")).length);

        p.call(p.call("BookmarkStore", "getInstance"), "save");
        // A new store reads from the record store, not from the kept instance's memory.
        Object stored = p.call(p.make("BookmarkStore"), "find", "e/h/c.txt");
        assertArrayEquals(record, (byte[]) p.call(stored, "toBytes"));
    }

    /** Job 57's Upload (handled, not in the menu): the history goes to the sync server, whose reply shows. */
    @Test
    public void uploadSendsTheHistoryAndShowsTheReply() throws Exception {
        read("a.txt");
        FileSteps.home(p);
        Object list = history();
        p.set("AppConfig", "anyviewId", "reader7");
        // Upload is not a menu row, so its command is built here.
        Object upload = p.make("MenuCommand", p.label("Upload"), 4, 1);
        p.call(list, "onCommand", list, upload, null); // as a menu row would
        p.waitFor("the server's reply", () -> p.text(list).contains("userid: reader7"));
        String hex = p.text(list).replaceAll("(?s).*history: ([0-9a-fA-F]+).*", "$1");
        // The extra leading bytes do no harm, because only contains is checked.
        byte[] sent = new java.math.BigInteger("ff" + hex, 16).toByteArray(); // ff keeps leading zeros
        assertTrue(new String(sent, "UTF-8").contains("e/h/a.txt"));
    }
}
