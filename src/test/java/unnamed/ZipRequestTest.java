package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : new String[] {"第一章.txt", "images/cover.png"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes("UTF-8"));
            }
        }
        p.put("books.zip", zip.toByteArray());
        Object list = p.make("ZipRequest", "e/books.zip");
        p.call(p.canvas(), "openPopup", list);
        p.waitFor("the entries", () -> p.text(list).contains("time = "));
        assertTrue(p.text(list).matches("第一章.txt\nimages/cover.png\n----------\ntime = \\d+\n"));
        p.key(Phone.SOFT_RIGHT); // Close
        p.waitTop("MainMenu");
    }
}
