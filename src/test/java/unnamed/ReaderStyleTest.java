package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The reader's look: restyling (Setup menu, key 0, *), backlight; the excerpt and share of the page. */
public class ReaderStyleTest {
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        Phone.home(ReaderStyleTest.class);
        p = Phone.startAtMainMenu();
        p.put("book.txt", ReaderBook.rows(300).getBytes("GBK"));
        // The System Path (set in the file browser) holds the excerpts and font/*.font: a copy of the dot font.
        p.set("AppConfig", "rootPath", "e/");
        p.put("font/copy.font", ReaderStyleTest.class.getResourceAsStream("/dot.font").readAllBytes());
    }

    @Before
    public void home() {
        ReaderBook.home(p);
    }

    private static Object colours() {
        return Arrays.asList(p.get("AppConfig", "fontColor1"), p.get("AppConfig", "backgroundColor"));
    }

    /** D41: Setup, Profile, Night; key 0 goes on to the next profile (Day); Invert Color inverts. */
    @Test
    public void profilesAndInvert() throws Exception {
        ReaderBook.open(p, "book.txt");
        Object day = colours();
        p.menu('6', '1', '2'); // Setup, Profile, Night
        p.waitFor("the night colours", () -> !day.equals(colours()));
        assertEquals(1, p.get("AppConfig", "configureIndex"));
        p.key('0');
        ReaderBook.waitValue(p, "colours", day, ReaderStyleTest::colours);
        assertEquals(0, p.get("AppConfig", "configureIndex"));
        int background = (Integer) p.get("AppConfig", "backgroundColor");
        p.menu('6', '6'); // Setup, Invert Color
        ReaderBook.waitValue(p, "background", 0xFFFFFF - background, () -> p.get("AppConfig", "backgroundColor"));
        p.menu('6', '6');
        ReaderBook.waitValue(p, "background", background, () -> p.get("AppConfig", "backgroundColor"));
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
    }

    /** D41: Setup, Color, Foreground: the picker's colour is taken on OK; Background: Exit restores it. */
    @Test
    public void colourPicker() throws Exception {
        ReaderBook.open(p, "book.txt");
        int background = (Integer) p.get("AppConfig", "backgroundColor");
        p.menu('6', '2', '1'); // Setup, Color, Foreground Color
        p.waitTop("ColorPicker");
        p.keys(Phone.RIGHT, Phone.DOWN);
        int picked = (Integer) p.get("ColorPicker", "selectedColor");
        p.key(Phone.SOFT_LEFT); // OK
        p.waitTop("TextReaderScreen");
        assertEquals(picked, p.get("AppConfig", "fontColor1"));
        p.menu('6', '2', '2'); // Setup, Color, Background Color
        p.waitTop("ColorPicker");
        p.keys(Phone.RIGHT);
        ReaderBook.waitValue(p, "background", p.get("ColorPicker", "selectedColor"), () -> p.get("AppConfig", "backgroundColor"));
        p.key(Phone.SOFT_RIGHT); // Exit
        ReaderBook.waitValue(p, "background", background, () -> p.get("AppConfig", "backgroundColor"));
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
    }

    /** D41: Setup, Font, Large and Setup, Screen, 90 (and *) re-lay the page from the same row. */
    @Test
    public void fontAndRotation() throws Exception {
        Object reader = ReaderBook.open(p, "book.txt");
        p.keys(Phone.RIGHT, Phone.RIGHT);
        String row = ReaderBook.top(p, reader);
        int spacing = (Integer) p.get(reader, "lineSpacing");
        Object first = ReaderBook.first(p, reader);
        p.menu('6', '3', '4'); // Setup, Font, Large Font
        ReaderBook.waitRelaid(p, reader, first, row);
        assertTrue((Integer) p.get(reader, "lineSpacing") > spacing);
        first = ReaderBook.first(p, reader);
        p.menu('6', '3', '3'); // Setup, Font, Medium Font (the default)
        ReaderBook.waitRelaid(p, reader, first, row);
        assertEquals(spacing, p.get(reader, "lineSpacing"));
        int width = (Integer) p.get(reader, "textWidth");
        first = ReaderBook.first(p, reader);
        p.menu('6', '4', '2'); // Setup, Screen, 90
        ReaderBook.waitRelaid(p, reader, first, row);
        assertTrue((Integer) p.get(reader, "textWidth") > width);
        assertEquals(176, ((Canvas) p.canvas()).getWidth()); // the host repaints the whole screen
        p.key(Phone.STAR);
        ReaderBook.waitValue(p, "rotation", 2, () -> p.get("AppConfig", "rotateScreen"));
        first = ReaderBook.first(p, reader);
        p.menu('6', '4', '1'); // Setup, Screen, 0
        ReaderBook.waitRelaid(p, reader, first, row);
        assertEquals(width, p.get(reader, "textWidth"));
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
    }

    /** D41: Setup, Font, then a font file of the System Path's font folder: its glyphs' height sets the rows. */
    @Test
    public void fontFile() throws Exception {
        Object reader = ReaderBook.open(p, "book.txt");
        p.key(Phone.RIGHT);
        String row = ReaderBook.top(p, reader);
        Object first = ReaderBook.first(p, reader);
        p.menu('6', '3', '5'); // Setup, Font, copy.font
        ReaderBook.waitRelaid(p, reader, first, row);
        assertEquals(true, p.get("BitmapFont", "customFontLoaded"));
        assertEquals((Integer) p.get("BitmapFont", "charHeight") + (Integer) p.get("AppConfig", "linePadding"),
                p.get(reader, "lineSpacing"));
        first = ReaderBook.first(p, reader);
        p.menu('6', '3', '3'); // Setup, Font, Medium Font (the default)
        ReaderBook.waitRelaid(p, reader, first, row);
        assertEquals(false, p.get("BitmapFont", "customFontLoaded"));
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
    }

    /** D41: Setup, bgImage, on shows the wallpaper (the image set in the image viewer); off drops it. */
    @Test
    public void background() throws Exception {
        p.put("wall.png", ViewerSamples.png(8, 8, 0x000000));
        p.set("AppConfig", "backgroundImage", "e/wall.png");
        ReaderBook.open(p, "book.txt");
        p.menu('6', '5', '1'); // Setup, bgImage, on
        p.waitFor("the wallpaper", () -> p.get("AppState", "coverImage") != null);
        p.menu('6', '5', '2'); // Setup, bgImage, off
        p.waitFor("no wallpaper", () -> p.get("AppState", "coverImage") == null);
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
    }

    /** D42: Edit, Estreat shows two pages in a text box; its Estreat appends them to a new UTF-8 file. */
    @Test
    public void excerpt() throws Exception {
        Object reader = ReaderBook.open(p, "book.txt");
        String page = String.join("\n", ReaderBook.page(p, reader));
        p.menu('5', '3'); // Edit, Estreat
        Object box = p.shown();
        String text = ((TextBox) box).getString();
        assertTrue(text.replace("\r", "").startsWith(page));
        p.command(box, p.label("Estreat"));

        p.waitFor("the excerpt", () -> p.card.listFiles((dir, name) -> name.startsWith("estreat")).length == 1);
        byte[] file = Phone.read(p.card.listFiles((dir, name) -> name.startsWith("estreat"))[0]);
        assertArrayEquals(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, Arrays.copyOf(file, 3));
        assertTrue(new String(file, "UTF-8").contains("\r\n\r\n" + text + "\r\n\r\n"));
        p.command(box, p.label("Cancel"));
        p.waitFor("the reader", () -> p.shown() == p.canvas());
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
    }

    /** D43: Edit, Share to Twitter opens the post form holding the page's text. */
    @Test
    public void share() throws Exception {
        Object reader = ReaderBook.open(p, "book.txt");
        String page = String.join("", ReaderBook.page(p, reader));
        p.menu('5', '4'); // Edit, Share to Twitter
        Object form = p.waitTop("ShareMessage");
        assertEquals(page, ((String) p.call(p.get(form, "contentField"), "getText")).replace("\n", "").replace("\r", ""));
        p.key(Phone.SOFT_RIGHT); // Close
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
    }

    /** D45: with Flash BackLight on (and * # not used as soft keys), # turns the light off and on. */
    @Test
    public void poundTogglesTheBacklight() throws Exception {
        p.put("light.txt", ReaderBook.rows(10).getBytes("GBK"));
        p.set("AppConfig", "flashBackLight", true);
        p.set("AppConfig", "usestarpound", false);
        p.set("AppConfig", "lightValue", 60);
        try {
            ReaderBook.open(p, "light.txt");
            p.key(Phone.POUND);
            ReaderBook.waitValue(p, "light", 0, () -> p.get("AppConfig", "lightValue"));
            p.key(Phone.POUND);
            ReaderBook.waitValue(p, "light", 60, () -> p.get("AppConfig", "lightValue"));
            p.key(Phone.POUND);
            p.key(Phone.SOFT_RIGHT); // back to the main menu: the light level set in the setup is kept
            p.waitTop("MainMenu");
            assertEquals(60, p.get("AppConfig", "lightValue"));
        } finally {
            p.set("AppConfig", "usestarpound", true);
        }
    }
}
