package unnamed;

/**
 * Rebuilds the reader's lines from startOffset on its own thread. It resets state, realigns the
 * start according to the mode, reads one chunk, then marks decoding done and repaints.
 */
final class DecodeThread extends Thread
{
    private final TextReaderScreen owner;


    DecodeThread(TextReaderScreen x)
    {
        this.owner = x;
    }


    public final void run()
    {
        // Nothing runs unless a reader exists and is loaded.
        if (null != TextReaderScreen.getReader(owner) && TextReaderScreen.isLoaded(owner))
        {
            // Seek, position, pending buffer, lines and size are all reset so the chunk read below
            // starts from a clean state.
            TextReaderScreen.getReaderCopy(owner).seek(owner.startOffset);
            TextReaderScreen.setPosition(owner, owner.startOffset);
            TextReaderScreen.setPendingBuffer(owner, new byte[0]);
            owner.lines.removeAllElements();
            TextReaderScreen.resetWidth(owner, 0);
            TextReaderScreen.resetHeight(owner, 0);

            switch (TextReaderScreen.getMode(owner))
            {
                case 2:
                    if (owner.forceReload)
                    {
                        // Two bytes are consumed here. An odd position costs one extra byte,
                        // keeping reads on byte pairs.
                        TextReaderScreen.advanceTwice(owner, 2);
                        TextReaderScreen.getReaderH(owner).readBytes(2);
                        if (TextReaderScreen.getPositionC(owner) % 2 == 1)
                        {
                            TextReaderScreen.postIncrementD(owner);
                            TextReaderScreen.getReaderI(owner).readBytes(1);
                        }
                    }

                    // The flag is true while the position is still within the first block.
                    TextReaderScreen.setAtStart(owner, TextReaderScreen.getPositionD(owner) <= TextReaderScreen.getBlockSizeB(owner));
                    break;

                case 3:
                    if (owner.forceReload)
                    {
                        // Up to three bytes are scanned. A byte below 0x80 ends the scan. A byte
                        // of the form 11xxxxxx is kept as a one-byte pending buffer and the
                        // position steps back one. Bytes of the form 10xxxxxx are skipped.
                        if (owner.startOffset > 3)
                        {
                            int tries = 0;

                            for (; tries < 3; tries++)
                            {
                                int b = TextReaderScreen.getReaderJ(owner).readBytes(1)[0] & 0xFF;
                                TextReaderScreen.postIncrementE(owner);
                                if ((b & 127) == b)
                                    break;
                                if ((b & 191) != b)
                                {
                                    TextReaderScreen.postDecrementC(owner);
                                    TextReaderScreen.setBufferD(owner, new byte[1]);
                                    TextReaderScreen.getBufferC(owner)[0] = (byte) b;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            // Near the start, the position jumps to the block size and three bytes
                            // are read.
                            TextReaderScreen.setPositionB(owner, TextReaderScreen.getBlockSizeC(owner));
                            TextReaderScreen.getReaderK(owner).readBytes(3);
                        }
                    }

                    TextReaderScreen.setAtStartB(owner, TextReaderScreen.getPositionE(owner) <= TextReaderScreen.getBlockSizeD(owner));
                    break;

                case 1:
                    // Scans forward in byte pairs, never past the last byte of the file (position
                    // < size - 1).
                    if (owner.forceReload && owner.startOffset > 0)
                    {
                        int b1 = TextReaderScreen.getReaderB(owner).readBytes(1)[0] & 0xFF;
                        int b2 = TextReaderScreen.getReaderC(owner).readBytes(1)[0] & 0xFF;
                        TextReaderScreen.advancePosition(owner, 2);
                        long size = TextReaderScreen.getReaderD(owner).getSize();

                        while (TextReaderScreen.getPositionA(owner) < (size - 1))
                        {
                            // After a line feed, or an ASCII byte other than CR, the position
                            // steps back one and the second byte is kept as a one-byte pending
                            // buffer.
                            if (b1 == 0x0A)
                            {
                                TextReaderScreen.postDecrementA(owner);
                                TextReaderScreen.setBufferB(owner, new byte[1]);
                                TextReaderScreen.getBuffer(owner)[0] = (byte) b2;
                                break;
                            }

                            if ((b1 < 127 && b1 != 0x0D))
                            {
                                TextReaderScreen.postDecrementB(owner);
                                TextReaderScreen.setBufferC(owner, new byte[1]);
                                TextReaderScreen.getBufferB(owner)[0] = (byte) b2;
                                break;
                            }


                            // The pairs A1 A3, A3 A1 and A3 BF stop the scan where it is. Any
                            // other pair slides forward one byte.
                            if (b1 == 0xA1)
                            {
                                if (b2 != 0xA3)
                                {
                                    b1 = b2;
                                    b2 = TextReaderScreen.getReaderE(owner).readBytes(1)[0] & 0xFF;

                                    TextReaderScreen.postIncrementA(owner);
                                }
                                else
                                    break;
                            }
                            else
                            {
                                if (b1 == 0xA3)
                                {
                                    if (b2 != 0xA1 && b2 != 0xBF)
                                    {
                                        b1 = b2;
                                        b2 = TextReaderScreen.getReaderF(owner).readBytes(1)[0] & 0xFF;

                                        TextReaderScreen.postIncrementB(owner);
                                    }
                                    else
                                        break;
                                }
                                else
                                {
                                    b1 = b2;
                                    b2 = TextReaderScreen.getReaderG(owner).readBytes(1)[0] & 0xFF;

                                    TextReaderScreen.postIncrementC(owner);
                                }
                            }
                        }
                    }
                    TextReaderScreen.setLoading(owner, TextReaderScreen.getPositionB(owner) <= TextReaderScreen.getBlockSize(owner));
                    break;
            }

            // Decoding resumes from the position reached by the realignment above.
            owner.bufferStart = TextReaderScreen.getPositionF(owner);

            TextReaderScreen.clearScrolling(owner, false);
            TextReaderScreen.clearAtEnd(owner, false);

            // readChunk
            owner.readChunk(AppConfig.bufferLength, false);

            // Marked decoded and repainted only after the chunk has been read.
            owner.markDecoded();
            AppCore.repaintCanvas();
        }
    }


}
