/*
 * Drives the home screen's rows through one emulated phone held in the static field p. Most tests
 * pick a main-menu row by its path with the arrow keys and Fire, wait for the screen that opens,
 * then check page text, AppConfig fields or folders on the card. Setup sets an SMSC property
 * before the phone starts and quiets the hourly notice. After each test, clearAll brings back a
 * new main menu. The theme test restarts the phone and replaces p, so any later test runs on the
 * restarted phone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.jar.Attributes;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletSystemProperties;

/** The home screen's rows (main menu), and the Feedback menu entry. */
public class HomeTest {
    /**
     * Not final: the theme test puts the restarted phone here, and later tests use it.
     */
    static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        Phone.home(HomeTest.class);
        // a China Mobile SIM: its message centre number starts with 13800
        MIDletSystemProperties.setProperty("wireless.messaging.sms.smsc", "+8613800100500");
        p = Phone.startAtMainMenu();
        // Runs after the start because it sets fields in the running program.
        HomeSteps.quietNotice(p);
    }

    /** Back to a freshly built main menu, as closing a page leaves it. */
    @After
    public void home() {
        // Drops whatever screens or popups a test left open; waitTop then polls until the main
        // menu is on top.
        p.call(p.canvas(), "clearAll");
        p.waitTop("MainMenu");
    }

    @Test
    public void statisticsRowRegistersAndShowsTheServersReply() {
        assertTrue((Boolean) p.get("DeviceInfo", "chinaSmsc"));
        HomeSteps.chooseRow(p, "AnyviewID");
        Object page = p.waitTop("FeedbackPage");
        p.key(Phone.SOFT_LEFT); // OK
        // The reply comes from the server after the key press, so the page text is polled rather
        // than read once.
        p.waitFor("the server's reply", () -> p.text(page).contains("统计成功，谢谢参与！"));
        assertEquals((byte) 1, p.get("AppConfig", "pageTurnMode")); // registered
        p.key(Phone.SOFT_RIGHT); // Close
        p.waitTop("MainMenu");
        // Once registered, the statistics row is gone, so looking it up by path gives null.
        assertNull(HomeSteps.row(p, "AnyviewID"));
    }

    @Test
    public void recentBooksAreListedWithTheirPlaceAndReopenThere() throws Exception {
        StringBuilder book = new StringBuilder();
        for (int i = 1; i <= 300; i++) {
            book.append("line ").append(i).append('\n');
        }
        p.put("recent.txt", book.toString().getBytes("GBK"));
        int place = book.indexOf("line 150\n");
        // The history entry is built and saved by hand, so the book never has to be read through
        // to get there.
        Object info = p.make("BookInfo", "e/recent.txt", (long) book.length(), 1);
        p.call(info, "setLastPage", place);
        p.call(p.call("BookmarkStore", "getInstance"), "save", info);
        p.call(p.screen(), "onInit"); // the list is rebuilt whenever the main menu comes back

        Object row = HomeSteps.row(p, "e/recent.txt");
        assertEquals("recent.txt", p.get(row, "title"));
        // The subtitle is the place as a whole percent of the length, with integer division. The
        // length is 63 + 720 + 201 * 9 = 2592, so 1233 * 100 / 2592 = 47 and the row shows "47%".
        assertEquals(place * 100 / book.length() + "%", p.get(row, "subtitle"));
        HomeSteps.choose(p, p.screen(), row);
        Object reader = p.waitTop("TextReaderScreen");
        p.waitFor("the text", () -> ((Vector<?>) p.get(reader, "lines")).size() > 10);
        int index = (Integer) p.call(reader, "currentLineIndex");
        assertEquals("line 150", ((String) p.get(((Vector<?>) p.get(reader, "lines")).get(index), "text")).trim());
        p.key(Phone.SOFT_RIGHT);
    }

    @Test
    public void helpRowOpensTheReadme() {
        HomeSteps.chooseRow(p, p.label("get help"));
        Object page = p.waitTop("BrowserRequest");
        p.waitFor("the help page", () -> p.text(page).contains("本程序可以阅读手机中的 TXT、UMD、PDB 电子书"));
    }

    @Test
    public void autoSetupCreatesTheProgramsFoldersOnTheCard() {
        // Read once, so the check that the row is gone compares against the same label.
        String autoSetup = p.label("Auto Setup");
        HomeSteps.chooseRow(p, autoSetup);
        // Polled until rootPath shows the new folder; downloadPath and the four folders on the
        // card are checked after that.
        p.waitFor("the folders", () -> "e/Anyview/".equals(p.get("AppConfig", "rootPath")));
        assertEquals("e/Anyview/download/", p.get("AppConfig", "downloadPath"));
        for (String folder : new String[] {"font", "theme", "lrc", "download"}) {
            assertTrue(folder, new java.io.File(p.card, "Anyview/" + folder).isDirectory());
        }
        p.waitFor("the row to go", () -> HomeSteps.row(p, autoSetup) == null);
    }

    @Test
    public void onlineRowOpensTheNovelPageAndItsLinks() {
        HomeSteps.chooseRow(p, p.label("Search"));
        Object page = p.waitTop("BrowserRequest");
        p.waitFor("the novel page", () -> p.text(page).contains("三国演义"));
        // Fire with the page just loaded follows its first link.
        p.key(Phone.FIRE); // the first link, the library's index on the web
        p.waitFor("the library", () -> p.text(p.top()).contains("古典名著"));
    }

    @Test
    public void changeThemeRowSwitchesTheColoursAndTheChoiceIsKept() {
        Object before = p.get("AppConfig", "themeName");
        int background = (Integer) p.get("ConfigLoader", "backgroundColor");
        HomeSteps.chooseRow(p, p.label("Change Theme"));
        Object after = p.get("AppConfig", "themeName");
        assertNotEquals(before, after);
        assertNotEquals(background, p.get("ConfigLoader", "backgroundColor"));
        // The theme must survive a restart, so the value is read from the new phone. That phone
        // needs its hourly notice quieted again.
        p = p.restart();
        HomeSteps.quietNotice(p);
        assertEquals(after, p.get("AppConfig", "themeName"));
    }

    @Test
    public void mottoRowEditsTheSaying() {
        HomeSteps.chooseRow(p, "dictum");
        p.waitTop("MottoEditScreen");
        p.key(Phone.FIRE); // the text field
        ScreenKeys.type(p, "读书破万卷");
        p.key(Phone.SOFT_LEFT); // Save
        p.waitTop("Notification"); // "Success!"
        p.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT); // dismiss it, Close
        p.waitTop("MainMenu");
        // The saved saying becomes the start of the row's subtitle, followed by CRLF.
        assertTrue(((String) p.get(HomeSteps.row(p, "dictum"), "subtitle")).startsWith("读书破万卷\r\n"));
    }

    @Test
    public void feedbackMenuEntryOpensTheFeedbackForm() {
        p.keys(Phone.SOFT_LEFT, '6'); // Menu, Feedback
        Object page = p.waitTop("BrowserRequest");
        p.waitFor("the feedback page", () -> p.text(page).contains("欢迎提出意见和建议"));
    }

    /**
     * A tap on the credits line, which cannot be selected, clears the selection; Fire then does
     * nothing, and the keys go on working.
     */
    @Test
    public void fireWithNoRowSelectedDoesNothing() {
        Object menu = p.screen();
        Object credits = ((Vector<?>) p.get(menu, "items")).lastElement();
        int view = (Integer) p.get(menu, "viewHeight");
        int top = (Short) p.get(credits, "offset");
        int height = (Short) p.get(credits, "height");
        // Each poll that finds the credits line below the view presses Down once, so the menu
        // scrolls until the line's bottom is in view.
        p.waitFor("the credits line in view", () -> {
            boolean shown = top + height <= (Integer) p.get(menu, "scrollY") + view;
            if (!shown) {
                p.key(Phone.DOWN);
            }
            return shown;
        });
        int title = (Integer) p.call(menu, "getTitleBarHeight");
        // Taps the middle of the credits line on screen: title bar + row top - scroll + half
        // height. For example, 30 + 400 - 250 + 20 = 200.
        p.tap(20, title + top - (Integer) p.get(menu, "scrollY") + height / 2);
        assertEquals(-1, p.get(menu, "selectedIndex"));
        p.key(Phone.FIRE);
        assertEquals(-1, p.get(menu, "selectedIndex"));
        assertEquals(menu, p.top());
        p.key(Phone.SOFT_LEFT); // the keys still work: the menu opens
        // Exactly one popup, the menu, shows that key handling survived the cleared selection.
        assertEquals(1, p.popups().size());
    }

    /**
     * A new canvas size, in one dimension or both (the phone reports it), lays the main menu out
     * again: the view takes the new height, and every row is measured and stacked for the new width
     * as a list built at that size is.
     */
    @Test
    public void mainMenuFollowsANewCanvasSize() {
        Object menu = p.screen();
        int width = (Integer) p.get("Navigator", "canvasWidth");
        int height = (Integer) p.get("Navigator", "canvasHeight");
        int bars = (Integer) p.call(menu, "getTitleBarHeight") + (Integer) p.call(menu, "getFooterHeight");
        try {
            p.call(p.canvas(), "sizeChanged", width, height - 40);
            // The view height is the canvas height less both bars. For example, 320 - 40 - 50 =
            // 230.
            assertEquals(height - 40 - bars, p.get(menu, "viewHeight"));

            p.call(p.canvas(), "sizeChanged", width - 60, height);
            // This is the layout after the resize. onInit then rebuilds the list at the same size,
            // and both must match.
            String laidOut = rows(menu);
            p.call(menu, "onInit"); // builds the list again, at the new size
            assertEquals(rows(menu), laidOut);
        } finally {
            // Restores the first size even on failure, so later tests see the normal canvas.
            p.call(p.canvas(), "sizeChanged", width, height);
        }
    }

    /** Each row's offset and height, and the list's height. */
    private static String rows(Object list) {
        StringBuilder rows = new StringBuilder();
        for (Object row : (Vector<?>) p.get(list, "items")) {
            rows.append(p.get(row, "offset")).append('+').append(p.get(row, "height")).append(' ');
        }
        // For example "0+40 40+40 = 80": each row's offset and height, then the list's total.
        return rows.append("= ").append(p.get(list, "contentHeight")).toString();
    }

    @Test
    public void creditsLineComesFromTheJadOrTheDefault() throws Exception {
        Vector<?> items = (Vector<?>) p.get(p.screen(), "items");
        Object credits = items.lastElement();
        assertFalse((Boolean) p.get(credits, "selectable"));
        assertNull(p.get(credits, "path"));
        assertFalse(((String) p.get(credits, "subtitle")).trim().isEmpty());

        // MIDletBridge holds the emulator in a private static field; reflection reaches it to edit
        // the JAD's attributes.
        java.lang.reflect.Field emulator = MIDletBridge.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        Attributes jad = ((java.util.jar.Manifest) p.get(emulator.get(null), "jad")).getMainAttributes();
        jad.putValue("thx", "004F004B"); // the JAD names its own credits, as hex UTF-16
        try {
            p.call(p.screen(), "onInit");
            items = (Vector<?>) p.get(p.screen(), "items");
            // After the rebuild, the credits subtitle must be the JAD's value, which the test
            // expects to read "OK".
            assertEquals("OK", p.get(items.lastElement(), "subtitle"));
        } finally {
            // Removed in finally, so later rebuilds fall back to the default credits.
            jad.remove(new Attributes.Name("thx"));
        }
    }
}
