package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

/** Builds tiny sample books and images in the layouts the viewers read (UMD, PalmDOC .pdb, GIF). */
final class ViewerSamples {

    private ViewerSamples() {
    }

    /** A text UMD: chapters are UTF-16LE text, titles and byte offsets go in sections 0x83/0x84. */
    static byte[] umdText(String[] titles, String[] chapters) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteArrayOutputStream offsets = new ByteArrayOutputStream();
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        for (int i = 0; i < chapters.length; i++) {
            // Each chapter's offset is the text byte count before it, 4 bytes little-endian: 0,
            // then 26000 after a 13000-character chapter.
            le(offsets, text.size(), 4);
            byte[] t = titles[i].getBytes("UTF-16LE");
            // A title is one length byte then its UTF-16LE bytes, so a title must stay within 127
            // characters.
            names.write(t.length);
            names.write(t);
            text.write(chapters[i].getBytes("UTF-16LE"));
        }
        byte[] all = text.toByteArray();
        ByteArrayOutputStream out = umdHead(1);
        tag(out, 0x02, pad("UTF-16LE", 120)); // title, so the book reaches the 512 bytes it must have
        byte[] length = new byte[4];
        // Three bytes of the length are set and the fourth stays 0, so the text must stay under 16
        // MB.
        length[0] = (byte) all.length;
        length[1] = (byte) (all.length >> 8);
        length[2] = (byte) (all.length >> 16);
        tag(out, 0x0B, length);
        // The tag's data matches the id of the section that follows it.
        tag(out, 0x83, new byte[] {1, 0, 0, 0});
        section(out, 1, offsets.toByteArray());
        tag(out, 0x84, new byte[] {2, 0, 0, 0});
        section(out, 2, names.toByteArray());
        for (int start = 0; start < all.length; start += 32768) {
            Deflater d = new Deflater();
            d.setInput(all, start, Math.min(32768, all.length - start));
            d.finish();
            // 40000 bytes is more than deflate makes of 32768, so with finish set one deflate call
            // holds the whole block.
            byte[] block = new byte[40000];
            int n = d.deflate(block);
            byte[] z = new byte[n];
            System.arraycopy(block, 0, z, 0, n);
            // Block sections are numbered 3, 4, 5 and on, after sections 1 and 2.
            section(out, 3 + start / 32768, z);
        }
        tag(out, 0x0C, new byte[4]); // the end tag (file length, not read)
        return out.toByteArray();
    }

    /** A comic UMD: a cover section the viewer drops (padding the file past 1024 bytes), then one page a section. */
    static byte[] umdComic(byte[]... pages) {
        ByteArrayOutputStream out = umdHead(2);
        section(out, 1, new byte[1000]);
        for (int i = 0; i < pages.length; i++) {
            section(out, 2 + i, pages[i]);
        }
        return out.toByteArray();
    }

    private static ByteArrayOutputStream umdHead(int type) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x89);
        out.write(0x9B);
        out.write(0x9A);
        out.write(0xDE);
        // The book type: 1 from umdText, 2 from umdComic.
        tag(out, 0x01, new byte[] {(byte) type, 0x12, 0x34});
        return out;
    }

    private static void tag(ByteArrayOutputStream out, int id, byte[] data) {
        out.write('#');
        // A tag is '#', a 2-byte id, a 0 byte and a 1-byte length that counts these 5 bytes: 4
        // data bytes give 9. Data must stay within 250 bytes.
        le(out, id, 2);
        out.write(0);
        out.write(data.length + 5);
        out.write(data, 0, data.length);
    }

    private static void section(ByteArrayOutputStream out, int id, byte[] data) {
        out.write('$');
        // A section is '$', a 4-byte id and a 4-byte length that counts its 9 header bytes.
        le(out, id, 4);
        le(out, data.length + 9, 4);
        out.write(data, 0, data.length);
    }

    private static void le(ByteArrayOutputStream out, int v, int n) {
        for (int i = 0; i < n; i++) {
            // Low byte first; write keeps only the low 8 bits of each shift.
            out.write(v >> (8 * i));
        }
    }

    private static byte[] pad(String charset, int chars) throws IOException {
        return new String(new char[chars]).replace('\0', '书').getBytes(charset);
    }

    /**
     * A PalmDOC .pdb of the given text (GBK) cut into records of recordSize bytes, PalmDOC
     * compressed or stored. The viewer wants a file of 1024 bytes at least.
     */
    static byte[] pdb(byte[] text, int recordSize, boolean compressed) {
        // Rounded up: 4100 bytes in records of 1024 make five records, the last of 4 bytes.
        int count = (text.length + recordSize - 1) / recordSize;
        byte[][] records = new byte[count][];
        for (int i = 0; i < count; i++) {
            byte[] raw = new byte[Math.min(recordSize, text.length - i * recordSize)];
            System.arraycopy(text, i * recordSize, raw, 0, raw.length);
            records[i] = compressed ? palmDoc(raw) : raw;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] name = new byte[32];
        name[0] = 'b';
        // The 78-byte header: a 32-byte name, 28 bytes of attributes and dates, type and creator,
        // 8 more bytes, then the record count with record 0.
        out.write(name, 0, 32);
        out.write(new byte[28], 0, 28); // attributes 0 at 32, dates, ...
        out.write(new byte[] {'T', 'E', 'X', 't', 'R', 'E', 'A', 'd'}, 0, 8);
        out.write(new byte[8], 0, 8);
        be(out, count + 1, 2);
        // Data starts after 8 bytes per record entry and 2 padding bytes: with 4 text records, 78
        // + 40 + 2 = 120.
        int offset = 78 + 8 * (count + 1) + 2;
        for (int i = 0; i <= count; i++) {
            be(out, offset, 4);
            // Each entry is a 4-byte offset and the record's index.
            be(out, i, 4);
            // Record 0 is the 16-byte PalmDOC header written below.
            offset += i == 0 ? 16 : records[i - 1].length;
        }
        out.write(0);
        out.write(0);
        // Compression 2 for PalmDOC, 1 for stored.
        be(out, compressed ? 2 : 1, 2);
        be(out, 0, 2);
        be(out, text.length, 4);
        be(out, count, 2);
        be(out, recordSize, 2);
        be(out, 0, 4);
        for (byte[] r : records) {
            out.write(r, 0, r.length);
        }
        return out.toByteArray();
    }

    /** PalmDOC LZ77: back-references of 3..10 bytes, space + char, single bytes, runs of 1..8 high bytes. */
    static byte[] palmDoc(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int best = 0;
            int dist = 0;
            // A distance goes in 11 bits, so matches look back at most 2047 bytes.
            for (int j = Math.max(0, i - 2047); j < i; j++) {
                int n = 0;
                // The length goes in 3 bits as length - 3, capping a match at 10; a match may
                // overlap the bytes being coded.
                while (n < 10 && i + n < in.length && in[j + n] == in[i + n]) {
                    n++;
                }
                if (n > best) {
                    best = n;
                    dist = i - j;
                }
            }
            int b = in[i] & 0xFF;
            if (best >= 3) {
                // Top bits 10 mark a back-reference: the distance in the next 11 bits, length - 3
                // in the low 3.
                be(out, 0x8000 | dist << 3 | (best - 3), 2);
                i += best;
            } else if (b == ' ' && i + 1 < in.length && in[i + 1] >= 0x40) {
                // Byte is signed, so only a following 0x40-0x7F qualifies; XOR 0x80 puts the pair
                // in 0xC0-0xFF.
                out.write(in[i + 1] ^ 0x80);
                i += 2;
            } else if (b == 0 || (b >= 9 && b < 0x80)) {
                // These bytes stand for themselves; 1-8 and high bytes cannot, as they are codes.
                out.write(b);
                i++;
            } else {
                // A run takes up to 8 bytes after a count byte and goes on only over high bytes.
                int n = 1;
                while (n < 8 && i + n < in.length && (in[i + n] & 0xFF) >= 0x80) {
                    n++;
                }
                out.write(n);
                out.write(in, i, n);
                i += n;
            }
        }
        return out.toByteArray();
    }

    private static void be(ByteArrayOutputStream out, int v, int n) {
        for (int i = n - 1; i >= 0; i--) {
            out.write(v >> (8 * i));
        }
    }

    /** A w x h PNG of one colour. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        return image("png", w, h, rgb);
    }

    /** A w x h image of one colour in the format ImageIO names (png, jpg). */
    static byte[] image(String format, int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /**
     * A GIF89a with a 4-colour global palette; each frame is w*h palette indices in row order.
     * With transparent >= 0 every frame has a graphic control extension naming that index.
     */
    static byte[] gif(int w, int h, int[] palette, int transparent, boolean interlaced, int[]... frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("GIF89a".getBytes(), 0, 6);
        le(out, w, 2);
        le(out, h, 2);
        // Global table flag, colour resolution 1 and size field 1: 2^(1+1) = 4 entries, so the
        // palette must have exactly 4 colours.
        out.write(0x91); // global colour table of 4 entries
        out.write(0);
        out.write(0);
        for (int c : palette) {
            out.write(c >> 16);
            out.write(c >> 8);
            out.write(c);
        }
        for (int[] frame : frames) {
            if (transparent >= 0) {
                // Graphic control extension: transparency flag set, delay 10, then the transparent
                // index.
                out.write(new byte[] {0x21, (byte) 0xF9, 4, 1, 10, 0, (byte) transparent, 0}, 0, 8);
            }
            out.write(0x2C);
            le(out, 0, 4);
            le(out, w, 2);
            le(out, h, 2);
            // 0x40 is the interlace flag; no local colour table follows.
            out.write(interlaced ? 0x40 : 0);
            out.write(2); // LZW minimum code size
            byte[] data = lzw(frame, w, h, interlaced);
            // Image data goes in sub-blocks of at most 255 bytes, each after its length, closed by
            // a 0 block.
            for (int at = 0; at < data.length; at += 255) {
                int n = Math.min(255, data.length - at);
                out.write(n);
                out.write(data, at, n);
            }
            out.write(0);
        }
        out.write(0x3B);
        return out.toByteArray();
    }

    /** 3-bit LZW codes: a clear code before every two pixels keeps the code size from growing. */
    private static byte[] lzw(int[] pixels, int w, int h, boolean interlaced) {
        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        // The four GIF interlace passes, as start row and step.
        int[][] passes = interlaced ? new int[][] {{0, 8}, {4, 8}, {2, 4}, {1, 2}} : new int[][] {{0, 1}};
        for (int[] pass : passes) {
            for (int y = pass[0]; y < h; y += pass[1]) {
                for (int x = 0; x < w; x++) {
                    // With minimum code size 2, clear is 4 and end 5; a clear before every two
                    // pixels adds only table entry 6, so codes stay 3 bits.
                    if (codes.size() % 3 == 0) {
                        codes.write(4);
                    }
                    codes.write(pixels[y * w + x]);
                }
            }
        }
        codes.write(5);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        for (byte code : codes.toByteArray()) {
            // Codes are packed low bit first; a byte goes out as soon as 8 bits are ready.
            bits |= code << count;
            for (count += 3; count >= 8; count -= 8) {
                out.write(bits);
                bits >>= 8;
            }
        }
        // The last partial byte is flushed, padded with zero bits.
        out.write(bits);
        return out.toByteArray();
    }
}
