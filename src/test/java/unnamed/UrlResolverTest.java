/*
 * Checks UrlResolver.resolveUrl, which joins a link onto the address of the page naming it: a bare
 * name or "./" replaces the last path segment, "../" climbs one directory, a leading "/" keeps
 * only scheme, host and port, and a query-only link keeps the page's path. It also checks that
 * UrlUtil.urlEncode writes form text as UTF-8.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The links a page names, resolved against the page's own address as the browser follows them. */
public class UrlResolverTest {

    @Test
    public void relativeLinksResolveAgainstThePage() {
        // The port and the query must not leak into results: path links drop "?p=2", and the port
        // survives.
        String page = "http://wap.example:8080/books/list/page.wml?p=2";
        assertEquals("http://wap.example:8080/books/list/next.wml", UrlResolver.resolveUrl(page, "next.wml"));
        assertEquals("http://wap.example:8080/books/list/next.wml", UrlResolver.resolveUrl(page, "./next.wml"));
        assertEquals("http://wap.example:8080/books/top.wml", UrlResolver.resolveUrl(page, "../top.wml"));
        assertEquals("http://wap.example:8080/root.wml", UrlResolver.resolveUrl(page, "/root.wml"));
        assertEquals("http://wap.example:8080/books/list/page.wml?p=3", UrlResolver.resolveUrl(page, "?p=3"));
        String secure = "https://secure.example/books/page.wml";
        assertEquals("https://secure.example/books/next.wml", UrlResolver.resolveUrl(secure, "next.wml"));
        assertEquals("https://secure.example/root.wml", UrlResolver.resolveUrl(secure, "/root.wml"));
    }

    @Test
    public void formTextIsSentAsUtf8() {
        // With true, the space becomes "+"; U+4E2D is three UTF-8 bytes, and the surrogate pair
        // U+1F600 is encoded as one four-byte code point.
        assertEquals("a+%E4%B8%AD%F0%9F%98%80", UrlUtil.urlEncode("a \u4E2D\uD83D\uDE00", true));
    }

    @Test
    public void absoluteAndEmptyLinks() {
        String page = "http://wap.example/a/b.wml";
        assertEquals("http://other.example/x", UrlResolver.resolveUrl(page, "http://other.example/x"));
        assertEquals(page, UrlResolver.resolveUrl(page, ""));
        // "://" inside a relative path is no scheme
        assertEquals("http://wap.example/a/go?u=http://x", UrlResolver.resolveUrl(page, "go?u=http://x"));
        // An empty host works the same way: the last segment is replaced.
        assertEquals("jar:///html/faq.wml", UrlResolver.resolveUrl("jar:///html/readme.htm", "faq.wml"));
    }
}
