package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The text reader's marks and moves: bookmarks, jump to a percentage, search. */
public class ReaderMarkTest {
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        Phone.home(ReaderMarkTest.class);
        p = Phone.startAtMainMenu();
        p.put("book.txt", ReaderBook.rows(300).getBytes("GBK"));
    }

    @Before
    public void home() {
        ReaderBook.home(p);
    }

    /** D37: Bookmark, Add keeps the page; Management lists it and jumps there; Farest; kept after a restart; Delete. */
    @Test
    public void bookmarks() throws Exception {
        Object reader = ReaderBook.open(p, "book.txt");
        p.keys(Phone.RIGHT, Phone.RIGHT);
        String marked = ReaderBook.top(p, reader);
        p.menu('2', '1'); // Bookmark, Add
        p.key(Phone.SOFT_RIGHT);
        p.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        String farthest = ReaderBook.top(p, reader);
        p.menu('2', '2'); // Bookmark, Management
        p.waitTop("BookmarkScreen");
        p.key(Phone.FIRE);
        ReaderBook.waitRow(p, reader, marked);
        p.menu('2', '3'); // Bookmark, Farest
        ReaderBook.waitRow(p, reader, farthest);
        p.key(Phone.SOFT_RIGHT);
        p = p.restart();
        ReaderBook.open(p, "book.txt");
        p.menu('2', '2');
        Object list = p.waitTop("BookmarkScreen");
        assertTrue(p.text(list).contains(marked));
        p.menu('2'); // Delete
        p.waitFor("the list without it", () -> !p.text(list).contains(marked));
        p.key(Phone.SOFT_RIGHT);
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
    }

    /** D38: Edit, Jump to 50 (percent) shows the middle of the book. */
    @Test
    public void jumpsToAPercentage() throws Exception {
        byte[] book = ReaderBook.rows(300).getBytes("GBK");
        int row = new String(book, 0, book.length / 2, "GBK").split("\n").length; // the row at 50%
        Object reader = ReaderBook.open(p, "book.txt");
        p.menu('5', '1'); // Edit, Jump
        p.waitTop("JumpDialog");
        p.key(Phone.FIRE);
        ScreenKeys.type(p, "50");
        p.key(Phone.SOFT_LEFT); // Jump
        p.waitFor("the middle", () -> ReaderBook.row(p, reader, 1).startsWith("第" + (row + 1) + "行"));
        p.waitFor("the percent", () -> ((String) p.get(reader, "rightLabel")).startsWith("50."));
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
    }

    /** D39: Edit, Search finds the words and shows them on top; Search again finds the next; words the book's encoding lacks are not found. */
    @Test
    public void searches() throws Exception {
        p.put("find.txt", ReaderBook.rows(200).getBytes("GBK"));
        Object reader = ReaderBook.open(p, "find.txt");
        p.menu('5', '2'); // Edit, Search
        p.waitTop("SearchPage");
        p.key(Phone.FIRE);
        ScreenKeys.type(p, "\u0e01"); // Thai, not in GBK
        p.key(Phone.SOFT_LEFT); // Search
        assertEquals("Not Found", ScreenKeys.message(p));
        p.waitTop("SearchPage");
        p.key(Phone.FIRE);
        ScreenKeys.type(p, "Row 12");
        p.key(Phone.SOFT_LEFT); // Search
        ReaderBook.waitRow(p, reader, "Row 12");
        p.key(Phone.SOFT_LEFT); // Search again
        ReaderBook.waitRow(p, reader, "Row 120");
        p.key(Phone.SOFT_RIGHT); // Close
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
    }

    /** D39: on the Search page, 百度一下 searches the words on the web; Close comes back to the book. */
    @Test
    public void searchesTheWeb() throws Exception {
        ReaderBook.open(p, "book.txt");
        p.menu('5', '2'); // Edit, Search
        Object page = p.waitTop("SearchPage");
        p.key(Phone.FIRE);
        ScreenKeys.type(p, "天地玄黄");
        while (!p.call(page, "getFocusedItem").getClass().getSimpleName().equals("ButtonCommand")) {
            p.key(Phone.DOWN);
        }
        p.key(Phone.FIRE); // 百度一下
        p.waitFor("the search page", () -> p.popups().stream().anyMatch(
                popup -> popup.getClass().getSimpleName().equals("BrowserRequest") && p.text(popup).contains("word: 天地玄黄")));
        // The first page of a session brings the daily notice over it (its own request): Close both.
        for (int i = 0; i < 20 && !p.top().getClass().getSimpleName().equals("NoticeScreen"); i++) {
            p.idle();
        }
        for (int i = 0; i < 5 && !p.top().getClass().getSimpleName().equals("TextReaderScreen"); i++) {
            p.key(Phone.SOFT_RIGHT);
        }
        p.waitTop("TextReaderScreen");
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
    }
}
