/*
 * Drives the program's browser through a shared Phone, either by pressing menu keys or by building
 * and calling its classes by name, then checks captions, URLs, text and fields read by reflection.
 * Each test opens a BrowserRequest popup, waits with page() until the wanted card is shown and no
 * request runs, acts on focused elements, and leaves through close() or the @After home step.
 * Tests run in name order on one program instance, so state such as bookmarks, cookies and shown
 * notices carries from one test to the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * The web browser on pages of the stand-in server, the memory card, the jar and the record store:
 * links, forms, select lists, images, binary WML, timers, back and forward, bookmarks, special links,
 * and the HTML reader's rules. The first test runs first: the daily notice comes after the first web
 * request of a run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest {
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        // Called before the program starts, once for the whole class.
        Phone.home(BrowserTest.class);
        p = Phone.startAtMainMenu();
    }

    /** Waits for the page titled title to be shown by the browser b, laid out and with its menu back. */
    private static void page(Phone p, Object b, String title) {
        // The check needs both the caption and ready(), because a matching caption alone can come
        // before the request behind it ends.
        BooleanSupplier shown = () -> title.equals(p.get(b, "caption")) && ready(p, b);
        p.waitFor("the page " + title, shown);
        // After idle lets pending UI work run, the second wait catches a request started
        // meanwhile: ready() turns false and the wait holds until that request ends as well.
        p.idle(); // the title comes with the card, before the rest of the page
        p.waitFor("the page " + title, shown);
    }

    /** No request runs and the soft keys are back (a request clears them, its end sets the menu again). */
    private static boolean ready(Phone p, Object b) {
        // All three fields are read by name through reflection, so a renamed field makes this
        // check fail rather than the compile.
        return p.get(b, "currentRequest") == null && p.get(b, "leftCommand") != null && p.get(b, "leftMenu") != null;
    }

    /** Opens the browser as the program's entries do, on url. */
    private static Object browse(String url, String title) {
        Object b = p.make("BrowserRequest");
        // The popup goes on the canvas before openUrl, so page() below waits on a browser that is
        // already shown.
        p.call(p.canvas(), "openPopup", b);
        p.call(b, "openUrl", url);
        page(p, b, title);
        return b;
    }

    private static void close() {
        // Menu then '6' picks Close; waiting for MainMenu on top leaves the next step starting
        // from the main menu.
        p.key(Phone.SOFT_LEFT);
        p.key('6'); // Close
        p.waitTop("MainMenu");
    }

    @After
    public void home() {
        // Runs after failing tests too, so one broken test does not leave a page open under the
        // next.
        ScreenKeys.home(p);
    }

    @Test
    public void a_followsALinkOfTheOnlinePageToTheWebThenTheDailyNoticeShows() {
        p.key(Phone.SOFT_LEFT);
        p.key('4'); // Online: rms://novel
        Object b = p.waitTop("BrowserRequest");
        assertTrue(p.text(b).contains("在线阅读古典名著"));
        ScreenKeys.focus(p, b, "三国演义");
        p.key(Phone.FIRE);
        // The notice comes up over the browser before the linked page, and must be closed before
        // page() can see the card.
        Object notice = p.waitTop("NoticeScreen");
        assertTrue(p.text(notice).contains("今天没有新公告。"));
        p.key(Phone.SOFT_RIGHT); // Close
        page(p, b, "三国演义 第一回");
        assertTrue(p.text(b).contains("滚滚长江东逝水"));
        close();
    }

    @Test
    public void b_sendsAFormWithItsTextAndSelectedOptionByGetAndPost() {
        Object b = browse("http://wap.example/demo.wml", "Browser test page");
        ScreenKeys.fill(p, b, "InputField", "novel");
        ScreenKeys.focus(p, b, "SelectElement");
        // Fire opens the list, Down moves from the first option to the second, and Fire picks it,
        // which makes s=2 below.
        p.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE); // Two
        ScreenKeys.focus(p, b, "GET");
        p.key(Phone.FIRE);
        page(p, b, "Received");
        // The GET URL carries the fields in page order: q from the filled field, then s from the
        // chosen option.
        assertEquals("http://wap.example/form?q=novel&s=2", p.get(b, "pageUrl"));
        assertTrue(p.text(b).contains("q: novel\ns: 2"));
        p.key(Phone.SOFT_RIGHT); // Backward
        page(p, b, "Browser test page");
        ScreenKeys.focus(p, b, "POST");
        p.key(Phone.FIRE);
        page(p, b, "Received");
        assertEquals("http://wap.example/form", p.get(b, "pageUrl"));
        // After Backward the form shows its initial values again, the field's book and the first
        // option, so the POST sends those; its URL has no query because the data goes in the body.
        assertTrue(p.text(b).contains("q: book\ns: 1"));
        close();
    }

    @Test
    public void c_showsImagesReadsBinaryWmlAndFollowsATimer() {
        Object b = browse("http://wap.example/demo.wml", "Browser test page");
        Object image = ScreenKeys.find(p, b, "ImageItem");
        // Images load after the page is laid out, so the test waits for the item's image instead
        // of checking it at once.
        p.waitFor("the image", () -> p.get(image, "image") != null);
        ScreenKeys.focus(p, b, "Binary WML");
        p.key(Phone.FIRE);
        page(p, b, "Binary WML");
        assertTrue(p.text(b).contains("This deck came as binary WML."));
        ScreenKeys.focus(p, b, "Back to the test page");
        p.key(Phone.FIRE);
        page(p, b, "Browser test page");
        ScreenKeys.focus(p, b, "Timer");
        p.key(Phone.FIRE);
        page(p, b, "Timer");
        // The same wait serves the timer: the Timer card replaces itself with the test page
        // without a key press.
        page(p, b, "Browser test page"); // three seconds later
        close();
    }

    @Test
    public void d_opensAnHtmlPageOfTheCardGoesToItsAnchorAndFollowsItsLinkIntoTheJar() throws Exception {
        StringBuilder html = new StringBuilder("<html><head><title>卡上的页</title></head><body>"
                + "<p>鱼 &amp; 熊掌 &lt;兼得&gt;</p><a href=\"#end\">到末尾</a> <a href=\"jar:///html/faq.wml\">常见问题</a>");
        for (int i = 1; i <= 40; i++) {
            html.append("<p>第").append(i).append("段</p>");
        }
        // Forty paragraphs before the anchor make the page taller than the screen, which is what
        // lets the jump at the end move scrollY above zero.
        p.put("page.html", html.append("<a name=\"end\"></a>末尾</body></html>").toString().getBytes("GBK"));
        Object files = ScreenKeys.openCard(p);
        ScreenKeys.select(p, files, "page.html");
        p.key(Phone.FIRE);
        Object b = p.waitTop("BrowserRequest");
        page(p, b, "卡上的页");
        assertEquals("file:///e/page.html", p.get(b, "pageUrl")); // a file URL as the program's others, so relative links resolve
        // Entities are decoded in the text: &amp; gives &, &lt; and &gt; give the angle brackets.
        assertTrue(p.text(b).startsWith("鱼 & 熊掌 <兼得>\n到末尾\n"));
        ScreenKeys.focus(p, b, "常见问题");
        p.key(Phone.FIRE);
        page(p, b, "常见问题");
        assertTrue(p.text(b).startsWith("问：打开 TXT 文件是乱码？"));
        p.key(Phone.SOFT_RIGHT); // Backward
        page(p, b, "卡上的页");
        ScreenKeys.focus(p, b, "到末尾");
        p.key(Phone.FIRE);
        p.waitFor("the anchor", () -> (Integer) p.get(b, "scrollY") > 0);
        close();
    }

    @Test
    public void e_goesBackwardForwardAndToTheStartPage() {
        p.key(Phone.SOFT_LEFT);
        p.key('4'); // Online
        Object b = p.waitTop("BrowserRequest");
        // History here runs 在线书库, 三国演义 第一回, 书库首页; Backward steps to the middle page, Forward
        // returns to the last, and Start Page goes to the first.
        page(p, b, "在线书库");
        ScreenKeys.focus(p, b, "三国演义");
        p.key(Phone.FIRE);
        page(p, b, "三国演义 第一回");
        ScreenKeys.focus(p, b, "返回书库");
        p.key(Phone.FIRE);
        page(p, b, "书库首页");
        p.key(Phone.SOFT_RIGHT); // Backward
        page(p, b, "三国演义 第一回");
        p.key(Phone.SOFT_LEFT);
        p.key('1'); // Forward
        page(p, b, "书库首页");
        p.key(Phone.SOFT_LEFT);
        p.key('3'); // Start Page
        page(p, b, "在线书库");
        // Save As stays greyed out in the menu: the program offers no saving of pages.
        assertFalse((Boolean) p.get(p.get(b, "saveAsCommand"), "enabled"));
        close();
    }

    @Test
    public void f_bookmarksAPageBacksUpEmptiesRestoresAndOpensIt() throws Exception {
        // Sets the system folder to books/, which is where the backup below writes url.history.
        ScreenKeys.systemFolder(p, "books/");
        Object b = browse("http://wap.example/novel/sanguo.wml", "三国演义 第一回");
        p.key(Phone.SOFT_LEFT);
        p.keys('4', '1'); // Bookmark > Add
        assertEquals(p.label("Add Bookmark Success!"), ScreenKeys.message(p));
        p.key(Phone.SOFT_LEFT);
        p.keys('4', '2'); // Bookmark > Management
        Object marks = p.waitTop("HistoryScreen");
        assertEquals(Arrays.asList("三国演义 第一回"), ScreenKeys.rows(p, marks));
        p.key(Phone.SOFT_LEFT);
        p.key('1'); // Backup to url.history in the system folder
        assertEquals(p.label("Backup Success!"), ScreenKeys.message(p));
        assertTrue(new File(p.card, "books/url.history").length() > 0);
        p.key(Phone.SOFT_LEFT);
        p.key('4'); // Empty
        assertEquals(0, ScreenKeys.rows(p, marks).size());
        p.key(Phone.SOFT_LEFT);
        p.key('2'); // Restore
        // The message is built from the same format with the count 1, since one bookmark was
        // backed up and restored.
        assertEquals(p.call("LocalizedStrings", "format", "Restore %1 history success!", new String[] {"1"}),
                ScreenKeys.message(p));
        assertEquals(Arrays.asList("三国演义 第一回"), ScreenKeys.rows(p, marks));
        // Opening a row loads the page into the same browser b, so page() waits on it.
        p.key(Phone.FIRE); // opens the page
        page(p, b, "三国演义 第一回");
        close();
    }

    @Test
    public void g_sendsAnSmsPlacesACallAndOffersADownloadFromLinks() throws Exception {
        List<String> asked = new ArrayList<String>();
        // Registered before the page opens so that no message from the Call link is missed; only
        // each message's text is kept.
        Message.addListener((level, title, text, error) -> asked.add(text));
        Object b = browse("http://wap.example/demo.wml", "Browser test page");
        ScreenKeys.focus(p, b, "SMS");
        p.key(Phone.FIRE);
        p.waitFor("the SMS form", () -> p.shown() instanceof Form);
        Form form = (Form) p.shown();
        assertEquals("12345", ((TextField) form.get(0)).getString());
        assertEquals("Hello World", ((TextField) form.get(1)).getString());
        p.command("发送");
        assertEquals("sent to: 12345", ScreenKeys.alert(p));
        // The sent SMS is read from a file two folders above the card.
        File sent = new File(p.card.getParentFile().getParentFile(), "sms-sent.txt");
        assertEquals("To: 12345\nHello World\n\n", new String(Phone.read(sent), "UTF-8"));
        p.waitFor("the browser", () -> p.shown() == p.canvas());

        ScreenKeys.focus(p, b, "Call");
        p.key(Phone.FIRE);
        p.waitFor("the call", () -> asked.toString().contains("tel:12345"));

        ScreenKeys.focus(p, b, "Download");
        p.key(Phone.FIRE);
        Object offer = p.waitTop("DownloadConfirmScreen");
        assertTrue(p.text(offer).contains("song.mp3"));
        p.key(Phone.SOFT_RIGHT); // No
        // Refusing the download returns to the page, and ready() shows no request was left
        // running.
        p.waitFor("the page", () -> p.top() == b && ready(p, b));
        close();
    }

    @Test
    public void h_readsHtmlByItsByteOrderMarkWithEntitiesCommentsAndScripts() throws Exception {
        String html = "<html><head><title>标题</title><script>var x = '<p>no</p>';</script></head><body>"
                + "<p>甲&#x4E2D;&nbsp;&amp;&lt;乙&gt; &quot;丙&quot;<!-- <p>hidden</p> --><br>丁</body></html>";
        // The same page in GBK without a byte order mark and in UTF-8 and UTF-16LE with one; every
        // form must give the same text, so decoding follows the mark when there is one.
        byte[][] pages = {html.getBytes("GBK"), ("\uFEFF" + html).getBytes("UTF-8"), ("\uFEFF" + html).getBytes("UTF-16LE")};
        for (byte[] page : pages) {
            Object b = p.make("BrowserRequest");
            // The parser is fed bytes directly, with no request or screen, and writes into the
            // fresh browser b.
            p.call(p.make("HtmlParser"), "onData", b, "file:///e/page.html", page, false);
            assertEquals("标题", p.get(b, "caption"));
            // Traced: &#x4E2D; gives 中, &nbsp; a space, the script and comment vanish, and <br>
            // ends the line before 丁.
            assertEquals("甲中 &<乙> \"丙\"\n丁\n", p.text(b));
        }
    }

    @Test
    public void i_sendsTheCookieAPageSetWithTheNextRequest() {
        Object b = browse("http://wap.example/cookie.wml", "Cookie");
        ScreenKeys.focus(p, b, "Next");
        p.key(Phone.FIRE);
        page(p, b, "Received");
        // The Received page echoes the request headers, so the cookie set by the first page shows
        // up in its text.
        assertTrue(p.text(b).contains("Cookie: reader=anyview"));
        close();
    }

    @Test
    public void j_loadsTheImageAfterABrokenOneTwiceAndKeepsThePageWhenAReplyIsCutShort() {
        Object b = browse("http://wap.example/broken.wml", "Broken parts");
        List<Object> images = new ArrayList<Object>();
        // Items sit two levels down, inside the page's groups; collecting ImageItems in that order
        // makes index 2 the third image.
        for (Object group : (Vector<?>) p.get(b, "children")) {
            for (Object item : (Vector<?>) p.get(group, "children")) {
                if (item.getClass().getSimpleName().equals("ImageItem")) {
                    images.add(item);
                }
            }
        }
        Object dot = images.get(2); // after the same missing image twice
        p.waitFor("the image after the broken ones", () -> p.get(dot, "image") != null);
        ScreenKeys.focus(p, b, "Cut short");
        p.key(Phone.FIRE); // its gzip reply ends halfway
        assertEquals("gzip: unexpected end", ScreenKeys.message(p));
        page(p, b, "Broken parts");
        close();
    }

    @Test
    public void k_startsTheNextRequestOnlyWhenTheRunningOneEnds() {
        // A copy-on-write list, since the listener adds from the queue's thread while the test
        // thread reads.
        List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<String>();
        Class<?> filter = p.cls("ResponseListener");
        // A proxy stands in for a screen: each call records the loader's url and the event number,
        // and returns false.
        Object screen = java.lang.reflect.Proxy.newProxyInstance(filter.getClassLoader(), new Class<?>[] {filter}, (proxy, m, args) -> {
            heard.add(p.get(args[0], "url") + " " + args[1]);
            if (args[1].equals(10)) {
                Thread.sleep(300); // a screen that takes its time over the start of a request
            }
            return false;
        });
        Object queue = p.call("TaskQueue", "getInstance");
        p.call(queue, "add", p.make("ResponseLoader", "http://wap.example/demo.wml", screen));
        p.call(queue, "add", p.make("ResponseLoader", "http://wap.example/cookie.wml", screen));
        p.waitFor("both requests", () -> heard.contains("http://wap.example/cookie.wml 21"));
        int firstDone = heard.indexOf("http://wap.example/demo.wml 20");
        // The first request's 20 must come before the second's 10, so the slow start of the first
        // does not let the second begin early.
        assertTrue(heard.toString(), firstDone >= 0 && firstDone < heard.indexOf("http://wap.example/cookie.wml 10"));
    }
}
