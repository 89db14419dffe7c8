package unnamed;

import java.io.InputStream;

/**
 * Wrapper class for reading files.
 */
public final class SeekableFileReader {

    private String path;
    private InputStream stream;
    private FileAccessor accessor;
    private int position = 0; // position in the file in bytes
    /**
     * Stays 0 when the file is missing or cannot be opened.
     */
    private int size;
    private int reserved = 0;

    /** Construct a SeekableFileReader from the specified FileConnection path. */
    public SeekableFileReader(String path) {
        // Must be set before reopen(), which builds the FileAccessor from this path.
        this.path = path;
        reopen();
        // If reopen() failed, accessor stays null and size stays 0.
        if (accessor != null && accessor.exists()) {
            // A size above Integer.MAX_VALUE wraps to a negative value in this cast.
            size = (int) accessor.getSize();
        }
    }

    /** Returns the size of the file in bytes. */
    public final int getSize() {
        return size;
    }

    /** Read bytes from the file and advance the position. */
    public final byte[] readBytes(int len) {
        try {
            if (stream == null) {
                // A null stream gives null, not an empty array. A negative len throws inside the
                // try and also gives null.
                return null;
            }
            // The array is always len bytes long, even if the stream returned fewer.
            byte[] bytesRead = new byte[len];
            stream.read(bytesRead);
            // Advances by the requested length, not by the count read, so position can run past
            // the real end of data.
            position = position + bytesRead.length; // update file pointer
            return bytesRead;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Re-open the stream and reset the file pointer.
     * Errors are printed and otherwise ignored.
     */
    public final void reopen() {
        // Closing first keeps a second open stream from lingering when seek() starts over.
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            accessor.close();
        }
        try {
            accessor = new FileAccessor(path);
            stream = accessor.getInputStream();
            // Reset only after a new stream is obtained; on failure position keeps its old value.
            position = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Read a byte from the file and advance the file pointer. */
    public final int readByte() {
        try {
            // Throws NullPointerException when the stream is null, which the catch turns into -1
            // with position unchanged.
            int b = stream.read();
            // At end of file read() returns -1, yet position still advances.
            position++;
            return b;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Close the file. */
    public final void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            accessor.close();
        }
    }

    /** Returns the current file position. */
    public final int getPosition() {
        return position;
    }

    /** Seeks to the given position in the file. */
    public final void seek(int pos) {
        try {
            if (stream == null) {
                return; // no need to seek if the stream is null,
                // for example if a buffer with 0 size was requested.
            }
            // Seeking to the current position also reopens, because the stream cannot move
            // backward.
            if (pos <= position) {
                reopen(); // the stream only moves forward, so start over
                // After reopen() position is 0, so skipping pos bytes lands exactly on pos.
                skipBytes(pos);
            } else {
                // Forward seeks skip only the gap. From 100, seek(150) skips 50, while seek(40)
                // reopens and skips 40.
                skipBytes(pos - position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Skips input bytes. */
    private void skipBytes(int skip) {
        // A skip of 0 or less does nothing.
        if (stream != null && skip > 0) {
            try {
                // The count that skip() returns is not checked, so position assumes every byte was
                // skipped.
                stream.skip(skip);
                position = position + skip;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** See RandomAccessFile.readFully(buffer). */
    public final void readFully(byte[] buffer) {
        // A null buffer is ignored, and position does not change.
        if (buffer == null) {
            return;
        }
        try {
            if (stream != null) {
                stream.read(buffer);
                // Like readBytes, assumes the whole buffer was filled.
                position = position + buffer.length; // advance the file pointer
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
