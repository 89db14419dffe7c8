package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sharing the reading status, and the saying editor's delete and restore (its Save is in the home
 * screen's tests). The share post goes to an https address, which the program's loader refuses by
 * design: the test checks the status text the share screen builds and the account it keeps. The
 * first test runs first: the daily notice comes after the first network request of a run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShareTest {
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        Phone.home(ShareTest.class);
        p = Phone.startAtMainMenu();
    }

    /**
     * Opens the card, selects book.txt and picks Share from its menu; the caller must close what
     * this opens.
     */
    private static Object shareTheBook() {
        ScreenKeys.select(p, ScreenKeys.openCard(p), "book.txt");
        p.key(Phone.SOFT_LEFT);
        p.key('5'); // Share to Twitter
        return p.waitTop("ShareMessage");
    }

    private static String field(Object screen, String name) {
        return (String) p.get(p.get(screen, name), "value");
    }

    private static void closeTheShareAndTheFiles() {
        p.key(Phone.SOFT_RIGHT); // Close
        p.key(Phone.SOFT_LEFT);
        p.key('6'); // Close the file browser
        p.waitTop("MainMenu");
    }

    @After
    public void home() {
        ScreenKeys.home(p);
    }

    @Test
    public void a_sharesTheReadingStatusAndKeepsTheAccount() throws Exception {
        p.put("book.txt", "x".getBytes("GBK"));
        Object share = shareTheBook();
        // The status text is the label, a space and the file name.
        assertEquals(p.label("I'm ready to read") + " book.txt", field(share, "contentField"));
        ScreenKeys.fill(p, share, "InputField", "reader");
        p.key(Phone.SOFT_LEFT); // Post: refused (https), nothing to see
        // The post does not end within the key press, so the test waits for the request to clear
        // before looking for the notice.
        p.waitFor("the post to end", () -> p.get(share, "currentRequest") == null);
        p.waitTop("NoticeScreen"); // the first request of the run is followed by the daily notice
        p.key(Phone.SOFT_RIGHT);
        // Kept so the wait below can tell that the soft key got a new command once the second post
        // ended.
        Object post = p.get(share, "leftCommand");
        p.key(Phone.SOFT_LEFT); // Post again: refused again, and Post is back on the soft key
        p.waitFor("the post to end", () -> p.get(share, "currentRequest") == null
                && p.get(share, "leftCommand") != post && p.get(share, "leftMenu") == null);
        closeTheShareAndTheFiles();
        // The account typed before the first post is still filled in when the share screen opens
        // again.
        assertEquals("reader", field(shareTheBook(), "usernameField"));
        closeTheShareAndTheFiles();
    }

    @Test
    public void b_anEmptySayingDeletesTheSayingsAndRestoreBringsTheDefaultsBack() throws Exception {
        ScreenKeys.select(p, p.screen(), "dictum");
        p.key(Phone.FIRE);
        // An empty saying, saved, removes the sayings.
        ScreenKeys.fill(p, p.waitTop("MottoEditScreen"), "InputField", "");
        p.key(Phone.SOFT_LEFT); // Save
        assertEquals("Success!", ScreenKeys.message(p));
        p.key(Phone.SOFT_RIGHT); // Close
        p.waitTop("MainMenu");
        assertNull(p.get("MainMenu", "dictumText")); // the row shows the time only

        ScreenKeys.select(p, p.screen(), "dictum");
        p.key(Phone.FIRE);
        // Restore is reached by moving focus onto its row, then Fire.
        ScreenKeys.focus(p, p.waitTop("MottoEditScreen"), "恢复默认名言");
        p.key(Phone.FIRE);
        assertEquals("Success!", ScreenKeys.message(p));
        p.key(Phone.SOFT_RIGHT); // Close
        p.waitTop("MainMenu");
        assertNotNull(p.get("MainMenu", "dictumText")); // one of the default sayings
    }
}
