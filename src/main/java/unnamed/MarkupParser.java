package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Pull parser over a page, shaped like XmlPull. WmlPageParser reads text markup through
 * SimpleMarkupParser and binary WML through WmlcParser. Tag and attribute names
 * come in lower case; an empty element gives a START_TAG then an END_TAG. This class holds the
 * state of the current event and its accessors; a parser fills them in open and next.
 */
public abstract class MarkupParser {
    /**
     * The values match XmlPull's constants of the same names.
     */
    public static final int START_DOCUMENT = 0;
    public static final int END_DOCUMENT = 1;
    public static final int START_TAG = 2;
    public static final int END_TAG = 3;
    public static final int TEXT = 4;

    protected int event;
    protected String name;
    protected String text;
    /**
     * Parallel lists: index i of attrNames goes with index i of attrValues.
     */
    protected final Vector attrNames = new Vector();
    protected final Vector attrValues = new Vector();
    /** Name of the empty element just read; its END_TAG comes next. */
    protected String pendingEnd;

    /**
     * Takes the whole document; the current event is then START_DOCUMENT. The array is read, not
     * copied nor changed, so it must stay as it is while the parser runs.
     */
    public abstract void open(byte[] data, String encoding) throws IOException;

    public final int currentEvent() {
        return event;
    }

    /** Moves to the next event and returns it; END_DOCUMENT repeats at the end. */
    public abstract int next() throws IOException;

    /** Name of the current START_TAG or END_TAG. */
    public final String getName() {
        return name;
    }

    /** Text of the current TEXT event, entities expanded. */
    public final String getText() {
        return text;
    }

    /** Attributes of the current START_TAG (0 for other events). */
    public final int getAttributeCount() {
        return attrNames.size();
    }

    public final String getAttributeName(int index) {
        return (String) attrNames.elementAt(index);
    }

    public final String getAttributeValue(int index) {
        return (String) attrValues.elementAt(index);
    }

    /**
     * Start of next: clears the name, text and attributes of the last event. True when the END_TAG
     * of an empty element was due; it is then the current event.
     */
    protected final boolean beginNext() {
        // Cleared first, so the accessors never show data from an earlier event.
        name = null;
        text = null;
        attrNames.removeAllElements();
        attrValues.removeAllElements();
        // At most one END_TAG is pending, since only an empty element sets pendingEnd.
        if (pendingEnd == null) {
            return false;
        }
        // The END_TAG made up for an empty element has the element's name and no attributes.
        name = pendingEnd;
        pendingEnd = null;
        event = END_TAG;
        return true;
    }

    /** Appends the character ch, as a surrogate pair when above 0xFFFF. */
    protected static void appendChar(StringBuffer sb, int ch) {
        // For example 0x1F600: minus 0x10000 gives 0xF600, which becomes 0xD83D then 0xDE00.
        // Values up to 0xFFFF are appended as one char without a check.
        if (ch > 0xFFFF) {
            ch -= 0x10000;
            sb.append((char) (0xD800 + (ch >> 10)));
            ch = 0xDC00 + (ch & 0x3FF);
        }
        sb.append((char) ch);
    }

    /** The bytes decoded in charset, or in UTF-8 when the device does not know charset. */
    protected static String newString(byte[] data, int offset, int length, String charset)
            throws UnsupportedEncodingException {
        try {
            return new String(data, offset, length, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(data, offset, length, "UTF-8");
        }
    }
}
