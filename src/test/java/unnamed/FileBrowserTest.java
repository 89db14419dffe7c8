package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** File browser: browsing the card, opening each type, forced encodings, sharing, the picker modes. */
public class FileBrowserTest {
    private static Phone p;

    @Before
    public void fromTheMainMenu() {
        FileSteps.home(p);
    }

    @BeforeClass
    public static void start() throws Exception {
        Phone.home(FileBrowserTest.class);
        p = Phone.startAtMainMenu();
    }

    /** Job 18: roots, folders before files, 0 and ".." go up; the browser reopens in the last folder. */
    @Test
    public void browsesTheCardAndComesBackToTheLastFolder() throws Exception {
        p.put("books/novel.txt", "A novel.\n".getBytes("UTF-8"));
        new File(p.card, "books/old").mkdirs();
        Object browser = FileSteps.openBrowser(p, "e/");
        assertTrue(FileSteps.rows(p, browser).contains("books/"));
        FileSteps.select(p, "books/");
        p.key(Phone.FIRE);
        p.waitFor("the books folder", () -> "e/books/".equals(p.get(browser, "currentPath")));
        // ".." always comes first. Folders come before files, so "old/" sorts ahead of
        // "novel.txt".
        assertEquals(Arrays.asList("..", "old/", "novel.txt"), FileSteps.rows(p, browser));
        // The '0' key goes up one folder, the same as choosing "..".
        p.key('0');
        p.waitFor("the card again", () -> "e/".equals(p.get(browser, "currentPath")));
        // ".." from the card root leads above it, to the list of roots, where the card shows as
        // "e/".
        FileSteps.select(p, "..");
        p.key(Phone.FIRE);
        p.waitFor("the roots", () -> FileSteps.rows(p, browser).contains("e/"));

        FileSteps.select(p, "e/");
        p.key(Phone.FIRE);
        FileSteps.select(p, "books/");
        p.key(Phone.FIRE);
        FileSteps.select(p, "novel.txt");
        p.key(Phone.FIRE);
        p.waitTop("TextReaderScreen");
        // Opening a file records its folder. That folder is where the browser reopens.
        assertEquals("e/books/", p.get("AppConfig", "lastOpenDir"));
        FileSteps.home(p);
        // Clearing the kept instance makes the next Open build a new browser, which can only find
        // the folder through lastOpenDir.
        p.set("FileBrowser", "instance", null); // as after a restart: the browser is made anew
        p.key(Phone.SOFT_LEFT);
        p.key('1');
        Object again = p.waitTop("FileBrowser");
        p.waitFor("the last folder", () -> FileSteps.rows(p, again).contains("novel.txt"));
    }

    /** Job 19 (and 18's icons): each type has its icon and opens in its own viewer, which shows the file. */
    @Test
    public void opensEachTypeInItsViewer() throws Exception {
        p.put("types/a.png", ViewerSamples.png(4, 4, 0xFF0000));
        p.put("types/b.htm", "<html><body>Hello page</body></html>".getBytes("UTF-8"));
        p.put("types/c.umd", FileSteps.umd("Umd book text"));
        // The text is padded with zero bytes to 1024 GBK bytes.
        p.put("types/d.pdb", ViewerSamples.pdb(Arrays.copyOf("Pdb book text".getBytes("GBK"), 1024), 1024, false));
        p.put("types/e.log", "Log text".getBytes("UTF-8"));
        // Each case holds the file name, the viewer screen on top, the text it must show (null for
        // the image) and the FileBrowser icon field (null when the icon is not checked).
        String[][] cases = {{"a.png", "ImageRequest", null, "imageIcon"},
            {"b.htm", "BrowserRequest", "Hello page", "htmlIcon"}, {"c.umd", "UmdReader", "Umd book text", "umdIcon"},
            {"d.pdb", "PdbViewer", "Pdb book text", "pdbIcon"}, {"e.log", "TextReaderScreen", "Log text", null}};
        for (String[] c : cases) {
            // Reopened each round because home() closes the viewer and the browser with it.
            Object browser = FileSteps.openBrowser(p, "e/types/");
            FileSteps.select(p, c[0]);
            if (c[3] != null) {
                Object row = FileSteps.selectedItem(p, browser);
                assertEquals(c[0] + "'s icon", p.get("FileBrowser", c[3]), p.get(row, "icon"));
            }
            p.key(Phone.FIRE);
            Object viewer = p.waitTop(c[1]);
            if (c[2] == null) {
                p.waitFor("the image", () -> p.get(viewer, "image") != null);
            } else if (c[1].equals("BrowserRequest")) {
                p.waitFor("the page", () -> p.text(viewer).contains(c[2]));
            } else {
                p.waitFor(c[0] + "'s text", () -> FileSteps.pageText(p, viewer).contains(c[2]));
            }
            FileSteps.home(p);
        }
    }

    /** Job 19: a book gone from the card since the folder was listed is refused with a message. */
    @Test
    public void aBookGoneSinceTheListingIsRefused() throws Exception {
        File book = p.put("gone/g.umd", FileSteps.umd("Umd book text"));
        FileSteps.openBrowser(p, "e/gone/");
        FileSteps.select(p, "g.umd");
        // Deleted after the folder is listed and selected, so the row is still there when FIRE
        // opens it.
        assertTrue(book.delete());
        p.key(Phone.FIRE);
        assertEquals("invalid umd file!", FileSteps.message(p));
    }

    /** Job 20: Open > UNICODE reads a BOM-less UTF-16 file the auto choice garbles, from its start. */
    @Test
    public void forcedEncodingReadsTheTextAgainFromTheStart() throws Exception {
        // UTF-16LE with no BOM, so only the forced encoding reads it right.
        p.put("enc/u.txt", "天地玄黄，宇宙洪荒。\n".getBytes("UTF-16LE"));
        FileSteps.openBrowser(p, "e/enc/");
        FileSteps.select(p, "u.txt");
        p.key(Phone.FIRE);
        Object auto = p.waitTop("TextReaderScreen");
        p.waitFor("the text", () -> FileSteps.pageText(p, auto).length() > 1);
        assertFalse(FileSteps.pageText(p, auto).contains("天地玄黄"));
        // Leaving the reader records the book in the history. The store lookup below checks for
        // that record.
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
        assertNotNull(p.call(p.call("BookmarkStore", "getInstance"), "find", "e/enc/u.txt"));

        FileSteps.openBrowser(p, "e/enc/");
        FileSteps.select(p, "u.txt");
        p.menu('1', '3'); // Open > UNICODE
        Object reader = p.waitTop("TextReaderScreen");
        p.waitFor("the text read as UTF-16", () -> FileSteps.pageText(p, reader).contains("天地玄黄"));
    }

    /** Job 32: Share to Twitter fills the post with the book and how far it is read (the post is https). */
    @Test
    public void shareFillsThePostWithTheReadingStatus() throws Exception {
        StringBuilder book = new StringBuilder();
        // 200 lines make more than one page, so the page turns below leave a read position between
        // 1% and 99%.
        for (int i = 1; i <= 200; i++) {
            book.append("Line ").append(i).append(" of the shared book.\n");
        }
        p.put("share/s.txt", book.toString().getBytes("UTF-8"));
        FileSteps.openBrowser(p, "e/share/");
        FileSteps.select(p, "s.txt");
        p.key(Phone.FIRE);
        Object reader = p.waitTop("TextReaderScreen");
        p.waitFor("the text", () -> FileSteps.pageText(p, reader).contains("Line 2"));
        p.keys(Phone.RIGHT, Phone.RIGHT);
        FileSteps.home(p);
        FileSteps.openBrowser(p, "e/share/");
        FileSteps.select(p, "s.txt");
        p.menu('5');
        Object post = p.waitTop("ShareMessage");
        String text = (String) p.call(p.get(post, "contentField"), "getText");
        // The label, a space, the name, then a one- or two-digit percentage, with no space before
        // the number.
        assertTrue(text, text.matches(p.label("I'm reading") + " s\\.txt[1-9][0-9]?%"));
    }

    /** Job 33: the menu's last row (Close) closes the browser. */
    @Test
    public void lastMenuRowClosesTheBrowser() {
        FileSteps.openBrowser(p, "e/");
        p.menu('6');
        p.waitTop("MainMenu");
    }

    /** Job 34: the folder picker lists folders only and Setup sets the system path; Select closes. */
    @Test
    public void pickerModesSetTheSystemPathOrClose() throws Exception {
        p.put("pick/f.txt", "f".getBytes("UTF-8"));
        new File(p.card, "pick/sub").mkdirs();
        Object browser = FileSteps.openBrowser(p, "e/pick/");
        FileSteps.home(p);
        p.call("FileBrowser", "setViewMode", (byte) 2); // as MainMenu's System Path row does
        // The same browser object is opened again as a popup, so the mode set just above applies
        // to it.
        p.call(p.canvas(), "openPopup", browser);
        // In this mode files are hidden, so f.txt is not listed.
        p.waitFor("the folders", () -> FileSteps.rows(p, browser).equals(Arrays.asList("..", "sub/")));
        FileSteps.select(p, "sub/");
        p.key(Phone.SOFT_LEFT); // Setup
        assertTrue(FileSteps.message(p).endsWith("e/pick/sub/"));
        assertEquals("e/pick/sub/", p.get("AppConfig", "rootPath"));
        // The first press dismisses the message. The second closes the picker.
        p.key(Phone.SOFT_RIGHT);
        p.key(Phone.SOFT_RIGHT); // Close
        p.waitTop("MainMenu");

        p.call("FileBrowser", "setViewMode", (byte) 4);
        p.call(p.canvas(), "openPopup", browser);
        p.key(Phone.SOFT_LEFT); // Select
        p.waitTop("MainMenu");
        // The mode stays on the kept instance.
        p.set("FileBrowser", "instance", null); // the next Open builds the full menu again
    }
}
