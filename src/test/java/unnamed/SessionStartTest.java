/*
 * Runs start-up checks in name order on one emulated phone that the tests hand on, since a3 and a4
 * replace p with the phone of each restart. The first two tests read the fresh start: the records
 * kept from the jar, the motto row and the first-run page. Later tests change System Setup, then
 * restart to see that the last book reopens at its line and that a password form comes before the
 * program's screens. The last two build screens directly by reflection to check a screen-size
 * fallback and the lock after three wrong passwords.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start-up: the splash's preparations, the first-run page, reopening the last book, the password. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionStartTest {
    /**
     * The phone under test; a3 and a4 swap in the phone of each restart, so later tests run on the
     * newest start.
     */
    static Phone p;

    @BeforeClass
    public static void firstStart() throws Exception {
        Phone.home(SessionStartTest.class);
        // A plain start: a2 expects the first-run page still on top when it runs.
        p = Phone.start();
    }

    @Test
    public void a1_theSplashPreparesTheHomeScreen() {
        Object menu = p.screen();
        assertEquals("Anyview 4.0.10", p.get(menu, "caption"));
        // the jar's pages are kept in records for the help and online rows
        for (String record : new String[] {"readme", "readme_en", "novel", "dictum"}) {
            assertTrue(record, (Boolean) p.call("RecordStoreHelper", "hasRecords", record));
        }
        // the motto row: a saying of the jar's dictum.rc, then today's date
        String motto = (String) p.get(HomeSteps.row(p, "dictum"), "subtitle");
        // The saying is the motto up to its first CRLF, with the date after it; without a CRLF,
        // indexOf gives -1 and substring throws.
        String saying = motto.substring(0, motto.indexOf("\r\n"));
        // Hashtable.contains looks at the values, so the saying must be one of the resource's
        // strings, whatever its key.
        Object sayings = p.get(p.make("StringResources", "/dictum.rc"), "strings");
        assertTrue(saying, ((java.util.Hashtable<?, ?>) sayings).contains(saying));
        Calendar now = Calendar.getInstance();
        // Calendar months count from zero, hence the +1; the month is padded to two digits and the
        // day is not, so 3 March gives "03月3日".
        assertTrue(motto, motto.contains(String.format("%02d月%d日", now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH))));
    }

    @Test
    public void a2_theFirstStartShowsWhatIsNew() {
        Object page = p.top();
        assertEquals("BrowserRequest", page.getClass().getSimpleName());
        // The page fills in after it is shown, so the test waits for its heading before closing
        // it.
        p.waitFor("the page", () -> p.text(page).contains("4.0.10 版更新内容"));
        p.key(Phone.SOFT_RIGHT);
        p.waitFor("the main menu", () -> p.popups().isEmpty());
    }

    @Test
    public void a3_theLastBookReopensAtItsPlace() throws Exception {
        StringBuilder book = new StringBuilder();
        for (int i = 1; i <= 300; i++) {
            book.append("line ").append(i).append('\n');
        }
        p.put("book.txt", book.toString().getBytes("GBK"));
        Object settings = SettingsSteps.openSetup(p, 1, "SettingsScreen"); // System Setup
        HomeSteps.choose(p, settings, p.get(settings, "autoOpenItem")); // Auto Open Last Reader: on
        p.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT); // Return, Close
        p.key(Phone.SOFT_LEFT);
        p.key('1'); // Open
        p.waitTop("FileBrowser");
        // DOWN then FIRE enters the card's folder; the next DOWN and FIRE open the row below "..",
        // which the test takes to be book.txt.
        p.keys(Phone.DOWN, Phone.FIRE); // e/
        p.waitFor("the card's files", () -> p.text(p.top()).contains("book.txt"));
        p.keys(Phone.DOWN, Phone.FIRE);
        Object reader = p.waitTop("TextReaderScreen");
        // Paging is tried only once more than ten lines are laid out.
        p.waitFor("the text", () -> ((Vector<?>) p.get(reader, "lines")).size() > 10);
        p.keys(Phone.RIGHT, Phone.RIGHT);
        String line = topLine(p, reader);
        assertTrue(line, line.startsWith("line ") && !line.equals("line 1"));
        p.key(Phone.SOFT_RIGHT); // back to the main menu
        p.waitTop("MainMenu");

        // With Auto Open on, the restart must come up in the reader with the same top line as
        // before.
        p = p.restart();
        Object again = p.waitTop("TextReaderScreen");
        p.waitFor("the text", () -> ((Vector<?>) p.get(again, "lines")).size() > 10);
        assertEquals(line, topLine(p, again));
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
    }

    @Test
    public void a4_aPasswordGuardsTheStart() throws Exception {
        Object settings = SettingsSteps.openSetup(p, 1, "SettingsScreen"); // System Setup
        HomeSteps.choose(p, settings, p.get(settings, "passwordItem")); // Access Password
        ScreenKeys.type(p, "2468");
        p.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT); // Return, Close
        p.keys(Phone.SOFT_LEFT, '7'); // Menu, Exit
        p.waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != p.midlet);

        // The start runs on its own thread so this one can answer the password form while the
        // start is under way; the array carries the new phone back, and join waits up to 20
        // seconds for it.
        Phone[] next = new Phone[1];
        Thread start = new Thread(() -> next[0] = Phone.start());
        start.start();
        Phone.waitFor("the password form", () -> MIDletBridge.getCurrentMIDlet() != p.midlet
                && p.shown() != null && p.shown().getClass().getSimpleName().equals("PasswordForm"));
        Form form = (Form) p.shown();
        ((TextField) p.get(form, "pwdField")).setString("1357");
        p.command(p.label("OK"));
        // A wrong password keeps the form up and counts down the tries in brackets: "(2)" after
        // one miss of three.
        assertTrue(((StringItem) p.get(form, "resultString")).getText().endsWith("(2)"));
        assertEquals(form, p.shown());
        ((TextField) p.get(form, "pwdField")).setString("2468");
        p.command(p.label("OK"));
        start.join(20000);
        p = next[0];
        assertEquals("Navigator", p.shown().getClass().getSimpleName()); // the program's screens
    }

    @Test
    public void a5_theHomeScreenGetsTheScreenSizeThoughTheSplashWasNeverPainted() {
        Object before = p.screen();
        // With the stored canvas size zeroed, the new menu can only get a positive view height if
        // MainScreen fills the size in itself; it must match the canvas's real width.
        p.set("Navigator", "canvasWidth", 0);
        p.set("Navigator", "canvasHeight", 0);
        p.make("MainScreen"); // its work runs at once; it is never shown, so never painted
        p.waitFor("a new main menu", () -> p.screen() != before
                && p.screen().getClass().getSimpleName().equals("MainMenu"));
        assertTrue((Integer) p.get(p.screen(), "viewHeight") > 0);
        assertEquals(((javax.microedition.lcdui.Canvas) p.canvas()).getWidth(), p.get("Navigator", "canvasWidth"));
    }

    @Test
    public void a6_threeWrongPasswordsLeaveOnlyExit() {
        // Built and shown directly, so no restart with a password is needed.
        Object form = p.make("PasswordForm"); // as the start makes it while a password is set
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent((Form) form);
        p.waitFor("the form", () -> p.shown() == form);
        // Three misses take the count from (2) through (1) to (0), after which the form keeps a
        // single command.
        for (int i = 0; i < 3; i++) {
            ((TextField) p.get(form, "pwdField")).setString("0000");
            p.command(p.label("OK"));
        }
        assertTrue(((StringItem) p.get(form, "resultString")).getText().endsWith("(0)"));
        assertEquals(1, ((Vector<?>) p.call(form, "getCommands")).size()); // Exit
    }

    /**
     * The reader's current line index picks a laid-out line, whose text is trimmed so surrounding
     * whitespace does not count when two starts are compared.
     */
    private static String topLine(Phone p, Object reader) {
        int index = (Integer) p.call(reader, "currentLineIndex");
        return ((String) p.get(((Vector<?>) p.get(reader, "lines")).get(index), "text")).trim();
    }
}
