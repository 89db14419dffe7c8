package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the reader rests on: encoding detection, the GBK maps, wrapping, chunks, paging, search. */
public class ReaderRulesTest {
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        Phone.home(ReaderRulesTest.class);
        p = Phone.startAtMainMenu();
    }

    @Before
    public void home() {
        ReaderBook.home(p);
    }

    /** A reader of this file made as the file browser makes it (encoding 0: detect). */
    private static Object read(String name, byte[]... parts) throws Exception {
        p.put(name, ReaderBook.join(parts));
        return p.make("TextReaderScreen", null, "e/" + name, (byte) 0);
    }

    /** The same, shown on the phone's screen for keys. */
    private static Object show(String name, byte[] data) throws Exception {
        Object reader = read(name, data);
        p.call(p.canvas(), "setScreen", reader);
        p.idle();
        return reader;
    }

    /** The text of all the rows the reader holds, without line breaks. */
    private static String text(Object reader) {
        StringBuilder text = new StringBuilder();
        for (Object line : ReaderBook.lines(p, reader)) {
            text.append((String) p.get(line, "text"));
        }
        return text.toString().replace("\r", "").replace("\n", "");
    }

    /** Each row starts where the one before it ends, the first at the given offset. */
    private static void assertContiguous(Object reader, int from) {
        for (Object line : ReaderBook.lines(p, reader)) {
            assertEquals(from, p.get(line, "start"));
            from += (Integer) p.get(line, "length");
        }
    }

    /** BOM UTF-8, BOM UTF-16LE, BOM-less UTF-8 (its 1024-byte probe ending inside a character), GBK. */
    @Test
    public void detectsTheEncoding() throws Exception {
        String row = "天地玄黄 Row 1\n";
        Object reader = read("bom8.txt", ReaderBook.UTF8_BOM, row.getBytes("UTF-8"));
        assertEquals(3, p.get(reader, "fileType"));
        assertEquals("天地玄黄 Row 1", text(reader));
        reader = read("utf16.txt", ReaderBook.UTF16LE_BOM, row.getBytes("UTF-16LE"));
        assertEquals(2, p.get(reader, "fileType"));
        assertEquals("天地玄黄 Row 1", text(reader));
        String long8 = new String(new char[400]).replace('\0', '天');
        reader = read("utf8.txt", long8.getBytes("UTF-8"));
        assertEquals(3, p.get(reader, "fileType"));
        assertEquals(long8, text(reader));
        reader = read("gbk.txt", row.getBytes("GBK"));
        assertEquals(1, p.get(reader, "fileType"));
        assertEquals("天地玄黄 Row 1", text(reader));
    }

    /**
     * /unicode.map decodes every GB2312 code and every GBK code of the 81-A0 and A8-FE (trail below
     * A1) blocks as GBK does; /uc2gb.map encodes every GB2312 character back. (The user-defined codes
     * are out of the table's reach by its layout.)
     */
    @Test
    public void decodesAndEncodesGbkThroughTheMaps() throws Exception {
        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        ByteArrayOutputStream gb2312 = new ByteArrayOutputStream();
        for (int lead = 0x81; lead <= 0xFE; lead++) {
            for (int trail = 0x40; trail <= 0xFE; trail++) {
                boolean gb = lead >= 0xA1 && lead <= 0xF7 && trail >= 0xA1 && (lead <= 0xA9 || lead >= 0xB0);
                if (gb || trail != 0x7F && trail < 0xA1 && (lead <= 0xA0 || lead >= 0xA8)) {
                    codes.write(lead);
                    codes.write(trail);
                }
                if (gb && new String(new byte[] {(byte) lead, (byte) trail}, "GB2312").charAt(0) != '\uFFFD') {
                    gb2312.write(lead);
                    gb2312.write(trail);
                }
            }
        }
        byte[] all = codes.toByteArray();
        String gbk = new String(all, "GBK");
        String decoded = (String) p.call("DotFontRenderer", "decodeText", all);
        int at = 0;
        while (at < gbk.length() && at < decoded.length() && gbk.charAt(at) == decoded.charAt(at)) {
            at++;
        }
        assertEquals("decoded as GBK up to " + gbk.substring(0, at).substring(Math.max(0, at - 3)), gbk.length(), at);
        assertEquals(gbk.length(), decoded.length());
        byte[] gb = gb2312.toByteArray();
        assertArrayEquals(gb, (byte[]) p.call("DotFontRenderer", "toBytes", new String(gb, "GB2312")));
    }

    /** Rows fit the text width and break between words, with the system font and with the dot font. */
    @Test
    public void wrapsAtTheWidth() throws Exception {
        String words = "The quick brown fox jumps over the lazy dog and away ";
        String paragraph = "天地玄黄，宇宙洪荒。日月盈昃，辰宿列张。寒来暑往，秋收冬藏。" + words + words
                + "Pneumonoultramicroscopicsilicovolcanoconiosis 闰余成岁\n";
        byte[] book = paragraph.getBytes("GBK");
        Object reader = show("wrap.txt", book);
        int width = (Integer) p.get(reader, "textWidth");
        for (int font = 0; font < 2; font++) {
            if (font == 1) {
                Object first = ReaderBook.first(p, reader);
                p.menu('6', '3', '1'); // Setup, Font, Dot Font
                ReaderBook.waitRelaid(p, reader, first, "天地玄黄");
            }
            List<?> rows = ReaderBook.lines(p, reader);
            assertTrue(rows.size() > 4);
            assertEquals(paragraph.replace("\n", ""), text(reader));
            assertContiguous(reader, 0);
            for (Object line : rows) {
                String row = ((String) p.get(line, "text")).replace("\n", "");
                int rowWidth = font == 0 ? ((Font) p.get("FontSet", "medium")).stringWidth(row)
                        : row.getBytes("GBK").length * (Integer) p.get("DotFontRenderer", "glyphWidth");
                assertTrue(row + " is " + rowWidth + " wide", rowWidth <= width);
            }
            for (String word : words.split(" ")) {
                assertTrue(word, rows.stream().anyMatch(line -> ((String) p.get(line, "text")).contains(word)));
            }
            // A full row of digits, then a word that no longer fits before the line feed: the word and
            // the line feed make the next row, in the text shown and in the bytes of each encoding.
            int digit = font == 0 ? ((Font) p.get("FontSet", "medium")).charWidth('1')
                    : (Integer) p.get("DotFontRenderer", "glyphWidth");
            String ends = new String(new char[width / digit]).replace('\0', '1') + "Ends\n";
            byte[][] boms = {{}, ReaderBook.UTF8_BOM, ReaderBook.UTF16LE_BOM};
            String[] charsets = {"GBK", "UTF-8", "UTF-16LE"};
            for (int i = 0; i < charsets.length; i++) {
                byte[] file = ReaderBook.join(boms[i], ends.getBytes(charsets[i]));
                Object row = ReaderBook.lines(p, read("ends" + font + i + ".txt", file)).get(1);
                int start = (Integer) p.get(row, "start");
                assertEquals(charsets[i], "Ends", ((String) p.get(row, "text")).trim());
                assertEquals(charsets[i], "Ends\n", new String(file, start, (Integer) p.get(row, "length"), charsets[i]));
            }
        }
        Object first = ReaderBook.first(p, reader);
        p.menu('6', '3', '3'); // Setup, Font, Medium Font (the default)
        ReaderBook.waitRelaid(p, reader, first, "天地玄黄");
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
    }

    /**
     * A font file of the GBK layout (System Path font/*.font) whose glyphs end before 啊 (B0A1), with the
     * spare byte the GB2312 files carry, draws 啊 as a blank, as it does a GBK book's euro sign (0x80).
     */
    @Test
    public void drawsPastTheGlyphsOfAGbkFont() throws Exception {
        byte[] dot = ReaderRulesTest.class.getResourceAsStream("/dot.font").readAllBytes();
        int at = 15 + (dot[14] & 0xFF); // past the signature, a byte and the name
        at += 1 + (dot[at] & 0xFF); // past the copyright; then halfWidth, fullWidth, height, bitmap size (2 ints), charset
        int height = dot[at + 2];
        int length = 255 * height + ((0xB0 - 0x81) * 190 + 0xA1 - 0x41) * 2 * height + 1;
        byte[] font = Arrays.copyOf(dot, at + 12 + length);
        ByteBuffer.wrap(font).putInt(at + 3, length).putInt(at + 7, 0).put(at + 11, (byte) 1);
        p.put("font/gbk.font", font);
        p.call("BitmapFont", "load", "e/font/gbk.font");
        try {
            assertEquals(true, p.get("BitmapFont", "customFontLoaded"));
            Object g = p.call(p.call("javax.microedition.lcdui.Image", "createImage", 64, 16), "getGraphics");
            p.call("BitmapFont", "drawText", g, "A啊", 0, 0);
            p.call("BitmapFont", "drawBytes", g, new byte[] {'1', (byte) 0x80, '2'}, 0, 0);
        } finally {
            p.call("BitmapFont", "load", "");
        }
    }

    /** Chunks of 4096 bytes join without losing or doubling a byte where a chunk ends inside a character. */
    @Test
    public void joinsChunksInsideCharacters() throws Exception {
        StringBuilder book = new StringBuilder();
        for (int i = 1; book.length() < 5000; i++) {
            book.append(i).append("天地玄黄，宇宙洪荒。日月盈昃，辰宿列张。寒来暑往，秋收冬藏。\n");
        }
        for (String charset : new String[] {"GBK", "UTF-8"}) {
            byte[] bytes = book.toString().getBytes(charset);
            Object reader = read("chunks-" + charset + ".txt", bytes);
            while ((Integer) p.get(reader, "bufferStart") < bytes.length) {
                p.call(reader, "refillBuffer");
            }
            assertEquals(charset, book.toString().replace("\n", ""), text(reader));
            assertContiguous(reader, 0);
        }
    }

    /**
     * With Reserve Line a page turn keeps the last row as the first; a turn back before the rows in
     * memory reloads the earlier text and shows the page before.
     */
    @Test
    public void pagesByThePageRows() throws Exception {
        byte[] book = ReaderBook.rows(400).getBytes("GBK");
        Object reader = show("pages.txt", book);
        List<String> page = ReaderBook.page(p, reader);
        p.set("AppConfig", "reserveLineWhenTurnPage", true);
        p.key(Phone.RIGHT);
        ReaderBook.waitRow(p, reader, page.get(page.size() - 1));
        p.set("AppConfig", "reserveLineWhenTurnPage", false);
        p.call(reader, "startLoad", ReaderBook.rows(299).getBytes("GBK").length, false); // as a bookmark does
        ReaderBook.waitRow(p, reader, ReaderBook.numbered(300));
        p.key(Phone.LEFT);
        ReaderBook.waitRow(p, reader, ReaderBook.numbered(300 - page.size()));
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
    }

    /** Edit, Search as its page sends it: the words, From Start, Case Sensitive. */
    private static void search(Object reader, String words, boolean fromStart, boolean caseSensitive) {
        Object page = p.make("SearchPage", reader);
        p.call(reader, "onCommand", page, p.make("MenuCommand", words, 4, 1), new Object[] {words, fromStart, caseSensitive});
    }

    /** Case Sensitive or not; From Start or from the page; UTF-16 and UTF-8 books search in their own bytes. */
    @Test
    public void searchesByCaseAndFromTheStart() throws Exception {
        Object reader = show("search.txt", ReaderBook.rows(200).getBytes("GBK"));
        search(reader, "row 7", false, true);
        p.waitTop("Notification"); // Not Found
        p.key(Phone.SOFT_RIGHT);
        ReaderBook.waitRow(p, reader, "第1行");
        search(reader, "row 7", false, false);
        ReaderBook.waitRow(p, reader, "Row 7");
        p.key(Phone.RIGHT);
        search(reader, "第3", false, true);
        ReaderBook.waitRow(p, reader, "第30行");
        search(reader, "第3", true, true);
        ReaderBook.waitRow(p, reader, "第3行");
        byte[] utf16 = ReaderBook.join(ReaderBook.UTF16LE_BOM, ReaderBook.rows(50).getBytes("UTF-16LE"));
        for (byte[] book : new byte[][] {utf16, ReaderBook.rows(50).getBytes("UTF-8")}) {
            Object other = show("search" + book.length + ".txt", book);
            search(other, "第12行", false, true);
            ReaderBook.waitRow(p, other, "第12行");
        }
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
    }
}
