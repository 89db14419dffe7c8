package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The archive contents screen (ZipRequest), which no menu reaches: created as the file browser's
 * branch for a .zip creates it, it lists the entries of the archive and the time the listing took.
 */
public class ZipRequestTest {

    @Test
    public void listsTheEntriesOfAnArchiveAndTheTimeItTook() throws Exception {
        Phone.home(ZipRequestTest.class);
        Phone p = Phone.startAtMainMenu();
        // Each entry's content is its own name; only the names are listed.
        p.put("books.zip", FileSteps.zip(null, "第一章.txt", "第一章.txt", "images/cover.png", "images/cover.png"));
        Object list = p.make("ZipRequest", "e/books.zip");
        // No menu reaches this screen, so it is opened as a popup directly.
        p.call(p.canvas(), "openPopup", list);
        // The time line comes after the entries, so waiting for it waits for the whole listing.
        p.waitFor("the entries", () -> p.text(list).contains("time = "));
        assertTrue(p.text(list).matches("第一章.txt\nimages/cover.png\n----------\ntime = \\d+\n"));
        p.key(Phone.SOFT_RIGHT); // Close
        p.waitTop("MainMenu");
    }
}
