/*
 * String helpers for HTTP-style URLs that extract the host, port, directory, last path segment and
 * extension, resolve a link against a base, and form-encode text as UTF-8 percent escapes. resolve
 * draws on the others: it takes the scheme from the base and rebuilds host and port with bareHost
 * and portOf(hostOf). It takes the directory from basePathOf and uses lastSegment for query-only
 * links. Apart from the constant hex table, no state is kept.
 */
package unnamed;

public final class UrlUtil {
   /**
    * Uppercase digits, so escapes come out as %C3 rather than %c3.
    */
   private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

   public static String lastSegment(String url, char separator) {
      if (url == null) {
         return null;
      } else {
         int queryIndex;
         int slashIndex;
         if ((queryIndex = url.indexOf('?')) >= 0) {
            return (slashIndex = url.lastIndexOf('/', queryIndex)) >= 0 ? url.substring(slashIndex + 1, queryIndex) : url.substring(0, queryIndex);
         } else if ((slashIndex = url.lastIndexOf('/')) >= 0) {
            return slashIndex < url.length() - 1 ? url.substring(slashIndex + 1) : "";
         } else {
            return url;
         }
      }
   }

   static String directoryOf(String url, char separator) {
      if (url == null) {
         return null;
      } else {
         int index;
         // The query is cut first so that a '/' inside it cannot count; "/a/b.jsp?x/y" gives
         // "/a/".
         if ((index = url.indexOf('?')) >= 0) {
            url = url.substring(0, index);
         }

         if ((index = url.lastIndexOf('?')) < 0) {
            index = url.lastIndexOf('/');
         } else {
            index = url.lastIndexOf('/', index);
         }

         // With no '/' the whole url comes back; a url already ending in '/' is returned as is,
         // and any other is cut just after its last '/'.
         if (index < 0) {
            return url;
         } else {
            return index == url.length() - 1 ? url : url.substring(0, index + 1);
         }
      }
   }

   private static String bareHost(String url) {
      if (url == null) {
         return null;
      } else {
         int index;
         if ((index = url.indexOf("://")) >= 0) {
            if (url.length() <= index + "://".length()) {
               return null;
            }

            url = url.substring(index + "://".length());
         }

         if ((index = url.indexOf('/')) > 0) {
            url = url.substring(0, index);
         }

         if ((index = url.indexOf('?')) > 0) {
            url = url.substring(0, index);
         }

         if ((index = url.indexOf(':')) > 0) {
            url = url.substring(0, index);
         }

         if ((index = url.indexOf('#')) > 0) {
            url = url.substring(0, index);
         }

         return url;
      }
   }

   public static String hostOf(String url) {
      if (url == null) {
         return null;
      } else {
         int index;
         if ((index = url.indexOf("://")) >= 0) {
            if (url.length() <= index + "://".length()) {
               return null;
            }

            url = url.substring(index + "://".length());
         }

         if ((index = url.indexOf('/')) > 0) {
            return url.substring(0, index);
         } else {
            return (index = url.indexOf('?')) > 0 ? url.substring(0, index) : url;
         }
      }
   }

   /**
    * Parses the text after the first ':' of a host such as "h:8080" into 8080; a null host, no
    * colon, or unparsable text such as "h:x" all give 80.
    */
   static int portOf(String host, int defaultPort) {
      if (host == null) {
         return 80;
      } else {
         int colonIndex;
         int port = 80;
         if ((colonIndex = host.indexOf(':')) >= 0) {
            try {
               port = Integer.parseInt(host.substring(colonIndex + 1));
            } catch (Exception ignored) {
               ;
            }
         }

         return port;
      }
   }

   public static String basePathOf(String url) {
      String rest = url;
      String path;
      if (url == null) {
         path = null;
      } else {
         int schemeIndex;
         if ((schemeIndex = rest.indexOf("://")) >= 0) {
            if (rest.length() <= schemeIndex + "://".length()) {
               return null;
            }

            rest = rest.substring(schemeIndex + "://".length());
         }

         int slashIndex = rest.indexOf('/');
         path = slashIndex == -1 ? "/" : (rest.length() - 1 == slashIndex ? "/" : rest.substring(slashIndex));
      }

      if (path == null) {
         return null;
      } else {
         return directoryOf(path, '/');
      }
   }

   private static String toHex(byte[] bytes) {
      int end = bytes.length;
      StringBuffer buffer = new StringBuffer(end * 2);
      int i = 0;

      for(end += i; i < end; ++i) {
         int value = bytes[i];
         // Masking before the shift keeps a negative byte in range: byte 0xC3 (-61) gives 'C' then
         // '3'.
         buffer.append(HEX_DIGITS[(value & 240) >> 4]);
         buffer.append(HEX_DIGITS[value & 15]);
      }

      return buffer.toString();
   }

   /**
    * Turns link into a full url relative to base. A null or empty link yields base, and a null
    * base yields link unchanged.
    */
   public static String resolve(String link, String base) {
      if (link != null && link.length() != 0) {
         if (base == null) {
            return link;
         } else {
            int schemeIndex = link.indexOf("://");
            if (schemeIndex > 0) {
               // only treat the link as absolute when nothing path-like precedes "://"
               int absolute = 1;
               if (link.indexOf('/') < schemeIndex) {
                  absolute = 0;
               }

               if (link.indexOf('.') > 0 && link.indexOf('.') < schemeIndex) {
                  absolute = 0;
               }

               if (link.indexOf('?') > 0 && link.indexOf('?') < schemeIndex) {
                  absolute = 0;
               }

               if (absolute != 0) {
                  return link;
               }
            }

            if (link.indexOf("./") == 0) {
               link = link.substring(2);
            }

            String scheme;
            String path;
            // The scheme is base up to and including "://". Only http and https bases are rebuilt
            // from host, port and path; any other base just gets link appended to its directory.
            if ((scheme = base.substring(0, base.indexOf("://") + 3)).equals("http://") || scheme.equals("https://")) {
               if (link.indexOf(scheme) == 0) {
                  return link;
               }

               int port = portOf(hostOf(base), 80);
               StringBuffer buffer = new StringBuffer(scheme);
               buffer.append(bareHost(base));
               if (port != 80) {
                  buffer.append(':');
                  buffer.append(port);
               }

               // A root-relative link such as "/img/a.png" replaces the whole base path.
               if (link.indexOf('/') == 0) {
                  buffer.append(link);
                  return buffer.toString();
               }

               for(path = basePathOf(base); link.indexOf("../") == 0; link = link.length() > 3 ? link.substring(3) : "") {
                  if (path != null && !path.equals("/")) {
                     int lastSlash;
                     int parentSlash;
                     path = (lastSlash = path.lastIndexOf('/')) >= 0 && (parentSlash = path.lastIndexOf('/', lastSlash - 1)) >= 0 ? path.substring(0, parentSlash + 1) : "/";
                  }
               }

               buffer.append(path);
               if (link.length() > 0 && link.charAt(0) == '?') {
                  buffer.append(lastSegment(base, '/'));
               }

               buffer.append(link);
               return buffer.toString();
            } else {
               base = directoryOf(base, '/');
               link = (new StringBuffer(String.valueOf(base))).append(link).toString();
               return link;
            }
         }
      } else {
         return base;
      }
   }

   /**
    * Form-encodes text. ASCII letters, digits and "-_.*" pass through, a space becomes '+', and
    * every other char becomes the percent escapes of its UTF-8 bytes, so "a b&" gives "a+b%26".
    */
   public static String urlEncode(String text, boolean unused) {
      if (text == null) {
         return null;
      } else {
         StringBuffer buffer = new StringBuffer(text.length());
         int length = text.length();

         for(int i = 0; i < length; ++i) {
            char c;
            if ((c = text.charAt(i)) >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || "-_.*".indexOf(c) >= 0) {
               buffer.append(c);
            } else if (c == ' ') {
               buffer.append('+');
            } else if (c >= 0xD800 && c <= 0xDBFF && i + 1 < length && text.charAt(i + 1) >= 0xDC00 && text.charAt(i + 1) <= 0xDFFF) {
               // a surrogate pair is one character beyond U+FFFF, encoded in 4 bytes
               buffer.append(percentEncode((c - 0xD800 << 10) + (text.charAt(++i) - 0xDC00) + 0x10000));
            } else {
               buffer.append(percentEncode(c));
            }
         }

         return buffer.toString();
      }
   }

   private static String percentEncode(int c) {
      int rest = c;
      byte[] bytes;
      // A character is at most 0x10FFFF, so only the 1- to 4-byte UTF-8 branches can occur. Example:
      // U+00E9 gives "%C3%A9".
      if (c < 128) {
         bytes = new byte[]{(byte)rest};
      } else {
         // UTF-8 sequence length and lead byte marker
         int length = 6;
         int leadMarker = 252;
         // Thresholds are tested from largest down, so the last one passed picks the shortest
         // length that fits.
         if (rest < 67108864) {
            length = 5;
            leadMarker = 248;
         }

         if (rest < 2097152) {
            length = 4;
            leadMarker = 240;
         }

         if (rest < 65536) {
            length = 3;
            leadMarker = 224;
         }

         if (rest < 2048) {
            length = 2;
            leadMarker = 192;
         }

         bytes = new byte[length];

         // Continuation bytes are filled from the end, each with the low six bits plus the 10
         // marker; what is left goes into the lead byte. So U+4E2D gives E4 B8 AD.
         for(int i = length - 1; i > 0; --i) {
            bytes[i] = (byte)(rest & 63 | 128);
            rest >>= 6;
         }

         bytes[0] = (byte)(leadMarker | rest);
      }

      StringBuffer buffer = new StringBuffer(10);
      String hex = toHex(bytes);
      int count = bytes.length;

      for(int i = 0; i < count; ++i) {
         buffer.append('%');
         // Byte i owns hex characters 2i and 2i+1.
         buffer.append(hex.substring(i << 1, i + 1 << 1));
      }

      return buffer.toString();
   }

   public static String fileExtension(String url) {
      if (url == null) {
         return null;
      } else {
         String path;
         if (!url.startsWith("http://") && !url.startsWith("HTTP://")) {
            path = url;
         } else {
            path = url.substring(7);
         }

         int index;
         if ((index = path.lastIndexOf('?')) != -1) {
            path = path.substring(0, index);
         }

         index = path.lastIndexOf('.');
         int slashIndex = path.lastIndexOf('/');
         // Both a '.' and a '/' must be present and the dot must follow the slash, so "h.com" and
         // "a.b/c" give null.
         if (index != -1 && slashIndex != -1) {
            if (index > slashIndex) {
               // A fragment after the dot is cut, so ".jsp#top" becomes ".jsp".
               if ((index = (path = path.substring(index)).lastIndexOf('#')) > 0) {
                  path = path.substring(0, index);
               }

               return path;
            } else {
               return null;
            }
         } else {
            return null;
         }
      }
   }
}
