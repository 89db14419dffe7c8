/*
 * Tests ZipArchive by driving it through Phone's reflective make, call and get helpers on a memory
 * card that the class setup fills once and every test shares. Setup writes r.zip, holding s.txt, a
 * folder/ entry and folder/big.txt behind a 300-character archive comment, and not.zip, which is
 * plain text. Tests list entries, read and seek inside an open entry, and extract to the card,
 * then compare the files written with the bytes put in.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** ZipArchive's rules: the directory past a comment, stored and deflated data, seeking, extracting. */
public class ZipArchiveTest {
    private static Phone p;

    /** 100 KB of random letters: it deflates to far more than one read of the file or window. */
    private static final byte[] BIG = new byte[100000];

    private static final byte[] SMALL = "A stored entry.".getBytes();

    @BeforeClass
    public static void start() throws Exception {
        Phone.home(ZipArchiveTest.class);
        p = Phone.startAtMainMenu();
        // The fixed seed makes BIG the same letters on every run, so failures repeat.
        Random random = new Random(7);
        for (int i = 0; i < BIG.length; i++) {
            BIG[i] = (byte) ('a' + random.nextInt(26));
        }
        // A 300-character archive comment sits after the directory, so finding the directory has
        // to search back past it.
        char[] comment = new char[300];
        Arrays.fill(comment, 'c');
        p.put("r.zip", FileSteps.zip(new String(comment), "s.txt", SMALL, "folder/", null,
                "folder/big.txt", new String(BIG, "US-ASCII")));
        p.put("not.zip", "not a zip archive at all".getBytes());
    }

    private static Object entry(Object archive, String name) {
        return p.call(archive, "findEntry", name);
    }

    private static byte[] read(Object archive, int n) {
        return (byte[]) p.call(archive, "read", n);
    }

    @Test
    public void listsTheDirectoryPastTheCommentAndExtractsEachEntryWhole() throws Exception {
        Object archive = p.make("ZipArchive", "e/r.zip");
        Object dir = p.call(archive, "extract", "e/out/", false, false); // makes the folder, as Extract does
        List<String> names = new ArrayList<String>();
        for (Enumeration<?> e = (Enumeration<?>) p.call(archive, "entries"); e.hasMoreElements();) {
            Object entry = e.nextElement();
            names.add(p.get(entry, "name") + "=" + p.get(entry, "size"));
            p.call(archive, "extractEntry", entry, dir, false);
        }
        // SMALL is 15 bytes and a folder entry has size 0; the order checks that entries enumerate
        // as they were written.
        assertEquals(Arrays.asList("s.txt=15", "folder/=0", "folder/big.txt=100000"), names);
        assertArrayEquals(SMALL, Phone.read(new File(p.card, "out/s.txt")));
        assertArrayEquals(BIG, Phone.read(new File(p.card, "out/folder/big.txt")));

        Object notZip = p.make("ZipArchive", "e/not.zip");
        // An archive that is not a zip reports false from open and still gives an empty
        // enumeration rather than throwing.
        assertFalse((Boolean) p.call(notZip, "open"));
        assertFalse(((Enumeration<?>) p.call(notZip, "entries")).hasMoreElements());
    }

    @Test
    public void seeksForwardAndBackInsideADeflatedEntry() {
        Object archive = p.make("ZipArchive", "e/r.zip");
        p.call(archive, "openEntry", entry(archive, "folder/big.txt"));
        // Seeking back to 10 after 70000 checks that a deflated entry can be re-read from an
        // earlier place.
        p.call(archive, "seek", 70000);
        assertArrayEquals(Arrays.copyOfRange(BIG, 70000, 70016), read(archive, 16));
        p.call(archive, "seek", 10);
        assertArrayEquals(Arrays.copyOfRange(BIG, 10, 26), read(archive, 16));
        p.call(archive, "skip", 40000);
        // The read of 16 from 10 leaves the position at 26, and skipping 40000 more gives 40026.
        assertEquals(40026, p.call(archive, "getPosition"));
        // Only 59974 bytes remain, so asking for 65536 returns just the rest; the next read, at
        // the end, returns null.
        assertArrayEquals(Arrays.copyOfRange(BIG, 40026, 100000), read(archive, 65536));
        assertEquals(null, read(archive, 16));

        p.call(archive, "openEntry", entry(archive, "s.txt"));
        p.call(archive, "seek", 2);
        assertArrayEquals(Arrays.copyOfRange(SMALL, 2, 8), read(archive, 6));
    }

    /** Extracting keeps a file already there unless told to overwrite, and the entry being read reads on. */
    @Test
    public void extractingKeepsAnOldFileAndTheReadingPlace() throws Exception {
        p.put("keep/s.txt", "old".getBytes());
        Object archive = p.make("ZipArchive", "e/r.zip");
        p.call(archive, "openEntry", entry(archive, "folder/big.txt"));
        // Reading 1000 bytes leaves big.txt's position at 1000, which the last assertion expects
        // still to hold after extracting another entry.
        assertArrayEquals(Arrays.copyOf(BIG, 1000), read(archive, 1000));
        p.call(archive, "extractEntry", entry(archive, "s.txt"), "e/keep/", false);
        assertArrayEquals("old".getBytes(), Phone.read(new File(p.card, "keep/s.txt")));
        p.call(archive, "extractEntry", entry(archive, "s.txt"), "e/keep/", true);
        assertArrayEquals(SMALL, Phone.read(new File(p.card, "keep/s.txt")));
        assertArrayEquals(Arrays.copyOfRange(BIG, 1000, 1010), read(archive, 10));
    }
}
