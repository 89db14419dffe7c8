/*
 * Renders text as bitmap glyphs onto MIDP graphics. The glyphs come from a dot-matrix font read
 * from the /dot.font resource, or from a system Font when none is loaded. Strings are first turned
 * into GB-style byte sequences by toBytes; drawBytes or toImage then walk those bytes, treating
 * any byte above 127 that has a byte after it as a two-cell glyph located by the GB2312 or GBK
 * layout, and paint the pixels into a shared ARGB buffer that becomes an Image. Each glyph row
 * takes its color from the shared colorGradient, so setSolidColor or setColorGradient sets the
 * look before drawing. Conversion between bytes and Unicode uses tables read from resources in the
 * static initializer, and all state is static.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 点阵字库渲染器 - 将字节或文本渲染为 MIDP Graphics 上下文。
 *
 * 支持 GB2312 / GBK 字符编号，带渐变着色。
 * 未加载点阵字库时回退到 font 指定的系统字体。
 */
public final class DotFontRenderer {

    // ---- 点阵字库 ----
    private static boolean dotFontLoaded = false;
    /**
     * Pixel width of a single-byte glyph; double-byte glyphs are drawn twice as wide. Both this
     * and glyphHeight are replaced from the font header by loadDotFont.
     */
    private static int glyphWidth  = 7;
    private static int glyphHeight = 14;
    /**
     * Index 0 selects the most significant bit, so the high bit of each bitmap byte is the
     * leftmost pixel.
     */
    private static int[] bitMasks = new int[] {
        128, 64, 32, 16, 8, 4, 2, 1
    };
    private static boolean useGbk = false;              // 为 true 时按 GBK 编码查表
    /**
     * Raw glyph data after the header: single-byte glyphs first, at code * halfGlyphBytes, then
     * the double-byte table from doubleByteStart.
     */
    private static byte[] fontBitmap = null;
    /**
     * Starts with 256 big-endian two-byte offsets, one per high byte of a Unicode char; each
     * offset points at a count byte followed by that many triples of low byte, GB lead byte and GB
     * trail byte, which toBytes searches.
     */
    private static byte[] uc2gbMap;                     // Unicode -> GB 映射
    /**
     * Indexed by the GB code position computed in decodeBytes; filled from /unicode.map as
     * big-endian two-byte chars.
     */
    private static char[] unicodeMap;                   // GB -> Unicode 映射

    // ---- 颜色渐变 ----
    private static int[] colorGradient = new int[24];
    /**
     * Holds one copy made by saveColors; a second save overwrites the first, so save and restore
     * pairs do not nest.
     */
    private static int[] savedColorGradient = new int[24];

    // ---- 几何参数 ----
    private static int halfGlyphBytes  = glyphHeight;
    /**
     * With the default 7x14 cell, each single-byte row is one byte (14 bytes per glyph) and each
     * 14-pixel double-byte row is two bytes (28 bytes per glyph).
     */
    private static int fullGlyphBytes  = glyphHeight << 1;
    private static int doubleByteStart = glyphHeight * 255;

    // ---- 本地 GBK 支持标志 ----
    private static boolean nativeGbkOk;
    /**
     * When set, toBytes encodes with the platform GBK charset instead of uc2gbMap; nativeGbkOk
     * plays the same role for decodeBytes.
     */
    private static boolean nativeGbkEncodeOk;

    // ---- 字体 ----
    public static Font font = FontSet.defaultFont;

    // ============================================================
    //  静态初始化 - 探测 GBK 支持、加载映射表
    // ============================================================
    static {
        byte[] testBytes = null;
        testBytes = new byte[] {
            -44, -60, -74, -63, -56, -19, -68, -2
        };

        // 探测 native GBK 字符串构造
        try {
            // Decodes the sample bytes with the platform GBK charset and compares the result with
            // the expected text.
            String testStr = new String(testBytes, "GBK");
            if (testStr.equals("阅读软件")) {
                nativeGbkOk = true;
            } else {
                nativeGbkOk = false;
            }
        } catch (Exception e) {
            nativeGbkOk = false;
        }

        // 探测 native GBK 编码
        try {
            // Encodes the same sample text and compares it byte by byte with the probe bytes.
            byte[] encoded = "阅读软件".getBytes("GBK");
            if (encoded != null && encoded.length == testBytes.length) {
                for (int i = 0; i < encoded.length; i++) {
                    if (encoded[i] != testBytes[i]) {
                        nativeGbkEncodeOk = false;
                        break;
                    }
                }
                nativeGbkEncodeOk = true;
            } else {
                nativeGbkEncodeOk = false;
            }
        } catch (Exception e) {
            nativeGbkEncodeOk = false;
        }

        testBytes = null;
        nativeGbkOk = false;
        nativeGbkEncodeOk = false;

        // 若 native GBK 不可用，加载软件映射表
        if (!nativeGbkOk) {
            try {
                InputStream is = new DotFontRenderer().getClass().getResourceAsStream("/unicode.map");
                testBytes = new byte[is.available()];
                is.read(testBytes);
                try {
                    // Half the byte count, since every entry takes two bytes.
                    unicodeMap = new char[testBytes.length / 2];
                    int idx = 0;
                    for (int i = 0; i < testBytes.length / 2; i++) {
                        char ch = (char)((testBytes[(i << 1)] & 0xff) << 8 | testBytes[(i << 1) + 1] & 0xff);
                        unicodeMap[idx++] = ch;
                    }
                } catch (Exception e) {
                } finally {
                    testBytes = null;
                }
                is.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        if (!nativeGbkEncodeOk) {
            try {
                // Kept as raw bytes; toBytes parses its index and entries on every call.
                InputStream is = new DotFontRenderer().getClass().getResourceAsStream("/uc2gb.map");
                uc2gbMap = new byte[is.available()];
                is.read(uc2gbMap);
                is.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    // ---- 临时缓冲 ----
    private static byte[] tempBytes = null;
    /**
     * Shared ARGB work buffer for drawBytes and toImage, allocated per call and dropped
     * afterwards; because it is static, rendering calls must not run at the same time.
     */
    private static int[]  pixelBuffer = null;

    /** 为 true 时绘制前先经 StringUtils.convertText 转换文本 */
    public static boolean convertText = false;

    /**
     * Used only so the static initializer can obtain this class for resource loading.
     */
    public DotFontRenderer() {}

    // ============================================================
    //  点阵字库管理
    // ============================================================

    /** 点阵字库是否已加载 */
    public static boolean isDotFontLoaded() {
        return dotFontLoaded;
    }

    /** 从输入流读取指定字节数 */
    private static byte[] readBytes(ByteArrayInputStream bais, int count) {
        // Allocates a fresh array of exactly count bytes and also stores it in tempBytes. The
        // caller's stream keeps its own reference to the source data, so replacing tempBytes here
        // does not change what is read next. A negative count throws.
        tempBytes = new byte[count];
        try {
            bais.read(tempBytes);
            return tempBytes;
        } catch (IOException e) {
            return null;
        }
    }

    /** 加载点阵字库 /dot.font */
    public static void loadDotFont() {
        // Cleared first so that every early return below leaves dotFontLoaded false.
        dotFontLoaded = false;
        fontBitmap = null;
        // Absolute resource path, resolved from the root of the application's resources; a missing
        // resource gives null and keeps the system-font fallback.
        InputStream is = new Object().getClass().getResourceAsStream("/dot.font");
        if (is == null) {
            return;
        }

        try {
            // The whole file is read at once into tempBytes, which the ByteArrayInputStream below
            // wraps.
            tempBytes = new byte[is.available()];
            is.read(tempBytes);
            is.close();
        } catch (Throwable t) {
            return;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(tempBytes);
        FontHeader header = new FontHeader();
        // Header layout: 13 bytes and then 1 byte skipped, two fields each given by a length byte
        // and skipped, one byte each for half width, full width and height, two four-byte sizes
        // and one charset byte; the bitmap follows directly.
        readBytes(bais, 13);
        readBytes(bais, 1);
        // Length byte of a skipped field, masked so lengths 128 to 255 stay positive.
        byte[] bytes = readBytes(bais, 1);
        readBytes(bais, bytes[0] & 0xff);
        bytes = readBytes(bais, 1);
        readBytes(bais, bytes[0] & 0xff);
        bytes = readBytes(bais, 1);
        header.halfWidth = bytes[0] & 0xff;
        bytes = readBytes(bais, 1);
        header.fullWidth = bytes[0] & 0xff;
        bytes = readBytes(bais, 1);
        header.height = bytes[0] & 0xff;
        bytes = readBytes(bais, 4);
        // Both bitmap sizes are four-byte integers; their sum is used as the size of the glyph
        // bitmap.
        header.bitmapSize = StringUtils.bytesToInt(bytes);
        bytes = readBytes(bais, 4);
        header.extraBitmapSize = StringUtils.bytesToInt(bytes);
        bytes = readBytes(bais, 1);
        header.charset = bytes[0] & 0xff;

        try {
            // Catching Throwable also covers a negative sum or one too large to allocate; both
            // leave the fallback in place.
            fontBitmap = readBytes(bais, header.bitmapSize + header.extraBitmapSize);
        } catch (Throwable t) {
            try {
                bais.close();
            } catch (IOException e) {}
            return;
        }

        if (fontBitmap.length != header.bitmapSize + header.extraBitmapSize) {
            try {
                bais.close();
            } catch (IOException e) {}
            return;
        }

        // Geometry changes only after the bitmap has been read, so a failed load keeps the
        // previous values.
        glyphWidth  = header.halfWidth;
        glyphHeight = header.height;
        halfGlyphBytes  = header.getHalfGlyphBytes();
        fullGlyphBytes  = header.getFullGlyphBytes();
        // ASCII glyphs sit at code * halfGlyphBytes, so the double-byte table starts after 255
        // single-byte slots; with 14 bytes per ASCII glyph it begins at byte 3570.
        doubleByteStart = halfGlyphBytes * 0xff;  // 255
        // A charset value of 1 selects the GBK index layout in drawGbkGlyph; any other value
        // selects the GB2312 layout in drawGb2312Glyph.
        useGbk = header.charset == 1;
        // Releases the last header buffer; fontBitmap holds the glyph data on its own.
        tempBytes = null;
        dotFontLoaded = true;
    }

    /** 卸载点阵字库 */
    public static void unloadDotFont() {
        // With the flag cleared, every drawing and size method uses the system font again.
        fontBitmap = null;
        dotFontLoaded = false;
        AppConfig.runGcIfEnabled();
    }

    // ============================================================
    //  渲染方法
    // ============================================================

    /** 将字节数组渲染到 Graphics，未加载点阵字库时以系统字体绘制 */
    public static final void drawBytes(Graphics g, byte[] data, int x, int y) {
        if (!dotFontLoaded) {
            // The fallback draws the decoded text in colorGradient[0] only; per-row shading exists
            // only on the bitmap path.
            String s = decodeText(data);
            int origColor = g.getColor();
            g.setColor(colorGradient[0]);
            g.setFont(font);
            if (convertText) {
                s = StringUtils.convertText(s);
            }
            // (x, y) is the top-left corner of the text in both rendering paths.
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            // Only the color is restored; the Graphics keeps this class's font afterwards.
            g.setColor(origColor);
            return;
        }

        // Checked after the fallback, so a null array reaches decodeText there and yields an empty
        // string.
        if (data == null || data.length == 0) {
            return;
        }

        // The buffer width allows halfGlyphBytes pixels per input byte, which must be at least
        // glyphWidth for every glyph to fit.
        int imgWidth = halfGlyphBytes * data.length;
        // Zero-filled, so pixels that no glyph writes stay fully transparent when the image is
        // built with alpha.
        pixelBuffer = new int[glyphHeight * imgWidth];
        int pos = 0;
        int i = 0;

        // Stops one short of the end so a lead byte always has a trail byte to read; a lone last
        // byte is handled after the loop.
        while (i < data.length - 1) {
            // Any byte above 127 is taken as a lead byte. Example with the 7-pixel default: bytes
            // 'A', 0xB0, 0xA1 draw 'A' at pos 0 and a 14-pixel glyph at pos 7, and the loop ends
            // with i = 3.
            if ((data[i] & 0xff) > 127) {
                // 双字节 GB 字符
                int advance;
                if (useGbk) {
                    advance = drawGbkGlyph(data[i], data[i + 1], pixelBuffer, pos, imgWidth);
                } else {
                    advance = drawGb2312Glyph(data[i], data[i + 1], pixelBuffer, pos, imgWidth);
                }
                // A return of 1 means nothing was drawn: one cell is skipped and only the lead
                // byte is consumed, so the trail byte is read again as a character of its own.
                if (advance == 1) {
                    pos += glyphWidth;
                } else {
                    pos += glyphWidth * advance;
                }
                i += advance;
            } else {
                drawAsciiGlyph(data[i], pixelBuffer, pos, imgWidth);
                pos += glyphWidth;
                i++;
            }
        }

        if (i == data.length - 1) {
            // A trailing byte above 127 draws nothing, since drawAsciiGlyph ignores codes outside
            // 33 to 126.
            drawAsciiGlyph(data[data.length - 1], pixelBuffer, pos, imgWidth);
        }

        try {
            // With processAlpha true the zero entries stay transparent, so only glyph pixels cover
            // what is already on the Graphics.
            Image img = Image.createRGBImage(pixelBuffer, imgWidth, glyphHeight, true);
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {}

        pixelBuffer = null;
    }

    /** 将字节数组渲染为 Image 对象 */
    public static final Image toImage(byte[] data, int x, int y) {
        if (!dotFontLoaded) {
            String s = decodeText(data);
            // Nothing to draw: an image cannot be zero pixels wide.
            if ("".equals(s)) {
                return null;
            }
            // Image size comes from the system font, and x and y offset the text inside that
            // image.
            Image img = Image.createImage(font.stringWidth(s), font.getHeight());
            Graphics g = img.getGraphics();
            int origColor = g.getColor();
            g.setColor(colorGradient[0]);
            g.setFont(font);
            if (convertText) {
                s = StringUtils.convertText(s);
            }
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(origColor);
            return img;
        }

        if (data == null || data.length == 0) {
            return null;
        }

        // Same layout pass as drawBytes; x and y are not used on this path.
        int imgWidth = halfGlyphBytes * data.length;
        pixelBuffer = new int[glyphHeight * imgWidth];
        int pos = 0;
        int i = 0;

        while (i < data.length - 1) {
            if ((data[i] & 0xff) > 127) {
                int advance;
                if (useGbk) {
                    advance = drawGbkGlyph(data[i], data[i + 1], pixelBuffer, pos, imgWidth);
                } else {
                    advance = drawGb2312Glyph(data[i], data[i + 1], pixelBuffer, pos, imgWidth);
                }
                if (advance == 1) {
                    pos += glyphWidth;
                } else {
                    pos += glyphWidth * advance;
                }
                i += advance;
            } else {
                drawAsciiGlyph(data[i], pixelBuffer, pos, imgWidth);
                pos += glyphWidth;
                i++;
            }
        }

        if (i == data.length - 1) {
            drawAsciiGlyph(data[data.length - 1], pixelBuffer, pos, imgWidth);
        }

        try {
            Image img = Image.createRGBImage(pixelBuffer, imgWidth, glyphHeight, true);
            pixelBuffer = null;
            return img;
        } catch (Exception e) {}

        // Reached only when the image could not be created from the buffer.
        return null;
    }

    /** 绘制 ASCII 字符图元 */
    private static void drawAsciiGlyph(byte code, int[] buffer, int offset, int stride) {
        // Only printable codes 33 to 126 have glyphs; space, control and high bytes leave their
        // cell transparent, though callers still advance by glyphWidth.
        int idx = code & 0xff;
        if (idx < 33 || idx > 126) {
            return;
        }

        // With 14 bytes per glyph, 'A' (65) starts at byte 910.
        int charPos = idx * halfGlyphBytes;
        int pos = offset;

        // Cells wider than 8 pixels use two bytes per row, the second supplying the remaining
        // glyphWidth - 8 pixels; narrower cells use one byte per row.
        if (glyphWidth > 8) {
            for (int row = 0; row < glyphHeight; row++) {
                byte b = fontBitmap[charPos++];
                for (int bit = 0; bit < 8; bit++) {
                    if ((b & bitMasks[bit]) == bitMasks[bit]) {
                        // Each row takes its own gradient color with full alpha, so glyphHeight
                        // must not exceed the 24 gradient entries.
                        buffer[pos + bit] = 0xff000000 | colorGradient[row];
                    } else {
                        buffer[pos + bit] = 0;
                    }
                }
                b = fontBitmap[charPos++];
                for (int bit = 0; bit < glyphWidth - 8; bit++) {
                    if ((b & bitMasks[bit]) == bitMasks[bit]) {
                        buffer[pos + 8 + bit] = 0xff000000 | colorGradient[row];
                    } else {
                        buffer[pos + 8 + bit] = 0;
                    }
                }
                // Moves down one row of the shared buffer; stride is the full image width.
                pos += stride;
            }
        } else {
            for (int row = 0; row < glyphHeight; row++) {
                byte b = fontBitmap[charPos++];
                for (int bit = 0; bit < glyphWidth; bit++) {
                    if ((b & bitMasks[bit]) == bitMasks[bit]) {
                        buffer[pos + bit] = 0xff000000 | colorGradient[row];
                    } else {
                        buffer[pos + bit] = 0;
                    }
                }
                pos += stride;
            }
        }
    }

    /** 绘制 GB2312 双字节字符图元 */
    private static int drawGb2312Glyph(byte lead, byte trail, int[] buffer, int offset, int stride) {
        int leadCode = lead & 0xff;
        int trailCode = trail & 0xff;
        // GB2312 rows hold 94 glyphs, counted from lead and trail byte 0xA1. Example with 28 bytes
        // per glyph: lead 0xB0 and trail 0xA1 give 15 * 94 * 28 = 39480, plus doubleByteStart 3570
        // = 43050.
        int pos = (leadCode - 161) * 94 * fullGlyphBytes;
        trailCode -= 161;
        int charPos = pos + trailCode * fullGlyphBytes;
        charPos += doubleByteStart;

        // A glyph past the end consumes only the lead byte. A negative position, as from a lead
        // byte between 0x80 and 0xA0, consumes both bytes and draws nothing.
        if (charPos > fontBitmap.length - fullGlyphBytes - 1) {
            return 1;
        }
        if (charPos < 0) {
            return 2;
        }

        int pxPos = offset;
        // Double-byte cells are glyphWidth * 2 pixels wide: over 16 pixels they take three bytes
        // per row, otherwise two, so fullGlyphBytes has to match.
        if (glyphWidth << 1 > 16) {
            for (int row = 0; row < glyphHeight; row++) {
                byte b = fontBitmap[charPos++];
                for (int bit = 0; bit < 8; bit++) {
                    if ((b & bitMasks[bit]) == bitMasks[bit]) {
                        buffer[pxPos + bit] = 0xff000000 | colorGradient[row];
                    } else {
                        buffer[pxPos + bit] = 0;
                    }
                }
                b = fontBitmap[charPos++];
                for (int bit = 0; bit < 8; bit++) {
                    if ((b & bitMasks[bit]) == bitMasks[bit]) {
                        buffer[pxPos + 8 + bit] = 0xff000000 | colorGradient[row];
                    } else {
                        buffer[pxPos + 8 + bit] = 0;
                    }
                }
                b = fontBitmap[charPos++];
                for (int bit = 0; bit < (glyphWidth << 1) - 16; bit++) {
                    if ((b & bitMasks[bit]) == bitMasks[bit]) {
                        buffer[pxPos + 16 + bit] = 0xff000000 | colorGradient[row];
                    } else {
                        buffer[pxPos + 16 + bit] = 0;
                    }
                }
                pxPos += stride;
            }
        } else {
            for (int row = 0; row < glyphHeight; row++) {
                byte b = fontBitmap[charPos++];
                for (int bit = 0; bit < 8; bit++) {
                    if ((b & bitMasks[bit]) == bitMasks[bit]) {
                        buffer[pxPos + bit] = 0xff000000 | colorGradient[row];
                    } else {
                        buffer[pxPos + bit] = 0;
                    }
                }
                b = fontBitmap[charPos++];
                for (int bit = 0; bit < (glyphWidth << 1) - 8; bit++) {
                    if ((b & bitMasks[bit]) == bitMasks[bit]) {
                        buffer[pxPos + 8 + bit] = 0xff000000 | colorGradient[row];
                    } else {
                        buffer[pxPos + 8 + bit] = 0;
                    }
                }
                pxPos += stride;
            }
        }
        // Both bytes consumed; drawBytes advances two cells.
        return 2;
    }

    /** 绘制 GBK 双字节字符图元 */
    private static int drawGbkGlyph(byte lead, byte trail, int[] buffer, int offset, int stride) {
        int leadCode = lead & 0xff;
        int trailCode = trail & 0xff;
        // GBK rows hold 190 glyphs per lead byte, counted from 0x81. Trail bytes 0x40 to 0x7E map
        // to 0 to 62 and 0x80 to 0xFE map to 63 to 189, skipping 0x7F; lead 0x81 with trail 0x80
        // is glyph 63.
        int charPos = (leadCode - 129) * 190 * fullGlyphBytes;
        if (trailCode >= 128) {
            trailCode -= 65;
        } else {
            trailCode -= 64;
        }
        charPos += trailCode * fullGlyphBytes;
        charPos += doubleByteStart;

        // The glyph must lie completely inside the bitmap (a lead byte below 0x81 gives a negative
        // position); otherwise nothing is drawn and only one byte is consumed.
        if (charPos < 0 || charPos > fontBitmap.length - fullGlyphBytes) {
            return 1;
        }

        int pxPos = offset;
        if (glyphWidth << 1 > 16) {
            for (int row = 0; row < glyphHeight; row++) {
                byte b = fontBitmap[charPos++];
                for (int bit = 0; bit < 8; bit++) {
                    if ((b & bitMasks[bit]) == bitMasks[bit]) {
                        buffer[pxPos + bit] = 0xff000000 | colorGradient[row];
                    } else {
                        buffer[pxPos + bit] = 0;
                    }
                }
                b = fontBitmap[charPos++];
                for (int bit = 0; bit < 8; bit++) {
                    if ((b & bitMasks[bit]) == bitMasks[bit]) {
                        buffer[pxPos + 8 + bit] = 0xff000000 | colorGradient[row];
                    } else {
                        buffer[pxPos + 8 + bit] = 0;
                    }
                }
                b = fontBitmap[charPos++];
                for (int bit = 0; bit < (glyphWidth << 1) - 16; bit++) {
                    if ((b & bitMasks[bit]) == bitMasks[bit]) {
                        buffer[pxPos + 16 + bit] = 0xff000000 | colorGradient[row];
                    } else {
                        buffer[pxPos + 16 + bit] = 0;
                    }
                }
                pxPos += stride;
            }
        } else {
            for (int row = 0; row < glyphHeight; row++) {
                byte b = fontBitmap[charPos++];
                for (int bit = 0; bit < 8; bit++) {
                    if ((b & bitMasks[bit]) == bitMasks[bit]) {
                        buffer[pxPos + bit] = 0xff000000 | colorGradient[row];
                    } else {
                        buffer[pxPos + bit] = 0;
                    }
                }
                b = fontBitmap[charPos++];
                for (int bit = 0; bit < (glyphWidth << 1) - 8; bit++) {
                    if ((b & bitMasks[bit]) == bitMasks[bit]) {
                        buffer[pxPos + 8 + bit] = 0xff000000 | colorGradient[row];
                    } else {
                        buffer[pxPos + 8 + bit] = 0;
                    }
                }
                pxPos += stride;
            }
        }
        return 2;
    }

    /** 将字符串渲染到 Graphics - 便捷方法 */
    public static void drawString(Graphics g, String text, int x, int y) {
        // Null and empty text draw nothing in either mode.
        if (text == null || "".equals(text)) {
            return;
        }
        if (!dotFontLoaded) {
            int origColor = g.getColor();
            g.setColor(colorGradient[0]);
            g.setFont(font);
            if (convertText) {
                text = StringUtils.convertText(text);
            }
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(origColor);
            return;
        }
        // Encoded to GB bytes so drawBytes can index glyphs; drawBytes checks the flag again.
        byte[] bytes = toBytes(text);
        drawBytes(g, bytes, x, y);
    }

    // ============================================================
    //  文本转字节
    // ============================================================

    /** 将字符串转换为字节数组 (GBK编码) */
    public static final byte[] toBytes(String text) {
        // Null is treated as empty and yields an empty result.
        if (text == null || text.equals("")) {
            text = "";
        }
        byte[] result;

        if (nativeGbkEncodeOk) {
            try {
                result = text.getBytes("GBK");
                return result;
            } catch (Exception e) {
                return new byte[0];
            }
        }

        // 软件GBK编码
        try {
            // index[h] is the offset in uc2gbMap of the entry list for Unicode chars whose high
            // byte is h, read from the first 512 bytes as big-endian pairs.
            char[] index = new char[256];
            byte[] map = new byte[768];
            System.arraycopy(uc2gbMap, 0, map, 0, 512);
            for (int i = 0, pos = 0; i < 256; i++, pos += 2) {
                index[i] = (char)(((map[pos] & 0xff) << 8) + (map[pos + 1] & 0xff));
            }

            int len = text.length();
            // Two bytes per char is the most any char produces here, including the doubled line
            // feed.
            byte[] buffer = new byte[len << 1];
            int bufPos = 0;
            for (int i = 0; i < len; i++) {
                char ch = text.charAt(i);
                char hi = (char)(ch >> 8);
                byte lo = (byte)ch;
                // Chars below 0x80 are copied as single bytes.
                if (hi == 0 && (lo & 0x80) == 0) {
                    // ASCII 字符
                    buffer[bufPos++] = lo;
                    // A line feed is written twice, so the output holds two bytes for it and
                    // stringWidth counts two cells.
                    if (lo == 10) {
                        buffer[bufPos++] = lo;
                    }
                } else {
                    // GB 字符 - 查表
                    char offset = index[hi];
                    // Copies a 768-byte window of the entry list; a count byte and up to 255
                    // triples fit in 766 bytes.
                    System.arraycopy(uc2gbMap, offset, map, 0, map.length);
                    // Triples start at index 1, and k steps over them comparing low bytes.
                    // Example: a count of 2 makes count 7, testing k = 1 and 4. A char whose low
                    // byte is not listed writes nothing and is dropped from the output.
                    int count = (map[0] & 0xff) * 3;
                    count++;
                    int k = 1;
                    while (k < count) {
                        if (map[k] != lo) {
                            k += 3;
                        } else {
                            k++;
                            buffer[bufPos++] = map[k];
                            k++;
                            buffer[bufPos++] = map[k];
                            break;
                        }
                    }
                }
            }

            // Trimmed to the bytes actually written.
            result = new byte[bufPos];
            for (int i = 0; i < result.length; i++) {
                result[i] = buffer[i];
            }

            return result;
        } catch (Exception e) {
            // 查表失败 - 使用平台默认编码
            return text.getBytes();
        }
    }

    // ============================================================
    //  颜色方法
    // ============================================================

    /** 将所有渐变级设为同一颜色 */
    public static synchronized void setSolidColor(int color) {
        // Every entry gets the color, so all rows render alike whatever the glyph height.
        for (int i = 0; i < colorGradient.length; i++) {
            colorGradient[i] = color;
        }
    }

    /** 生成渐变颜色 (从c1到c2生成 totalGradient 级) */
    public static synchronized void setColorGradient(int c1, int c2, int totalGradient) {
        // Expects c1 and c2 as 0xRRGGBB without alpha bits, since red is read by shifting alone.
        int r1 = c1 >> 16;
        int g1 = c1 >> 8 & 0xff;
        int b1 = c1 & 0xff;
        int r2 = c2 >> 16;
        int g2 = c2 >> 8 & 0xff;
        int b2 = c2 & 0xff;
        // totalGradient must be between 2 and 24: 1 divides by zero and more runs past the array.
        // Steps truncate, so the last entry is set to c2 directly. Example: 0xFF0000 to 0x0000FF
        // over 3 levels gives steps 127, 0 and -127 and a middle entry of 0x80007F.
        int rStep = (r1 - r2) / (totalGradient - 1);
        int gStep = (g1 - g2) / (totalGradient - 1);
        int bStep = (b1 - b2) / (totalGradient - 1);
        // Entries from totalGradient onward keep their earlier colors, and rows at those depths
        // use them.
        for (int i = 1; i < totalGradient - 1; i++) {
            colorGradient[i] = r1 - rStep * i << 16 | g1 - gStep * i << 8 | b1 - bStep * i;
        }
        colorGradient[0] = c1;
        colorGradient[totalGradient - 1] = c2;
    }

    /** 保存当前颜色 */
    public static final void saveColors() {
        System.arraycopy(colorGradient, 0, savedColorGradient, 0, colorGradient.length);
    }

    /** 恢复已保存的颜色 */
    public static final void restoreColors() {
        System.arraycopy(savedColorGradient, 0, colorGradient, 0, colorGradient.length);
    }

    // ============================================================
    //  解码方法
    // ============================================================

    /** 从字节数组解码字符串 (GBK -> Unicode) */
    public static final String decodeBytes(byte[] data, int offset, int length) {
        // Null or empty data, or a length outside 0 to data.length, gives an empty string.
        if (data == null || data.length == 0 || length < 0 || length > data.length) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        if (nativeGbkOk) {
            try {
                sb.append(new String(data, "GBK"));
                return sb.toString();
            } catch (Exception e) {
                return sb.toString();
            }
        }

        try {
            for (int i = 0; i < length; i++) {
                // Negative bytes are values 0x80 and up, treated as lead bytes; the i++ moves on
                // to the trail byte.
                if (data[i] < 0) {
                    int lead = data[i++] & 0xff;
                    if (i < length) {
                        int trail = data[i] & 0xff;
                        int glyphIdx = 0;
                        if (trail >= 161 && lead >= 161 && lead <= 169) {
                            // GB2312 symbol rows A1 to A9 hold indexes 0 to 845, so the hanzi rows
                            // from B0 start at 846. A trail byte below A1 after A8 or A9 is a GBK/5
                            // code, left to the last branch.
                            glyphIdx = (lead - 161) * 94 + (trail - 161);
                            // An index outside the table appends two spaces in place of the two
                            // bytes.
                            if (glyphIdx < 0 || glyphIdx >= unicodeMap.length) {
                                sb.append("  ");
                            } else {
                                sb.append(unicodeMap[glyphIdx]);
                            }
                        } else if (trail >= 161 && lead >= 176 && lead <= 247) {
                            // Hanzi rows 0xB0 to 0xF7 follow the 846 symbol entries, and 72 rows
                            // of 94 end at 7613. Example: lead 0xB0 with trail 0xA1 gives 846.
                            glyphIdx = (lead - 176) * 94 + (trail - 161) + 846;
                            if (glyphIdx < 0 || glyphIdx >= unicodeMap.length) {
                                sb.append("  ");
                            } else {
                                sb.append(unicodeMap[glyphIdx]);
                            }
                        } else if (lead >= 129 && lead <= 160) {
                            // Lead bytes 0x81 to 0xA0 use 191 slots per row, counted from trail
                            // 0x40, and fill 7614 to 13725 over 32 rows.
                            glyphIdx = (lead - 129) * 191 + (trail - 64) + 7614;
                            if (glyphIdx < 0 || glyphIdx >= unicodeMap.length) {
                                sb.append("  ");
                            } else {
                                sb.append(unicodeMap[glyphIdx]);
                            }
                        } else if (lead >= 170 && lead <= 254) {
                            // Lead bytes 0xAA to 0xFE use 97 slots per row, for trails 0x40 to
                            // 0xA0, starting at 13726; 85 rows end at 21970.
                            glyphIdx = (lead - 170) * 97 + (trail - 64) + 13726;
                            if (glyphIdx < 0 || glyphIdx >= unicodeMap.length) {
                                sb.append("  ");
                            } else {
                                sb.append(unicodeMap[glyphIdx]);
                            }
                        } else if (lead >= 168 && lead <= 169) {
                            // The remaining A8 and A9 codes start at 21971, right after the
                            // previous block.
                            glyphIdx = (lead - 168) * 97 + (trail - 64) + 21971;
                            if (glyphIdx < 0 || glyphIdx >= unicodeMap.length) {
                                sb.append("  ");
                            } else {
                                sb.append(unicodeMap[glyphIdx]);
                            }
                        } else {
                            sb.append("  ");
                        }
                    } else {
                        // A lead byte at the very end has no trail and becomes one space.
                        sb.append(" ");
                    }
                } else {
                    // Bytes below 0x80 become the char of the same value.
                    sb.append((char) data[i]);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return sb.toString();
        }
    }

    /** 从字节数组解码整个字符串 */
    public static final String decodeText(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        return decodeBytes(data, 0, data.length);
    }

    // ============================================================
    //  尺寸方法
    // ============================================================

    /** 获取字符宽度 */
    public static int charWidth(char ch) {
        if (!dotFontLoaded) {
            return font.charWidth(ch);
        }
        // Chars below 256 count as one cell and all others as two, matching the two-byte GB
        // glyphs.
        return ch < 256 ? glyphWidth : glyphWidth << 1;
    }

    /** 获取字符串宽度 */
    public static int stringWidth(String text) {
        if (!dotFontLoaded) {
            return font.stringWidth(text);
        }
        // Each encoded byte is one cell, so double-byte chars count twice, the same amount
        // drawBytes advances.
        return toBytes(text).length * glyphWidth;
    }

    /** 获取字体高度 */
    public static int getFontHeight() {
        if (!dotFontLoaded) {
            return font.getHeight();
        }
        return glyphHeight;
    }

    /** 获取单字符宽度 */
    public static int getCellWidth() {
        if (!dotFontLoaded) {
            // The width of 'W' serves as the cell width for the system font.
            return font.stringWidth("W");
        }
        return glyphWidth;
    }

    /** 设置默认字体 */
    public static void setFont(Font f) {
        // Affects only fallback drawing and the size methods while no dot font is loaded.
        font = f;
    }
}
