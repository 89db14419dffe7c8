package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Steps the home and session tests share: picking a row with the arrow keys, lcdui commands. */
final class HomeSteps {

    private HomeSteps() {
    }

    /** The main menu's row whose path (what the program matches on selection) is the given one. */
    static Object row(Phone p, String path) {
        for (Object item : (Vector<?>) p.get(p.screen(), "items")) {
            if (path.equals(p.get(item, "path"))) {
                return item;
            }
        }
        return null;
    }

    /** Moves the focus of a list screen to the item with the arrow keys, then presses Fire. */
    static void choose(Phone p, Object list, Object item) {
        int index = ((Vector<?>) p.get(list, "items")).indexOf(item);
        assertTrue("no such row", index >= 0);
        for (int i = 0; i < 40 && (Integer) p.get(list, "selectedIndex") != index; i++) {
            p.key((Integer) p.get(list, "selectedIndex") < index ? Phone.DOWN : Phone.UP);
        }
        p.key(Phone.FIRE);
    }

    /** Chooses the main menu row with the given path. */
    static void chooseRow(Phone p, String path) {
        choose(p, p.screen(), row(p, path));
    }

    static String label(Phone p, String key) {
        return (String) p.call("LocalizedStrings", "get", key);
    }

    /** The lcdui TextBox or Form the running MIDlet shows. */
    static Displayable shown() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
    }

    /** Gives an lcdui command of the shown TextBox or Form, as its soft key does. */
    static void command(Phone p, String label) {
        Displayable shown = shown();
        for (Object c : (Vector<?>) p.call(shown, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, shown);
                p.idle();
                return;
            }
        }
        fail("no command " + label + " on " + shown);
    }

    /** Opens Menu > Setup > System Setup, as the user does. */
    static Object systemSetup(Phone p) {
        p.key(Phone.SOFT_LEFT);
        p.key('3');
        Object setup = p.waitTop("SetupMenu");
        choose(p, setup, p.get(setup, "systemSetup"));
        return p.waitTop("SettingsScreen");
    }
}
