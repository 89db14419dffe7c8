/*
 * Tests the rules that the settings screens depend on, by driving one running phone shared by
 * every test. Each test sets fields or calls methods on the program's AppConfig, ConfigLoader and
 * LocalizedStrings classes. It then either restarts the phone to read the saved record back, or
 * checks the colours, pixels or text that come out. A restart replaces the shared phone, so later
 * steps must use the new one. The string-table test walks the compiled class files and reads their
 * bytecode for literal keys, then checks each key against the zh table.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the settings jobs rest on: the config record and its text export, the themes, the string tables. */
public class ConfigRulesTest {
    /**
     * Shared by every test and replaced by each restart, so a test must keep using the phone that
     * restart returns.
     */
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        // Phone.home takes this test class and runs before the phone starts.
        Phone.home(ConfigRulesTest.class);
        p = Phone.startAtMainMenu();
    }

    @After
    public void home() {
        // Runs after each test, so the next test starts from the same screen, whatever state this
        // one left behind.
        SettingsSteps.home(p);
    }

    /** Settings, keys, the source table and a third profile come back from the record after a restart. */
    @Test
    public void configRecordKeepsEverySettingAcrossARestart() {
        // Adding "Mine" makes a third profile, so selecting index 2 below can only point at it.
        p.call("AppConfig", "addProfile", "Mine");
        p.call("AppConfig", "loadProfile", 0, false);
        p.call("AppConfig", "selectProfile", 2);
        p.set("AppConfig", "fontColor1", 0x123456);
        p.set("AppConfig", "lineScrollDelay", 77);
        p.set("AppConfig", "musicPath", "e/music/");
        p.set("AppConfig", "timezone", (byte) -3);
        p.set("AppConfig", "searchPage", new byte[] {1, 2, 3});
        p.set("AppConfig", "keyUser6", -20);
        p.set("AppConfig", "sourceTable", new String[][] {{"\u65b0\u6d6a", "sina", "me", "pw"}, {"a", "b", "c", "d"}});
        p = p.restart();
        // Day and Night come before "Mine", so the added profile is saved after the two existing
        // ones.
        assertArrayEquals(new String[] {"Day", "Night", "Mine"}, (String[]) p.call("AppConfig", "listProfileNames"));
        assertEquals(2, p.get("AppConfig", "configureIndex"));
        assertEquals(0x123456, p.get("AppConfig", "fontColor1"));
        assertEquals(77, p.get("AppConfig", "lineScrollDelay"));
        assertEquals("e/music/", p.get("AppConfig", "musicPath"));
        assertEquals((byte) -3, p.get("AppConfig", "timezone"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) p.get("AppConfig", "searchPage"));
        assertEquals(-20, p.get("AppConfig", "keyUser6"));
        assertEquals("pw", ((String[][]) p.get("AppConfig", "sourceTable"))[0][3]);
        assertEquals("d", ((String[][]) p.get("AppConfig", "sourceTable"))[1][3]);
        p.call("AppConfig", "loadProfile", 1, false);
        assertEquals(0xcccccc, p.get("AppConfig", "fontColor1")); // Night kept its own colours
    }

    /** A record before 4.0.10 keeps its settings but asks for a new id; one before 4.0.7 is dropped. */
    @Test
    public void oldConfigRecordsAreUpgradedOrDropped() {
        p.set("AppConfig", "bufferLength", 2048);
        p.set("AppConfig", "anyviewId", "42");
        p.set("AppConfig", "appVersion", "4.0.8");
        p = p.restart();
        assertEquals(2048, p.get("AppConfig", "bufferLength"));
        assertNotEquals("42", p.get("AppConfig", "anyviewId"));
        // The record asks for a new id because it was from 4.0.8, so the first-launch flag comes
        // back set.
        assertEquals(Boolean.TRUE, p.get("AppConfig", "firstLaunch"));
        assertEquals("4.0.10", p.get("AppConfig", "appVersion"));

        // Returns to the main menu before a second restart with an older record.
        SettingsSteps.home(p);
        p.set("AppConfig", "appVersion", "4.0.6");
        p = p.restart();
        // A 4.0.6 record is dropped, so 4096 comes back instead of the 2048 set above.
        assertEquals(4096, p.get("AppConfig", "bufferLength"));
        assertEquals("4.0.10", p.get("AppConfig", "appVersion"));
    }

    /** The key = value export reads back into the same settings and profiles; text without profiles is refused. */
    @Test
    public void exportedConfigImportsBack() throws Exception {
        p.set("AppConfig", "bufferLength", 3000);
        p.set("AppConfig", "keyUser5", -21);
        p.set("AppConfig", "enableAnimate", true);
        String[] names = (String[]) p.call("AppConfig", "listProfileNames");
        byte[] exported = (byte[]) p.call("AppConfig", "exportBytes");
        String text = new String(exported, "UTF-8");
        // The exported text is the failure message, so a failed check shows the whole export.
        assertTrue(text, text.contains("\nbufferLength = 3000\n") && text.contains("\nVKEY_USER5 = -21\n"));

        // Changes every exported value and adds a profile, so the restore must overwrite them and
        // drop "Extra" (checked through the names below).
        p.set("AppConfig", "bufferLength", 1);
        p.set("AppConfig", "keyUser5", 0);
        p.set("AppConfig", "enableAnimate", false);
        p.call("AppConfig", "addProfile", "Extra");
        p.call("AppConfig", "restoreFromBytes", exported);
        p.call("AppConfig", "loadProfile", p.get("AppConfig", "configureIndex"), false); // as Restore does
        assertEquals(3000, p.get("AppConfig", "bufferLength"));
        assertEquals(-21, p.get("AppConfig", "keyUser5"));
        assertEquals(Boolean.TRUE, p.get("AppConfig", "enableAnimate"));
        assertArrayEquals(names, (String[]) p.call("AppConfig", "listProfileNames"));
        try {
            p.call("AppConfig", "restoreFromBytes", "bufferLength = 5\n".getBytes("UTF-8"));
            // An IllegalStateException is not an AssertionError, so it escapes the catch and fails
            // the test.
            throw new IllegalStateException("a config without profiles was taken");
        } catch (AssertionError e) {
            // p.call reports the program's exception as an AssertionError with that exception as
            // its cause.
            assertTrue(e.getCause() instanceof IOException);
        }
        // Restores the export again, so the refused text leaves nothing behind for later tests.
        p.call("AppConfig", "restoreFromBytes", exported);
        p.call("AppConfig", "loadProfile", p.get("AppConfig", "configureIndex"), false);
    }

    /** The shipped themes, a user's theme under rootPath/theme/, and randomTheme applying what it picks. */
    @Test
    public void themesColourTheInterface() throws Exception {
        // The highlight has eight digits (its own alpha) and the rule colour has six. The text
        // colour cannot be read, and the selection colour is left out.
        p.put("Anyview/theme/mine.txt", "backgroundColor = #123456\nhighlightColor = 80FF0000\nruleColor = 336699\ntextColor = nonsense\n".getBytes("UTF-8"));
        // rootPath points at the folder where put wrote the theme, so the user's theme is found
        // under rootPath/theme/.
        p.set("AppConfig", "rootPath", "e/Anyview/");
        p.call("ConfigLoader", "loadTheme", "blackorange.txt");
        assertEquals(0xFF9900, p.get("ConfigLoader", "textColor"));
        assertEquals(0x000000, p.get("ConfigLoader", "backgroundColor"));
        // The eight-digit highlight keeps its E0 alpha byte in the stored colour.
        assertEquals(0xE05C3700, p.get("ConfigLoader", "highlightColor"));
        p.call("ConfigLoader", "loadTheme", "mine.txt");
        assertEquals(0x123456, p.get("ConfigLoader", "backgroundColor"));
        assertEquals(0x80FF0000, p.get("ConfigLoader", "highlightColor"));
        assertEquals(0xFF336699, p.get("ConfigLoader", "ruleColor")); // six digits: opaque
        assertEquals(0x000000, p.get("ConfigLoader", "textColor")); // unreadable: the built-in colour
        assertEquals(0xC6D9F1, p.get("ConfigLoader", "selectionColor")); // left out: the built-in colour
        p.call("ConfigLoader", "loadTheme", "jar://darkblack.txt");
        assertEquals(0xFFFFFF, p.get("ConfigLoader", "backgroundColor"));

        // Each theme's background colour, used to prove that randomTheme applied the theme it
        // returned.
        Hashtable<String, Integer> background = new Hashtable<>();
        background.put("darkblack.txt", 0xFFFFFF);
        background.put("blackorange.txt", 0x000000);
        background.put("mine.txt", 0x123456);
        for (int i = 0; i < 8; i++) {
            String before = (String) p.get("AppConfig", "themeName");
            String picked = (String) p.call("ConfigLoader", "randomTheme");
            // randomTheme never returns the theme that is current.
            assertNotEquals(before, picked);
            assertEquals(picked, background.get(picked), p.get("ConfigLoader", "backgroundColor"));
            // Making the pick current means the next round must pick a different theme again.
            p.set("AppConfig", "themeName", picked);
        }
    }

    /** A theme's arrow or highlight past the screen's edge draws its part on the screen, whatever the clip. */
    @Test
    public void themeDrawingKeepsToTheScreen() {
        Image screen = Image.createImage(176, 220);
        Graphics g = screen.getGraphics();
        // The clip is larger than the 176 by 220 image, so only the screen's own edges can keep
        // the drawing in bounds.
        g.setClip(0, 0, 400, 400);
        p.call("ConfigLoader", "drawArrow", g, 172, 218, 2, 0xFF0000); // a down arrow's wide end is its top row
        // This highlight starts at x = -5 and is 300 wide, so it runs past both side edges.
        p.call("ConfigLoader", "drawHighlight", g, 0x800000FF, -5, 100, 300, 40, true);
        int[] pixel = new int[1];
        // Pixel (175, 218) is the last column of the arrow's top row; it must be opaque red.
        screen.getRGB(pixel, 0, 1, 175, 218, 1, 1);
        assertEquals(0xFFFF0000, pixel[0]);
    }

    /** Every key the program looks up has a zh entry; format fills %1..%n; a missing key shows itself. */
    @Test
    public void stringTablesCoverEveryKey() throws Exception {
        Hashtable<?, ?> zh = (Hashtable<?, ?>) p.get(p.make("StringResources", "/zh.rc"), "strings");
        Set<String> keys = keysLookedUp();
        // A lower bound, so a scan that finds too few keys cannot pass the check below.
        assertTrue(keys.size() > 200);
        // FileBrowser's unnamed Cut row looks up "", which no table line can hold
        assertEquals(Collections.emptyList(), keys.stream().filter(k -> !k.isEmpty() && !zh.containsKey(k)).collect(Collectors.toList()));
        assertEquals(zh.get("create success: %1").toString().replace("%1", "e/Anyview/"),
                p.call("LocalizedStrings", "format", "create success: %1", new String[] {"e/Anyview/"}));
        // Placeholders are filled by their number, not by their order in the text: "%2 after %1"
        // with a, b gives "b after a".
        assertEquals("b after a", p.call("LocalizedStrings", "format", "%2 after %1", new String[] {"a", "b"}));
        // A key missing from the table comes back as itself.
        assertEquals("no such key", p.call("LocalizedStrings", "get", "no such key"));
    }

    /** The literal keys the compiled program passes to LocalizedStrings.get and LocalizedStrings.format. */
    private static Set<String> keysLookedUp() throws Exception {
        // Climbs from unnamed/LocalizedStrings.class to the unnamed folder, then to the classes
        // root.
        Path classes = new File(Phone.class.getResource("/unnamed/LocalizedStrings.class").toURI()).toPath().getParent().getParent();
        Set<String> keys = new TreeSet<>();
        try (Stream<Path> files = Files.walk(classes)) {
            // The stream is turned into an Iterable so that readAllBytes can throw its checked
            // IOException inside the loop.
            for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                keysIn(Files.readAllBytes(f), keys);
            }
        }
        return keys;
    }

    /**
     * Bytes taken by each fixed-length opcode, read by length(). Every opcode counts as 1 unless a
     * span below sets it.
     */
    private static final int[] LENGTH = new int[256];

    static {
        Arrays.fill(LENGTH, 1);
        int[][] spans = {{0x10, 0x10, 2}, {0x11, 0x11, 3}, {0x12, 0x12, 2}, {0x13, 0x14, 3}, {0x15, 0x19, 2},
            {0x36, 0x3a, 2}, {0x84, 0x84, 3}, {0x99, 0xa8, 3}, {0xa9, 0xa9, 2}, {0xb2, 0xb8, 3}, {0xb9, 0xba, 5},
            {0xbb, 0xbb, 3}, {0xbc, 0xbc, 2}, {0xbd, 0xbd, 3}, {0xc0, 0xc1, 3}, {0xc5, 0xc5, 4}, {0xc6, 0xc7, 3},
            {0xc8, 0xc9, 5}};
        for (int[] s : spans) {
            Arrays.fill(LENGTH, s[0], s[1] + 1, s[2]);
        }
    }

    /**
     * Reads a class file: a string constant loaded just before invokestatic LocalizedStrings.get is a
     * key, and so is one loaded just before the new String[n] that LocalizedStrings.format then takes.
     */
    private static void keysIn(byte[] bytes, Set<String> keys) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        // Skips the magic number and the two version numbers.
        in.skipBytes(8);
        int n = in.readUnsignedShort();
        int[] tag = new int[n], a = new int[n], b = new int[n];
        String[] utf = new String[n];
        // Pool entries start at index 1. The loop keeps each Utf8 text, and each entry's first and
        // second index in a and b, where it has them.
        for (int i = 1; i < n; i++) {
            tag[i] = in.readUnsignedByte();
            if (tag[i] == 1) {
                utf[i] = in.readUTF();
            } else if (tag[i] == 5 || tag[i] == 6) {
                in.skipBytes(8);
                // Long and Double constants use two pool slots, so the next index is skipped.
                i++;
            } else if (tag[i] == 15) {
                in.skipBytes(3);
            } else {
                a[i] = in.readUnsignedShort();
                // Class, String, MethodType, Module and Package entries hold a single index, so b
                // stays 0 for them.
                b[i] = tag[i] == 7 || tag[i] == 8 || tag[i] == 16 || tag[i] == 19 || tag[i] == 20 ? 0 : in.readUnsignedShort();
            }
        }
        // Skips the access flags, this-class and super-class, then the interface indexes.
        in.skipBytes(6);
        in.skipBytes(2 * in.readUnsignedShort());
        // Fields are skipped with no reader; only the method code that follows is read.
        skipMembers(in, utf, null);
        skipMembers(in, utf, code -> {
            Deque<String> formatKeys = new ArrayDeque<>();
            String last = null, beforeLast = null;
            for (int pc = 0; pc < code.length; pc += length(code, pc)) {
                int op = code[pc] & 0xFF;
                // ldc has a one-byte pool index. Instructions of three bytes or more are read as
                // having a two-byte index after the opcode, and shorter ones as having none.
                int index = op == 0x12 ? code[pc + 1] & 0xFF : LENGTH[op] < 3 ? 0 : ((code[pc + 1] & 0xFF) << 8) | (code[pc + 2] & 0xFF);
                String string = (op == 0x12 || op == 0x13) && tag[index] == 8 ? utf[a[index]] : null;
                // For format, the key is loaded two instructions before anewarray String, with the
                // array size between them. The deque keeps keys whose format call has not yet
                // come.
                if (op == 0xbd && "java/lang/String".equals(utf[a[index]]) && beforeLast != null) {
                    formatKeys.push(beforeLast);
                } else if (op == 0xb8 && tag[index] == 10 && "unnamed/LocalizedStrings".equals(utf[a[a[index]]])) {
                    String method = utf[a[b[index]]];
                    if (method.equals("get") && last != null) {
                        keys.add(last);
                    } else if (method.equals("format") && !formatKeys.isEmpty()) {
                        keys.add(formatKeys.pop());
                    }
                }
                // Every instruction shifts the window, so last and beforeLast hold the string
                // loaded one or two instructions back, or null.
                beforeLast = last;
                last = string;
            }
        });
    }

    private interface CodeReader {
        void read(byte[] code) throws IOException;
    }

    /** Skips the fields or methods of a class file, handing each method's code to reader. */
    private static void skipMembers(DataInputStream in, String[] utf, CodeReader reader) throws IOException {
        // A count comes first. Each member then has access, name and descriptor indexes (six
        // bytes) and its attributes, each with a name index and an int length.
        for (int m = in.readUnsignedShort(); m > 0; m--) {
            in.skipBytes(6);
            for (int at = in.readUnsignedShort(); at > 0; at--) {
                String name = utf[in.readUnsignedShort()];
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (reader != null && name.equals("Code")) {
                    DataInputStream code = new DataInputStream(new ByteArrayInputStream(data));
                    // Skips max_stack and max_locals; the code length comes after them.
                    code.skipBytes(4);
                    byte[] bytes = new byte[code.readInt()];
                    code.readFully(bytes);
                    reader.read(bytes);
                }
            }
        }
    }

    /** The length of the instruction at pc; tableswitch and lookupswitch are padded to 4 bytes. */
    private static int length(byte[] code, int pc) {
        int op = code[pc] & 0xFF;
        if (op == 0xaa || op == 0xab) {
            // The operands start at the next multiple of 4 after the opcode; with pc = 5, p = (5 +
            // 4) & ~3 = 8.
            int p = (pc + 4) & ~3;
            // tableswitch holds default, low and high, then high - low + 1 offsets. lookupswitch
            // holds default and a pair count, then eight bytes per pair.
            return op == 0xaa ? p - pc + 12 + 4 * (readInt(code, p + 8) - readInt(code, p + 4) + 1) : p - pc + 8 + 8 * readInt(code, p + 4);
        }
        // wide is 4 bytes, or 6 when it widens iinc (opcode 0x84).
        return op == 0xc4 ? ((code[pc + 1] & 0xFF) == 0x84 ? 6 : 4) : LENGTH[op];
    }

    private static int readInt(byte[] b, int i) {
        // Big-endian; the first byte is left unmasked because shifting it by 24 discards any sign
        // extension.
        return (b[i] << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
    }
}
