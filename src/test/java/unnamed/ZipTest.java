package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Archives in the file browser: reading inside a zip, Extract, UMD to text, Compress. */
public class ZipTest {
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        Phone.home(ZipTest.class);
        p = Phone.startAtMainMenu();
    }

    @Before
    public void fromTheMainMenu() {
        // The phone is shared, so each test starts from the main menu.
        FileSteps.home(p);
    }

    /** Job 25: a zip opens as a folder of its entries; an entry reads in the reader; 0 leaves it. */
    @Test
    public void readsABookInsideAZip() throws Exception {
        p.put("read/a.zip", FileSteps.zip(null, "one.txt", "Hello from the zip.\n", "dir/two.txt", "Two.\n"));
        Object browser = FileSteps.openBrowser(p, "e/read/");
        FileSteps.select(p, "a.zip");
        p.key(Phone.FIRE);
        // ".." heads the entries and leads out of the zip.
        p.waitFor("the entries", () -> FileSteps.rows(p, browser).equals(Arrays.asList("..", "one.txt", "dir/two.txt")));
        FileSteps.select(p, "one.txt");
        p.key(Phone.FIRE);
        Object reader = p.waitTop("TextReaderScreen");
        p.waitFor("the entry's text", () -> FileSteps.pageText(p, reader).startsWith("Hello from the zip."));

        FileSteps.home(p);
        FileSteps.openBrowser(p, "e/read/a.zip");
        p.key('0');
        p.waitFor("the folder", () -> FileSteps.rows(p, browser).contains("a.zip"));
        // Leaving with 0 clears the browser's zipFile.
        assertNull(p.get("FileBrowser", "zipFile"));
    }

    /** Job 26: Extract inside a zip writes that entry beside the zip; on the zip it writes them all. */
    @Test
    public void extractWritesOneEntryOrTheWholeZip() throws Exception {
        p.put("ex/b.zip", FileSteps.zip(null, "one.txt", "First", "dir/two.txt", "Second"));
        Object browser = FileSteps.openBrowser(p, "e/ex/");
        FileSteps.select(p, "b.zip");
        p.key(Phone.FIRE);
        p.waitFor("the entries", () -> FileSteps.rows(p, browser).contains("dir/two.txt"));
        FileSteps.select(p, "dir/two.txt");
        p.menu('2', '4'); // Management > Extract
        assertEquals(p.label("Success"), FileSteps.message(p));
        assertEquals("Second", new String(Phone.read(new File(p.card, "ex/dir/two.txt")), "UTF-8"));
        // Only the selected entry is written, beside the zip and under its own dir/ path.
        assertFalse(new File(p.card, "ex/one.txt").exists());

        p.key(Phone.SOFT_RIGHT);
        // Dismiss the message, then leave the zip to select it in its folder.
        p.key('0');
        FileSteps.select(p, "b.zip");
        p.menu('2', '4');
        assertEquals(p.label("Success"), FileSteps.message(p));
        assertEquals("First", new String(Phone.read(new File(p.card, "ex/one.txt")), "UTF-8"));
        assertTrue(FileSteps.rows(p, browser).contains("one.txt"));
    }

    /** Job 27: Extract on a text UMD writes name.txt, UTF-16LE with its BOM, paragraph marks as LF. */
    @Test
    public void extractOnAUmdWritesItsText() throws Exception {
        p.put("umd/book.umd", FileSteps.umd("First line\u2029Second line"));
        // a book cut short: its length counts two 32 KB blocks, the file holds the first only
        StringBuilder block = new StringBuilder();
        // 1024 copies of 16 letters, 16384 characters: 32768 bytes of UTF-16, one 32 KB block.
        while (block.length() < 16384) {
            block.append("Sixteen letters.");
        }
        byte[] cut = FileSteps.umd(block.toString());
        for (int i = 0; i < cut.length; i++) {
            if (cut[i] == '#' && cut[i + 1] == 11 && cut[i + 4] == 9) {
                cut[i + 6] = 0;
                cut[i + 7] = 1; // 32768 bytes becomes 65536
                break;
            }
        }
        p.put("umd/cut.umd", cut);
        Object browser = FileSteps.openBrowser(p, "e/umd/");
        FileSteps.select(p, "book.umd");
        p.menu('2', '4');
        // "First line\nSecond line" is 22 characters, 44 bytes before the 2-byte BOM.
        assertTrue(FileSteps.message(p).contains("44B"));
        byte[] text = Phone.read(new File(p.card, "umd/book.txt"));
        assertArrayEquals(new byte[] {-1, -2}, Arrays.copyOf(text, 2));
        assertEquals("First line\nSecond line", new String(text, 2, text.length - 2, "UTF-16LE"));
        assertTrue(FileSteps.rows(p, browser).contains("book.txt"));

        p.key(Phone.SOFT_RIGHT);
        FileSteps.select(p, "cut.umd");
        p.menu('2', '4');
        // Only the block the file holds is written: 32768 bytes.
        assertTrue(FileSteps.message(p).contains("32.0K"));
        text = Phone.read(new File(p.card, "umd/cut.txt"));
        assertEquals(block.toString(), new String(text, 2, text.length - 2, "UTF-16LE"));
    }

    /** Job 26: Extract on a zip whose entry is damaged says so, and not Success. */
    @Test
    public void extractOfADamagedZipSaysItFailed() throws Exception {
        byte[] zip = FileSteps.zip(null, "one.txt", "First entry, deflated.");
        // A local header is 30 bytes, then the name and extra field, whose lengths sit at offsets
        // 26 and 28; both fit in their low byte here, so this is the first data byte.
        zip[30 + zip[26] + zip[28]] = (byte) 0xFF; // its data starts with a block of no known type
        p.put("bad/d.zip", zip);
        FileSteps.openBrowser(p, "e/bad/");
        FileSteps.select(p, "d.zip");
        p.menu('2', '4');
        assertTrue(FileSteps.message(p).startsWith("1081:"));
    }

    /** Job 25: closed inside a zip, the browser opened again in the last book's folder reads that folder. */
    @Test
    public void reopenedInAnotherFolderTheBrowserLeavesTheZip() throws Exception {
        p.put("back/n.txt", "Next to the zip.\n".getBytes("UTF-8"));
        p.put("back/z.zip", FileSteps.zip(null, "in.txt", "Inside.\n"));
        FileSteps.openBrowser(p, "e/back/");
        FileSteps.select(p, "n.txt");
        p.key(Phone.FIRE);
        p.waitTop("TextReaderScreen"); // the last folder is e/back/ now
        FileSteps.home(p);
        Object browser = FileSteps.openBrowser(p, "e/back/");
        FileSteps.select(p, "z.zip");
        p.key(Phone.FIRE);
        p.waitFor("the entries", () -> FileSteps.rows(p, browser).contains("in.txt"));
        FileSteps.home(p); // Close, in the zip
        p.key(Phone.SOFT_LEFT);
        p.key('1'); // Open goes to the last folder
        p.waitFor("the folder", () -> FileSteps.rows(p, browser).contains("n.txt"));
        // Opening in another folder clears zipFile, so the browser reads that folder, not the zip.
        assertNull(p.get("FileBrowser", "zipFile"));
        FileSteps.select(p, "n.txt");
        p.key(Phone.FIRE);
        Object reader = p.waitTop("TextReaderScreen");
        p.waitFor("the file's text", () -> FileSteps.pageText(p, reader).startsWith("Next to the zip."));
    }

    /** Job 28: Compress, as it is, only works out a path: nothing is written. */
    @Test
    public void compressWritesNothing() throws Exception {
        p.put("cz/c.txt", "c".getBytes("UTF-8"));
        Object browser = FileSteps.openBrowser(p, "e/cz/");
        FileSteps.select(p, "c.txt");
        p.menu('2', '5'); // Management > Compress
        // No dialog opens: the browser stays on top and the folder still holds only c.txt.
        assertEquals(browser, p.top());
        assertEquals(Arrays.asList("c.txt"), Arrays.asList(new File(p.card, "cz").list()));
    }
}
