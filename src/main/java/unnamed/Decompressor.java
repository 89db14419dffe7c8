/*
 * Decompresses deflate data with a resumable state machine: inflate runs states in a loop, and
 * whenever it lacks input bits or output space it leaves, keeping its progress in fields so the
 * next call carries on at the same step. Input bits are gathered lowest first in bitBuf through
 * fill, need and take. build turns code lengths into canonical Huffman count and symbol tables,
 * which decode walks bit by bit. Every output byte passes through put into a 32 KB circular
 * window, which the COPY state reads back for matches. In zlib mode each byte handed out is also
 * added to an Adler-32 sum, which is compared with the stream's trailer.
 */
package unnamed;

/**
 * Inflater for deflate data (RFC 1951): stored, fixed-Huffman and dynamic-Huffman blocks.
 * Decompressor() reads a zlib stream (RFC 1950: two header bytes, then the deflate data, then
 * the Adler-32 of the output, checked with Adler32Checksum); Decompressor(true) reads bare
 * deflate data, as in zip entries (method 8) and gzip members.
 * Input may come in pieces: when needsInput() is true, pass the next piece to setInput. Matches
 * are copied through a 32 KB window, so the output may be taken in chunks of any size.
 * Usage: setInput(b, 0, n); start(); inflate(out, 0, len) until finished().
 */
public final class Decompressor {

    // Decoder states
    private static final int HEADER = 0;
    /**
     * Each state names the step inflate resumes at; a state short of bits breaks out without using
     * any, so it can be retried once setInput supplies more.
     */
    private static final int BLOCK = 1;
    private static final int STORED_LEN = 2;
    private static final int STORED = 3;
    private static final int TABLE = 4;
    private static final int CODE_LENS = 5;
    private static final int LENS = 6;
    private static final int CODES = 7;
    private static final int LITERAL = 8;
    private static final int LEN_EXTRA = 9;
    private static final int DIST = 10;
    private static final int DIST_EXTRA = 11;
    private static final int COPY = 12;
    private static final int TRAILER = 13;
    private static final int DONE = 14;
    private static final int ERROR = 15;

    /**
     * A power of two, so positions wrap with & (WINDOW - 1); it also equals the farthest distance
     * deflate can code, 24577 + 8191 = 32768.
     */
    private static final int WINDOW = 32768;

    // Length codes 257..285: base and extra bits
    private static final int[] LBASE = {
        3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
        35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
    /**
     * A length is LBASE[i] plus LEXT[i] extra bits: symbol 265 is index 8, base 11 with one extra
     * bit, giving 11 or 12; symbol 285 is index 28, exactly 258.
     */
    private static final int[] LEXT = {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
        3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
    // Distance codes 0..29: base and extra bits
    private static final int[] DBASE = {
        1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
        257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145,
        8193, 12289, 16385, 24577 };
    /**
     * Code 4 is base 5 with one extra bit (5 or 6); code 29 is base 24577 with 13 bits, reaching
     * 32768.
     */
    private static final int[] DEXT = {
        0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
        7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
    // Order in which the code length code lengths are stored
    private static final int[] ORDER = {
        16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

    // Fixed Huffman codes (block type 1), built once
    private static final int[] FIXED_LIT_COUNT = new int[16];
    private static final int[] FIXED_LIT_SYM = new int[288];
    private static final int[] FIXED_DIST_COUNT = new int[16];
    private static final int[] FIXED_DIST_SYM = new int[30];

    static {
        // Fixed literal/length code lengths: symbols 0-143 get 8 bits, 144-255 get 9, 256-279 get
        // 7 and 280-287 get 8.
        int[] l = new int[288];
        for (int i = 0; i < 288; i++) {
            l[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
        }
        build(l, 0, 288, FIXED_LIT_COUNT, FIXED_LIT_SYM);
        // The same array is reused; build reads only its first 30 entries here.
        for (int i = 0; i < 30; i++) {
            l[i] = 5;
        }
        build(l, 0, 30, FIXED_DIST_COUNT, FIXED_DIST_SYM);
    }

    /**
     * Chooses the starting state and whether endBlock moves to the checksum trailer.
     */
    private final boolean raw;
    private final Adler32Checksum adler = new Adler32Checksum();
    private final byte[] window = new byte[WINDOW];
    private int wpos;           // next write position in the window
    /**
     * Capped at WINDOW; DIST_EXTRA rejects a distance larger than this, so a copy never reads
     * window bytes that were not written.
     */
    private int have;           // bytes in the window so far, up to WINDOW

    private byte[] in;
    private int inPos;
    private int inEnd;
    /**
     * Holds at most 32 bits, since fill adds a byte only while bitCount is 24 or less.
     */
    private int bitBuf;         // bits not yet used, lowest first
    private int bitCount;

    private int state;
    private boolean last;       // the current block is the final one
    /**
     * Keeps needsInput false after a call that filled the output, because decoded bytes (a pending
     * literal or the rest of a match) may still wait in state.
     */
    private boolean full;       // the last inflate call stopped because the output was full
    private int remaining;      // stored block bytes left
    private int copyLen;
    private int copyDist;
    /**
     * Extra-bit count shared by LEN_EXTRA and DIST_EXTRA; literal keeps a decoded byte when the
     * output was full.
     */
    private int extra;
    private int literal;

    // Dynamic tables
    private int hlit;
    private int hdist;
    private int hclen;
    private int index;
    /**
     * index is the next length to read in CODE_LENS and LENS; pending holds a repeat symbol 16-18
     * whose extra bits have not arrived yet, -1 when none.
     */
    private int pending;
    /**
     * Room for hlit + hdist, at most 286 + 30 = 316 lengths; the first 19 entries first hold the
     * code-length code's lengths.
     */
    private final int[] lens = new int[320];
    private final int[] clenCount = new int[16];
    private final int[] clenSym = new int[19];
    private final int[] dynLitCount = new int[16];
    private final int[] dynLitSym = new int[288];
    private final int[] dynDistCount = new int[16];
    private final int[] dynDistSym = new int[30];
    /**
     * Point at the fixed or the dynamic tables, whichever the current block uses.
     */
    private int[] litCount;
    private int[] litSym;
    private int[] distCount;
    private int[] distSym;

    public Decompressor() {
        this(false);
    }

    public Decompressor(boolean raw) {
        this.raw = raw;
        start();
    }

    /** The next piece of compressed data; bytes of an earlier piece not yet read are dropped. */
    public void setInput(byte[] b, int off, int len) {
        in = b;
        // The array is kept by reference, so its bytes must stay unchanged until read; bits
        // already in bitBuf are not dropped here.
        inPos = off;
        inEnd = off + len;
    }

    /** Begins a new stream; the input set so far is kept. */
    public void start() {
        state = raw ? BLOCK : HEADER;
        bitBuf = 0;
        bitCount = 0;
        wpos = 0;
        have = 0;
        last = false;
        full = false;
        pending = -1;
        adler.reset();
    }

    /** True when all input is used and more is needed to go on. */
    public boolean needsInput() {
        // Bits still held in bitBuf are not counted, so this can be true while a few buffered bits
        // remain unused.
        return state != DONE && state != ERROR && inPos >= inEnd && !full;
    }

    /** True once the final block (and in zlib mode the checked trailer) has been read. */
    public boolean finished() {
        return state == DONE;
    }

    /**
     * Writes up to len bytes of output at out[off] and returns how many were written. It stops
     * when len bytes are written, the input runs out or the stream ends.
     */
    public int inflate(byte[] out, int off, int len) throws Exception {
        // o is the next output position; mark is the first output byte not yet added to the
        // Adler-32 sum.
        int o = off;
        int end = off + len;
        int mark = off;
        int sym;
        // After a failure each call throws until start is called.
        if (state == ERROR) {
            throw new Exception("inflate: bad data");
        }
        try {
            loop:
            while (true) {
                switch (state) {
                    case HEADER: {
                        if (!need(16)) {
                            break loop;
                        }
                        // A common header is 0x78 0x9C: method 8, window exponent 7, and 0x789C =
                        // 30876 = 31 * 996, with the dictionary flag (bit 5 of FLG) clear, so it
                        // passes.
                        int cmf = take(8);
                        int flg = take(8);
                        // deflate method, 32 KB window at most, header check, no preset dictionary
                        if ((cmf & 15) != 8 || (cmf >> 4) > 7 || ((cmf << 8) | flg) % 31 != 0 || (flg & 32) != 0) {
                            fail("bad zlib header");
                        }
                        state = BLOCK;
                        break;
                    }
                    case BLOCK: {
                        if (!need(3)) {
                            break loop;
                        }
                        // One BFINAL bit, then two BTYPE bits.
                        last = take(1) == 1;
                        int type = take(2);
                        if (type == 0) {
                            // A stored block's length starts on a byte boundary, so the rest of
                            // the current byte is dropped; with 13 bits buffered, 5 are dropped.
                            take(bitCount & 7);
                            state = STORED_LEN;
                        } else if (type == 1) {
                            litCount = FIXED_LIT_COUNT;
                            litSym = FIXED_LIT_SYM;
                            distCount = FIXED_DIST_COUNT;
                            distSym = FIXED_DIST_SYM;
                            state = CODES;
                        } else if (type == 2) {
                            state = TABLE;
                        } else {
                            fail("bad block type");
                        }
                        break;
                    }
                    case STORED_LEN: {
                        if (!need(32)) {
                            break loop;
                        }
                        // LEN then its complement NLEN: LEN 5 needs NLEN 0xFFFA.
                        remaining = take(16);
                        if ((take(16) ^ 0xFFFF) != remaining) {
                            fail("bad stored length");
                        }
                        state = STORED;
                        break;
                    }
                    case STORED: {
                        while (remaining > 0) {
                            if (o == end) {
                                break loop;
                            }
                            int b;
                            // After the alignment, buffered bits are whole bytes and must be used
                            // before reading the input array directly, or bytes would come out of
                            // order.
                            if (bitCount >= 8) {
                                b = take(8);
                            } else if (inPos < inEnd) {
                                b = in[inPos++] & 0xFF;
                            } else {
                                break loop;
                            }
                            put(out, o++, b);
                            remaining--;
                        }
                        endBlock();
                        break;
                    }
                    case TABLE: {
                        if (!need(14)) {
                            break loop;
                        }
                        // HLIT gives 257-288 and HDIST 1-32 in the stream, but only 286 and 30
                        // symbols have meanings, so larger counts fail.
                        hlit = take(5) + 257;
                        hdist = take(5) + 1;
                        hclen = take(4) + 4;
                        if (hlit > 286 || hdist > 30) {
                            fail("bad table sizes");
                        }
                        // Code-length codes not sent (index past hclen) must be zero.
                        for (int i = 0; i < 19; i++) {
                            lens[i] = 0;
                        }
                        index = 0;
                        state = CODE_LENS;
                        break;
                    }
                    case CODE_LENS: {
                        while (index < hclen) {
                            if (!need(3)) {
                                break loop;
                            }
                            lens[ORDER[index++]] = take(3);
                        }
                        if (!build(lens, 0, 19, clenCount, clenSym)) {
                            fail("bad code lengths");
                        }
                        // Clears every entry so no lengths from an earlier dynamic block remain.
                        for (int i = 0; i < lens.length; i++) {
                            lens[i] = 0;
                        }
                        index = 0;
                        pending = -1;
                        state = LENS;
                        break;
                    }
                    case LENS: {
                        while (index < hlit + hdist) {
                            // A fresh symbol: 0-15 is a length itself; 16-18 is a repeat whose
                            // extra bits come next.
                            if (pending < 0) {
                                sym = decode(clenCount, clenSym);
                                if (sym < 0) {
                                    break loop;
                                }
                                if (sym < 16) {
                                    lens[index++] = sym;
                                    continue;
                                }
                                pending = sym;
                            }
                            // Symbols 17 and 18 repeat zero; 16 repeats the previous length.
                            int value = 0;
                            int rep;
                            if (pending == 16) {
                                if (!need(2)) {
                                    break loop;
                                }
                                if (index == 0) {
                                    fail("repeat with no length");
                                }
                                value = lens[index - 1];
                                // Symbol 16 with extra bits 2 repeats the previous length 3 + 2 =
                                // 5 times.
                                rep = 3 + take(2);
                            } else if (pending == 17) {
                                if (!need(3)) {
                                    break loop;
                                }
                                // Symbol 17 gives 3-10 zeros; symbol 18 below gives 11-138.
                                rep = 3 + take(3);
                            } else {
                                if (!need(7)) {
                                    break loop;
                                }
                                rep = 11 + take(7);
                            }
                            // Literal and distance lengths share one array, so a repeat may run
                            // from one into the other but not past both.
                            if (index + rep > hlit + hdist) {
                                fail("too many lengths");
                            }
                            while (rep-- > 0) {
                                lens[index++] = value;
                            }
                            pending = -1;
                        }
                        // Symbol 256 needs a code, or the block could never end.
                        if (lens[256] == 0) {
                            fail("no end-of-block code");
                        }
                        // Distance lengths start at lens[hlit], right after the literal/length
                        // ones.
                        if (!build(lens, 0, hlit, dynLitCount, dynLitSym)
                                || !build(lens, hlit, hdist, dynDistCount, dynDistSym)) {
                            fail("bad literal or distance lengths");
                        }
                        litCount = dynLitCount;
                        litSym = dynLitSym;
                        distCount = dynDistCount;
                        distSym = dynDistSym;
                        state = CODES;
                        break;
                    }
                    case CODES: {
                        // When decode returns -1 no bits are used, so the state stays CODES and
                        // decoding starts over next call.
                        sym = decode(litCount, litSym);
                        if (sym < 0) {
                            break loop;
                        }
                        // A literal goes through LITERAL so that a full output buffer keeps it for
                        // the next call.
                        if (sym < 256) {
                            literal = sym;
                            state = LITERAL;
                        } else if (sym == 256) {
                            endBlock();
                        } else {
                            // Symbols 257-285 map to table index 0-28; 286 and 287 have no length.
                            sym -= 257;
                            if (sym >= 29) {
                                fail("bad length code");
                            }
                            copyLen = LBASE[sym];
                            extra = LEXT[sym];
                            state = LEN_EXTRA;
                        }
                        break;
                    }
                    case LITERAL: {
                        if (o == end) {
                            break loop;
                        }
                        put(out, o++, literal);
                        state = CODES;
                        break;
                    }
                    case LEN_EXTRA: {
                        // With extra 0, need(0) is true and take(0) returns 0.
                        if (!need(extra)) {
                            break loop;
                        }
                        copyLen += take(extra);
                        state = DIST;
                        break;
                    }
                    case DIST: {
                        sym = decode(distCount, distSym);
                        if (sym < 0) {
                            break loop;
                        }
                        if (sym >= 30) {
                            fail("bad distance code");
                        }
                        copyDist = DBASE[sym];
                        extra = DEXT[sym];
                        state = DIST_EXTRA;
                        break;
                    }
                    case DIST_EXTRA: {
                        if (!need(extra)) {
                            break loop;
                        }
                        copyDist += take(extra);
                        // A match cannot reach before the first byte of this stream, nor beyond
                        // the 32 KB window.
                        if (copyDist > have) {
                            fail("distance too far back");
                        }
                        state = COPY;
                        break;
                    }
                    case COPY: {
                        while (copyLen > 0) {
                            if (o == end) {
                                break loop;
                            }
                            // Copying one byte at a time lets a match overlap its own output:
                            // after "a", distance 1 length 5 gives "aaaaa", since each put moves
                            // wpos on.
                            put(out, o++, window[(wpos - copyDist) & (WINDOW - 1)]);
                            copyLen--;
                        }
                        state = CODES;
                        break;
                    }
                    case TRAILER: {
                        if (!need(32)) {
                            break loop;
                        }
                        // The checksum is stored most significant byte first, while take reads
                        // each byte's bits lowest first, so it is assembled a byte at a time.
                        int sum = take(8) << 24;
                        sum |= take(8) << 16;
                        sum |= take(8) << 8;
                        sum |= take(8);
                        // Bytes written in this call before the trailer are summed first, so the
                        // compared sum covers the whole stream.
                        adler.update(out, mark, o - mark);
                        mark = o;
                        if (sum != (int) adler.getValue()) {
                            fail("bad adler-32 checksum");
                        }
                        state = DONE;
                        break;
                    }
                    default:
                        break loop;
                }
            }
        } finally {
            // On any exit short of DONE, including an exception, this call's output is summed from
            // mark, so no byte is summed twice or missed.
            if (!raw && state != DONE) {
                adler.update(out, mark, o - mark);
            }
            // A call with len 0 never counts as full.
            full = len > 0 && o == end;
        }
        return o - off;
    }

    // After an end-of-block: the next block, the trailer, or the end
    private void endBlock() {
        if (!last) {
            state = BLOCK;
        } else if (raw) {
            state = DONE;
        } else {
            // The zlib trailer starts on a byte boundary.
            take(bitCount & 7);
            state = TRAILER;
        }
    }

    private void fail(String why) throws Exception {
        state = ERROR;
        throw new Exception("inflate: " + why);
    }

    private void put(byte[] out, int o, int b) {
        // The window gets every byte written to out, so later matches can copy it.
        window[wpos] = (byte) b;
        wpos = (wpos + 1) & (WINDOW - 1);
        if (have < WINDOW) {
            have++;
        }
        out[o] = (byte) b;
    }

    // Moves input bytes into the bit buffer while there is room for a whole byte
    private void fill() {
        // At bitCount 24 a byte shifted left by 24 still fits in 32 bits.
        while (bitCount <= 24 && inPos < inEnd) {
            bitBuf |= (in[inPos++] & 0xFF) << bitCount;
            bitCount += 8;
        }
    }

    /**
     * Checks only; no bit is used until take.
     */
    private boolean need(int n) {
        if (bitCount < n) {
            fill();
        }
        return bitCount >= n;
    }

    private int take(int n) {
        // Takes the lowest n bits; with n 0 the mask is 0, returning 0.
        int v = bitBuf & ((1 << n) - 1);
        bitBuf >>>= n;
        bitCount -= n;
        return v;
    }

    /**
     * Decodes one symbol of a canonical Huffman code, -1 if the input ran out first (then no bit
     * is used).
     */
    private int decode(int[] count, int[] sym) throws Exception {
        // Stream bits arrive lowest first but a code is read from its first bit, so code grows one
        // bit a step. first is the first code of the current length and idx its first slot in sym.
        // Lengths A=1, B=2, C=2 give codes 0, 10, 11; bits 1 then 0: at length 1 code 1 is not
        // below 0 + 1, then code 2 at length 2 gives 2 - 2 = 0 < 2, returning sym[1 + 0] = B.
        fill();
        int code = 0;
        int first = 0;
        int idx = 0;
        for (int len = 1; len <= 15; len++) {
            // Leaving before take keeps the bits for a retry.
            if (len > bitCount) {
                return -1;
            }
            code |= (bitBuf >>> (len - 1)) & 1;
            int n = count[len];
            if (code - first < n) {
                take(len);
                return sym[idx + code - first];
            }
            idx += n;
            first += n;
            first <<= 1;
            code <<= 1;
        }
        // No length up to 15 matched.
        fail("bad code");
        return -1;
    }

    /**
     * Builds the count and symbol tables of a canonical code from n code lengths; false if the
     * lengths over-subscribe the code.
     */
    private static boolean build(int[] lengths, int off, int n, int[] count, int[] sym) {
        // count[0] counts symbols without a code; decode never reads it.
        for (int len = 0; len < 16; len++) {
            count[len] = 0;
        }
        for (int i = 0; i < n; i++) {
            count[lengths[off + i]]++;
        }
        // left is the number of unused codes at each length; lengths 1, 1, 1 leave 2 - 3 = -1 and
        // fail, while codes with spare room are accepted.
        int left = 1;
        for (int len = 1; len < 16; len++) {
            left <<= 1;
            left -= count[len];
            if (left < 0) {
                return false;
            }
        }
        // offs[len] is the first sym slot for codes of length len; symbols are placed in
        // increasing order within each length, as canonical codes assign them.
        int[] offs = new int[16];
        for (int len = 1; len < 15; len++) {
            offs[len + 1] = offs[len] + count[len];
        }
        for (int i = 0; i < n; i++) {
            if (lengths[off + i] != 0) {
                sym[offs[lengths[off + i]]++] = i;
            }
        }
        return true;
    }
}
