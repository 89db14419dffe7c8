package unnamed;

import static org.junit.Assert.fail;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

/** Keys and text entry on the program's forms, for the editor, browser, SMS and sharing tests. */
final class ScreenKeys {

    private ScreenKeys() {
    }

    /**
     * Moves the focus with UP and DOWN, as a user does, to the first item whose label holds text or
     * whose class is named text.
     */
    static Object focus(Phone p, Object screen, String text) {
        Vector<?> hotspots = (Vector<?>) p.get(screen, "hotspots");
        for (int target = 0; target < hotspots.size(); target++) {
            Object item = hotspots.get(target);
            if (p.text(item).contains(text) || item.getClass().getSimpleName().equals(text)) {
                // Up to 40 presses; the direction is chosen again before each, so an overshoot
                // turns back.
                for (int i = 0; i < 40 && focused(p, screen) != item; i++) {
                    // A hotspot's index is its focus index, as focused() reads them.
                    p.key(target > (Integer) p.get(screen, "focusIndex") ? Phone.DOWN : Phone.UP);
                }
                if (focused(p, screen) != item) {
                    fail("the focus does not reach \"" + text + "\"");
                }
                return item;
            }
        }
        // fail throws an AssertionError, so this return is only there for the compiler.
        fail("no item \"" + text + "\" to focus in " + p.text(screen));
        return null;
    }

    /** The focused item (read from fields: a method called often by reflection fails in the emulator). */
    static Object focused(Phone p, Object screen) {
        int index = (Integer) p.get(screen, "focusIndex");
        Vector<?> hotspots = (Vector<?>) p.get(screen, "hotspots");
        // An index of -1 or past the end gives null, which matches no item.
        return index < 0 || index >= hotspots.size() ? null : hotspots.get(index);
    }

    /** From the main menu: Open, then the memory card's folder (the browser may already be there). */
    static Object openCard(Phone p) {
        p.key(Phone.SOFT_LEFT);
        p.key('1'); // Open
        Object files = p.waitTop("FileBrowser");
        // ".." is listed only inside a folder; without it the browser is at the root, so DOWN,
        // FIRE enters e/.
        if (!p.text(files).contains("..")) {
            p.keys(Phone.DOWN, Phone.FIRE); // e/
            p.waitFor("the card", () -> p.text(files).contains(".."));
        }
        return files;
    }

    /** From the main menu: makes the card's folder named folder ("books/") the system folder. */
    static void systemFolder(Phone p, String folder) throws java.io.IOException {
        // A one-byte file makes the folder exist on the card so the browser lists it.
        p.put(folder + "read.txt", new byte[] {'a'});
        select(p, openCard(p), folder);
        p.key(Phone.SOFT_LEFT);
        p.keys('3', '1'); // Setup > System Path
        org.junit.Assert.assertTrue(message(p).endsWith("e/" + folder));
        p.key(Phone.SOFT_LEFT);
        p.key('6'); // Close
        p.waitTop("MainMenu");
    }

    /** After a test: back to the main menu, should a failed test have left another screen up. */
    static void home(Phone p) {
        // The canvas is brought back first, so a text box or alert left up is gone before the
        // popups are cleared.
        if (p.shown() != p.canvas()) {
            p.call(p.canvas(), "resumeAll");
        }
        if (!p.top().getClass().getSimpleName().equals("MainMenu")) {
            p.call(p.canvas(), "clearAll");
            // setScreen is used only if clearing did not leave the main menu below.
            if (!p.screen().getClass().getSimpleName().equals("MainMenu")) {
                p.call(p.canvas(), "setScreen", p.make("MainMenu"));
            }
        }
        p.waitTop("MainMenu");
    }

    /** The first item of a screen's pages whose class is named className. */
    static Object find(Phone p, Object screen, String className) {
        for (Object group : (Vector<?>) p.get(screen, "children")) {
            for (Object item : (Vector<?>) p.get(group, "children")) {
                if (item.getClass().getSimpleName().equals(className)) {
                    return item;
                }
            }
        }
        fail("no " + className + " in " + p.text(screen));
        return null;
    }

    /** Moves the selection of a list screen (file browser, bookmarks) with DOWN to the row named name. */
    static void select(Phone p, Object list, String name) {
        // Only DOWN is pressed, at most 30 times.
        for (int i = 0; i < 30; i++) {
            int index = (Integer) p.get(list, "selectedIndex");
            Vector<?> rows = (Vector<?>) p.get(list, "items");
            // A row matches by its label's start or by its path field; rows whose class has no
            // path field give null.
            if (index >= 0 && index < rows.size() && (rows(p, list).get(index).startsWith(name)
                    || name.equals(field(p, rows.get(index), "path")))) {
                return;
            }
            p.key(Phone.DOWN);
        }
        fail("no row " + name + " in " + rows(p, list));
    }

    /** The labels of a list screen's rows (a setting row shows its label, others their text). */
    static java.util.List<String> rows(Phone p, Object list) {
        java.util.List<String> labels = new java.util.ArrayList<String>();
        Vector<?> items = (Vector<?>) p.get(list, "items");
        // A null item list counts as no rows.
        for (Object row : items == null ? new Vector<Object>() : items) {
            Object label = row.getClass().getSimpleName().equals("SettingItem") ? p.get(row, "label") : null;
            labels.add(label != null ? (String) label : p.text(row));
        }
        return labels;
    }

    private static Object field(Phone p, Object target, String name) {
        try {
            return p.get(target, name);
        } catch (AssertionError noSuchField) {
            return null;
        }
    }

    /** Waits for the program's message box, reads it and closes it (right soft key). */
    static String message(Phone p) {
        String text = FileSteps.message(p);
        Object box = p.top();
        p.key(Phone.SOFT_RIGHT);
        // The wait for another top keeps the next key from reaching the closing box.
        p.waitFor("the message to close", () -> p.top() != box);
        return text;
    }

    /** Focuses an input field, opens its text box with FIRE, types text and presses OK. */
    static void fill(Phone p, Object screen, String field, String text) {
        focus(p, screen, field);
        p.key(Phone.FIRE);
        type(p, text);
    }

    /** Replaces the text of the text box shown and presses its OK. */
    static void type(Phone p, String text) {
        type(p, text, "OK");
    }

    /** Replaces the text of the text box shown and presses its command labelled by this key (OK, Estreat, Send SMS). */
    static void type(Phone p, String text, String commandKey) {
        p.waitFor("a text box", () -> p.shown() instanceof TextBox);
        ((TextBox) p.shown()).setString(text);
        p.command(p.label(commandKey));
    }

    /** Waits for an lcdui Alert, reads it and dismisses it with its command (Done). */
    static String alert(Phone p) {
        p.waitFor("an alert", () -> p.shown() instanceof Alert);
        Alert alert = (Alert) p.shown();
        // The first command is taken as the one that dismisses it.
        p.command(((Command) ((Vector<?>) p.call(alert, "getCommands")).get(0)).getLabel());
        return alert.getString();
    }
}
