package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Leaving the program: exit with confirmation, autosave, idle exit, an unsupported phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionExitTest {
    /**
     * The tests run in name order, a1 to a4, and each takes over the program the one before left
     * running through this shared field.
     */
    static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        Phone.home(SessionExitTest.class);
        p = Phone.startAtMainMenu();
    }

    private static void waitForExit() {
        Phone.waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != p.midlet);
    }

    @Test
    public void a1_theExitKeyAsksBeforeQuittingAndTheSettingsAreKept() {
        p.key(Phone.SOFT_RIGHT); // Exit
        Object confirm = p.waitTop("ConfirmDialog");
        assertTrue(p.text(confirm).contains(p.label("quit anyview?")));
        p.key(Phone.SOFT_RIGHT); // No
        p.waitTop("MainMenu");
        // No keeps the same MIDlet running.
        assertEquals(p.midlet, MIDletBridge.getCurrentMIDlet());

        p.key(Phone.SOFT_RIGHT);
        p.waitTop("ConfirmDialog");
        p.key(Phone.SOFT_LEFT); // Yes
        waitForExit();
        // the configuration was saved on the way out: the next start is no first run
        p = Phone.start();
        p.idle();
        assertTrue(p.popups().isEmpty());
        assertEquals(false, p.get("AppConfig", "firstLaunch"));
    }

    @Test
    public void a2_theHistoryIsSavedWhenThePhonePausesHidesOrEndsTheProgram() throws Exception {
        Object history = p.call("BookmarkStore", "getInstance");
        p.call(history, "save", p.make("BookInfo", "e/kept.txt", 100L, 1)); // as a closed reader leaves it
        MIDletAccess access = MIDletBridge.getMIDletAccess();

        access.pauseApp(); // e.g. a call comes in
        assertTrue(savedHistory().contains("e/kept.txt"));

        // The record is deleted between the checks, so each check sees only what that event saved.
        p.call("RecordStoreHelper", "delete", "avbookmark");
        access.getDisplayAccess().setCurrent(new TextBox("", "", 10, 0)); // another screen covers it
        p.idle();
        assertTrue(savedHistory().contains("e/kept.txt"));
        access.getDisplayAccess().setCurrent((javax.microedition.lcdui.Displayable) p.canvas());

        p.call("RecordStoreHelper", "delete", "avbookmark");
        // This proves the record is gone before destroyApp, so the next check can only pass by a
        // save on the way out.
        assertNull(p.call("RecordStoreHelper", "readRecord", "avbookmark"));
        access.destroyApp(true); // the phone ends it
        assertTrue(savedHistory().contains("e/kept.txt"));
    }

    private static String savedHistory() throws Exception {
        return new String((byte[]) p.call("RecordStoreHelper", "readRecord", "avbookmark"), "UTF-8");
    }

    @Test
    public void a3_theProgramQuitsAfterTheIdleMinutesSet() {
        // a2 ended the program with destroyApp, so it must be started again.
        p = Phone.start(); // the phone starts it again
        Object settings = SettingsSteps.openSetup(p, 1, "SettingsScreen"); // System Setup
        HomeSteps.choose(p, settings, p.get(settings, "autoExitItem")); // Auto Exit, minutes
        ScreenKeys.type(p, "1");
        p.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT); // Return, Close
        // One minute typed in is kept as 60000.
        assertEquals(60000L, p.get("AppConfig", "shutDownTime"));
        p.idle();
        assertEquals(p.midlet, MIDletBridge.getCurrentMIDlet());
        // a minute passes without a key
        p.set(p.canvas(), "lastActivity", System.currentTimeMillis() - 60001L);
        waitForExit();
    }

    @Test
    public void a4_aPhoneWithoutFileAccessGetsANoticeAndAnyKeyQuits() {
        p = Phone.start();
        // This must be set before MainScreen is made, since the splash decides what to paint from
        // it.
        p.set("FileAccessor", "apiMode", (byte) -1); // as FileAccessor finds no file API
        Object splash = p.make("MainScreen");
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent((javax.microedition.lcdui.Displayable) splash);
        Image shot = Image.createImage(240, 320);
        p.call(splash, "paint", shot.getGraphics());
        // Only the top 20 rows of the 240 by 320 image are read, where the notice sits.
        int[] pixels = new int[240 * 20];
        shot.getRGB(pixels, 0, 240, 0, 0, 240, 20);
        int white = 0;
        for (int pixel : pixels) {
            white += (pixel & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        assertEquals(0, pixels[0] & 0xFFFFFF); // black, with the white notice at the top
        // More than 20 white pixels on the black ground is taken as the notice's text.
        assertTrue(white > 20);
        p.key('5');
        waitForExit();
    }
}
