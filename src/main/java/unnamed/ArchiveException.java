package unnamed;

import java.io.IOException;

/**
 * Thrown when an archive's directory or an entry's data cannot be read.
 */
public final class ArchiveException extends IOException {

    /**
     * Carries the message only. There is no cause or entry attached.
     */
    public ArchiveException(String message) {
        super(message);
    }
}
