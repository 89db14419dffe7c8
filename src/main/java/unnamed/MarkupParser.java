package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Pull parser over a page, shaped like XmlPull. WmlPageParser reads text markup through
 * SimpleMarkupParser and binary WML through the one ParserFactory gives. Tag and attribute names
 * come in lower case; an empty element gives a START_TAG then an END_TAG.
 */
public interface MarkupParser {
    int START_DOCUMENT = 0;
    int END_DOCUMENT = 1;
    int START_TAG = 2;
    int END_TAG = 3;
    int TEXT = 4;

    /** Reads the whole document; the current event is then START_DOCUMENT. */
    void open(InputStream in, String encoding) throws IOException;

    int currentEvent();

    /** Moves to the next event and returns it; END_DOCUMENT repeats at the end. */
    int next() throws IOException;

    /** Name of the current START_TAG or END_TAG. */
    String getName();

    /** Text of the current TEXT event, entities expanded. */
    String getText();

    /** Attributes of the current START_TAG (0 for other events). */
    int getAttributeCount();

    String getAttributeName(int index);

    String getAttributeValue(int index);
}
