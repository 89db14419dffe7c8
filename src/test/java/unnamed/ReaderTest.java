package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The text reader: reading page by page, auto-scroll, full screen, the next file, close and quit. */
public class ReaderTest {
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        Phone.home(ReaderTest.class);
        p = Phone.startAtMainMenu();
    }

    @Before
    public void home() {
        ReaderBook.home(p);
    }

    /** D35: a UTF-8 book with a BOM pages forward and back, shows its percent, counts for About. */
    @Test
    public void readsPageByPage() throws Exception {
        byte[] book = ReaderBook.join(ReaderBook.UTF8_BOM, ReaderBook.rows(300).getBytes("UTF-8"));
        p.put("utf8.txt", book);
        // The counters are read before opening, so the checks below see exactly this opening: one
        // more book and the whole file's bytes.
        int books = (Integer) p.get("AppConfig", "totalReadBooks");
        long bytes = (Long) p.get("AppConfig", "totalReadCharacter");

        Object reader = ReaderBook.open(p, "utf8.txt");
        assertEquals(ReaderBook.numbered(1), ReaderBook.top(p, reader));
        int rows = ReaderBook.page(p, reader).size();
        p.keys(Phone.RIGHT, Phone.RIGHT);
        // Rows are numbered from 1 and each page holds rows rows, so two pages forward the top is
        // row 2*rows+1 and one back gives rows+1.
        ReaderBook.waitRow(p, reader, ReaderBook.numbered(2 * rows + 1));
        p.key(Phone.LEFT);
        ReaderBook.waitRow(p, reader, ReaderBook.numbered(rows + 1));
        // The percent is the second page's first byte offset times 10000 over the file's byte
        // count, BOM included; 3000 of 12000 gives 2500, shown as "25.00%". Integer division
        // truncates.
        long permyriad = (Integer) p.get(ReaderBook.lines(p, reader).get(rows), "start") * 10000L / book.length;
        String percent = String.format("%d.%02d%%", permyriad / 100, permyriad % 100);
        p.waitFor("the percent " + percent, () -> percent.equals(p.get(reader, "rightLabel")));
        assertEquals(books + 1, p.get("AppConfig", "totalReadBooks"));
        assertEquals(bytes + book.length, p.get("AppConfig", "totalReadCharacter"));
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
    }

    /** D36: Scroll, by Line moves the rows on its own; Up slows it; Scroll, stop halts it. */
    @Test
    public void scrollsByItself() throws Exception {
        p.put("scroll.txt", ReaderBook.rows(100).getBytes("GBK"));
        // A short delay lets the scroll reach row 3 quickly; UP then raises it by 5, to 15.
        p.set("AppConfig", "lineScrollDelay", 10);
        Object reader = ReaderBook.open(p, "scroll.txt");
        p.menu('4', '3'); // Scroll, by Line
        ReaderBook.waitRow(p, reader, "第3行");
        p.key(Phone.UP);
        p.waitFor("a slower scroll", () -> p.get("AppConfig", "lineScrollDelay").equals(15));
        p.menu('4', '1'); // Scroll, stop
        String row = ReaderBook.top(p, reader);
        // This pause spans many scroll delays, so a scroll still running would have moved the top
        // row.
        Thread.sleep(600);
        assertEquals(row, ReaderBook.top(p, reader));
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
    }

    /** D40: Full Screen hides the bars and shows more rows; a tap in the centre brings them back. */
    @Test
    public void fullScreen() throws Exception {
        p.put("full.txt", ReaderBook.rows(100).getBytes("GBK"));
        Object reader = ReaderBook.open(p, "full.txt");
        int rows = ReaderBook.page(p, reader).size();
        p.menu('3'); // Full Screen
        p.waitFor("more rows", () -> ReaderBook.page(p, reader).size() > rows);
        assertEquals(false, p.get(reader, "hasTitleBar"));
        assertEquals(ReaderBook.numbered(1), ReaderBook.top(p, reader));
        p.tap(88, 110); // the centre
        p.waitFor("the bars", () -> p.get(reader, "hasTitleBar").equals(true));
        assertEquals(rows, ReaderBook.page(p, reader).size());
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
    }

    /** D44: past the last page, or with the Delete key, the next file of the folder opens. */
    @Test
    public void opensTheNextFile() throws Exception {
        p.put("shelf/one.txt", "第一本\n".getBytes("GBK"));
        p.put("shelf/two.txt", "第二本\n".getBytes("GBK"));
        Object reader = ReaderBook.open(p, "shelf/", "one.txt");
        p.keys(Phone.RIGHT, Phone.RIGHT);
        // A one-row file has a single page, so the second RIGHT runs past the end and the form
        // offers the next file instead of opening it.
        Object form = p.waitTop("FileViewForm");
        assertTrue(p.text(form).contains("two.txt"));
        p.key(Phone.SOFT_RIGHT); // Close
        p.key(Phone.DELETE);
        p.waitTop("FileViewForm");
        p.key(Phone.SOFT_LEFT); // Open
        ReaderBook.waitRow(p, reader, "第二本");
        assertEquals("e/shelf/two.txt", p.get(reader, "fileName"));

        // Open lists another folder and is closed: the form offers that folder's books
        p.put("notes/n.txt", "第三本\n".getBytes("GBK"));
        p.put("notes/m.txt", "第三本\n".getBytes("GBK"));
        ViewerTest.openFromCard(p, "TextReaderScreen", "notes/");
        p.waitFor("the folder listed", () -> p.text(p.top()).contains("n.txt"));
        p.key(Phone.SOFT_RIGHT); // Close
        p.key(Phone.DELETE);
        p.waitTop("FileViewForm");
        p.key(Phone.SOFT_LEFT); // Open
        ReaderBook.waitRow(p, reader, "第三本");
        // Only the folder is checked, as the test does not fix which of n.txt and m.txt comes
        // next; both hold the same text, so the row check passes either way.
        assertTrue(((String) p.get(reader, "fileName")).startsWith("e/notes/"));
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
    }

    /** D46: Close goes to the main menu keeping the place; Exit quits; the next start resumes there. */
    @Test
    public void closeAndQuitKeepThePlace() throws Exception {
        p.put("quit.txt", ReaderBook.rows(100).getBytes("GBK"));
        Object reader = ReaderBook.open(p, "quit.txt");
        p.keys(Phone.RIGHT, Phone.RIGHT);
        String row = ReaderBook.top(p, reader);
        p.menu('7'); // Close
        p.waitTop("MainMenu");
        reader = ReaderBook.open(p, "quit.txt");
        ReaderBook.waitRow(p, reader, row);
        // Moving one row on makes the place kept by Exit differ from the one kept by Close.
        p.key(Phone.DOWN);
        String next = ReaderBook.top(p, reader);
        p.menu('8'); // Exit
        // The static wait is used because p belongs to the program that is quitting; a new Phone
        // is started next.
        Phone.waitFor("the exit", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != p.midlet);
        p = Phone.start();
        p.waitTop("MainMenu");
        reader = ReaderBook.open(p, "quit.txt");
        ReaderBook.waitRow(p, reader, next);
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
    }
}
