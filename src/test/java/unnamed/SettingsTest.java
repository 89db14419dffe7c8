/*
 * Checks System and Reader Setup and the colour picker through SettingsSteps on one phone that
 * restarts replace. Each setup test edits two rows, presses Reset to see the values shown on
 * opening come back, repeats the edits, adds a choice and presses Return, then restarts and reads
 * the saved AppConfig fields. The @After hook clears back to the main menu after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs J59, J60, J64: System and Reader Setup keep what Return saves, Reset brings back what was shown. */
public class SettingsTest {
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        Phone.home(SettingsTest.class);
        p = Phone.startAtMainMenu();
    }

    @After
    public void home() {
        SettingsSteps.home(p);
    }

    /** J59: System Setup. */
    @Test
    public void systemSetupResetsAndSavesOnReturn() {
        Object s = SettingsSteps.openSetup(p, 1, "SettingsScreen");
        // Time Difference goes to 8 and FIRE toggles Show Hidden File; Reset must then show "0"
        // and false again.
        SettingsSteps.enter(p, s, 2, "8"); // Time Difference
        SettingsSteps.select(p, s, 6); // Show Hidden File
        p.key(Phone.FIRE);
        p.key(Phone.SOFT_LEFT); // Reset
        assertEquals("0", SettingsSteps.text(p, s, 2));
        assertEquals(Boolean.FALSE, SettingsSteps.value(p, s, 6));

        SettingsSteps.enter(p, s, 2, "8");
        SettingsSteps.select(p, s, 6);
        p.key(Phone.FIRE);
        // Language is row 0; after the restart p.label("Setup") reads "Settings", so labels follow
        // the saved language.
        SettingsSteps.choose(p, s, 0, p.label("English"));
        p.key(Phone.SOFT_RIGHT); // Return
        p.waitTop("SetupMenu");
        SettingsSteps.home(p);
        p = p.restart();
        // timezone is a byte field, so the expected 8 is cast to byte to equal the boxed Byte.
        assertEquals((byte) 8, p.get("AppConfig", "timezone"));
        assertEquals(Boolean.TRUE, p.get("AppConfig", "showHiddenFile"));
        assertEquals("Settings", p.label("Setup")); // the UI now speaks English
    }

    /** J60: Reader Setup. */
    @Test
    public void readerSetupResetsAndSavesOnReturn() {
        Object s = SettingsSteps.openSetup(p, 0, "ReaderSetupScreen");
        // The line space shown on opening, which Reset must bring back after 12 is entered.
        String lineSpace = SettingsSteps.text(p, s, 14);
        SettingsSteps.enter(p, s, 14, "12"); // Line Space
        SettingsSteps.select(p, s, 7); // Show Percent
        p.key(Phone.FIRE);
        p.key(Phone.SOFT_LEFT); // Reset
        assertEquals(lineSpace, SettingsSteps.text(p, s, 14));
        assertEquals(Boolean.TRUE, SettingsSteps.value(p, s, 7));

        SettingsSteps.enter(p, s, 14, "12");
        SettingsSteps.select(p, s, 7);
        p.key(Phone.FIRE);
        // Underline is row 20; picking Solid is expected to leave underlineDot false after the
        // restart.
        SettingsSteps.choose(p, s, 20, p.label("Solid")); // Underline
        p.key(Phone.SOFT_RIGHT); // Return
        p.waitTop("SetupMenu");
        SettingsSteps.home(p);
        p = p.restart();
        assertEquals(12, p.get("AppConfig", "linePadding"));
        assertEquals(Boolean.FALSE, p.get("AppConfig", "showPercent"));
        assertEquals(Boolean.FALSE, p.get("AppConfig", "underlineDot"));
    }

    /** J64: the colour picker: arrows and Exit leave the colour, a tap and OK take it. */
    @Test
    public void colourPickerSetsTheTextColour() {
        Object s = SettingsSteps.openSetup(p, 0, "ReaderSetupScreen");
        SettingsSteps.select(p, s, 1); // Foreground Color
        Object before = SettingsSteps.value(p, s, 1);
        p.key(Phone.FIRE);
        p.waitTop("ColorPicker");
        // One step right and one down from the starting cell; the readout expected there is
        // 0xCCCC00.
        p.keys(Phone.RIGHT, Phone.DOWN);
        p.idle();
        assertEquals(0xCCCC00, p.get("ColorPicker", "selectedColor")); // the RGB readout
        p.key(Phone.SOFT_RIGHT); // Exit
        assertEquals(before, SettingsSteps.value(p, s, 1));

        p.key(Phone.FIRE);
        Object picker = p.waitTop("ColorPicker");
        int w = (Integer) p.get(picker, "cellWidth"), h = (Integer) p.get(picker, "rowHeight");
        // Taps the middle of the sixth cell (index 5) in the first row: with w 20 and h 16 that is
        // gridX + 110, gridY + 8, which the test expects to be 0x00FF00.
        p.tap((Integer) p.get(picker, "gridX") + 5 * w + w / 2, (Integer) p.get(picker, "gridY") + h / 2);
        p.key(Phone.SOFT_LEFT); // OK
        assertEquals(0x00FF00, SettingsSteps.value(p, s, 1));
        p.key(Phone.SOFT_RIGHT); // Return
        p.waitTop("SetupMenu");
        // Return alone, without a restart, already puts the colour into fontColor1.
        assertEquals(0x00FF00, p.get("AppConfig", "fontColor1"));
    }
}
