package unnamed;

import java.util.Vector;

/**
 * Steps the settings and about tests share: reaching a setup screen and editing its rows. Its row
 * picker (select) also serves HomeSteps and ReaderBook.
 */
final class SettingsSteps {
    private SettingsSteps() {
    }

    /** From the main menu: Menu > Setup, then the given row of the setup menu (0 Reader, 1 System, 2 Advanced). */
    static Object openSetup(Phone p, int row, String screen) {
        p.key(Phone.SOFT_LEFT);
        p.key('3');
        select(p, p.waitTop("SetupMenu"), row);
        p.key(Phone.FIRE);
        return p.waitTop(screen);
    }

    /** Back to the main menu once the keys sent so far are handled. */
    static void home(Phone p) {
        // The first idle lets every key sent so far be handled, so none reaches the main menu
        // after clearAll.
        p.idle();
        p.call(p.canvas(), "clearAll");
        p.idle();
    }

    /** Moves the selection of a list screen up or down to a row, as a user does; fails if it does not get there. */
    static void select(Phone p, Object list, int row) {
        p.idle();
        // Up to 40 steps; the idle after each key makes selectedIndex read after the key was
        // handled.
        for (int i = 0; i < 40 && (Integer) p.get(list, "selectedIndex") != row; i++) {
            p.key((Integer) p.get(list, "selectedIndex") < row ? Phone.DOWN : Phone.UP);
            p.idle();
        }
        if ((Integer) p.get(list, "selectedIndex") != row) {
            throw new AssertionError("row " + row + " not reached");
        }
    }

    /** Selects a row, opens its input box, types the text and confirms with OK. */
    static void enter(Phone p, Object list, int row, String text) {
        select(p, list, row);
        p.key(Phone.FIRE);
        Phone.waitFor("the input box", () -> p.shown().getClass().getSimpleName().equals("TextInputBox"));
        Object box = p.shown();
        p.call(box, "setString", text);
        p.command(box, p.label("OK"));
        // The wait for the canvas ensures the next key goes to the list, not the input box.
        Phone.waitFor("the canvas", () -> p.shown() == p.canvas());
    }

    /** Selects a row of choices, opens them and picks the one labelled choice. */
    static void choose(Phone p, Object list, int row, String choice) {
        select(p, list, row);
        p.key(Phone.FIRE);
        Object menu = p.waitTop("ChoiceMenu");
        Vector<?> items = (Vector<?>) p.get(menu, "items");
        for (int i = 0; i < items.size(); i++) {
            if (choice.equals(p.get(items.get(i), "label"))) {
                select(p, menu, i);
                p.key(Phone.FIRE);
                // The wait for the list to be on top again keeps the next key from reaching the
                // closing menu.
                Phone.waitFor("the choice to close", () -> p.top() == list);
                return;
            }
        }
        throw new AssertionError("no choice " + choice);
    }

    /** The value of a setting row. */
    static Object value(Phone p, Object list, int row) {
        p.idle();
        return p.get(((Vector<?>) p.get(list, "items")).get(row), "value");
    }

    /**
     * The text of a row, read once queued keys are handled.
     */
    static String text(Phone p, Object list, int row) {
        p.idle();
        return (String) p.get(((Vector<?>) p.get(list, "items")).get(row), "text");
    }
}
