package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The other viewers (jobs E47-E50), each opened from the file browser on the memory card. */
public class ViewerTest {

    /**
     * One phone serves every test, so files put on the card stay for later tests and each test
     * leaves at the main menu.
     */
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        Phone.home(ViewerTest.class);
        p = Phone.startAtMainMenu();
    }

    /** Menu, Open, up to the roots, e/, then each named folder or file; returns the screen that opens. */
    static Object openFromCard(Phone p, String screen, String... path) throws InterruptedException {
        p.keys(Phone.SOFT_LEFT, '1');
        Object browser = p.waitTop("FileBrowser");
        // The roots list is the one with a null currentPath; five presses of 0 bound the climb so
        // a browser stuck in a folder cannot loop forever.
        for (int i = 0; i < 5 && p.get(browser, "currentPath") != null; i++) {
            p.keys('0');
        }
        // k = -1 picks the root e/ first, then each path element in turn; folder names carry their
        // trailing slash.
        for (int k = -1; k < path.length; k++) {
            String name = k < 0 ? "e/" : path[k];
            // The listing fills in after the key, so moving the selection before the name shows
            // would walk an old list.
            p.waitFor("the file " + name, () -> p.text(p.top()).contains(name));
            // At most 20 DOWN presses; a name that is never selected ends in FIRE on the wrong row
            // rather than a hang.
            for (int i = 0; i < 20 && !name.equals(FileSteps.selected(p, browser)); i++) {
                p.keys(Phone.DOWN);
            }
            p.keys(Phone.FIRE);
        }
        // The class is matched by simple name because the test reaches the app's classes only
        // through the phone's reflection calls.
        p.waitFor("a " + screen, () -> p.screen().getClass().getSimpleName().equals(screen));
        return p.screen();
    }

    /** The first line on a reader's page. */
    static String line(Phone p, Object reader) {
        Object[] lines = (Object[]) p.get(reader, "lines");
        // cursor indexes lines, so lines[cursor] is the top line of the page shown.
        return (String) p.get(lines[(Integer) p.get(reader, "cursor")], "text");
    }

    private static int width(Object viewer, String image) {
        return (Integer) p.call(p.get(viewer, image), "getWidth");
    }

    /** The first line on a PdbViewer's page, as it paints it (GBK bytes of its content). */
    private static String pdbLine(Object viewer) throws Exception {
        Object[] lines = (Object[]) p.get(viewer, "lines");
        Object line = lines[(Integer) p.get(viewer, "cursor")];
        // Line starts count from the whole book, while content begins at lines[0]; for example,
        // starts of 1024 and 1100 give offset 76.
        int start = (Integer) p.get(line, "start") - (Integer) p.get(lines[0], "start");
        // GBK because the books are written in GBK, as pdbReaderResumes does.
        return new String((byte[]) p.get(viewer, "content"), start, (Integer) p.get(line, "length"), "GBK");
    }

    /** E47: the chapters come in as bookmarks; Bookmark, Management opens one; Jump goes to a percentage; Back keeps the place. */
    @Test
    public void umdTextReaderImportsChaptersAndJumps() throws Exception {
        StringBuilder one = new StringBuilder();
        StringBuilder two = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            one.append("第一章 第" + i + "行 天地玄黄。\n");
            two.append("第二章 第" + i + "行 宇宙洪荒。\n");
        }
        String all = one.toString() + two;
        p.put("book.umd", ViewerSamples.umdText(new String[] {"第一章", "第二章"}, new String[] {one.toString(), two.toString()}));
        Object reader = openFromCard(p, "UmdReader", "book.umd");
        assertEquals("已导入2个书签!", FileSteps.message(p));
        p.waitFor("the text", () -> p.get(reader, "lines") != null);
        // Dismisses the import message before the page is read.
        p.keys(Phone.SOFT_RIGHT);
        assertEquals("第一章 第0行 天地玄黄。", line(p, reader).trim());

        p.keys(Phone.SOFT_LEFT, '2', '2'); // Bookmark, Management
        // endsWith, because the screen's text has other lines before the numbered titles.
        assertTrue(p.text(p.waitTop("BookmarkScreen")).endsWith("1\n第一章\n2\n第二章\n"));
        p.keys(Phone.DOWN, Phone.FIRE);
        p.waitFor("chapter two", () -> line(p, reader).startsWith("第二章 第0行"));

        p.keys(Phone.SOFT_LEFT, '3', Phone.FIRE); // Jump, edit the percentage
        ScreenKeys.type(p, "75");
        p.keys(Phone.SOFT_LEFT);
        // Each line is 14 characters for i < 10 and 15 after, so all is 1180 characters, 2360
        // bytes; 75 % is 1770, already even. The halving and doubling would drop an odd byte so
        // the offset falls on a whole character, 885 here.
        int at = all.length() * 2 * 3 / 4 / 2 * 2; // 75 % of the UTF-16 text, on a character
        // An empty line is a prefix of every string, so it must not end the wait.
        p.waitFor("three quarters in", () -> line(p, reader).length() > 0 && all.substring(at / 2).startsWith(line(p, reader)));

        p.keys(Phone.SOFT_LEFT, '4'); // Back
        p.waitTop("MainMenu");
        Object book = p.call(p.call("BookmarkStore", "getInstance"), "find", "e/book.umd");
        // The stored place is the byte offset of the jump, not a character index.
        assertEquals(at, p.call(book, "getLastPage"));
    }

    /** E48: arrows flip the comic's pages, Extract saves the page next to the book, Fit Screen scales it, Fire pans. */
    @Test
    public void umdComicFlipsExtractsAndFits() throws Exception {
        // Kept to compare the saved file byte for byte: Extract writes the page's own bytes.
        byte[] second = ViewerSamples.png(20, 10, 0x00FF00);
        // Widths 10, 20 and 30 tell the three pages apart.
        p.put("comic/comic.umd", ViewerSamples.umdComic(ViewerSamples.png(10, 20, 0xFF0000), second, ViewerSamples.png(30, 30, 0x0000FF)));
        Object viewer = openFromCard(p, "UmdImageViewer", "comic/", "comic.umd");
        p.waitFor("the first page", () -> p.get(viewer, "pageImage") != null);
        assertEquals(10, width(viewer, "pageImage"));
        p.keys(Phone.RIGHT);
        p.waitFor("page two", () -> width(viewer, "pageImage") == 20);

        p.keys(Phone.SOFT_LEFT, '2'); // Extract
        File folder = new File(p.card, "comic");
        // The folder holds comic.umd plus the saved page.
        p.waitFor("the saved page", () -> folder.list().length == 2);
        String saved = folder.list((dir, name) -> name.endsWith(".png"))[0];
        assertTrue(FileSteps.message(p).endsWith("e/comic/" + saved));
        assertArrayEquals(second, Phone.read(new File(folder, saved)));
        p.keys(Phone.SOFT_RIGHT);

        p.keys(Phone.SOFT_LEFT, '3'); // Fit Screen
        int screenWidth = (Integer) p.call(viewer, "getWidth");
        p.waitFor("the page fitted", () -> width(viewer, "pageImage") == screenWidth);
        // Fit Screen toggled off, then back to page one, which must be its plain 10 wide again.
        p.keys(Phone.SOFT_LEFT, '3', Phone.LEFT);
        p.waitFor("page one", () -> width(viewer, "pageImage") == 10);
        int x = (Integer) p.get(viewer, "imageX");
        // After FIRE, RIGHT moves the picture; the width staying 10 shows no page was turned.
        p.keys(Phone.FIRE, Phone.RIGHT); // pan instead of flipping
        p.waitFor("the page moved", () -> (Integer) p.get(viewer, "imageX") < x);
        assertEquals(10, width(viewer, "pageImage"));
        p.keys(Phone.SOFT_LEFT, '4'); // Close
        p.waitTop("MainMenu");
    }

    /** E48: a comic with no page after its cover, or whose first page is no picture, opens, fits nothing and closes. */
    @Test
    public void umdComicWithoutAPictureStillCloses() throws Exception {
        // Cut or zero-padded to 1024 bytes.
        p.put("nopage/comic.umd", Arrays.copyOf(ViewerSamples.umdComic(), 1024)); // the cover, then nothing
        openFromCard(p, "UmdImageViewer", "nopage/", "comic.umd");
        p.keys(Phone.SOFT_LEFT, '4'); // Close
        p.waitTop("MainMenu");

        p.put("badpage/comic.umd", ViewerSamples.umdComic(new byte[100], ViewerSamples.png(20, 10, 0x00FF00)));
        Object viewer = openFromCard(p, "UmdImageViewer", "badpage/", "comic.umd");
        p.waitFor("the first page read", () -> (Short) p.get(viewer, "pageIndex") == 2);
        // Turned on with nothing to scale; it must stay on and apply to page two.
        p.keys(Phone.SOFT_LEFT, '3'); // Fit Screen, with no picture to fit
        p.keys(Phone.RIGHT);
        int screenWidth = (Integer) p.call(viewer, "getWidth");
        p.waitFor("page two fitted", () -> p.get(viewer, "pageImage") != null && width(viewer, "pageImage") == screenWidth);
        p.keys(Phone.SOFT_LEFT, '3'); // Fit Screen off
        p.waitFor("page two", () -> width(viewer, "pageImage") == 20);
        p.keys(Phone.SOFT_LEFT, '4');
        p.waitTop("MainMenu");
    }

    /** E49: a PalmDOC book pages on and, closed and opened again from the history, resumes where it was left. */
    @Test
    public void pdbReaderResumes() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 150; i++) {
            text.append("第" + i + "行 Palm book, page text\r\n");
        }
        p.put("book.pdb", ViewerSamples.pdb(text.toString().getBytes("GBK"), 1024, true));
        Object viewer = openFromCard(p, "PdbViewer", "book.pdb");
        assertEquals("第0行 Palm book, page text", pdbLine(viewer).trim());
        // RIGHT pages within a record until it crosses into the next; 20 presses bound it.
        for (int i = 0; i < 20 && (Integer) p.get(viewer, "pageIndex") == 0; i++) {
            p.keys(Phone.RIGHT);
        }
        assertEquals(1, p.get(viewer, "pageIndex")); // the second record
        String left = pdbLine(viewer);
        // Only the form is checked: where record two's first line falls depends on paging. The
        // exact text is compared after reopening.
        assertTrue(left, left.matches("第[0-9]+行 Palm book, page text\\s*"));
        p.keys(Phone.SOFT_LEFT, '3'); // Close
        p.waitTop("MainMenu");

        p.keys(Phone.SOFT_LEFT, '2'); // History
        Object history = p.waitTop("ReadingHistoryScreen");
        // Assumes the selection starts on the first row; one DOWN per row above book.pdb.
        for (String row : p.text(history).split("\n")) {
            if (row.equals("book.pdb")) {
                break;
            }
            p.keys(Phone.DOWN);
        }
        p.keys(Phone.FIRE);
        // Reopening builds a new viewer, so the wait looks for another instance of the same class.
        p.waitFor("the book again", () -> p.screen() != viewer && p.screen().getClass() == viewer.getClass());
        assertEquals(left, pdbLine(p.screen()));
        p.keys(Phone.SOFT_LEFT, '3');
        p.waitTop("MainMenu");
    }

    /** E49: paging stops at both ends of a one-record book, and of a book paged to its end and back to its start. */
    @Test
    public void pdbReaderStopsAtBothEnds() throws Exception {
        // With 4096-byte records this text fits one record; with 1024 it needs at least two.
        byte[] text = ReaderBook.rows(60).getBytes("GBK");
        p.put("short.pdb", ViewerSamples.pdb(text, 4096, false));
        Object viewer = openFromCard(p, "PdbViewer", "short.pdb");
        // UP on the first line keeps the cursor at 0.
        p.keys(Phone.UP);
        assertEquals(0, p.get(viewer, "cursor"));
        for (int i = 0; i < 10; i++) {
            p.keys(Phone.RIGHT);
        }
        // RIGHT past the end leaves the cursor inside lines.
        assertTrue((Integer) p.get(viewer, "cursor") < ((Object[]) p.get(viewer, "lines")).length);
        p.keys(Phone.SOFT_LEFT, '3');
        p.waitTop("MainMenu");

        p.put("two.pdb", ViewerSamples.pdb(text, 1024, false));
        Object two = openFromCard(p, "PdbViewer", "two.pdb");
        for (int i = 0; i < 30 && (Integer) p.get(two, "pageIndex") < 1; i++) {
            p.keys(Phone.RIGHT);
        }
        for (int i = 0; i < 30 && (Integer) p.get(two, "pageIndex") > 0; i++) {
            p.keys(Phone.LEFT);
        }
        // Extra LEFT presses at the start of the book must not drive the cursor below 0.
        for (int i = 0; i < 5; i++) {
            p.keys(Phone.LEFT);
            assertTrue((Integer) p.get(two, "cursor") >= 0);
        }
        // After stopping at the start, paging forward still reaches the second record.
        for (int i = 0; i < 30 && (Integer) p.get(two, "pageIndex") == 0; i++) {
            p.keys(Phone.RIGHT);
        }
        assertEquals(1, p.get(two, "pageIndex"));
        p.keys(Phone.SOFT_LEFT, '3');
        p.waitTop("MainMenu");
    }

    /** E50: arrows step through the folder's images (an animated GIF plays), Fire pans, Set Wallpaper becomes the readers' background. */
    @Test
    public void imageViewerStepsAnimatesPansAndSetsWallpaper() throws Exception {
        int[] palette = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF};
        p.put("pics/a.png", ViewerSamples.png(10, 20, 0xFF0000));
        // Frames of palette indices 0, 1 and 2: red, green, blue.
        p.put("pics/b.gif", ViewerSamples.gif(4, 4, palette, -1, false, new int[16], filled(16, 1), filled(16, 2)));
        // Not a picture, so the three RIGHT presses below cover only a, b and d.
        p.put("pics/c.txt", "not a picture".getBytes());
        p.put("pics/d.jpg", ViewerSamples.image("jpg", 16, 8, 0x0000FF));
        Object viewer = openFromCard(p, "ImageRequest", "pics/", "a.png");
        assertEquals(10, width(viewer, "image"));
        List<Object> shown = new ArrayList<>();
        // Three presses return to a.png, so the order wraps; b and d are compared as a set since
        // their order is the folder's.
        for (int i = 0; i < 3; i++) { // RIGHT goes round the folder's pictures in its order
            Object before = p.get(viewer, "fileName");
            p.keys(Phone.RIGHT);
            p.waitFor("the next picture", () -> p.get(viewer, "fileName") != before);
            shown.add(p.get(viewer, "fileName"));
            if (shown.get(i).equals("e/pics/b.gif")) {
                Set<Integer> colours = new HashSet<>();
                // add is true only for a colour not yet seen; the wait ends on the new colour that
                // completes red, green and blue.
                p.waitFor("its three frames", () -> colours.add(pixel(viewer)) && colours.containsAll(Arrays.asList(0xFF0000, 0x00FF00, 0x0000FF)));
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("e/pics/a.png", "e/pics/b.gif", "e/pics/d.jpg")), new HashSet<>(shown));
        assertEquals("e/pics/a.png", shown.get(2));
        p.keys(Phone.LEFT);
        // LEFT from a.png returns to the picture shown just before it.
        p.waitFor("the picture before", () -> shown.get(1).equals(p.get(viewer, "fileName")));
        p.keys(Phone.RIGHT);
        p.waitFor("the first picture", () -> "e/pics/a.png".equals(p.get(viewer, "fileName")));
        int x = (Integer) p.get(viewer, "imageX");
        p.keys(Phone.FIRE, Phone.RIGHT);
        p.waitFor("the picture moved", () -> (Integer) p.get(viewer, "imageX") < x);
        assertEquals("e/pics/a.png", p.get(viewer, "fileName"));
        p.keys(Phone.SOFT_LEFT, '2', '3'); // Edit, Set Wallpaper
        assertEquals(p.label("Success"), FileSteps.message(p));
        p.keys(Phone.SOFT_RIGHT, Phone.SOFT_LEFT, '3'); // Close

        // 1100 bytes in 1024-byte records make a two-record book to show the wallpaper behind.
        p.put("wall.pdb", ViewerSamples.pdb(new byte[1100], 1024, false));
        openFromCard(p, "PdbViewer", "wall.pdb");
        p.keys(Phone.SOFT_LEFT, '2', '1'); // bgImage, on
        p.waitFor("the wallpaper behind the text", () -> p.get("AppState", "coverImage") != null);
        // Width 10 shows the wallpaper is a.png.
        assertEquals(10, p.call(p.get("AppState", "coverImage"), "getWidth"));
        p.keys(Phone.SOFT_LEFT, '3');
        p.waitTop("MainMenu");
    }

    /** E50: from a picture too large to show, or a GIF that does not decode, the message shows and the arrows step on. */
    @Test
    public void imageViewerStepsOnFromAPictureItCannotShow() throws Exception {
        for (String name : new String[] {"a.png", "b.png", "c.png"}) {
            p.put("large/" + name, ViewerSamples.png(10, 20, 0xFF0000));
        }
        Object viewer = openFromCard(p, "ImageRequest", "large/", "a.png");
        // The viewer's own folder order is read; the test does not assume one.
        Object list = p.get(viewer, "fileList");
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            names[i] = (String) p.call(list, "get", i);
        }
        p.keys(Phone.SOFT_LEFT, '3');
        p.waitTop("MainMenu");
        // 201 << 10 is 205824 bytes. substring(2) drops e/ to give the card path.
        p.put(names[1].substring(2), new byte[201 << 10]); // the second in the folder's order is too large
        for (int key : new int[] {Phone.RIGHT, Phone.LEFT}) {
            // The browser wants the bare file name, without e/large/.
            Object large = openFromCard(p, "ImageRequest", "large/", names[1].substring("e/large/".length()));
            assertEquals(false, p.get(large, "loaded"));
            assertEquals(p.label("file too large"), p.get(large, "message"));
            p.keys(key);
            // RIGHT lands on the next name in the list, LEFT on the one before.
            assertEquals(names[key == Phone.RIGHT ? 2 : 0], p.get(large, "fileName"));
            p.keys(Phone.SOFT_LEFT, '3');
            p.waitTop("MainMenu");
        }

        byte[] gif = ViewerSamples.gif(4, 4, new int[] {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF}, -1, false, new int[16], new int[16]);
        gif[30] = gif[31] = 0; // the first frame is 0 pixels wide
        p.put("broken/z.gif", gif);
        Object broken = openFromCard(p, "ImageRequest", "broken/", "z.gif");
        assertEquals(false, p.get(broken, "loaded"));
        // The message is the exception's class name.
        assertEquals("java.lang.IllegalArgumentException", p.get(broken, "message"));
        p.keys(Phone.SOFT_LEFT, '3');
        p.waitTop("MainMenu");
    }

    /** E50: after Open has listed a folder with no picture, the arrows find none and the viewer still answers. */
    @Test
    public void imageViewerStepsInAFolderListedSince() throws Exception {
        p.put("alone/x.png", ViewerSamples.png(10, 20, 0xFF0000));
        p.put("textonly/n.txt", "not a picture".getBytes());
        Object viewer = openFromCard(p, "ImageRequest", "alone/", "x.png");
        // Opening the folder ends the wait at once, since the viewer is still the screen.
        openFromCard(p, "ImageRequest", "textonly/"); // Open, list the folder, Close
        p.waitFor("the folder listed", () -> p.text(p.top()).contains("n.txt"));
        p.keys(Phone.SOFT_RIGHT);
        // Neither arrow finds a picture, so the viewer stays on x.png.
        p.keys(Phone.LEFT, Phone.RIGHT);
        assertEquals("e/alone/x.png", p.get(viewer, "fileName"));
        p.keys(Phone.SOFT_LEFT, '3');
        p.waitTop("MainMenu");
    }

    private static int[] filled(int n, int index) {
        int[] pixels = new int[n];
        Arrays.fill(pixels, index);
        return pixels;
    }

    /** The colour of the centre pixel of the viewer's picture. */
    private static int pixel(Object viewer) {
        Object image = p.get(viewer, "image");
        if (image == null) {
            // -1 can never equal a masked colour, so a missing image adds nothing to the set.
            return -1;
        }
        int[] rgb = new int[1];
        // A single pixel at (2, 2), the centre of the 4 by 4 frames.
        p.call(image, "getRGB", rgb, 0, 1, 2, 2, 1, 1);
        // Alpha dropped so the value matches the 0xRRGGBB palette entries.
        return rgb[0] & 0xFFFFFF;
    }
}
