package unnamed;

/**
 * Thrown when a JSON reply (see TextParser) is not well formed.
 */
public final class ParseException extends Exception {

    /**
     * Only a message is kept; there is no cause or position.
     */
    public ParseException(String message) {
        super(message);
    }
}
