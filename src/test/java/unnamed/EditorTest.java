package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The text editor: a new file in its encoding, insert, select, copy, cut, paste, save, save as. */
public class EditorTest {
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        Phone.home(EditorTest.class);
        p = Phone.startAtMainMenu();
    }

    private static Object editor() {
        Object editor = p.waitTop("TextEditor");
        // The editor is used only once state reaches 1.
        p.waitFor("the editor to load", () -> (Byte) p.get(editor, "state") == 1);
        return editor;
    }

    private static String copied(String count) {
        return (String) p.call("LocalizedStrings", "format", "%1 byte(s) copied!", new String[] {count});
    }

    private static void textIs(Object editor, String text) {
        // The editor holds line breaks as \n; a file's \r\n reads as \n.
        p.waitFor("the text " + text, () -> text.equals(p.get(editor, "text").toString()));
    }

    @After
    public void home() {
        ScreenKeys.home(p);
    }

    @Test
    public void makesANewUnicodeFileInsertsTextAndSavesIt() throws Exception {
        ScreenKeys.openCard(p);
        p.menu('2', '1'); // Management > New
        Object dialog = p.waitTop("NewFileDialog");
        ScreenKeys.fill(p, dialog, "InputField", "note.txt");
        ScreenKeys.focus(p, dialog, "SelectElement");
        p.keys(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE); // UNICODE
        p.key(Phone.SOFT_LEFT); // New
        Object editor = editor();
        assertEquals("note.txt", p.get(editor, "caption"));

        p.menu('3', '1'); // Edit > Insert: the text box
        ScreenKeys.type(p, "Hi\r\n你好");
        p.waitFor("the editor", () -> p.shown() == p.canvas());
        p.menu('1'); // Save
        assertEquals("save success!", ScreenKeys.message(p));
        // FF FE mark, then UTF-16LE: 你 is 0x4F60, stored 60 4F, and 好 is 0x597D, stored 7D 59. The
        // typed \r\n is kept as is.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFE, 'H', 0, 'i', 0, '\r', 0, '\n', 0, 0x60, 0x4F, 0x7D, 0x59},
                Phone.read(new File(p.card, "note.txt")));
        p.menu('4'); // Close
        p.waitTop("MainMenu");

        ScreenKeys.openCard(p); // it opens again as UTF-16
        ScreenKeys.select(p, p.top(), "note.txt");
        p.menu('4'); // Edit
        textIs(editor(), "Hi\n你好");
        p.menu('4');
        p.waitTop("MainMenu");

        // Edit on a file gone since the list was read: the editor opens empty, in the default encoding.
        p.call(p.canvas(), "setScreen", p.make("TextEditor", "e/gone.txt", (byte) 0));
        editor = editor();
        p.menu('3', '1'); // Edit > Insert
        ScreenKeys.type(p, "新");
        p.waitFor("the editor", () -> p.shown() == p.canvas());
        textIs(editor, "新");
        p.menu('1'); // Save
        assertEquals("save success!", ScreenKeys.message(p));
        // Saved without a mark, in GBK.
        assertEquals("新", new String(Phone.read(new File(p.card, "gone.txt")), "GBK"));
        p.menu('4');
        p.waitTop("MainMenu");
    }

    @Test
    public void selectsCopiesPastesCutsAndSavesAs() throws Exception {
        p.put("draft.txt", "Hello\r\nworld".getBytes("GBK"));
        ScreenKeys.openCard(p);
        ScreenKeys.select(p, p.top(), "draft.txt");
        p.menu('4'); // Edit
        Object editor = editor();

        // Edit > Start alone, then Copy and Cut: with one end marked they take nothing.
        p.menu('3', '3');
        p.menu('3', '5');
        p.menu('3', '6');
        textIs(editor, "Hello\nworld");

        // Fire turns the right soft key to Start; Start, five steps right, End, Copy takes "Hello".
        p.key(Phone.FIRE);
        p.key(Phone.SOFT_RIGHT);
        p.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        p.key(Phone.SOFT_RIGHT);
        p.key(Phone.SOFT_RIGHT);
        // "Hello" is 5 bytes in GBK.
        assertEquals(copied("5"), ScreenKeys.message(p));
        p.keys(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        p.menu('3', '7'); // Edit > Paste at the end of "world"
        textIs(editor, "Hello\nworldHello");

        // Edit > Start at the top, End after "He", Cut; Delete removes the "o" before the caret.
        p.keys(Phone.UP, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        p.menu('3', '3');
        p.keys(Phone.RIGHT, Phone.RIGHT);
        p.menu('3', '4');
        p.menu('3', '6');
        // The cut takes "He" and leaves the caret at the start. Three steps right go past "llo",
        // and Delete takes the o, giving "ll".
        assertEquals(copied("2"), ScreenKeys.message(p));
        p.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        p.key(Phone.DELETE);
        textIs(editor, "ll\nworldHello");

        p.put("drafts/old.txt", new byte[] {'a'});
        p.menu('2'); // Save As the name of a folder: it cannot be written, and the editor says so
        ScreenKeys.fill(p, p.waitTop("InputPage"), "InputField", "drafts");
        p.key(Phone.SOFT_LEFT); // OK
        assertEquals(p.label("save error, can't create file!"), ScreenKeys.message(p));
        p.menu('2'); // Save As, in the same folder
        ScreenKeys.fill(p, p.waitTop("InputPage"), "InputField", "copy.txt");
        p.key(Phone.SOFT_LEFT); // OK
        assertEquals("save success!", ScreenKeys.message(p));
        // Save As writes \r\n on disk, and the opened file keeps its old text.
        assertEquals("ll\r\nworldHello", new String(Phone.read(new File(p.card, "copy.txt")), "GBK"));
        assertEquals("Hello\r\nworld", new String(Phone.read(new File(p.card, "draft.txt")), "GBK"));
        p.menu('4');
        p.waitTop("MainMenu");
    }

    /** The text of the editor's top row. */
    private static String top(Object editor) {
        // lines[0] is the top row on screen.
        return (String) p.get(((Object[]) p.get(editor, "lines"))[0], "text");
    }

    /**
     * Up on the top row brings back the rows above the page one by one: whole lines, then the rows of a
     * paragraph. A tap puts the caret on the row tapped.
     */
    @Test
    public void movesUpIntoTheRowsAboveThePageAndToTheRowTapped() throws Exception {
        StringBuilder book = new StringBuilder("天地玄黄宇宙洪荒日月盈昃辰宿列张寒来暑往秋收冬藏闰余成岁律吕调阳云腾致雨露结为霜"
                + "金生丽水玉出昆冈剑号巨阙珠称夜光果珍李柰菜重芥姜海咸河淡鳞潜羽翔龙师火帝鸟官人皇\n");
        for (int i = 2; i <= 40; i++) {
            book.append("第").append(i).append("行\n");
        }
        p.put("verse.txt", book.toString().getBytes("GBK"));
        ScreenKeys.select(p, ScreenKeys.openCard(p), "verse.txt");
        p.menu('4'); // Edit
        Object editor = editor();
        List<String> rows = new ArrayList<>();
        for (Object line : (Object[]) p.get(editor, "lines")) {
            rows.add(line == null ? null : (String) p.get(line, "text"));
        }
        int fourth = rows.indexOf("第4行");
        // The verse fills whole rows (80 characters, 16 a row here), as a row found upwards does.
        assertTrue(rows.toString(), fourth > 4 && rows.get(fourth - 3).length() == rows.get(0).length());
        int page = (Integer) p.get(editor, "linesPerPage");
        // page - 1 steps reach the page's last row; each of the fourth steps after that scrolls
        // one row, leaving 第4行 on top.
        for (int i = 0; i < page - 1 + fourth; i++) {
            p.key(Phone.DOWN); // to the page's last row, then the page moves a row a time
        }
        p.waitFor("the row 第4行 on top", () -> "第4行".equals(top(editor)));
        // These bring the caret back to the top row without scrolling.
        for (int i = 0; i < page - 1; i++) {
            p.key(Phone.UP);
        }
        // Each further Up brings one row above into view: whole lines first, then the verse's
        // rows, last to first.
        for (int row = fourth - 1; row >= 0; row--) {
            p.key(Phone.UP);
            String above = rows.get(row);
            p.waitFor("the row " + above + " on top", () -> above.equals(top(editor)));
        }

        // A tap on the strip below the last row, above the soft keys, moves nothing; a tap on the third row
        // puts the caret there.
        p.tap(10, (Integer) p.call(editor, "getHeight") - (Integer) p.call(editor, "getFooterHeight"));
        // Three pixels into the third row, index 2.
        p.tap(10, (Integer) p.call(editor, "getTitleBarHeight") + 2 * (Integer) p.get(editor, "lineHeight") + 3);
        p.waitFor("the caret on the third row", () -> (Integer) p.get(editor, "lineIndex") == 2);
        p.menu('4');
        p.waitTop("MainMenu");
    }

    @Test
    public void theTextBoxSavesAnExcerptToTheSystemFolder() throws Exception {
        ScreenKeys.systemFolder(p, "books/");
        p.put("poem.txt", "x".getBytes("GBK"));
        ScreenKeys.select(p, ScreenKeys.openCard(p), "poem.txt");
        p.menu('4'); // Edit
        editor();
        p.menu('3', '1'); // Edit > Insert: the text box
        ScreenKeys.type(p, "山高月小", "Estreat");
        // The path after "save to: " is relative to the card's parent folder.
        String saved = ScreenKeys.alert(p).substring("save to: ".length());
        assertTrue(saved.startsWith("e/books/"));
        String excerpt = new String(Phone.read(new File(p.card.getParentFile(), saved)), "UTF-8");
        // UTF-8 with a mark, with the excerpt framed by blank lines.
        assertTrue(excerpt.startsWith("\uFEFF") && excerpt.endsWith("\r\n\r\n山高月小\r\n\r\n"));
        p.command(p.label("Cancel"));
        p.menu('4');
        p.waitTop("MainMenu");
    }
}
