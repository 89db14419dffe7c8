package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** File browser's Management, Setup and Edit rows: files written, renamed, moved, paths set. */
public class FileManageTest {
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        Phone.home(FileManageTest.class);
        p = Phone.startAtMainMenu();
    }

    @Before
    public void fromTheMainMenu() {
        FileSteps.home(p);
    }

    /** Job 21: New makes an empty file and opens it in the editor; As Folder makes a folder. */
    @Test
    public void newMakesAFileForTheEditorOrAFolder() throws Exception {
        new File(p.card, "new").mkdirs();
        Object browser = FileSteps.openBrowser(p, "e/new/");
        // Menu rows by digit: '2' is Management, '1' its New row.
        p.menu('2', '1'); // Management > New
        p.waitTop("NewFileDialog");
        p.key(Phone.FIRE);
        ScreenKeys.type(p, "note.txt");
        p.key(Phone.SOFT_LEFT); // New
        Object editor = p.waitTop("TextEditor");
        assertEquals("e/new/note.txt", p.get(editor, "filePath"));
        // A new file has zero bytes.
        assertArrayEquals(new byte[0], Phone.read(new File(p.card, "new/note.txt")));

        FileSteps.home(p);
        FileSteps.openBrowser(p, "e/new/");
        p.menu('2', '1');
        p.waitTop("NewFileDialog");
        p.key(Phone.FIRE);
        ScreenKeys.type(p, "letters");
        // DOWN moves to the As Folder option and FIRE turns it on.
        p.keys(Phone.DOWN, Phone.FIRE); // As Folder
        p.key(Phone.SOFT_LEFT);
        // The browser from the first open is still the one shown, so the browser instance is
        // reused across opens.
        p.waitFor("the new folder's row", () -> FileSteps.rows(p, browser).contains("letters/"));
        assertTrue(new File(p.card, "new/letters").isDirectory());
    }

    /** Job 22: Delete, after Yes, removes the file, its row and its reading history. */
    @Test
    public void deleteRemovesTheFileAndItsHistory() throws Exception {
        p.put("del/gone.txt", "Read once.\n".getBytes("UTF-8"));
        FileSteps.openBrowser(p, "e/del/");
        FileSteps.select(p, "gone.txt");
        p.key(Phone.FIRE);
        p.waitTop("TextReaderScreen");
        FileSteps.home(p);
        Object store = p.call("BookmarkStore", "getInstance");
        // Opening the file once is enough to give it a history record.
        assertTrue(p.call(store, "find", "e/del/gone.txt") != null);

        Object browser = FileSteps.openBrowser(p, "e/del/");
        FileSteps.select(p, "gone.txt");
        p.menu('2', '2'); // Management > Delete
        p.waitTop("ConfirmDialog");
        p.key(Phone.SOFT_LEFT); // Yes
        p.waitFor("the row to go", () -> !FileSteps.rows(p, browser).contains("gone.txt"));
        assertFalse(new File(p.card, "del/gone.txt").exists());
        assertNull(p.call(store, "find", "e/del/gone.txt"));
    }

    /** Job 23: Rename gives the file the name typed. */
    @Test
    public void renameGivesTheFileTheNameTyped() throws Exception {
        p.put("ren/old.txt", "Kept text".getBytes("UTF-8"));
        Object browser = FileSteps.openBrowser(p, "e/ren/");
        FileSteps.select(p, "old.txt");
        p.menu('2', '3'); // Management > Rename
        p.waitTop("InputPage");
        p.key(Phone.FIRE);
        ScreenKeys.type(p, "new.txt");
        p.key(Phone.SOFT_LEFT); // OK
        p.waitFor("the new name's row", () -> FileSteps.rows(p, browser).contains("new.txt"));
        assertFalse(new File(p.card, "ren/old.txt").exists());
        assertEquals("Kept text", new String(Phone.read(new File(p.card, "ren/new.txt")), "UTF-8"));
    }

    /** Job 24: Copy and Cut, then Paste in another folder; Paste never overwrites. */
    @Test
    public void copyAndCutPasteIntoAnotherFolder() throws Exception {
        p.put("cp/a.txt", "Copied".getBytes("UTF-8"));
        p.put("cp/b.txt", "Moved".getBytes("UTF-8"));
        p.put("cp/to/b.txt", "Older".getBytes("UTF-8"));
        Object browser = FileSteps.openBrowser(p, "e/cp/");
        FileSteps.select(p, "a.txt");
        // Under Management, 6 is Copy, 7 is Cut and 8 is Paste.
        p.menu('2', '6'); // Copy
        FileSteps.select(p, "to/");
        p.key(Phone.FIRE);
        p.menu('2', '8'); // Paste
        // The browser now lists cp/to/, where the copy landed.
        p.waitFor("the copy's row", () -> FileSteps.rows(p, browser).contains("a.txt"));
        assertEquals("Copied", new String(Phone.read(new File(p.card, "cp/to/a.txt")), "UTF-8"));
        assertTrue(new File(p.card, "cp/a.txt").exists());

        p.key('0');
        FileSteps.select(p, "b.txt");
        // With no label to match, the row can only be reached by its digit.
        p.menu('2', '7'); // Cut (its label is empty)
        FileSteps.select(p, "to/");
        p.key(Phone.FIRE);
        p.menu('2', '8');
        // Paste is refused because b.txt already exists, and the older file keeps its content.
        FileSteps.message(p); // can't create file: b.txt is there already
        assertEquals("Older", new String(Phone.read(new File(p.card, "cp/to/b.txt")), "UTF-8"));
        // After the message is dismissed, the cut file is still held: Paste works again without a
        // new Cut.
        p.key(Phone.SOFT_RIGHT);
        new File(p.card, "cp/to/b.txt").delete();
        p.menu('2', '8');
        // Cut moves the file, so the source goes once Paste succeeds.
        p.waitFor("the source to go", () -> !new File(p.card, "cp/b.txt").exists());
        assertEquals("Moved", new String(Phone.read(new File(p.card, "cp/to/b.txt")), "UTF-8"));
    }

    /** Job 29: File Info shows path and size, and refuses the book open in the reader. */
    @Test
    public void fileInfoShowsPathAndSizeOrThatTheFileIsInUse() throws Exception {
        // 2048 zero bytes show as "2.0K" (2048 / 1024 = 2.0).
        p.put("info/i.txt", new byte[2048]);
        FileSteps.openBrowser(p, "e/info/");
        FileSteps.select(p, "i.txt");
        p.menu('2', '9'); // Management > File Info
        assertEquals("e/info/i.txt\nSize: 2.0K", FileSteps.message(p));
        p.key(Phone.SOFT_RIGHT);
        p.key(Phone.FIRE);
        p.waitTop("TextReaderScreen");
        // The reader's Open returns to the browser while the book stays open in the reader.
        p.menu('1'); // the reader's Open
        p.waitTop("FileBrowser");
        FileSteps.select(p, "i.txt");
        p.menu('2', '9');
        // The message is localized, so it is compared through p.label.
        assertEquals(p.label("file in use!"), FileSteps.message(p));
    }

    /** Job 30: Setup > System / Music / Download Path take the selected folder. */
    @Test
    public void setupRowsSetTheFolders() throws Exception {
        new File(p.card, "paths/sys").mkdirs();
        FileSteps.openBrowser(p, "e/paths/");
        FileSteps.select(p, "sys/");
        String[] fields = {"rootPath", "musicPath", "downloadPath"};
        for (int i = 0; i < 3; i++) {
            // Setup rows 1, 2 and 3 set rootPath, musicPath and downloadPath, in the order of
            // fields.
            p.menu('3', (char) ('1' + i));
            assertTrue(FileSteps.message(p).endsWith(": e/paths/sys/"));
            assertEquals("e/paths/sys/", p.get("AppConfig", fields[i]));
            // Each message must be dismissed before the next menu row is used.
            p.key(Phone.SOFT_RIGHT);
        }
    }

    /** Job 31: Edit opens the selected file in the editor with its text. */
    @Test
    public void editOpensTheFileInTheEditor() throws Exception {
        // The text is all ASCII, so its GBK bytes equal its UTF-8 bytes and the check does not
        // depend on which encoding is picked.
        p.put("edit/e.txt", "Text to edit".getBytes("GBK"));
        FileSteps.openBrowser(p, "e/edit/");
        FileSteps.select(p, "e.txt");
        p.menu('4'); // Edit
        Object editor = p.waitTop("TextEditor");
        p.waitFor("the text", () -> p.get(editor, "text").toString().startsWith("Text to edit"));
    }
}
