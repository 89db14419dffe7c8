package unnamed;

import java.util.Hashtable;

/**
 * The members of a JSON object read from a TextParser, each as a String (see
 * TextParser.nextValue); a member whose value is null counts as missing.
 */
public final class ParsedResult {
    private Hashtable values = new Hashtable();

    public ParsedResult(TextParser parser) throws ParseException {
        if (parser.nextClean() != '{') {
            throw parser.error("'{' expected");
        }
        char c = parser.nextClean();
        // An empty object "{}" ends here at once, leaving no members.
        while (c != '}') {
            if (c != '"') {
                throw parser.error("name expected");
            }
            String key = parser.nextString();
            if (parser.nextClean() != ':') {
                throw parser.error("':' expected");
            }
            String value = parser.nextValue();
            // A null value is not stored, so get() gives "" for it, as for a missing name. A
            // repeated name keeps its last value.
            if (value != null) {
                values.put(key, value);
            }
            c = parser.nextClean();
            // A comma followed directly by '}' is accepted, so a trailing comma still parses.
            if (c == ',') {
                c = parser.nextClean();
            } else if (c != '}') {
                throw parser.error("',' or '}' expected");
            }
        }
    }

    /**
     * Returns "" for a name the object does not have.
     */
    public final String get(String key) {
        String value = (String) values.get(key);
        return value == null ? "" : value;
    }
}
