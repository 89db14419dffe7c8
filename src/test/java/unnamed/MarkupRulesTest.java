/*
 * Checks the rules beneath the browser by running each part on its own: the text and binary markup
 * parsers, the cookie jar, the gzip body reader and the HTML page handler. The parser tests
 * flatten every event into one string through events(), so each expectation reads as a compact
 * page. The HTML test goes through the real program: browserOf starts the emulated phone once,
 * keeps it in a static field shared by later calls, and feeds pages to the program's own parser by
 * reflection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** The rules under the browser: text and binary markup, cookies, gzip bodies. */
public class MarkupRulesTest {

    /** The parser's events in one line: tags with their attributes, and [texts]. */
    private static String events(MarkupParser parser, byte[] page) throws IOException {
        // Every call opens with UTF-8 as the default; the GBK test below shows that a page's own
        // XML declaration overrides it.
        parser.open(page, "UTF-8");
        StringBuilder sb = new StringBuilder();
        for (int e = parser.next(); e != MarkupParser.END_DOCUMENT; e = parser.next()) {
            if (e == MarkupParser.START_TAG) {
                sb.append('<').append(parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    // Values are written without quotes, so the expected strings show id=c1
                    // whether the page quoted the value or not.
                    sb.append(' ').append(parser.getAttributeName(i)).append('=').append(parser.getAttributeValue(i));
                }
                sb.append('>');
            } else if (e == MarkupParser.END_TAG) {
                sb.append("</").append(parser.getName()).append('>');
            } else {
                // Any event other than a start or end tag is printed as bracketed text, so CDATA
                // sections show up as separate [..] runs.
                sb.append('[').append(parser.getText()).append(']');
            }
        }
        return sb.toString();
    }

    @Test
    public void textMarkupGivesEntitiesCdataAndAttributesInItsDeclaredEncoding() throws Exception {
        // The page is sent as GBK bytes while events() opens it as UTF-8, so the Chinese only
        // comes out right if the declaration is honoured.
        String page = "<?xml version=\"1.0\" encoding=\"GBK\"?><!DOCTYPE wml PUBLIC \"-//x\" \"y.dtd\">"
                + "<WML><card id=c1 Title='鱼 &amp; 熊掌'><p>a &lt;b&gt; &#20013;&#x6587;&nbsp;&copy;"
                + "<![CDATA[<raw> & ]]><br/></p><!-- gone --></card></WML>";
        // Tag and attribute names come out lower-case, the declaration, DOCTYPE and comment give
        // no events, and the CDATA is its own text event. A self-closing br gives both a start and
        // an end, and the unknown entity &copy; stays as written.
        assertEquals("<wml><card id=c1 title=鱼 & 熊掌><p>[a <b> 中文 &copy;][<raw> & ]<br></br></p></card></wml>",
                events(new SimpleMarkupParser(), page.getBytes("GBK")));
    }

    @Test
    public void unclosedAndMismatchedTagsArePassedOnAndScriptStaysText() throws Exception {
        String page = "<p>one<b>two</p><script>if (a<b) go();</script><a href=x.wml>three<img src=\"i.png\"<br>";
        // The parser passes on </p> while b is still open, adds no end events for tags left open,
        // keeps the '<' inside script as text, and ends the unterminated img at the next '<'.
        assertEquals("<p>[one]<b>[two]</p><script>[if (a<b) go();]</script><a href=x.wml>[three]<img src=i.png><br>",
                events(new SimpleMarkupParser(), page.getBytes("UTF-8")));
    }

    @Test
    public void binaryWmlGivesTheEventsOfItsText() throws Exception {
        String text = "<wml><card id=\"c1\" title=\"书\"><p>Hi &amp; <a href=\"http://x.example/n.wml\">go</a> $(name)</p>"
                + "<onevent type=\"ontimer\"><go href=\"next.wml\" method=\"post\"/></onevent></card></wml>";
        ByteArrayOutputStream wbxml = new ByteArrayOutputStream();
        byte[] table = "书\0next.wml\0".getBytes("UTF-8");
        // The table length byte counts UTF-8 bytes, not characters, since 书 takes more than one
        // byte.
        wbxml.write(new byte[] {0x03, 0x04, 0x6A, (byte) table.length});
        wbxml.write(table);
        wbxml.write(new byte[] {0x7F, (byte) 0xE7, 0x55, 0x03, 'c', '1', 0, 0x36, (byte) 0x83, 0, 0x01, // wml, card
            0x60, 0x03, 'H', 'i', ' ', 0, 0x02, 0x26, 0x03, ' ', 0, // p, "Hi & "
            (byte) 0xDC, 0x4B, 0x03, 'x', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '/', 'n', '.', 'w', 'm', 'l', 0, 0x01,
            0x03, 'g', 'o', 0, 0x01, 0x03, ' ', 0, 0x40, 'n', 'a', 'm', 'e', 0, 0x01, // a, " $(name)", end p
            (byte) 0xF3, 0x3F, 0x01, (byte) 0xAB, 0x4A, (byte) 0x83, 4, 0x1C, 0x01, 0x01, 0x01, 0x01}); // onevent, go
        // Removing "][" joins neighbouring text events, because the binary form may split one run
        // of text into several events where the text parser gives one.
        assertEquals(events(new SimpleMarkupParser(), text.getBytes("UTF-8")).replace("][", ""),
                events(WmlcParser.create(), wbxml.toByteArray()).replace("][", ""));
    }

    @Test
    public void cookiesGoBackToTheirDomainAndPathUntilTheyExpire() {
        CookieManager jar = new CookieManager();
        // The comma inside the Expires date must not split the header; lang=zh has no path, so it
        // is sent back only below /books/, as the /music/ request shows.
        jar.setCookie("http://wap.example/books/list.wml", "sid=7; expires=Wed, 01 Jan 2031 00:00:00 GMT; path=/, lang=zh");
        jar.setCookie("http://www.shop.example/", "cart=3; Domain=.shop.example; Path=/");
        // The domain does not match the host, so nothing is stored and other.example later gets
        // null.
        jar.setCookie("http://www.shop.example/", "evil=1; Domain=other.example");
        // A negative Max-Age means this cookie is never sent.
        jar.setCookie("http://wap.example/books/", "old=1; Max-Age=-1");
        assertEquals("sid=7; lang=zh", jar.getCookieHeader("http://wap.example/books/next.wml"));
        assertEquals("sid=7", jar.getCookieHeader("http://wap.example/music/"));
        assertEquals("cart=3", jar.getCookieHeader("http://m.shop.example/pay"));
        assertNull(jar.getCookieHeader("http://other.example/"));
        jar.setCookie("http://m.shop.example/", "cart=5"); // the same name on a subdomain leaves the parent's
        assertEquals("cart=3", jar.getCookieHeader("http://www.shop.example/"));
        // The cookie set for the request's own host comes before the one set for the parent
        // domain.
        assertEquals("cart=5; cart=3", jar.getCookieHeader("http://m.shop.example/pay"));
        // each cookie of a header, after a comma with or without a space, and after an Expires without a semicolon
        jar.setCookie("http://news.example/", "a=1,b=2");
        jar.setCookie("http://news.example/", "c=3; expires=Wed, 01 Jan 2031 00:00:00 GMT, d=4");
        jar.setCookie("http://news.example/", "e=5; Expires=Wed, 01-Jan-2031 00:00:00 GMT, f=6; path=/");
        assertEquals("a=1; b=2; c=3; d=4; e=5; f=6", jar.getCookieHeader("http://news.example/"));
    }

    @Test
    public void cookiesBeyond16KbDropTheLeastUsedDomain() {
        CookieManager jar = new CookieManager();
        jar.setCookie("http://used.example/", "u=1");
        for (int i = 0; i < 3; i++) {
            jar.getCookieHeader("http://used.example/");
        }
        // Five values of 4000 characters make about 20,000 characters, past 16 KB (16,384).
        // big.example was never read, while used.example was read three times.
        char[] big = new char[4000];
        java.util.Arrays.fill(big, 'v');
        for (int i = 0; i < 5; i++) {
            jar.setCookie("http://big.example/", "c" + i + "=" + new String(big));
        }
        jar.setCookie("http://new.example/", "n=1"); // over 16 KB: the least used domain goes
        assertNull(jar.getCookieHeader("http://big.example/"));
        assertEquals("u=1", jar.getCookieHeader("http://used.example/"));
        assertEquals("n=1", jar.getCookieHeader("http://new.example/"));
    }

    @Test
    public void gzipBodiesInflateWithAnyHeaderFields() throws Exception {
        StringBuilder sb = new StringBuilder();
        // 400 entries make a body many times larger than readAll's 300-byte buffer, so the stream
        // is read in several chunks.
        for (int i = 0; i < 400; i++) {
            sb.append("第").append(i).append("回 ");
        }
        byte[] body = sb.toString().getBytes("UTF-8");
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(plain)) {
            gz.write(body);
        }
        // A standard header as written by GZIPOutputStream.
        assertArrayEquals(body, readAll(new GzipInputStream(new ByteArrayInputStream(plain.toByteArray()))));

        // extra field, file name, comment and header CRC, then raw deflate data and the trailer
        ByteArrayOutputStream full = new ByteArrayOutputStream();
        full.write(new byte[] {0x1F, (byte) 0x8B, 8, 0x1E, 0, 0, 0, 0, 0, 3, 2, 0, 'x', 'y', 'a', '.', 't', 0, 'c', 0, 0, 0});
        // With nowrap set to true the Deflater writes raw deflate data with no zlib wrapper, which
        // is the form gzip carries.
        Deflater deflater = new Deflater(9, true);
        deflater.setInput(body);
        deflater.finish();
        // This assumes the compressed data is smaller than the body; any output beyond body.length
        // would be cut off.
        byte[] raw = new byte[body.length];
        full.write(raw, 0, deflater.deflate(raw));
        // The eight trailer bytes are zeros rather than the real CRC and length.
        full.write(new byte[8]);
        assertArrayEquals(body, readAll(new GzipInputStream(new ByteArrayInputStream(full.toByteArray()))));

        try {
            readAll(new GzipInputStream(new ByteArrayInputStream("<wml/>".getBytes("UTF-8"))));
            fail("a plain body is no gzip");
        } catch (IOException expected) {
            // the loader then keeps what it has
        }
    }

    @Test
    public void htmlPagesKeepTheirTextAndWholeAttributeValues() throws Exception {
        String body = "<title>标题</title></head><body><p>甲 乙</p></body></html>";
        // Each head declares the charset in a different way: an XML declaration, an http-equiv
        // meta tag and a meta charset tag.
        for (String head : new String[] {"<?xml version=\"1.0\" encoding=\"unicode\"?><html><head>",
            "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=unicode\">",
            "<html><head><meta charset=\"utf-16\">"}) {
            // In UTF-16LE the leading U+FEFF becomes the byte order mark, bytes FF FE.
            Object b = browserOf(("\uFEFF" + head + body).getBytes("UTF-16LE"));
            assertEquals("标题", phone.get(b, "caption"));
            // The title is stored as the caption and is not part of the item text.
            assertEquals("甲 乙\n", phone.text(b));
        }
        Object b = browserOf(("<html><body><form action=\"s\"><input type=\"button\" value=\"Tom's first book\">"
                + "<input type=\"submit\" value=\"Look it up\"></form>"
                + "<do type=\"accept\"><go href=\"n.wml\"><postfield name=\"a\" value=\"1\"/></go></do>"
                + "<p>end</p></body></html>").getBytes("UTF-8"));
        // Button and submit values appear whole, with their apostrophe and spaces, while do, go
        // and postfield add no text.
        assertEquals("Tom's first book\nLook it up\nend\n", phone.text(b));
    }

    private static Phone phone;

    /** A browser showing page as the program shows a page of the memory card (the phone starts once). */
    private static Object browserOf(byte[] page) throws IOException {
        // home() has to run before the first start, because it sets user.home to the fresh folder
        // the emulator then uses.
        if (phone == null) {
            Phone.home(MarkupRulesTest.class);
            phone = Phone.startAtMainMenu();
        }
        Object b = phone.make("BrowserRequest");
        phone.call(phone.make("HtmlParser"), "onData", b, "file:///e/page.html", page, false);
        return b;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[300];
        // Reading stops at the first call that returns zero or -1.
        for (int n; (n = in.read(buf, 0, buf.length)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
