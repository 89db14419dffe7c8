/*
 * Stores cookies from Set-Cookie headers and builds the Cookie header for later requests, through
 * one shared instance. setCookie splits a header into single cookies, encodes each as a byte
 * record with parseCookie and files it in a per-domain cache. getCookieHeader gathers the caches
 * of a host and its parent domains, drops entries whose Max-Age has passed and joins the matching
 * name=value pairs. Both public methods are synchronized on the instance because they share the
 * domain table.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CookieManager {
    private static CookieManager instance;
    /**
     * Maps a domain string, as held in a record's field 3, to a HashedCache of records keyed by
     * cookie name.
     */
    private final Hashtable cookies = new Hashtable();

    /**
     * Nothing is stored for a null or empty header, or when UrlUtil gives no host or base path;
     * these two values are the defaults for Domain and Path. At most one domain is evicted per
     * call.
     */
    public final synchronized void setCookie(String url, String header) {
        if (header != null && header.length() != 0) {
            String host = UrlUtil.hostOf(url);
            String path = UrlUtil.basePathOf(url);
            if (host != null && host.length() != 0 && path != null && path.length() != 0) {
                Enumeration caches = this.cookies.elements();

                int total;
                for (total = 0; caches.hasMoreElements(); total += ((HashedCache) caches.nextElement()).totalSize()) {
                }

                // Evict the least used domain once the store grows too large
                if (total > 16384) {
                    Enumeration keys = this.cookies.keys();
                    String victim = null;
                    int lowest = 0;

                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        HashedCache cache = (HashedCache) this.cookies.get(key);
                        // The first key seeds the minimum; with <= a tie goes to the key
                        // enumerated later, in Hashtable's unspecified order.
                        if (victim == null) {
                            victim = key;
                            lowest = cache.accessCount;
                        } else if (cache.accessCount <= lowest) {
                            victim = key;
                            lowest = cache.accessCount;
                        }
                    }

                    if (victim != null) {
                        this.cookies.remove(victim);
                    }
                }

                int length = header.length();

                // Drop expires attributes, whose dates contain commas
                while (true) {
                    int start;
                    // Only these two spellings are matched, and the loop repeats until neither
                    // remains, so stored records carry no expiry date and only Max-Age can expire
                    // them.
                    if ((start = header.indexOf("expires=")) < 0) {
                        start = header.indexOf("Expires=");
                    }

                    if (start < 0) {
                        break;
                    }

                    int end = header.indexOf(';', start);
                    // The date's own comma follows the weekday; the comma after it ends the attribute and its cookie
                    int comma = header.indexOf(',', start);
                    if (comma >= 0 && (comma = header.indexOf(',', comma + 1)) > 0 && (end < 0 || comma < end)) {
                        // Stopping one short of the second comma keeps that comma in the header as
                        // the separator before the next cookie.
                        end = comma - 1;
                    }

                    // With a ';' the delete takes the attribute and its ';'; with neither a ';'
                    // nor a second comma, end is not positive and the header is cut at the
                    // attribute.
                    if (end > 0) {
                        StringBuffer stripped;
                        (stripped = new StringBuffer(header)).delete(start, end + 1);
                        header = stripped.toString();
                    } else {
                        header = header.substring(0, start);
                    }
                }

                // Spaces are skipped one at a time; after each cookie pos rests on its closing
                // comma, which the increment steps over.
                for (int pos = 0; pos < length; ++pos) {
                    if (header.charAt(pos) != ' ') {
                        int comma;
                        if ((comma = header.indexOf(',', pos)) < 0) {
                            byte[] record;
                            if ((record = parseCookie(host, path, header.substring(pos))) != null && record.length > 0) {
                                String name = readString(record, 1);
                                String domain = readString(record, 3);
                                Vector found;
                                HashedCache cache;
                                // findCookies without all gives at most one cache, under the
                                // domain or, for .example.com, under example.com; if neither
                                // exists, a new cache is put under the record's domain.
                                if ((cache = (found = this.findCookies(domain, false)).size() > 0 ? (HashedCache) found.elementAt(0) : null) == null) {
                                    cache = new HashedCache();
                                    this.cookies.put(domain, cache);
                                }

                                cache.put(name, record);
                            }

                            return;
                        }

                        // A comma at index 0 starts no cookie; the increment steps over it.
                        if (comma != 0) {
                            // For a=1, Secure; b=2 the text after the comma has its ';' before any
                            // '=', so the loop below looks for a comma past that ';'. Finding
                            // none, comma becomes -1 and the whole rest is one cookie.
                            int equals = header.indexOf('=', comma);
                            int semicolon = header.indexOf(';', comma);

                            // A comma followed by an attribute rather than name=value does not separate cookies
                            for (; semicolon > 0 && equals > semicolon && (comma = header.indexOf(',', semicolon)) >= 0; equals = header.indexOf('=', comma), semicolon = header.indexOf(';', comma)) {
                            }

                            String cookie;
                            if (comma < 0) {
                                cookie = header.substring(pos);
                                pos = length;
                            } else {
                                cookie = header.substring(pos, comma);
                                pos = comma;
                            }

                            byte[] record;
                            if ((record = parseCookie(host, path, cookie)) != null && record.length > 0) {
                                String name = readString(record, 1);
                                String domain = readString(record, 3);
                                Vector found;
                                HashedCache cache;
                                if ((cache = (found = this.findCookies(domain, false)).size() > 0 ? (HashedCache) found.elementAt(0) : null) == null) {
                                    cache = new HashedCache();
                                    this.cookies.put(domain, cache);
                                }

                                cache.put(name, record);
                            }
                        }
                    }
                }
            }
        }
    }

    private Vector findCookies(String domain, boolean all) {
        Vector result = new Vector();

        int dot;
        while ((dot = domain.indexOf('.')) >= 0) {
            HashedCache cache;
            if ((cache = (HashedCache) this.cookies.get(domain)) != null) {
                result.addElement(cache);
                if (!all) {
                    break;
                }
            }

            // Without all, only the domain itself (also without its leading dot): a parent's cookies stay apart
            if (dot == domain.length() - 1 || !all && dot != 0) {
                break;
            }

            if (dot == 0) {
                domain = domain.substring(1);
            } else {
                domain = domain.substring(dot);
            }
        }

        return result;
    }

    /**
     * Returns null for a null URL, for no host or path, for no matching cache, or when no cookie
     * passes the path and domain test. Expiry runs only over the matched caches, while empty
     * caches are dropped from the whole table.
     */
    public final synchronized String getCookieHeader(String url) {
        if (url == null) {
            return null;
        } else {
            String host = UrlUtil.hostOf(url);
            String path = UrlUtil.basePathOf(url);
            if (host != null && path != null) {
                Vector caches;
                if ((caches = this.findCookies(host, true)).size() == 0) {
                    return null;
                } else {
                    int cacheCount = caches.size();

                    int index;
                    int count;
                    HashedCache cache;
                    Vector expired;
                    for (index = 0; index < cacheCount; ++index) {
                        count = (cache = (HashedCache) caches.elementAt(index)).size();
                        int now = (int) (System.currentTimeMillis() / 1000L);
                        expired = new Vector(2);

                        int entry;
                        byte[] record;
                        String created;
                        for (entry = 0; entry < count; ++entry) {
                            created = readString(record = cache.getValueAt(entry), 0);
                            String maxAge;
                            // An empty Max-Age never expires, and numbers that fail to parse leave
                            // the record in place. A record created at 1000 with Max-Age 60 is
                            // removed once now passes 1060.
                            if ((maxAge = readString(record, 4)).length() > 0) {
                                try {
                                    if (Integer.parseInt(created) + Integer.parseInt(maxAge) < now) {
                                        expired.addElement(readString(record, 1));
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                        }

                        count = expired.size();

                        for (int i = 0; i < count; ++i) {
                            cache.remove((String) expired.elementAt(i));
                        }
                    }

                    // Drops every empty domain cache, matched or not; caches still held in the
                    // local Vector are then just empty.
                    Enumeration keys = this.cookies.keys();

                    while (keys.hasMoreElements()) {
                        Object key;
                        if ((cache = (HashedCache) this.cookies.get(key = keys.nextElement())).size() <= 0) {
                            this.cookies.remove(key);
                        }
                    }

                    StringBuffer result = new StringBuffer();
                    int separator = 0;
                    cacheCount = caches.size();

                    for (int i = 0; i < cacheCount; ++i) {
                        count = (cache = (HashedCache) caches.elementAt(i)).size();

                        for (int entry = 0; entry < count; ++entry) {
                            byte[] record;
                            if (path.indexOf(readString(record = cache.getValueAt(entry), 5)) == 0 && host.endsWith(readString(record, 3))) {
                                if (separator != 0) {
                                    result.append("; ");
                                    separator = 0;
                                }
                                String name = readString(record, 1);
                                String value = readString(record, 2);
                                result.append(name).append('=').append(value);
                                separator = 1;
                            }
                        }
                    }

                    if (result.length() > 0) {
                        return result.toString();
                    } else {
                        return null;
                    }
                }
            } else {
                return null;
            }
        }
    }

    // Record layout: creation time, name, value, domain, max-age, path; each field is length-prefixed
    private static final byte[] parseCookie(String host, String path, String cookie) {
        // Returns null when there is no name before '=', when a ';' precedes the first '=', when a
        // Domain attribute does not match the host, or when encoding fails. The name is trimmed,
        // the value runs untrimmed from '=' to the first ';', and a missing Domain or Path takes
        // the host or base path given.
        String[] fields = new String[6];
        fields[0] = Integer.toString((int) (System.currentTimeMillis() / 1000L));
        int length = cookie.length();
        int equals = cookie.indexOf('=');
        int semicolon = cookie.indexOf(';');
        if (equals <= 0) {
            return null;
        } else if (semicolon > 0 && equals > semicolon) {
            return null;
        } else {
            fields[1] = cookie.substring(0, equals).trim();
            if (semicolon < 0) {
                if (equals == length - 1) {
                    fields[2] = "";
                } else {
                    fields[2] = cookie.substring(equals + 1);
                }
            } else {
                fields[2] = cookie.substring(equals + 1, semicolon);
            }

            String attribute;
            if ((attribute = findAttribute(cookie, "Max-Age")) != null) {
                fields[4] = attribute;
            } else {
                fields[4] = "";
            }

            if ((attribute = findAttribute(cookie, "Domain")) == null || attribute.length() == 0) {
                attribute = host;
            } else if (!domainMatches(host, attribute)) {
                return null;
            }

            fields[3] = attribute;
            if ((attribute = findAttribute(cookie, "Path")) == null || attribute.length() == 0) {
                attribute = path;
            }

            fields[5] = attribute;
            ByteArrayOutputStream out = new ByteArrayOutputStream(256);

            try {
                for (int i = 0; i < 6; ++i) {
                    String field = fields[i];
                    // Each length is written as four big-endian bytes with the top bit clear,
                    // which readString reads as one byte per char. ISO-8859-1 gives one byte per
                    // char, so a name a is stored as 00 00 00 01 followed by one byte.
                    int size = field.length() & Integer.MAX_VALUE;
                    out.write((byte) (size >> 24));
                    out.write((byte) (size >> 16 & 255));
                    out.write((byte) (size >> 8 & 255));
                    out.write((byte) size);
                    out.write(field.getBytes("ISO-8859-1"));
                }
            } catch (Throwable e) {
                return null;
            } finally {
                try {
                    out.close();
                } catch (Throwable ignored) {
                }

            }

            return out.toByteArray();
        }
    }

    /**
     * For a record whose field 0 is the three-character string 100, field 1 has its prefix at
     * offset 3 + 4 = 7 and its characters from offset 11.
     */
    private static final String readString(byte[] record, int field) {
        int offset = 0;

        // Skip the preceding fields
        for (int i = 0; i < field && i < 6; ++i) {
            offset += (StringUtils.bytesToInt(record, offset) & Integer.MAX_VALUE) + 4;
        }

        int prefix = StringUtils.bytesToInt(record, offset);
        offset += 4;
        boolean singleByte = true;
        int length = prefix & Integer.MAX_VALUE;
        // A set top bit means two bytes per char, high byte first, with the masked length counting
        // bytes; parseCookie never sets it.
        if ((prefix & 0x80000000) == Integer.MIN_VALUE) {
            singleByte = false;
        }

        StringBuffer result;
        if (singleByte) {
            result = new StringBuffer(length);

            for (int i = 0; i < length; ++i) {
                result.append((char) record[offset++]);
            }
        } else {
            result = new StringBuffer(length / 2);
            int chars = length / 2;

            for (int i = 0; i < chars; ++i) {
                result.append((char) (record[offset++] << 8 | record[offset++] & 255));
            }
        }

        return result.toString();
    }

    private static boolean domainMatches(String host, String domain) {
        String h = host.toLowerCase();
        String d = domain.toLowerCase();
        if (d.startsWith(".")) {
            d = d.substring(1);
        }

        if (d.length() == 0) {
            return false;
        } else if (h.equals(d)) {
            return true;
        } else {
            return d.indexOf('.') > 0 && h.endsWith("." + d);
        }
    }

    /**
     * Takes the first occurrence of the name as given, else in all upper case, else in all lower
     * case, anywhere in the text. The value follows the next '=' up to ';' or the end, trimmed, so
     * in a=1; Max-Age= 60 ; Path=/ Max-Age gives 60.
     */
    private static String findAttribute(String cookie, String name) {
        int start;
        if ((start = cookie.indexOf(name)) < 0) {
            start = cookie.indexOf(name.toUpperCase());
        }

        if (start < 0) {
            start = cookie.indexOf(name.toLowerCase());
        }

        if (start < 0) {
            return null;
        } else {
            int length = cookie.length();
            int equals = cookie.indexOf('=', start);
            int semicolon = cookie.indexOf(';', start);
            if (equals < 0) {
                return null;
            } else if (semicolon > 0 && semicolon < equals) {
                return null;
            } else {
                String value;
                if (semicolon < 0) {
                    if (equals == length - 1) {
                        value = "";
                    } else {
                        value = cookie.substring(equals + 1).trim();
                    }
                } else {
                    value = cookie.substring(equals + 1, semicolon).trim();
                }

                return value;
            }
        }
    }

    /**
     * Creates the shared instance on the first call and returns it afterwards.
     */
    public static CookieManager getInstance() {
        if (instance == null) {
            instance = new CookieManager();
        }
        return instance;
    }
}
