/*
 * Turns the whole page into one String in open and walks an index, pos, forward through it on each
 * next call. Each '<' is sorted by the character after it: comments, processing instructions and
 * declarations are skipped inside the loop, end tags and CDATA are returned at once, and other
 * tags go to readStartTag. Any other run of characters goes to readText. Two fields carry over
 * between calls: pendingEnd makes the following call return the END_TAG of an empty element, and
 * rawUntil makes it return the body of script or style undecoded.
 */
package unnamed;

import java.io.IOException;

/**
 * Lenient pull tokenizer for text WML, XHTML and HTML. It skips the XML declaration, DOCTYPE,
 * comments and processing instructions, gives CDATA as text, expands amp, lt, gt, quot, apos,
 * nbsp and numeric entities, reads quoted and unquoted attributes, and passes unclosed and
 * mismatched tags on as they come, without failing. The body of script and style is one text
 * event. An encoding named in the XML declaration wins over the one passed to open.
 */
public final class SimpleMarkupParser extends MarkupParser {
    private String doc = "";
    private String lowerDoc;
    private int pos;
    /** "script" or "style" just opened; its raw body comes next. */
    private String rawUntil;

    public final void open(byte[] data, String encoding) throws IOException {
        // a UTF-8 byte order mark is dropped
        int start = data.length >= 3 && data[0] == (byte) 0xEF && data[1] == (byte) 0xBB && data[2] == (byte) 0xBF ? 3 : 0;
        String enc = encoding == null ? "UTF-8" : encoding;
        // Only the first 200 bytes are searched for a declaration, read as ISO-8859-1 so that each
        // byte becomes one char.
        String head = new String(data, start, Math.min(200, data.length - start), "ISO-8859-1");
        int e;
        // The keyword must lie before "?>"; when "?>" is not within those 200 chars, indexOf gives
        // -1 and the declaration is ignored.
        if (head.startsWith("<?xml") && (e = head.indexOf("encoding")) > 0 && e < head.indexOf("?>")) {
            int q = e + 8;
            while (q < head.length() && head.charAt(q) != '"' && head.charAt(q) != '\'') {
                q++;
            }
            // The closing quote must match the opening one, so encoding='ISO-8859-1' yields
            // ISO-8859-1; with no quote after the keyword the encoding passed in is kept.
            int qe = q < head.length() ? head.indexOf(head.charAt(q), q + 1) : -1;
            if (qe > q) {
                enc = head.substring(q + 1, qe);
            }
        }
        doc = newString(data, start, data.length - start, enc);
        // The lower-case copy belongs to the old document and is rebuilt only when a script or
        // style body is next searched.
        lowerDoc = null;
        pos = 0;
        pendingEnd = null;
        rawUntil = null;
        event = START_DOCUMENT;
    }

    public final int next() {
        if (beginNext()) {
            return event;
        }
        int len = doc.length();
        // The closing tag is searched in the lower-case copy so that </SCRIPT> also matches; with
        // none, the body runs to the end of the document. An empty body gives no TEXT, and the
        // loop below then reads the end tag.
        if (rawUntil != null) {
            if (lowerDoc == null) {
                lowerDoc = doc.toLowerCase();
            }
            int end = lowerDoc.indexOf("</" + rawUntil, pos);
            end = end < 0 ? len : end;
            rawUntil = null;
            if (end > pos) {
                text = doc.substring(pos, end);
                pos = end;
                return event = TEXT;
            }
        }
        while (pos < len) {
            // A '<' not followed by a letter, '/', '!' or '?' is plain text, as in "a < b".
            if (doc.charAt(pos) != '<' || pos + 1 >= len || !startsMarkup(doc.charAt(pos + 1))) {
                return readText();
            }
            char c = doc.charAt(pos + 1);
            if (doc.startsWith("<!--", pos)) {
                int end = doc.indexOf("-->", pos + 4);
                // An unterminated comment swallows the rest of the document.
                pos = end < 0 ? len : end + 3;
            } else if (doc.startsWith("<![CDATA[", pos)) {
                int end = doc.indexOf("]]>", pos + 9);
                end = end < 0 ? len : end;
                text = doc.substring(pos + 9, end);
                // When no "]]>" is found, end equals len, and min keeps pos at the end instead of
                // three past it.
                pos = Math.min(end + 3, len);
                // An empty CDATA section gives no event; the loop goes on to the next token.
                if (text.length() > 0) {
                    return event = TEXT;
                }
            } else if (c == '?') {
                int end = doc.indexOf("?>", pos + 2);
                pos = end < 0 ? len : end + 2;
            } else if (c == '!') {
                // DOCTYPE and other declarations, with any [...] internal subset
                int depth = 0;
                // Brackets are counted so that a '>' inside the internal subset does not end the
                // declaration.
                for (pos += 2; pos < len; pos++) {
                    c = doc.charAt(pos);
                    if (c == '[') {
                        depth++;
                    } else if (c == ']') {
                        depth--;
                    } else if (c == '>' && depth <= 0) {
                        pos++;
                        break;
                    }
                }
            } else if (c == '/') {
                int p = pos + 2;
                while (p < len && isNameChar(doc.charAt(p))) {
                    p++;
                }
                name = doc.substring(pos + 2, p).toLowerCase();
                int end = doc.indexOf('>', p);
                pos = end < 0 ? len : end + 1;
                // A closing tag with no name, such as "</>", is skipped without an event.
                if (name.length() > 0) {
                    return event = END_TAG;
                }
            } else {
                return readStartTag();
            }
        }
        return event = END_DOCUMENT;
    }

    /**
     * Reads from pos up to the next '<' that starts markup, with entities expanded. The scan
     * starts one past pos because the character at pos is known to be text, even when it is a '<'.
     */
    private int readText() {
        int len = doc.length();
        int end = pos + 1;
        while (end < len && !(doc.charAt(end) == '<' && end + 1 < len && startsMarkup(doc.charAt(end + 1)))) {
            end++;
        }
        text = decode(doc.substring(pos, end));
        pos = end;
        return event = TEXT;
    }

    private int readStartTag() {
        int len = doc.length();
        int p = pos + 1;
        while (p < len && isNameChar(doc.charAt(p))) {
            p++;
        }
        name = doc.substring(pos + 1, p).toLowerCase();
        boolean empty = false;
        while (p < len) {
            char c = doc.charAt(p);
            if (c == '>') {
                p++;
                break;
            } else if (c == '/' && p + 1 < len && doc.charAt(p + 1) == '>') {
                empty = true;
                p += 2;
                break;
            } else if (c == '<') {
                // an unterminated tag ends where the next one starts
                break;
            } else if (c <= ' ' || c == '/') {
                p++;
                continue;
            }
            int ns = p;
            while (p < len && (c = doc.charAt(p)) > ' ' && c != '=' && c != '>' && c != '<'
                    && !(c == '/' && p + 1 < len && doc.charAt(p + 1) == '>')) {
                p++;
            }
            // Without '=', the attribute gets "" as its value, so <option selected> gives
            // selected="".
            String an = doc.substring(ns, p).toLowerCase();
            while (p < len && doc.charAt(p) <= ' ') {
                p++;
            }
            String av = "";
            if (p < len && doc.charAt(p) == '=') {
                p++;
                while (p < len && doc.charAt(p) <= ' ') {
                    p++;
                }
                if (p < len && ((c = doc.charAt(p)) == '"' || c == '\'')) {
                    int e = doc.indexOf(c, p + 1);
                    // A missing closing quote makes the value run to the end of the document.
                    e = e < 0 ? len : e;
                    av = doc.substring(p + 1, e);
                    p = Math.min(e + 1, len);
                } else {
                    int vs = p;
                    // An unquoted value ends only at whitespace or '>'.
                    while (p < len && (c = doc.charAt(p)) > ' ' && c != '>') {
                        p++;
                    }
                    av = doc.substring(vs, p);
                }
                av = decode(av);
            }
            // A name can be empty when '=' comes first, as in <a =x>; its value is then read and
            // dropped.
            if (an.length() > 0) {
                attrNames.addElement(an);
                attrValues.addElement(av);
            }
        }
        pos = p;
        // An empty element never sets rawUntil, so <script/> has no raw body.
        if (empty) {
            pendingEnd = name;
        } else if ("script".equals(name) || "style".equals(name)) {
            rawUntil = name;
        }
        return event = START_TAG;
    }

    private static boolean startsMarkup(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '/' || c == '!' || c == '?';
    }

    private static boolean isNameChar(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                || c == ':' || c == '_' || c == '-' || c == '.';
    }

    /** Expands the entities of s; an unknown one is kept as written. */
    static String decode(String s) {
        // An '&' counts as an entity only when a ';' follows within 10 characters with at least
        // one character between them. For example, "&#65;" and "&#x41;" both give "A", while in
        // "a&b;c" the unknown "b" is kept, so the text stays "a&b;c".
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;
        while (amp >= 0) {
            sb.append(s.substring(i, amp));
            int semi = s.indexOf(';', amp);
            int ch = semi > amp + 1 && semi - amp <= 10 ? entity(s.substring(amp + 1, semi)) : -1;
            if (ch < 0) {
                // Only the '&' is consumed here, so the search for the next '&' starts just after
                // it and the following characters are copied as text.
                sb.append('&');
                i = amp + 1;
            } else {
                appendChar(sb, ch);
                i = semi + 1;
            }
            amp = s.indexOf('&', i);
        }
        sb.append(s.substring(i));
        return sb.toString();
    }

    private static int entity(String e) {
        if (e.equals("amp")) {
            return '&';
        } else if (e.equals("lt")) {
            return '<';
        } else if (e.equals("gt")) {
            return '>';
        } else if (e.equals("quot")) {
            return '"';
        } else if (e.equals("apos")) {
            return '\'';
        } else if (e.equals("nbsp")) {
            return ' ';
        } else if (e.charAt(0) == '#') {
            try {
                // "#x" with no digits falls through to parseInt("x"), fails and gives -1, so it is
                // kept as written; so is a negative number such as "&#-5;".
                if (e.length() > 2 && (e.charAt(1) == 'x' || e.charAt(1) == 'X')) {
                    return Integer.parseInt(e.substring(2), 16);
                }
                return Integer.parseInt(e.substring(1));
            } catch (NumberFormatException ex) {
                return -1;
            }
        }
        return -1;
    }
}
