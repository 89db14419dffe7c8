package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Start, open a book from the memory card, page it, exit. */
public class StartTest {

    @Test
    public void opensABookFromTheCardAndPagesIt() throws Exception {
        Phone.home(StartTest.class);
        StringBuilder book = new StringBuilder();
        for (int i = 1; i <= 300; i++) {
            book.append("第").append(i).append("章 天地玄黄，宇宙洪荒。\n");
        }
        Phone p = Phone.startAtMainMenu();
        p.put("book.txt", book.toString().getBytes("GBK"));

        p.key(Phone.SOFT_LEFT);
        p.key('1'); // Open
        Object browser = p.waitTop("FileBrowser");
        assertTrue(p.text(browser).contains("e/"));
        p.keys(Phone.DOWN, Phone.FIRE); // e/
        p.waitFor("the card's files", () -> p.text(p.top()).contains("book.txt"));
        p.keys(Phone.DOWN, Phone.FIRE); // book.txt
        Object reader = p.waitTop("TextReaderScreen");
        p.waitFor("the text", () -> ((Vector<?>) p.get(reader, "lines")).size() > 10);
        assertEquals("第1章 天地玄黄，宇宙洪荒。", ((String) p.get(((Vector<?>) p.get(reader, "lines")).get(0), "text")).trim());

        int before = (Integer) p.get(reader, "scrollOffset");
        p.key(Phone.RIGHT);
        p.waitFor("the next page", () -> (Integer) p.get(reader, "scrollOffset") > before);

        // Exit saves the reading history; the next start lists the book on the main menu.
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
        Phone again = p.restart();
        assertTrue(again.text(again.screen()).contains("book.txt"));
    }
}
