package unnamed;

/**
 * Reads the tokens of a JSON text (a web service's reply) one by one for ParsedResult.
 */
public final class TextParser {
    private String source;
    private int index = 0;

    public TextParser(String source) {
        this.source = source == null ? "" : source;
    }

    /**
     * Returns the next character that is not white space, or 0 at the end of the text.
     */
    final char nextClean() {
        while (index < source.length()) {
            char c = source.charAt(index++);
            if (c > ' ') {
                return c;
            }
        }
        return 0;
    }

    /**
     * Reads a value: a string is returned without its quotes and escapes, a number, true or false as
     * it is written, an object or array as its raw text, and null as null.
     */
    final String nextValue() throws ParseException {
        char c = nextClean();
        if (c == '"') {
            return nextString();
        }
        if (c == '{' || c == '[') {
            int start = index - 1;
            skipNested();
            return source.substring(start, index);
        }
        if (c == 0 || ",:]}".indexOf(c) >= 0) {
            throw error("value expected");
        }
        int start = index - 1;
        while (index < source.length() && ",:]} \t\r\n".indexOf(source.charAt(index)) < 0) {
            index++;
        }
        String value = source.substring(start, index);
        return "null".equals(value) ? null : value;
    }

    /**
     * Reads the rest of a string whose opening quote has been read.
     */
    final String nextString() throws ParseException {
        StringBuffer b = new StringBuffer();
        while (index < source.length()) {
            char c = source.charAt(index++);
            if (c == '"') {
                return b.toString();
            }
            if (c == '\\') {
                if (index >= source.length()) {
                    break;
                }
                c = source.charAt(index++);
                switch (c) {
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u':
                        if (index + 4 > source.length()) {
                            throw error("bad \\u escape");
                        }
                        try {
                            b.append((char) Integer.parseInt(source.substring(index, index + 4), 16));
                        } catch (NumberFormatException e) {
                            throw error("bad \\u escape");
                        }
                        index += 4;
                        break;
                    default: b.append(c); // '"', '\\', '/'
                }
            } else {
                b.append(c);
            }
        }
        throw error("unterminated string");
    }

    /**
     * Skips an object or array whose opening bracket has been read, strings included.
     */
    private void skipNested() throws ParseException {
        int depth = 1;
        while (depth > 0) {
            if (index >= source.length()) {
                throw error("unterminated object or array");
            }
            char c = source.charAt(index++);
            if (c == '"') {
                nextString();
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            }
        }
    }

    final ParseException error(String message) {
        return new ParseException(message + " at " + index);
    }
}
