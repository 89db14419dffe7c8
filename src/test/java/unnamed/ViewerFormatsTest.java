package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the viewers rest on: UMD and PDB decoding, GIF frames (run inside the phone). */
public class ViewerFormatsTest {

    /**
     * One phone for the class; the tests that open a viewer close it back to the main menu.
     */
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        Phone.home(ViewerFormatsTest.class);
        p = Phone.startAtMainMenu();
    }

    /** A book of three chapters of about 26 KB each, so over three 32 KB blocks; paragraphs end in U+2029. */
    private static String[] bigBook() throws Exception {
        // Each chapter grows until it holds at least 13000 characters, about 26 KB as UTF-16LE;
        // the three pass 65536 bytes, so there are three 32 KB blocks.
        String[] chapters = new String[3];
        for (int c = 0; c < 3; c++) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; sb.length() < 13000; i++) {
                sb.append("第" + (c + 1) + "章第" + i + "段，云腾致雨。\u2029");
            }
            chapters[c] = sb.toString();
        }
        p.put("big.umd", ViewerSamples.umdText(new String[] {"一", "二", "三"}, chapters));
        return chapters;
    }

    private static Object openBigBook() throws Exception {
        Object reader = ViewerTest.openFromCard(p, "UmdReader", "big.umd");
        p.waitFor("the text", () -> p.get(reader, "lines") != null);
        // Opening may first show a notice that the chapter bookmarks were imported; it is
        // dismissed so later keys reach the reader.
        if (p.top().getClass().getSimpleName().equals("Notification")) { // bookmarks imported
            p.keys(Phone.SOFT_RIGHT);
        }
        return reader;
    }

    /** Every block inflates to its text (U+2029 becomes a line break); the chapter offsets are imported; any place reads back. */
    @Test
    public void umdBlocksInflateToTheTextAtTheChapterOffsets() throws Exception {
        String[] chapters = bigBook();
        String text = chapters[0] + chapters[1] + chapters[2];
        p.put("big.txt", new byte[0]);
        // extract returns the text bytes written, two per character, without the byte-order mark
        // the file begins with.
        assertEquals(text.length() * 2, p.call(p.make("ResourceExtractor"), "extract", "e/big.umd", "e/big.txt"));
        assertEquals("\ufeff" + text.replace('\u2029', '\n'), new String(Phone.read(new File(p.card, "big.txt")), "UTF-16LE"));

        Object reader = openBigBook();
        Object[] marks = (Object[]) p.call(p.call(p.call("BookmarkStore", "getInstance"), "find", "e/big.umd"), "getNotes");
        // Chapter offsets are byte offsets in the UTF-16LE text, twice the character counts.
        int[] offsets = {0, chapters[0].length() * 2, (chapters[0].length() + chapters[1].length()) * 2};
        for (int c = 0; c < 3; c++) { // imported last chapter first, so the list shows the first on top
            assertEquals(new String[] {"三", "二", "一"}[c], p.get(marks[c], "text"));
            // The marks are in reverse chapter order, so mark c holds chapter 2 - c's offset.
            assertEquals(offsets[2 - c], p.get(marks[c], "end"));
        }
        // into the third block, back to the first, across the second and third, chapter three in the second
        for (int at : new int[] {70000, offsets[1], 65536 - 40, offsets[2]}) {
            // at is a byte offset and at / 2 its character; 65536 - 40 is 20 characters before the
            // second block ends, so the lines run into the third.
            p.call(reader, "seekTo", at);
            Object[] lines = (Object[]) p.get(reader, "lines");
            StringBuilder shown = new StringBuilder();
            for (Object line : lines) {
                shown.append(p.get(line, "text"));
            }
            assertEquals(at, p.get(lines[0], "start"));
            String expected = text.substring(at / 2, at / 2 + 300).replace("\u2029", ""); // lines keep no line break
            assertEquals(expected, shown.substring(0, expected.length()));
        }
        p.keys(Phone.SOFT_LEFT, '4');
        p.waitTop("MainMenu");
    }

    /**
     * A line or a page back from the top of the text loaded (here chapter two) shows the page
     * before; a page on, chapter two again. So too when the text loaded begins near the book's
     * start, so that the text before it is reloaded from the start.
     */
    @Test
    public void umdReaderGoesBackBeyondTheTextLoaded() throws Exception {
        String[] chapters = bigBook();
        Object reader = openBigBook();
        // The number of lines one page shows.
        int pageCount = (Integer) p.get(reader, "pageCount");
        int sixtieth = chapters[0].indexOf("第1章第60段") * 2;
        for (int key : new int[] {Phone.UP, Phone.LEFT}) {
            p.call(reader, "seekTo", sixtieth);
            // Cursor 0 puts the page at the top of the lines loaded, so both keys must reach text
            // that is not loaded.
            p.set(reader, "cursor", 0);
            p.keys(key);
            Object[] lines = (Object[]) p.get(reader, "lines");
            // Both keys show the whole page before: the old top line lies one page below the new
            // cursor.
            assertEquals(sixtieth, p.get(lines[(Integer) p.get(reader, "cursor") + pageCount], "start"));
        }
        // split drops the empty string after the last U+2029, so the last paragraph's number is
        // the count less one.
        String lastOfChapterOne = "第1章第" + (chapters[0].split("\u2029").length - 1) + "段，云腾致雨。";
        for (int key : new int[] {Phone.UP, Phone.LEFT}) {
            // Chapter two's start loads text beginning near the book's start, so the text before
            // it is reloaded from the start.
            p.call(reader, "seekTo", chapters[0].length() * 2);
            p.set(reader, "cursor", 0);
            p.keys(key);
            Object[] lines = (Object[]) p.get(reader, "lines");
            int cursor = (Integer) p.get(reader, "cursor");
            StringBuilder page = new StringBuilder();
            for (int i = cursor; i < Math.min(lines.length, cursor + pageCount); i++) {
                page.append(p.get(lines[i], "text"));
            }
            assertTrue(page.toString(), page.toString().startsWith("第1章") && page.toString().endsWith(lastOfChapterOne));
        }
        p.keys(Phone.RIGHT);
        // One page on from there is chapter two's first line again.
        assertEquals("第2章第0段，云腾致雨。", ViewerTest.line(p, reader));
        p.keys(Phone.SOFT_LEFT, '4');
        p.waitTop("MainMenu");
    }

    /**
     * PalmDOC records (literals, space + char, back-references) and stored records decode to the
     * text; paging on carries the rest of a record over, paging back reloads the record before,
     * and resuming inside a record carries over the first byte of a character the record before split.
     */
    @Test
    public void pdbRecordsDecodeToTheTextAcrossRecordBoundaries() throws Exception {
        StringBuilder sb = new StringBuilder();
        Random random = new Random(3);
        // Fixed seed, so the sample and its compressed codes are the same on every run.
        for (int i = 0; sb.length() < 4000; i++) {
            sb.append("第" + i + "段：").append("天地玄黄宇宙洪荒日月盈昃辰宿列张".charAt(random.nextInt(16))).append(" hello world\r\n");
        }
        byte[] text = ("a" + sb).getBytes("GBK"); // the "a" makes record one end inside a character
        byte[] first = ViewerSamples.palmDoc(Arrays.copyOf(text, 1024));
        int[] codes = new int[4]; // the sample's record holds runs of 1-8 bytes, single bytes, back-references, space + char
        for (int i = 0; i < first.length; i++) {
            int b = first[i] & 0xFF;
            // Code bytes: 1-8 a run of that many literal bytes, 0 and 9-0x7F one byte, 0x80-0xBF
            // the first of a two-byte back-reference, 0xC0-0xFF space + char.
            codes[b >= 1 && b <= 8 ? 0 : b < 0x80 ? 1 : b < 0xC0 ? 2 : 3]++;
            // Skips the bytes the code carries: the run's bytes, or the second byte of a
            // back-reference.
            i += b >= 1 && b <= 8 ? b : b >= 0x80 && b < 0xC0 ? 1 : 0;
        }
        assertTrue(Arrays.toString(codes), codes[0] > 0 && codes[1] > 0 && codes[2] > 0 && codes[3] > 0);
        p.put("z.pdb", ViewerSamples.pdb(text, 1024, true));
        // The same text compressed and stored, so both decoding paths are paged through.
        p.put("s.pdb", ViewerSamples.pdb(text, 1024, false));
        for (String name : new String[] {"z.pdb", "s.pdb"}) {
            Object viewer = ViewerTest.openFromCard(p, "PdbViewer", name);
            assertShowsText(viewer, text);
            pageTo(viewer, 2, Phone.RIGHT, text);
            pageTo(viewer, 1, Phone.LEFT, text);
            p.keys(Phone.SOFT_LEFT, '3'); // Close: the place is kept
            p.waitTop("MainMenu");
        }
        Object again = ViewerTest.openFromCard(p, "PdbViewer", "z.pdb");
        assertEquals(1, p.get(again, "pageIndex"));
        // With this seed byte 1023 starts a character that byte 1024 ends, so resuming in record 1
        // starts its first line one byte early.
        assertEquals(1023, p.get(((Object[]) p.get(again, "lines"))[0], "start"));
        assertShowsText(again, text);
        p.keys(Phone.SOFT_LEFT, '3');
        p.waitTop("MainMenu");
    }

    /** Pages with the key until the viewer is in the record, checking the text on the way. */
    private static void pageTo(Object viewer, int record, int key, byte[] text) throws Exception {
        // At most 40 pages, so a viewer that never reaches the record fails the assertion instead
        // of looping.
        for (int i = 0; i < 40 && (Integer) p.get(viewer, "pageIndex") != record; i++) {
            p.keys(key);
            assertShowsText(viewer, text);
        }
        assertEquals(record, p.get(viewer, "pageIndex"));
    }

    /** The bytes the viewer paints its lines from are the book's text from its first line on. */
    private static void assertShowsText(Object viewer, byte[] text) {
        Object[] lines = (Object[]) p.get(viewer, "lines");
        int start = (Integer) p.get(lines[0], "start");
        byte[] content = (byte[]) p.get(viewer, "content");
        // The content may hold more bytes than remain of the text, or fewer; only the overlap is
        // compared.
        int n = Math.min(content.length, text.length - start);
        assertArrayEquals(Arrays.copyOfRange(text, start, start + n), Arrays.copyOf(content, n));
    }

    private static final int[] PALETTE = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF};

    /**
     * One palette index per row, repeated w times: rows(2, 0, 1) gives {0, 0, 1, 1}.
     */
    private static int[] rows(int w, int... indexOfRow) {
        int[] pixels = new int[w * indexOfRow.length];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = indexOfRow[i / w];
        }
        return pixels;
    }

    /** The colours of column x of a frame, top to bottom. */
    private static String column(Object image, int x) {
        int h = (Integer) p.call(image, "getHeight");
        int[] rgb = new int[h];
        p.call(image, "getRGB", rgb, 0, 1, x, 0, 1, h);
        StringBuilder sb = new StringBuilder();
        for (int c : rgb) {
            // The mask drops alpha and toHexString drops leading zeros, so green reads "ff00" and
            // blue "ff".
            sb.append(Integer.toHexString(c & 0xFFFFFF)).append(' ');
        }
        return sb.toString().trim();
    }

    /** One frame is a still picture, two or three animate; frames come in turn and start over. */
    @Test
    public void gifFramesComeInTurn() {
        int[] red = rows(4, 0, 0, 0, 0);
        int[] green = rows(4, 1, 1, 1, 1);
        int[] blue = rows(4, 2, 2, 2, 2);
        assertEquals(false, p.call(p.make("GifDecoder", ViewerSamples.gif(4, 4, PALETTE, -1, false, red)), "isAnimated"));
        assertEquals(true, p.call(p.make("GifDecoder", ViewerSamples.gif(4, 4, PALETTE, -1, false, red, green)), "isAnimated"));
        Object three = p.make("GifDecoder", ViewerSamples.gif(4, 4, PALETTE, -1, false, red, green, blue));
        assertEquals(true, p.call(three, "isAnimated"));
        StringBuilder shown = new StringBuilder();
        // Four calls on three frames: the fourth is the first frame again.
        for (int i = 0; i < 4; i++) {
            shown.append(column(p.call(three, "nextFrame"), 1)).append(" / ");
        }
        assertEquals("ff0000 ff0000 ff0000 ff0000 / ff00 ff00 ff00 ff00 / ff ff ff ff / ff0000 ff0000 ff0000 ff0000 / ", shown.toString());
    }

    /** A transparent pixel keeps the frame before; interlaced rows land in their places. */
    @Test
    public void gifTransparencyAndInterlace() {
        // Index 3 is the one the GIF below names transparent.
        int[] half = {3, 3, 1, 1, 3, 3, 1, 1, 3, 3, 1, 1, 3, 3, 1, 1}; // left half transparent, right half green
        Object two = p.make("GifDecoder", ViewerSamples.gif(4, 4, PALETTE, 3, false, rows(4, 2, 2, 2, 2), half));
        p.call(two, "nextFrame");
        Object frame = p.call(two, "nextFrame");
        // Column 0 is transparent in frame two, so it keeps frame one's blue.
        assertEquals("ff ff ff ff", column(frame, 0));
        assertEquals("ff00 ff00 ff00 ff00", column(frame, 3));

        int[] stripes = rows(2, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1);
        Object interlaced = p.make("GifDecoder", ViewerSamples.gif(2, 10, PALETTE, -1, true, stripes));
        // Rows are sent in interlace pass order; the decoder must put each back in its row for the
        // stripes to read top to bottom.
        assertEquals("ff0000 ff00 ff ffffff ff0000 ff00 ff ffffff ff0000 ff00", column(p.call(interlaced, "nextFrame"), 1));
    }
}
