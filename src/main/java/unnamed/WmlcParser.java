package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Binary WML (WBXML, WAP-192) reader for vnd.wap.wmlc bodies; create() gives one. It decodes the
 * header (version, public id, charset, string table), the global tokens and the WML code page 0
 * tags, attribute starts and attribute values into the same events, names and values as the text
 * of the deck, so WmlPageParser reads both alike. Variables come out as "$(name)" text.
 */
public final class WmlcParser extends MarkupParser {
    /**
     * A tag token keeps its id in the low six bits, so 64 slots cover every code page 0 tag.
     */
    private static final String[] TAGS = new String[64];
    private static final String[] ATTR_NAMES = new String[128];
    private static final String[] ATTR_PREFIXES = new String[128];
    private static final String[] VALUES = new String[128];

    static {
        String tags = "1b pre 1c a 1d td 1e tr 1f table 20 p 21 postfield 22 anchor 23 access 24 b 25 big "
                + "26 br 27 card 28 do 29 em 2a fieldset 2b go 2c head 2d i 2e img 2f input 30 meta 31 noop "
                + "32 prev 33 onevent 34 optgroup 35 option 36 refresh 37 select 38 small 39 strong "
                + "3b template 3c timer 3d u 3e setvar 3f wml";
        String attrs = "05 accept-charset 06 align=bottom 07 align=center 08 align=left 09 align=middle "
                + "0a align=right 0b align=top 0c alt 0d content 0f domain 10 emptyok=false 11 emptyok=true "
                + "12 format 13 height 14 hspace 15 ivalue 16 iname 18 label 19 localsrc 1a maxlength "
                + "1b method=get 1c method=post 1d mode=nowrap 1e mode=wrap 1f multiple=false "
                + "20 multiple=true 21 name 22 newcontext=false 23 newcontext=true 24 onpick "
                + "25 onenterbackward 26 onenterforward 27 ontimer 28 optional=false 29 optional=true "
                + "2a path 2e scheme 2f sendreferer=false 30 sendreferer=true 31 size 32 src "
                + "33 ordered=true 34 ordered=false 35 tabindex 36 title 37 type 38 type=accept "
                + "39 type=delete 3a type=help 3b type=password 3c type=onpick 3d type=onenterbackward "
                + "3e type=onenterforward 3f type=ontimer 45 type=options 46 type=prev 47 type=reset "
                + "48 type=text 49 type=vnd. 4a href 4b href=http:// 4c href=https:// 4d value 4e vspace "
                + "4f width 50 xml:lang 52 align 53 columns 54 class 55 id 56 forua=false 57 forua=true "
                + "58 src=http:// 59 src=https:// 5a http-equiv 5b http-equiv=Content-Type "
                + "5c content=application/vnd.wap.wmlc;charset= 5d http-equiv=Expires 5e accesskey "
                + "5f enctype 60 enctype=application/x-www-form-urlencoded 61 enctype=multipart/form-data "
                + "62 xml:space=preserve 63 xml:space=default 64 cache-control=no-cache";
        String values = "05 .com/ 06 .edu/ 07 .net/ 08 .org/ 09 accept 0a bottom 0b clear 0c delete 0d help "
                + "0e http:// 0f http://www. 10 https:// 11 https://www. 13 middle 14 nowrap 15 onpick "
                + "16 onenterbackward 17 onenterforward 18 ontimer 19 options 1a password 1b reset "
                + "1d text 1e top 1f unknown 20 wrap 21 www.";
        fill(tags, TAGS, null);
        fill(attrs, ATTR_NAMES, ATTR_PREFIXES);
        fill(values, VALUES, null);
    }

    /** Reads "hex word hex word ..." into table; a word "name=prefix" is split into two tables. */
    private static void fill(String list, String[] table, String[] prefixes) {
        // Each pair is "hex word": "1b pre" sets TAGS[0x1b] to "pre". Only the first '=' splits a
        // word, so "content=application/vnd.wap.wmlc;charset=" gives name "content" with the rest
        // as prefix.
        int p = 0;
        while (p < list.length()) {
            int sp = list.indexOf(' ', p);
            int end = list.indexOf(' ', sp + 1);
            end = end < 0 ? list.length() : end;
            int code = Integer.parseInt(list.substring(p, sp), 16);
            String word = list.substring(sp + 1, end);
            // Tags and values are never split, since no prefixes table is passed for them.
            int eq = prefixes == null ? -1 : word.indexOf('=');
            table[code] = eq < 0 ? word : word.substring(0, eq);
            if (prefixes != null) {
                prefixes[code] = eq < 0 ? "" : word.substring(eq + 1);
            }
            p = end + 1;
        }
    }

    public static MarkupParser create() {
        return new WmlcParser();
    }

    private byte[] data = new byte[0];
    private int pos;
    private String charset = "UTF-8";
    private int strtbl;
    private int strtblLength;
    private int tagPage;
    private int attrPage;
    private final Vector open = new Vector();

    public final void open(byte[] data, String encoding) throws IOException {
        this.data = data;
        pos = 0;
        int version = readByte();
        // A public id of 0 means a string table index follows; that index is read and dropped.
        if (readInt() == 0) {
            // the public id is a string of the table
            readInt();
        }
        charset = encoding == null ? "UTF-8" : encoding;
        // Version 0 has no charset field, so the caller's encoding stands. Later versions carry an
        // IANA MIBenum, and any value not listed reads as UTF-8.
        if (version > 0) {
            int mib = readInt();
            charset = mib == 4 ? "ISO-8859-1" : mib == 3 ? "US-ASCII" : mib == 113 ? "GBK" : mib == 2025 ? "GB2312"
                    : mib == 2026 ? "Big5" : mib == 1000 ? "UTF-16BE" : "UTF-8";
        }
        strtblLength = readInt();
        // The string table is not copied: strtbl marks its start in data and the body begins right
        // after it.
        strtbl = pos;
        pos += strtblLength;
        tagPage = 0;
        attrPage = 0;
        open.removeAllElements();
        pendingEnd = null;
        event = START_DOCUMENT;
    }

    public final int next() throws IOException {
        if (beginNext()) {
            return event;
        }
        StringBuffer sb = null;
        // Runs of string, entity, extension and opaque tokens join into one TEXT event.
        while (pos < data.length) {
            int t = data[pos] & 0xFF;
            // string, entity, extension and opaque tokens make up one text event
            if (isValueToken(t)) {
                pos++;
                if (sb == null) {
                    sb = new StringBuffer();
                }
                readValue(t, sb);
                continue;
            }
            // The token that ends a text run is not consumed, so the next call reads it.
            if (sb != null) {
                text = sb.toString();
                return event = TEXT;
            }
            pos++;
            if (t == 0x00) {
                tagPage = readByte();
            } else if (t == 0x01) {
                // An END with no open element is ignored and reading goes on.
                if (open.size() > 0) {
                    name = (String) open.elementAt(open.size() - 1);
                    open.removeElementAt(open.size() - 1);
                    return event = END_TAG;
                }
            } else if (t == 0x43) {
                // a processing instruction: its target and value are read and dropped
                readAttributes();
                attrNames.removeAllElements();
                attrValues.removeAllElements();
            } else {
                // Bits 0x80 and 0x40 are flags; 0x04 is LITERAL, whose name comes from the string
                // table.
                int id = t & 0x3F;
                if (id == 0x04) {
                    name = string(readInt());
                } else {
                    // Tags without a table name get a made-up one: id 0x3a on page 0 becomes
                    // "tag0_3a".
                    name = tagPage == 0 && TAGS[id] != null ? TAGS[id] : "tag" + tagPage + "_" + Integer.toHexString(id);
                }
                name = name.toLowerCase();
                // Bit 0x80 means an attribute list follows the tag.
                if ((t & 0x80) != 0) {
                    readAttributes();
                }
                // Bit 0x40 means content follows, so the name waits on the open stack for its END.
                // Without it the element is empty, and its name goes to pendingEnd.
                if ((t & 0x40) != 0) {
                    open.addElement(name);
                } else {
                    pendingEnd = name;
                }
                return event = START_TAG;
            }
        }
        if (sb != null) {
            text = sb.toString();
            return event = TEXT;
        }
        return event = END_DOCUMENT;
    }

    /** Reads an attribute list up to its END token. */
    private void readAttributes() throws IOException {
        StringBuffer value = null;
        // Value tokens add to the attribute started last. One that comes before any attribute
        // start is read and dropped.
        while (pos < data.length) {
            int t = readByte();
            if (t == 0x01) {
                break;
            } else if (t == 0x00) {
                attrPage = readByte();
            } else if (isValueToken(t)) {
                if (value != null) {
                    readValue(t, value);
                }
            } else if (t == 0x04 || t < 0x80) {
                if (value != null) {
                    attrValues.addElement(value.toString());
                }
                // Names on attribute pages other than 0 become "attr<page>_<hex>".
                String an = t == 0x04 ? string(readInt()) : attrPage == 0 ? ATTR_NAMES[t] : null;
                attrNames.addElement(an == null ? "attr" + attrPage + "_" + Integer.toHexString(t) : an.toLowerCase());
                value = new StringBuffer(t == 0x04 || attrPage != 0 || ATTR_PREFIXES[t] == null ? "" : ATTR_PREFIXES[t]);
            } else if (value != null && attrPage == 0 && VALUES[t - 0x80] != null) {
                value.append(VALUES[t - 0x80]);
            }
        }
        if (value != null) {
            attrValues.addElement(value.toString());
        }
    }

    /** True for the string, entity, extension and opaque tokens, which readValue reads. */
    private static boolean isValueToken(int t) {
        // 0xC0-0xC2 are single-byte extensions; readValue adds nothing for them.
        return t == 0x02 || t == 0x03 || t == 0x83 || (t >= 0x40 && t <= 0x42) || (t >= 0x80 && t <= 0x82)
                || (t >= 0xC0 && t <= 0xC3);
    }

    /** Appends what the string, entity, extension or opaque token t stands for. */
    private void readValue(int t, StringBuffer sb) throws IOException {
        if (t == 0x02) {
            appendChar(sb, readInt());
        } else if (t == 0x03) {
            sb.append(inline());
        } else if (t == 0x83) {
            sb.append(string(readInt()));
        } else if (t >= 0x40 && t <= 0x42) {
            sb.append("$(").append(inline()).append(')');
        } else if (t >= 0x80 && t <= 0x82) {
            sb.append("$(").append(string(readInt())).append(')');
        } else if (t == 0xC3) {
            // opaque data has no meaning in a WML deck and is skipped
            pos += readInt();
        }
    }

    private int readByte() throws IOException {
        if (pos >= data.length) {
            throw new IOException("wbxml: unexpected end");
        }
        return data[pos++] & 0xFF;
    }

    /** A multi-byte unsigned integer: 7 bits a byte, high bit set on all but the last. */
    private int readInt() throws IOException {
        // Example: bytes 81 20 give (1 << 7) | 0x20 = 160.
        int value = 0;
        int b;
        do {
            b = readByte();
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    /** A null-terminated string inline in the body. */
    private String inline() throws IOException {
        int start = pos;
        while (pos < data.length && data[pos] != 0) {
            pos++;
        }
        String s = newString(data, start, pos - start, charset);
        // Steps over the terminating zero byte.
        pos++;
        return s;
    }

    /** The null-terminated string at offset of the string table. */
    private String string(int offset) throws IOException {
        if (offset < 0 || offset >= strtblLength) {
            throw new IOException("wbxml: bad string table offset");
        }
        int end = strtbl + offset;
        // A string with no zero byte ends at the end of the table.
        while (end < strtbl + strtblLength && data[end] != 0) {
            end++;
        }
        return newString(data, strtbl + offset, end - strtbl - offset, charset);
    }
}
