package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs K65-K68: About with its statistics and FAQ, factory reset, system information, the debug log. */
public class AboutTest {
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        Phone.home(AboutTest.class);
        p = Phone.startAtMainMenu();
    }

    /** Holds off the hourly notice, which would pop up over the screens under test. */
    @Before
    public void noNotice() {
        HomeSteps.quietNotice(p);
    }

    @After
    public void home() {
        SettingsSteps.home(p);
    }

    private static Object openAbout() {
        p.key(Phone.SOFT_LEFT);
        p.key('5');
        return p.waitTop("AboutScreen");
    }

    /** Moves the focus down to the About button with the given label and presses it. */
    private static void press(Object about, String key) {
        String label = p.label(key);
        // Moves down at most ten times; the assert reports the label if it was never reached.
        for (int i = 0; i < 10 && !label.equals(focused(about)); i++) {
            p.key(Phone.DOWN);
        }
        assertEquals(label, focused(about));
        p.key(Phone.FIRE);
    }

    private static String focused(Object about) {
        p.idle();
        int focus = (Integer) p.get(about, "focusIndex");
        // A negative focusIndex means no button is focused.
        return focus < 0 ? null : p.text(((Vector<?>) p.get(about, "hotspots")).get(focus)).trim();
    }

    /** K65: About shows the version and the statistics; FAQ opens the FAQ page kept in a record. */
    @Test
    public void aboutShowsStatisticsAndOpensTheFaq() {
        p.set("AppConfig", "totalReadCharacter", 1002034L);
        Object about = openAbout();
        String text = p.text(about);
        assertTrue(text, text.contains("Anyview 4.0.10"));
        assertTrue(text, text.contains(p.label("Total Bytes:") + "1,002,034\n")); // every lower group keeps three digits
        assertTrue(text, text.contains(p.label("Used Time:") + p.get("AppConfig", "totalUsedTimes") + "\n"));
        press(about, "FAQ");
        Object browser = p.waitTop("BrowserRequest");
        Phone.waitFor("the FAQ", () -> p.text(browser).contains("打开 TXT 文件是乱码"));
        // The FAQ page must also have been stored in the "faq" record store.
        assertEquals(Boolean.TRUE, p.call("RecordStoreHelper", "hasRecords", "faq"));
    }

    /** K65: Check Update's link to the browser test page; the page's search field shows its value. */
    @Test
    public void checkUpdateLeadsToATestPageWhoseFieldShowsItsValue() {
        press(openAbout(), "Check Update");
        Object browser = p.waitTop("BrowserRequest");
        Phone.waitFor("the update page", () -> p.text(browser).contains("4.0.10 is the latest version."));
        ScreenKeys.focus(p, browser, "Browser test page");
        p.key(Phone.FIRE);
        Phone.waitFor("the test page", () -> "Browser test page".equals(p.get(browser, "caption"))
                && p.get(browser, "leftMenu") != null);
        Object field = ScreenKeys.find(p, browser, "InputField"); // value="book"
        assertEquals("book", p.call(field, "getText"));
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(
                (Integer) p.get("Navigator", "canvasWidth"), (Integer) p.get("Navigator", "canvasHeight"));
        p.call(browser, "paint", shot.getGraphics());
        int x = (Integer) p.call(field, "getX") + 2;
        // Field coordinates are page coordinates, so scrollY turns them into screen coordinates.
        // The 2-pixel inset keeps the field border out of the box.
        int y = (Integer) p.call(field, "getY") - (Integer) p.get(browser, "scrollY") + 2;
        int w = Math.min((Integer) p.call(field, "getWidth"), shot.getWidth() - x) - 4;
        int h = (Integer) p.call(field, "getHeight") - 4;
        int[] box = new int[w * h];
        shot.getRGB(box, 0, w, x, y, w, h);
        int ink = 0;
        // Counts pixels that differ from the box's first pixel; more than ten means text is drawn
        // in the field.
        for (int pixel : box) {
            ink += pixel != box[0] ? 1 : 0;
        }
        assertTrue("the field is drawn empty", ink > 10);
    }

    /** K67: System Info lists the canvas size and the optional APIs. */
    @Test
    public void systemInfoShowsTheCanvasAndTheApis() {
        openAbout();
        p.key(Phone.SOFT_LEFT); // System Info
        String text = p.text(p.waitTop("SystemInfoScreen"));
        assertTrue(text, text.contains(p.label("Canvas Width") + ": 176\n"));
        assertTrue(text, text.contains("JSR-75(FC): " + p.label("Support") + "\n"));
        p.key(Phone.SOFT_RIGHT); // Close
        Phone.waitFor("the main menu", () -> p.popups().isEmpty());
    }

    /** K66: About > Reset deletes every record store but the reading history, and quits. */
    @Test
    public void factoryResetKeepsOnlyTheReadingHistory() {
        Object history = p.call("BookmarkStore", "getInstance");
        p.call(history, "save", p.make("BookInfo", "e/book.txt", 100L, 1));
        p.call(history, "save");
        p.set("AppConfig", "timezone", (byte) 5);
        p.call("AppConfig", "save");
        Object before = p.midlet;
        press(openAbout(), "Reset");
        // The app has quit once the current MIDlet is no longer the one from before the reset.
        Phone.waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != before);
        p = Phone.startAtMainMenu(); // the first-run page shows again
        // A zero timezone shows the settings were reset, and the single book shows the history was
        // kept.
        assertEquals((byte) 0, p.get("AppConfig", "timezone"));
        assertEquals(1, ((Object[]) p.call(p.call("BookmarkStore", "getInstance"), "getBooks")).length);
    }

    /** K68: with Debug On at File, a page's response goes to a log file, and the log is flushed on exit. */
    @Test
    public void debugLogKeepsResponsesAndRequests() {
        Object setup = SettingsSteps.openSetup(p, 2, "AdvancedSetupScreen");
        SettingsSteps.choose(p, setup, 6, p.label("File")); // Debug On
        p.key(Phone.SOFT_RIGHT); // Return
        SettingsSteps.home(p);
        press(openAbout(), "Check Update");
        Object browser = p.waitTop("BrowserRequest");
        Phone.waitFor("the update page", () -> p.text(browser).contains("4.0.10 is the latest version."));
        Phone.waitFor("the response in a log file", () -> logs().contains("4.0.10 is the latest version."));
        SettingsSteps.home(p);
        // The request lines are only checked after the restart, since the log is flushed on exit.
        p = p.restart();
        String logs = logs();
        assertTrue(logs, logs.matches("(?s).*: request:http://\\S+/CheckUpdate\r\n.*"));
    }

    /** Every log file on the phone's roots. */
    private static String logs() {
        StringBuilder all = new StringBuilder();
        for (File root : p.card.getParentFile().listFiles()) {
            for (File f : root.listFiles((dir, name) -> name.endsWith(".avlog.txt"))) {
                try {
                    all.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return all.toString();
    }
}
