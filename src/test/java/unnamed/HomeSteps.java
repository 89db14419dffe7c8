package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

/** Steps the home and session tests share: picking a row with the arrow keys, a quiet hourly notice. */
final class HomeSteps {

    /**
     * Holds only static steps, so it is never instantiated.
     */
    private HomeSteps() {
    }

    /** The main menu's row whose path (what the program matches on selection) is the given one. */
    static Object row(Phone p, String path) {
        // Only rows with a non-null path can match, because the path is the receiver of equals;
        // the credits row has no path.
        for (Object item : (Vector<?>) p.get(p.screen(), "items")) {
            if (path.equals(p.get(item, "path"))) {
                return item;
            }
        }
        // Null when no row has this path; choose() then fails with "no such row".
        return null;
    }

    /** Moves the selection of a list screen to the item with the arrow keys, then presses Fire. */
    static void choose(Phone p, Object list, Object item) {
        int index = ((Vector<?>) p.get(list, "items")).indexOf(item);
        assertTrue("no such row", index >= 0);
        SettingsSteps.select(p, list, index);
        p.key(Phone.FIRE);
    }

    /** Chooses the main menu row with the given path. */
    static void chooseRow(Phone p, String path) {
        choose(p, p.screen(), row(p, path));
    }

    /**
     * The hourly notice (TaskQueue's background check once the network was used; not a job of the
     * screens under test) counts as just fetched, so it does not pop up over the pages the tests look at.
     */
    static void quietNotice(Phone p) {
        // These are static fields of the program, so a restarted program needs them set again, as
        // the theme test does.
        p.set("TaskQueue", "scheduled", true);
        p.set("AppConfig", "lastSyncTime", System.currentTimeMillis());
    }
}
