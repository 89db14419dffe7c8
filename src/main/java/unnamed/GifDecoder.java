/*
 * Decodes GIF data held in a byte array, one frame per call, into a MIDP Image. On its first call
 * nextFrame parses the header and the global color table. It then walks the extension and image
 * blocks, and decodeGifImage's LZW reader turns each image descriptor into an ARGB pixel array.
 * buildFrameImage draws that array at the frame offset onto one canvas Image, and the same canvas
 * is returned for each frame drawn. readBytes is the only code that reads data: it advances
 * position and leaves unsigned bytes in buffer for the block parsers and the bit reader. reset
 * rewinds all parse state so that decoding restarts at the header.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GifDecoder
{

    /**
     * Row step and first row of the four interlace passes, indexed by pass: pass 0 covers rows 0,
     * 8, 16 and on, and pass 3 covers rows 1, 3, 5 and on.
     */
    private static final int[] interlaceIncrement = {
        8, 8, 4, 2
    };

    private static final int[] interlaceOffset = {
        0, 4, 2, 1
    };

    private boolean hasLocalColorTable;

    private int localColorTableSize;

    private boolean interlaced;

    /**
     * Palette of the current image descriptor as opaque ARGB ints; when present it replaces the
     * global table for that frame only.
     */
    private int[] localColorTable;

    private int width;

    /**
     * Number of valid pending bits in bitBuffer.
     */
    private int bitCount;

    private boolean endOfData;

    private byte[] data;

    private int position;

    private int height;

    /**
     * Index in buffer of the next byte of the current data sub-block; blockRemaining counts the
     * bytes left in that sub-block.
     */
    private int bytePos;

    /**
     * lastColor, runStart and runLength describe the run of equal colors still open on the current
     * row.
     */
    private int runLength;

    private int lastColor;

    /**
     * Number of the frame the next nextFrame call will return; frameIndex counts frames decoded so
     * far and is -1 before the header is read.
     */
    private int requestedFrame;

    private boolean hasGlobalColorTable;

    /**
     * Entries in the global table, 2 << (low three flag bits): bits 7 give 256 entries and bits 0
     * give 2.
     */
    private int colorTableSize;

    /**
     * Palette index to draw transparent, taken from the last graphic control extension, or -1 when
     * that extension had no transparency flag.
     */
    private int transparentIndex;

    private int blockRemaining;

    private int[] globalColorTable;

    /**
     * Scratch space filled by readBytes with values 0 to 255; its 280 entries hold the longest
     * sub-block, whose size byte is at most 255.
     */
    private int[] buffer;

    private int frameIndex;

    /**
     * Canvas created at the first frame's size; each later frame is drawn over it at its own
     * offset.
     */
    private Image image;

    private int frameX;

    private int frameY;

    /**
     * ARGB pixels of the current frame, row-major, width times height.
     */
    private int[] pixels;

    /**
     * Pending LZW bits with the least significant bit first; codes are cut from the low end.
     */
    private long bitBuffer;

    private int runStart;

    /**
     * Keeps the given array as the data source; nothing is parsed until nextFrame is called.
     */
    public GifDecoder(byte data[])
    {
        image = null;
        frameX = 0;
        frameY = 0;
        frameIndex = -1;
        buffer = new int[280];
        transparentIndex = -1;
        colorTableSize = 0;
        hasGlobalColorTable = false;
        globalColorTable = null;
        width = 0;
        height = 0;
        localColorTableSize = 0;
        hasLocalColorTable = false;
        interlaced = false;
        localColorTable = null;
        blockRemaining = 0;
        bitCount = 0;
        requestedFrame = 0;
        this.data = data;
        position = 0;
    }

    /**
     * Decodes the first frame to find the answer, then rewinds so that playback starts again at
     * frame 0.
     */
    public final boolean isAnimated()
    {
        int count = 0;
        boolean animated = false;
        // Data left after the first frame means a second one; the rest need not be decoded
        while(hasMoreData())
        {
            count++;
            if(count > 1)
            {
                animated = true;
                break;
            }
            nextFrame();
        }

        reset();
        return animated;
    }

    /**
     * Requires at least 10 bytes and checks only the first three signature bytes that nextFrame
     * also tests; the version bytes are not checked.
     */
    public static boolean isGifHeader(byte bytes[])
    {
        if(bytes == null || bytes.length < 10)
            return false;
        return bytes[0] == 71 && bytes[1] == 73 && bytes[2] == 70;
    }

    /**
     * Returns to the state after construction, except for image and the frame offsets, so the next
     * nextFrame reads the header again; the canvas is recreated when frame 0 is decoded.
     */
    private void reset()
    {
        frameIndex = -1;
        buffer = new int[280];
        transparentIndex = -1;
        colorTableSize = 0;
        hasGlobalColorTable = false;
        globalColorTable = null;
        width = 0;
        height = 0;
        localColorTableSize = 0;
        hasLocalColorTable = false;
        interlaced = false;
        localColorTable = null;
        blockRemaining = 0;
        bitCount = 0;
        requestedFrame = 0;
        position = 0;
    }

    /**
     * Fewer than 16 unread bytes counts as the end of data: nextFrame then restarts at the header
     * and isAnimated stops.
     */
    private boolean hasMoreData()
    {
        return data.length - position >= 16;
    }

    private void advanceFrame()
    {
        requestedFrame++;
    }

    public final Image nextFrame()
    {
        // The frame asked for is requestedFrame; it is advanced once that frame is returned, so the
        // first call gives frame 0 (drawn on a new canvas) and the last frame wraps to frame 0.
        if(!hasMoreData())
            reset();
        if(requestedFrame <= frameIndex)
            return null;
        if(frameIndex < 0)
        {
            // "GIF87a" or "GIF89a" signature, then the logical screen descriptor
            boolean isGif = readBytes(6) && buffer[0] == 71 && buffer[1] == 73 && buffer[2] == 70 && buffer[3] == 56 && (buffer[4] == 55 || buffer[4] == 57) && buffer[5] == 97;
            if(!isGif)
                return null;
            if(!readBytes(7))
                return null;
            // Sizes are little-endian: bytes 0x40 and 0x01 give 0x01 << 8 | 0x40 = 320.
            width = buffer[1] << 8 | buffer[0];
            height = buffer[3] << 8 | buffer[2];
            int flags = buffer[4];
            // Example: flags 0xF7 give 2 << 7 = 256 entries and set bit 128, so a global table
            // follows.
            colorTableSize = 2 << (flags & 7);
            hasGlobalColorTable = hasFlag(flags, 128);
            globalColorTable = null;
            if(hasGlobalColorTable && !readColorTable(colorTableSize, true))
                return null;
        }
        do
        {
            if(!readBytes(1))
                return null;
            int i = buffer[0];
            // trailer
            if(i == 59)
                return null;
            // extension block
            if(i == 33)
            {
                if(!readBytes(1))
                    return null;
                i = buffer[0];
                // For any other label only the label has been read; the loop after the switch then
                // skips every sub-block up to the zero-length terminator, so the extension is
                // passed over whole.
                switch(i)
                {
                default:
                    break;

                case 249: // graphic control extension
                    if(readBlockSize() < 0)
                        continue;
                    // Byte 0 of the block is the packed field, whose lowest bit marks
                    // transparency; byte 3 is the transparent color index.
                    if((buffer[0] & 1) != 0)
                        transparentIndex = buffer[3];
                    else
                        transparentIndex = -1;
                    break;
                }
                while((i = readBlockSize()) > 0) ;
                continue;
            }
            // image descriptor
            if(i != 44)
                continue;
            if(!readBytes(9))
                return null;
            int flags = buffer[8];
            // The offset and size come from this image descriptor; from here on width and height
            // hold the frame's size, not the logical screen's.
            frameX = buffer[1] << 8 | buffer[0];
            frameY = buffer[3] << 8 | buffer[2];
            width = buffer[5] << 8 | buffer[4];
            height = buffer[7] << 8 | buffer[6];
            hasLocalColorTable = hasFlag(flags, 128);
            localColorTableSize = 2 << (flags & 7);
            interlaced = hasFlag(flags, 64);
            localColorTable = null;
            if(hasLocalColorTable && !readColorTable(localColorTableSize, false))
                return null;
            // A frame numbered below requestedFrame is still decoded and drawn, but the scan
            // continues without returning it.
            Image frame = decodeGifImage();
            frameIndex++;
            if(frameIndex < requestedFrame)
                continue;
            advanceFrame();
            return frame;
        } while(true);
    }

    /**
     * Writes color endX - startX + 1 times starting at (startX, row); endX is inclusive.
     */
    private void fillSpan(int startX, int row, int endX, int color)
    {
        int index = row * width + startX;
        for(int n = 0; n < endX - startX + 1; n++)
            pixels[index++] = color;

    }

    /**
     * Decodes one image's LZW data into pixels row by row, in interlace order when that flag is
     * set, and passes the result to buildFrameImage. Truncated or malformed data stops decoding
     * early but still draws the rows already done; pixels never written stay 0, which is fully
     * transparent under alpha processing. It returns null without drawing when the code size is
     * too large, there is no palette, the area is too large or memory runs out.
     */
    private Image decodeGifImage()
    {
        int pass = 0;
        // For a code c, suffix[c] is its last palette index and prefix[c] is the code for the rest
        // of its string; pixelStack receives a code's pixels in reverse order and is popped once
        // per pixel.
        int prefix[] = new int[4096];
        int suffix[] = new int[4096];
        int pixelStack[] = new int[8192];
        if(!readBytes(1))
            return null;
        int minCodeSize = buffer[0];
        // The clear code 1 << minCodeSize must index the 4096-entry tables; a size of 11 gives
        // 2048.
        if(minCodeSize > 11)
            return null;
        int palette[] = globalColorTable;
        if(hasLocalColorTable)
            palette = localColorTable;
        if(palette == null)
            return null;
        // The product is taken as a long so that a huge width times height is rejected instead of
        // overflowing int.
        long area = (long)width * (long)height;
        if(area > Integer.MAX_VALUE)
            return null;
        try
        {
            pixels = new int[(int)area];
        }
        catch(OutOfMemoryError e)
        {
            return null;
        }
        if(requestedFrame == 0)
            image = Image.createImage(width, height);
        // 0xff0000 has alpha 0, so createRGBImage with alpha processing draws this index as
        // transparent.
        if(transparentIndex >= 0 && transparentIndex < palette.length)
            palette[transparentIndex] = 0xff0000;
        // Example: minCodeSize 8 gives clear code 256, end code 257, first free code 258 and 9-bit
        // codes.
        int clearCode = 1 << minCodeSize;
        int endCode = clearCode + 1;
        int codeSize = minCodeSize + 1;
        int available = clearCode + 2;
        int oldCode = -1;
        int firstChar = -1;
        for(int code = 0; code < clearCode; code++)
            suffix[code] = code;

        int top = 0;
        bitCount = 0;
        blockRemaining = 0;
        bitBuffer = 0L;
        endOfData = false;
        bytePos = -1;
        int row = 0;
        int line = 0;
        while(line < height) 
        {
            int x = 0;
            while(x < width) 
            {
                if(top == 0)
                {
                    int code;
                    int bits = codeSize;
                    // read the next LZW code from the data sub-blocks
                    do
                    {
                        if(bitCount < bits)
                        {
                            if(endOfData)
                            {
                                code = -1;
                                break;
                            }
                            if(blockRemaining == 0)
                            {
                                blockRemaining = readBlockSize();
                                bytePos = 0;
                                if(blockRemaining <= 0)
                                    endOfData = true;
                            }
                            if(!endOfData)
                            {
                                // Each new byte goes above the bits already held, so codes come
                                // out least significant bit first, as GIF packs them.
                                bitBuffer += buffer[bytePos] << bitCount;
                                bytePos++;
                                bitCount += 8;
                                blockRemaining--;
                                continue;
                            }
                        }
                        // Example: a 9-bit code read with 16 bits held takes the low 9 bits and
                        // leaves 7.
                        code = (int)bitBuffer & (1 << bits) - 1;
                        bitBuffer >>= bits;
                        bitCount -= bits;
                        break;
                    } while(true);
                    if(code < 0)
                        return buildFrameImage();
                    // A code above the next free slot cannot be valid, so decoding stops here just
                    // as it does at the end code.
                    if(code > available || code == endCode)
                        return buildFrameImage();
                    if(code == clearCode)
                    {
                        codeSize = minCodeSize + 1;
                        available = clearCode + 2;
                        oldCode = -1;
                        continue;
                    }
                    if(oldCode == -1)
                    {
                        pixelStack[top++] = suffix[code];
                        oldCode = code;
                        firstChar = code;
                        continue;
                    }
                    int inCode = code;
                    // A code not yet in the table can only be the one now being defined: the old
                    // code's string followed by its own first pixel.
                    if(code == available)
                    {
                        pixelStack[top++] = firstChar;
                        code = oldCode;
                    }
                    for(; code > clearCode; code = prefix[code])
                        pixelStack[top++] = suffix[code];

                    firstChar = suffix[code];
                    // The table is full at 4096 entries, so decoding stops instead of writing past
                    // it.
                    if(available >= 0x1000)
                        return buildFrameImage();
                    pixelStack[top++] = firstChar;
                    prefix[available] = oldCode;
                    suffix[available] = firstChar;
                    available++;
                    // The code width grows by one bit once the next free code needs it: reaching
                    // 512 moves from 9 to 10 bits, and 12 bits is the limit.
                    if(available >= 1 << codeSize && available < 0x1000)
                        codeSize++;
                    oldCode = inCode;
                }
                top--;
                int index = pixelStack[top];
                if(index < 0 || index >= palette.length)
                    return buildFrameImage();
                // Pixels are written as runs: for colors A A B on a row, x = 2 flushes 0..1 as A
                // and opens a new run at 2, which is flushed when the row ends.
                if(x == 0)
                {
                    lastColor = palette[index];
                    runLength = 0;
                    runStart = 0;
                } else
                if(lastColor != palette[index])
                {
                    fillSpan(runStart, row, runStart + runLength, lastColor);
                    lastColor = palette[index];
                    runStart = x;
                    runLength = 0;
                } else
                {
                    runLength++;
                }
                // the run still open at the end of the row
                if(x == width - 1)
                    fillSpan(runStart, row, runStart + runLength, lastColor);
                x++;
            }
            // Example with height 10: pass 0 gives rows 0 and 8; row 16 is past the end, so pass 1
            // gives row 4, pass 2 rows 2 and 6, and pass 3 rows 1, 3, 5, 7 and 9, after which the
            // method returns.
            if(interlaced)
            {
                row += interlaceIncrement[pass];
                while(row >= height) 
                {
                    pass++;
                    if(pass > 3)
                        return buildFrameImage();
                    row = interlaceOffset[pass];
                }
            } else
            {
                row++;
            }
            line++;
        }
        return buildFrameImage();
    }

    /**
     * Wraps pixels as an RGB image with alpha, draws it at the frame offset onto the shared canvas
     * and returns that canvas; any exception gives null.
     */
    private Image buildFrameImage()
    {
        try
        {
            Image frame;
            Graphics graphics;
            frame = Image.createRGBImage(pixels, width, height, true);
            graphics = image.getGraphics();
            graphics.drawImage(frame, frameX, frameY, Graphics.TOP | Graphics.LEFT);
            return image;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Reads size RGB triples as opaque ARGB ints (alpha 0xff); if the data runs out it returns
     * false without storing a table.
     */
    private boolean readColorTable(int size, boolean global)
    {
        int colors[] = new int[size];
        for(int index = 0; index < size; index++)
        {
            if(!readBytes(3))
                return false;
            colors[index] = buffer[0] << 16 | buffer[1] << 8 | buffer[2] | 0xff000000;
        }

        if(global)
            globalColorTable = colors;
        else
            localColorTable = colors;
        return true;
    }

    /**
     * Reads a sub-block size byte and then that many bytes into buffer; it returns the size, 0 for
     * a terminator, or -1 when the data runs out.
     */
    private int readBlockSize()
    {
        if(!readBytes(1))
            return -1;
        int size = buffer[0];
        if(size != 0 && !readBytes(size))
            return -1;
        else
            return size;
    }

    /**
     * Copies count bytes into buffer as values from 0 to 255 and advances position; unless more
     * than count bytes remain unread, it fails without moving position.
     */
    private boolean readBytes(int count)
    {
        if(position + count >= data.length)
            return false;
        for(int index = 0; index < count; index++)
        {
            int value = data[position + index];
            if(value < 0)
                value += 256;
            buffer[index] = value;
        }

        position += count;
        return true;
    }

    /**
     * True only when every bit of mask is set in flags.
     */
    private static final boolean hasFlag(int flags, int mask)
    {
        return (flags & mask) == mask;
    }
}
