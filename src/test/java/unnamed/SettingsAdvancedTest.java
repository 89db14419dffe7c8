/*
 * Checks Advanced Setup's Auto Setup, backup and restore, profiles and key map, reaching its rows
 * by index through SettingsSteps. One phone serves all tests, and each test replaces it with its
 * own restart. Values are checked twice: in the static fields right after a change, then after a
 * restart to see what was stored. The @After hook clears back to the main menu, so a test that
 * fails midway does not leave the next one on a setup screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs J61-J63: Advanced Setup, its backup and restore, profiles and the key map. */
public class SettingsAdvancedTest {
    /**
     * Replaced by p.restart() inside the tests, so each test gets the phone left by the one
     * before.
     */
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        Phone.home(SettingsAdvancedTest.class);
        p = Phone.startAtMainMenu();
    }

    @After
    public void home() {
        SettingsSteps.home(p);
    }

    /** J61: Advanced Setup, with Auto Setup, Backup and Restore of rootPath/anyview.config. */
    @Test
    public void advancedSetupBacksUpAndRestoresTheConfig() throws Exception {
        // These folders exist under Anyview/ on the card before Auto Setup runs, and the test
        // expects rootPath "e/Anyview/" after it.
        for (String dir : new String[] {"font", "theme", "lrc", "download"}) {
            new File(p.card, "Anyview/" + dir).mkdirs();
        }
        Object background = p.get("AppConfig", "backgroundColor");
        Object s = SettingsSteps.openSetup(p, 2, "AdvancedSetupScreen");
        SettingsSteps.select(p, s, 7); // Auto Setup
        p.key(Phone.FIRE);
        p.waitTop("Notification");
        assertEquals("e/Anyview/", p.get("AppConfig", "rootPath"));
        p.key(Phone.SOFT_RIGHT); // close the message
        SettingsSteps.enter(p, s, 4, "8192"); // Reader Buffer
        SettingsSteps.enter(p, s, 1, "FFEEDD"); // Background Color
        SettingsSteps.select(p, s, 8); // Backup
        p.key(Phone.FIRE);
        p.waitTop("Notification");
        String backup = new String(Phone.read(new File(p.card, "Anyview/anyview.config")), "UTF-8");
        // The backup holds 4096 though 8192 was just entered: the edits are saved only on Return,
        // as the checks after it show.
        assertTrue(backup, backup.contains("bufferLength = 4096\n"));
        p.key(Phone.SOFT_RIGHT);
        p.key(Phone.SOFT_RIGHT); // Return
        p.waitTop("SetupMenu");
        assertEquals(8192, p.get("AppConfig", "bufferLength"));
        assertEquals(0xFFEEDD, p.get("AppConfig", "backgroundColor"));

        // Restore reads the file back, so after the restart the buffer is 4096 again and the
        // background is the one read at the start.
        SettingsSteps.home(p);
        s = SettingsSteps.openSetup(p, 2, "AdvancedSetupScreen");
        SettingsSteps.select(p, s, 9); // Restore
        p.key(Phone.FIRE);
        p.waitTop("Notification");
        SettingsSteps.home(p);
        p = p.restart();
        assertEquals(4096, p.get("AppConfig", "bufferLength"));
        assertEquals(background, p.get("AppConfig", "backgroundColor"));
    }

    /** J62: Profiles: New copies the settings, Delete removes one, turning one on loads it. */
    @Test
    public void profilesAreAddedDeletedAndLoaded() {
        Object c = SettingsSteps.openSetup(p, 2, "AdvancedSetupScreen");
        SettingsSteps.select(p, c, 10); // Profile
        p.key(Phone.FIRE);
        Object s = p.waitTop("ProfileScreen");
        p.key(Phone.SOFT_LEFT);
        p.key('1'); // New
        p.idle();
        // New adds a third profile named by the "Profile" label, so two existed before it.
        String[] names = (String[]) p.call("AppConfig", "listProfileNames");
        assertEquals(3, names.length);
        assertEquals(p.label("Profile"), names[2]);
        // Row 2 is the new profile; Delete takes the count back to two.
        SettingsSteps.select(p, s, 2);
        p.key(Phone.SOFT_LEFT);
        p.key('2'); // Delete
        p.idle();
        assertEquals(2, ((String[]) p.call("AppConfig", "listProfileNames")).length);
        SettingsSteps.select(p, s, 1); // Night
        p.key(Phone.FIRE);
        Phone.waitFor("the main menu", () -> p.popups().isEmpty());
        // ConfigLoader holds the night theme's black background at once; after the restart profile
        // 1 stays chosen, with AppConfig reading 0x333333 while ConfigLoader stays black.
        assertEquals(0x000000, p.get("ConfigLoader", "backgroundColor")); // the night theme
        p = p.restart();
        assertEquals(1, p.get("AppConfig", "configureIndex"));
        assertEquals(0x333333, p.get("AppConfig", "backgroundColor"));
        assertEquals(0x000000, p.get("ConfigLoader", "backgroundColor"));
    }

    /** J63: Key Map: Fire, then a key binds it; the soft Return keeps it. */
    @Test
    public void keyMapBindsAKeyThatWorksAfterRestart() {
        Object c = SettingsSteps.openSetup(p, 2, "AdvancedSetupScreen");
        SettingsSteps.select(p, c, 11); // Key Map
        p.key(Phone.FIRE);
        Object k = p.waitTop("KeyMapScreen");
        // FIRE on the row, then a key, binds that key's code to index 19 of keyCodes.
        SettingsSteps.select(p, k, 19); // USER 4, a second Down key
        p.key(Phone.FIRE);
        p.key('a');
        p.idle();
        // Compared as numbers, so the char 'a' stands for 97.
        assertEquals('a', ((int[]) p.get(k, "keyCodes"))[19]);
        p.key(Phone.SOFT_RIGHT); // Return
        SettingsSteps.home(p);
        p = p.restart();
        assertEquals((int) 'a', p.get("AppConfig", "keyUser4"));
        p.key(Phone.SOFT_LEFT);
        p.key('3');
        Object setup = p.waitTop("SetupMenu");
        p.key('a');
        p.idle();
        // One press of 'a' must move the setup menu's selection to row 1, the step a Down key
        // makes from the first row.
        assertEquals(1, p.get(setup, "selectedIndex"));
    }
}
