/*
 * Reloads a text reader's window from its start offset on a background thread. Under the reader's
 * lock it resets the position and clears lines, pending bytes and scroll. When realign is set, it
 * then moves the position forward by a rule that depends on fileType, so reading starts at a
 * character edge. Bytes read past that edge are kept in the reader's buffer, and bufferStart marks
 * where they sit. Last it reads one chunk, marks the reader dirty and asks the canvas to repaint.
 */
package unnamed;

final class DecodeThread extends Thread
{
    /**
     * The reader whose fields run reads and writes throughout; the thread holds no state of its
     * own.
     */
    private final TextReaderScreen owner;


    DecodeThread(TextReaderScreen owner)
    {
        this.owner = owner;
    }


    public final void run()
    {
        // Nothing happens unless a file is open and loaded; the thread then simply ends.
        if (null != owner.file && owner.loaded)
        {
            // Seek, position, pending buffer, lines and size are all reset so the chunk read below
            // starts from a clean state. The reset holds the reader's lock, as its paint does.
            synchronized (owner)
            {
                owner.file.seek(owner.startOffset);
                owner.currentOffset = owner.startOffset;
                owner.buffer = new byte[0];
                owner.lines.removeAllElements();
                owner.contentHeight = 0;
                owner.scrollOffset = 0;
            }

            switch (owner.fileType)
            {
                case 2:
                    // With realign, two bytes past the start are skipped, then one more if that
                    // lands on an odd offset, so reading resumes on an even offset: start 7 goes
                    // to 9, then 10, while start 6 goes to 8 and stops there.
                    if (owner.realign)
                    {
                        owner.currentOffset += 2;
                        owner.file.readBytes(2);
                        if (owner.currentOffset % 2 == 1)
                        {
                            owner.currentOffset++;
                            owner.file.readBytes(1);
                        }
                    }

                    // atStart is true while the position is at or before bomLength.
                    owner.atStart = owner.currentOffset <= owner.bomLength;
                    break;

                case 3:
                    if (owner.realign)
                    {
                        if (owner.startOffset > 3)
                        {
                            // Up to three bytes are read. A byte below 128 stops the scan with the
                            // position after it, and a byte shaped 10xxxxxx is passed over. Any
                            // other byte stops the scan, is kept as the pending buffer, and the
                            // position steps back onto it. Example: start 10 with bytes 0x85, 0xE4
                            // leaves the position at 11 and buffer [0xE4].
                            int tries = 0;

                            for (; tries < 3; tries++)
                            {
                                int b = owner.file.readBytes(1)[0] & 0xFF;
                                owner.currentOffset++;
                                if ((b & 127) == b)
                                    break;
                                if ((b & 191) != b)
                                {
                                    owner.currentOffset--;
                                    owner.buffer = new byte[1];
                                    owner.buffer[0] = (byte) b;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            // Near the start, the position and the file jump to the block size.
                            owner.currentOffset = owner.bomLength;
                            owner.file.seek(owner.bomLength);
                        }
                    }

                    owner.atStart = owner.currentOffset <= owner.bomLength;
                    break;

                case 1:
                    // With realign and a nonzero start, bytes are scanned as a sliding pair
                    // (first, second). When first is below 127 and not 0x0D, second becomes the
                    // pending buffer and the position points at it. The pairs A1 A3, A3 A1 and A3
                    // BF end the scan with the position just after them, and any other pair slides
                    // forward one byte. The scan also ends once the position reaches the file size
                    // minus one.
                    if (owner.realign && owner.startOffset > 0)
                    {
                        int first = owner.file.readBytes(1)[0] & 0xFF;
                        int second = owner.file.readBytes(1)[0] & 0xFF;
                        owner.currentOffset += 2;
                        long size = owner.file.getSize();

                        while (owner.currentOffset < (size - 1))
                        {
                            if (first == 0x0A)
                            {
                                owner.currentOffset--;
                                owner.buffer = new byte[1];
                                owner.buffer[0] = (byte) second;
                                break;
                            }

                            if ((first < 127 && first != 0x0D))
                            {
                                owner.currentOffset--;
                                owner.buffer = new byte[1];
                                owner.buffer[0] = (byte) second;
                                break;
                            }


                            if (first == 0xA1)
                            {
                                if (second != 0xA3)
                                {
                                    first = second;
                                    second = owner.file.readBytes(1)[0] & 0xFF;

                                    owner.currentOffset++;
                                }
                                else
                                    break;
                            }
                            else
                            {
                                if (first == 0xA3)
                                {
                                    if (second != 0xA1 && second != 0xBF)
                                    {
                                        first = second;
                                        second = owner.file.readBytes(1)[0] & 0xFF;

                                        owner.currentOffset++;
                                    }
                                    else
                                        break;
                                }
                                else
                                {
                                    first = second;
                                    second = owner.file.readBytes(1)[0] & 0xFF;

                                    owner.currentOffset++;
                                }
                            }
                        }
                    }
                    owner.atStart = owner.currentOffset <= owner.bomLength;
                    break;
            }

            // bufferStart is the file offset of buffer's first byte, whether that is a pending
            // byte kept above or the next byte to be read.
            owner.bufferStart = owner.currentOffset;

            // Both end flags are cleared because the window now starts over from the new position.
            owner.tailLoaded = false;
            owner.atEnd = false;

            // readChunk
            owner.readChunk(AppConfig.bufferLength, false);

            // Marking dirty and repainting come after the chunk is read, so the next paint draws
            // the new lines.
            owner.markDirty();
            AppCore.repaintCanvas();
        }
    }


}
