/*
 * Feeds Decompressor streams made by java.util.zip.Deflater. Zlib streams of each block type are
 * inflated in one call. Streams with a corrupted header or trailer must fail with a message naming
 * the cause. A raw stream is fed and drained a few bytes at a time. The helpers text and deflate
 * build the inputs, and inflate makes the single-call check.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.Test;

/** Rules under UMD blocks and zip entries: the zlib inflater (Decompressor), run without the phone. */
public class ViewerInflateTest {

    /**
     * The seeded Random(7) gives the same bytes on every run. The words repeat enough to compress,
     * and the text is all ASCII, so the n characters are n bytes.
     */
    private static byte[] text(int n) {
        StringBuilder sb = new StringBuilder();
        Random random = new Random(7);
        while (sb.length() < n) {
            sb.append("word").append(random.nextInt(500)).append(random.nextBoolean() ? ' ' : '\n');
        }
        return sb.substring(0, n).getBytes();
    }

    /**
     * With raw true, Deflater writes no zlib header or Adler-32 trailer. The loop runs until
     * finished because each deflate call fills at most the 4096-byte buffer.
     */
    private static byte[] deflate(byte[] data, int level, boolean raw) {
        Deflater d = new Deflater(level, raw);
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            out.write(buf, 0, d.deflate(buf));
        }
        return out.toByteArray();
    }

    /** The one call UmdReader makes: the whole stream in, the whole block out. */
    private static byte[] inflate(byte[] zlib, int n) throws Exception {
        Decompressor inflater = new Decompressor();
        inflater.setInput(zlib, 0, zlib.length);
        inflater.start();
        byte[] out = new byte[n];
        // The count returned must be exactly n, and finished() must show that the stream's end was
        // reached within those n bytes.
        assertEquals(n, inflater.inflate(out, 0, n));
        assertTrue(inflater.finished());
        return out;
    }

    @Test
    public void storedFixedAndDynamicBlocksInflateToTheText() throws Exception {
        byte[] big = text(70000); // stored blocks hold 65535 bytes at most: two of them
        byte[] stored = deflate(big, Deflater.NO_COMPRESSION, false);
        // Byte 2 is the first after the two-byte zlib header. Its bit 0 is the final-block flag,
        // and bits 1-2 are the block type: 0 stored, 1 fixed, 2 dynamic.
        assertEquals(0, stored[2] >> 1 & 3);
        assertArrayEquals(big, inflate(stored, big.length));

        byte[] small = "abcabcabcabc hello hello".getBytes();
        byte[] fixed = deflate(small, Deflater.BEST_COMPRESSION, false);
        assertEquals(1, fixed[2] >> 1 & 3);
        assertArrayEquals(small, inflate(fixed, small.length));

        // 32768 bytes is one UMD block.
        byte[] block = text(32768);
        byte[] dynamic = deflate(block, Deflater.BEST_COMPRESSION, false);
        assertEquals(2, dynamic[2] >> 1 & 3);
        assertArrayEquals(block, inflate(dynamic, block.length));
    }

    @Test
    public void aWrongAdlerTrailerOrHeaderIsRefused() throws Exception {
        byte[] data = text(5000);
        byte[] zlib = deflate(data, Deflater.DEFAULT_COMPRESSION, false);
        // This flips a bit of the big-endian Adler-32 trailer's low byte. The data still inflates;
        // only the checksum disagrees.
        zlib[zlib.length - 1] ^= 1;
        try {
            inflate(zlib, data.length);
            fail("a wrong Adler-32 was taken");
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("adler"));
        }
        byte[] header = deflate(data, Deflater.DEFAULT_COMPRESSION, false);
        // The header check requires (CMF*256+FLG) % 31 == 0. For the usual 0x78 0x9C that is
        // 30876, which is 31*996. Flipping bit 0 gives remainder 1 or 30.
        header[1] ^= 1;
        try {
            inflate(header, data.length);
            fail("a wrong zlib header was taken");
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("header"));
        }
    }

    /** As zip entries and gzip bodies are read: raw deflate fed in small pieces, taken out in small pieces. */
    @Test
    public void rawDeflateInPiecesComesOutWhole() throws Exception {
        byte[] data = text(100000);
        byte[] raw = deflate(data, Deflater.DEFAULT_COMPRESSION, true);
        Decompressor inflater = new Decompressor(true);
        inflater.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] piece = new byte[300];
        int at = 0;
        while (!inflater.finished()) {
            // At most 7 bytes are given, and only when asked for, so bit position and window must
            // carry across calls. The 300-byte output buffer forces draining while input is still
            // pending.
            if (inflater.needsInput()) {
                assertTrue("input ran out", at < raw.length);
                int n = Math.min(7, raw.length - at);
                inflater.setInput(raw, at, n);
                at += n;
            }
            out.write(piece, 0, inflater.inflate(piece, 0, piece.length));
        }
        // Every input byte was used, and none were requested past the end.
        assertEquals(raw.length, at);
        assertTrue(Arrays.equals(data, out.toByteArray()));
    }
}
