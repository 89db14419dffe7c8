/*
 * Reads a binary file as a sequence of typed records and writes its content as UTF-16LE text to
 * another file. extract checks a four-byte signature, then calls readChunk until the first content
 * segment, picking up the content length and block count from a tag 11 property on the way. Each
 * later content segment is inflated by decompress into at most 32768 bytes and written. The read
 * helpers advance position, which every loop compares with the file size.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ResourceExtractor {
    /**
     * Content size from a tag 11 property; it is static, so every instance shares it.
     */
    private static int totalLength = 0;
    private static byte[] buffer = null;
    private int blockCount = 0;
    /**
     * Set once a content segment is read; it ends the scan in extract.
     */
    private boolean done = false;
    /**
     * Set by a record whose state byte is neither 35 nor 36.
     */
    private boolean stopped = false;
    private int totalSize = -1;
    private int remaining = 0;
    private int chunkOffset = 0;
    /**
     * State byte of the next record: 35 starts a tagged property record, and 36 a data record read
     * under the last tag.
     */
    private int state = 0;
    private int tag = 0;
    private short segmentCount = 0;
    private int lastPosition = -1;
    private DataInputStream input;
    /**
     * Bytes consumed, advanced by the full requested length even when the stream ends early.
     */
    private int position = 0;

    /**
     * Gives an empty array once remaining is used up, and null for a missing segment. A fresh
     * Decompressor inflates each segment into min(remaining, 32768) bytes, and remaining drops by
     * that size whether or not inflate fills it: with 40000 remaining, calls give 32768 and then
     * 7232 bytes.
     */
    private byte[] decompress(byte[] data) {
        if (this.remaining <= 0) {
            return new byte[0];
        } else if (data == null) {
            // no content segment left: the caller stops at null
            return null;
        } else {
            Decompressor decompressor = new Decompressor();
            decompressor.setInput(data, 0, data.length);
            decompressor.start();
            if (this.remaining > 0) {
                byte[] chunk;
                if (this.remaining > 32768) {
                    chunk = new byte[32768];
                    this.remaining -= 32768;
                } else {
                    chunk = new byte[this.remaining];
                    this.remaining = 0;
                }

                try {
                    decompressor.inflate(chunk, 0, chunk.length);
                } catch (Exception ignored) {
                }

                data = chunk;

                // Replace little-endian U+2029 paragraph separators with newlines
                for (int i = 0; data != null && i < data.length - 1; i += 2) {
                    if (data[i] == 41 && data[i + 1] == 32) {
                        data[i] = 10;
                        data[i + 1] = 0;
                    }
                }

                return chunk;
            } else {
                return new byte[0];
            }
        }
    }

    /**
     * Property records never return data, so one call may read many of them. It returns the first
     * content segment met, or null if the file ends or reading stops first.
     */
    private synchronized byte[] readChunk() throws IOException {
        byte[] chunk = null;

        while (this.position < this.totalSize && !this.stopped && chunk == null) {
            int length;
            switch (this.state) {
                case 35:
                    this.tag = this.readShort(this.input);
                    this.readByte(this.input);
                    length = this.readByte(this.input) - 5;
                    switch (this.tag) {
                        case 1:
                            this.readByte(this.input);
                            this.readShort(this.input);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9: {
                            // Text properties are decoded but not kept
                            char[] chars = new char[length / 2];
                            for (int i = 0; i < length / 2; ++i) {
                                chars[i] = (char) (this.readByte(this.input) | this.readByte(this.input) << 8);
                            }
                            new String(chars);
                            break;
                        }
                        case 10:
                            this.readInt(this.input);
                            break;
                        case 11:
                            // Content length, split into 32 KB blocks
                            totalLength = this.readInt(this.input);
                            // Rounds up: 70000 >> 15 is 2, and the 4464 left over makes blockCount
                            // 3. The case then falls through to break.
                            this.blockCount = totalLength >> 15;
                            if (totalLength - (this.blockCount << 15) > 0) {
                                ++this.blockCount;
                            }
                        case 12:
                        case 13:
                            break;
                        case 14:
                        case 15:
                            this.readByte(this.input);
                            break;
                        case 129:
                            this.readInt(this.input);
                            break;
                        case 130:
                            this.readByte(this.input);
                            this.readInt(this.input);
                            break;
                        case 131:
                        case 132:
                            this.readInt(this.input);
                            break;
                        default:
                            this.readBytes(this.input, length);
                    }

                    // Each record ends with the state byte of the next one.
                    this.state = this.readByte(this.input);
                    switch (this.tag) {
                        // Tags 10 and 241 become 132, so the next data record is read as content.
                        case 10:
                        case 241:
                            this.tag = 132;
                            break;
                    }
                    break;
                case 36:
                    this.readInt(this.input);
                    // The second int less 9 is the payload size given to readTagData.
                    length = this.readInt(this.input) - 9;
                    chunk = this.readTagData(this.tag, length, this.input);
                    this.state = this.readByte(this.input);
                    break;
                default:
                    this.stopped = true;
            }
        }

        return chunk;
    }

    /**
     * Only tag 132 returns its bytes; tag 131 reads its payload as little-endian ints, and the
     * rest are skipped.
     */
    private byte[] readTagData(int tag, int length, DataInputStream stream) throws IOException {
        switch (tag) {
            case 129:
                this.readBytes(stream, length);
                break;
            case 130:
                this.readBytes(stream, length);
                break;
            case 131:
                int[] offsets = new int[length / 4 + 1];

                int index;
                for (index = 0; index < offsets.length - 1; ++index) {
                    offsets[index] = this.readInt(stream);
                }

                offsets[index] = this.position;
                break;
            case 132:
                byte[] data = this.readBytes(stream, length);
                // For the first segment, chunkOffset ends at the record's start plus 9 header
                // bytes and the payload: a start of 200 with 100 bytes gives 309.
                if (this.segmentCount == 0) {
                    this.chunkOffset = this.lastPosition;
                }

                this.done = true;
                ++this.segmentCount;
                if (this.segmentCount == 1) {
                    this.chunkOffset += 9 + data.length;
                }

                return data;
            default:
                this.readBytes(stream, length);
        }

        return null;
    }

    private int readByte(DataInputStream stream) throws IOException {
        this.lastPosition = this.position;
        byte[] bytes = new byte[1];
        // Past the end the byte stays 0, which as a state byte stops readChunk.
        stream.read(bytes);
        ++this.position;
        return bytes[0] & 255;
    }

    private int readShort(DataInputStream stream) throws IOException {
        byte[] bytes = this.readBytes(stream, 2);
        // Little-endian: bytes 01 02 give 0x0201, which is 513.
        return (bytes[1] & 255) << 8 | bytes[0] & 255;
    }

    private int readInt(DataInputStream stream) throws IOException {
        byte[] bytes = this.readBytes(stream, 4);
        return (bytes[3] & 255) << 24 | (bytes[2] & 255) << 16 | (bytes[1] & 255) << 8 | bytes[0] & 255;
    }

    private byte[] readBytes(DataInputStream stream, int length) throws IOException {
        byte[] bytes = new byte[length];
        this.position += length;
        // a read may return fewer bytes than asked: read on until all are in or the file ends
        for (int got = 0, n; got < length && (n = stream.read(bytes, got, length - got)) > 0; got += n) {
        }
        return bytes;
    }

    /**
     * Returns the content bytes written after the two-byte mark, or -1 on a wrong signature. The
     * segment that ends the header scan is not written; the block loop starts with the one after
     * it.
     */
    public final int extract(String sourcePath, String targetPath) throws IOException {
        FileAccessor source = new FileAccessor(sourcePath);
        OutputStream out = new FileAccessor(targetPath, true).openOutputStream();
        if (source != null && out != null) {
            this.segmentCount = 0;
            this.position = 0;
            this.tag = 0;
            this.done = false;
            this.totalSize = (int) source.getSize();
            this.input = source.getInputStream();
            this.state = this.readInt(this.input);
            // File signature check
            if (this.state != -560292983) {
                return -1;
            } else {
                this.state = this.readByte(this.input);

                // A file without a content section ends the header scan at its end
                while (!this.done && !this.stopped && this.position < this.totalSize) {
                    this.readChunk();
                }

                this.remaining = totalLength;
                // UTF-16LE byte order mark
                out.write(new byte[]{-1, -2});
                int extracted = 0;

                // A null, given while content is still owed but no segment is left, ends the loop
                // early.
                for (int block = 0; block < this.blockCount; ++block) {
                    buffer = this.decompress(this.readChunk());
                    if (buffer == null) {
                        break;
                    }

                    extracted += buffer.length;
                    out.write(buffer);
                    buffer = null;
                }

                System.out.println("extractLen: " + extracted);
                source.close();
                out.close();
                return extracted;
            }
        } else {
            return -1;
        }
    }
}
