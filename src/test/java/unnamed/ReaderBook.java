package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.Supplier;

/** Scaffolding of the reader tests: books on the card, opened and read as the user does it. */
final class ReaderBook {
    private ReaderBook() {
    }

    /** The n-th row of a numbered book. */
    static String numbered(int n) {
        return "第" + n + "行 天地玄黄 Row " + n;
    }

    /** A book of numbered rows, one a line. */
    static String rows(int count) {
        StringBuilder book = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            book.append(numbered(i)).append('\n');
        }
        return book.toString();
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            data.write(part, 0, part.length);
        }
        return data.toByteArray();
    }

    static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
    static final byte[] UTF16LE_BOM = {(byte) 0xFF, (byte) 0xFE};

    /** From the main menu: Menu, Open, then the folders and the file on the card; returns the reader. */
    static Object open(Phone p, String... path) {
        p.key(Phone.SOFT_LEFT);
        p.key('1');
        Object browser = p.waitTop("FileBrowser");
        String last = (String) p.get("AppConfig", "lastOpenDir");
        p.waitFor("the last folder", () -> "".equals(last) || last.equals(p.get(browser, "currentPath")));
        while (!labels(p).contains(path[0])) {
            List<String> before = labels(p);
            pick(p, before.contains("..") ? ".." : "e/");
            p.waitFor("the folder", () -> !labels(p).equals(before));
        }
        for (String name : path) {
            p.waitFor("the row " + name, () -> labels(p).contains(name));
            pick(p, name);
        }
        Object reader = p.waitTop("TextReaderScreen");
        p.waitFor("the text", () -> lines(p, reader).size() > 0);
        return reader;
    }

    private static List<String> labels(Phone p) {
        return Arrays.asList(p.text(p.top()).split("\n"));
    }

    /** Moves the browser's focus to the row with this label (keys sent before its layout are lost), then Fire. */
    private static void pick(Phone p, String label) {
        SettingsSteps.select(p, p.top(), labels(p).indexOf(label));
        p.key(Phone.FIRE);
    }

    /** Before a test: back to the main menu, should an earlier test have failed elsewhere. */
    static void home(Phone p) {
        if (p.shown() != p.canvas()) {
            p.call(p.canvas(), "setDisplayable", p.canvas());
        }
        if (!p.top().getClass().getSimpleName().equals("MainMenu")) {
            if (p.get("AppState", "current") != null) {
                p.call(p.get("AppState", "current"), "release");
            }
            p.call(p.canvas(), "clearAll");
            p.call(p.canvas(), "setScreen", p.make("MainMenu"));
        }
        p.waitTop("MainMenu");
    }

    static Vector<?> lines(Phone p, Object reader) {
        Vector<?> lines = (Vector<?>) p.get(reader, "lines");
        return lines == null ? new Vector<Object>() : lines;
    }

    /** The rows on the screen, each trimmed. */
    static List<String> page(Phone p, Object reader) {
        Object[] lines = lines(p, reader).toArray(); // the reader's threads change the Vector
        int first = (Integer) p.get(reader, "scrollOffset") / (Integer) p.get(reader, "lineSpacing");
        int rows = (Integer) p.get(reader, "pageCount");
        List<String> page = new ArrayList<String>();
        for (int i = first; i < lines.length && i < first + rows; i++) {
            page.add(((String) p.get(lines[i], "text")).trim());
        }
        return page;
    }

    /** The row-th row on the screen ("" while the reader loads). */
    static String row(Phone p, Object reader, int row) {
        List<String> page = page(p, reader);
        return page.size() <= row ? "" : page.get(row);
    }

    static String top(Phone p, Object reader) {
        return row(p, reader, 0);
    }

    /** Waits until the reader shows this row at the top (its loads run on their own thread). */
    static void waitRow(Phone p, Object reader, String row) {
        p.waitFor("the row " + row + " on top", () -> top(p, reader).startsWith(row));
    }

    /** Waits until the state read equals the expected value (keys are handled on the emulator's thread). */
    static void waitValue(Phone p, String what, Object expected, Supplier<Object> state) {
        p.waitFor(what + " " + expected, () -> expected.equals(state.get()));
    }

    /** The first row the reader holds: a re-lay (font, rotation) loads new rows from the same place. */
    static Object first(Phone p, Object reader) {
        return lines(p, reader).get(0);
    }

    static void waitRelaid(Phone p, Object reader, Object first, String row) {
        p.waitFor("new rows", () -> lines(p, reader).size() > 0 && lines(p, reader).get(0) != first);
        waitRow(p, reader, row);
    }
}
