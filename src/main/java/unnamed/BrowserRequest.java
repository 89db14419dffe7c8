/*
 * Shows a WAP/WML page on an app screen and drives its navigation. openUrl resolves a link and
 * then either starts a network ResponseLoader through startRequest or reads a non-http page
 * directly through loadPage. Network results come back through accept, which parses the body with
 * WmlPageParser, lays it out and records it in NavHistory; accept later restores the soft-key
 * commands that startRequest saved. While currentRequest is set, the screen animates a loading
 * footer and holds back image loading. Once it clears, loadPendingImages feeds pendingImages to an
 * ImageLoader, which calls back into setItemImage for each image.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import com.veltenia.anyview.FontLayout;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * WAP/WML browser screen.
 */
public class BrowserRequest extends AppCore implements ResponseListener {
    private ButtonAction forwardCommand;
    private ButtonAction backwardCommand;
    private ButtonAction startPageCommand;
    private ButtonAction saveAsCommand;

    /**
     * The request in flight. Non-null means the footer animates, image loading waits, and Cancel
     * acts on it; cancelling only sets its cancelled flag.
     */
    protected ResponseLoader currentRequest;

    /**
     * Static, so every browser screen shares one frame counter; paintContent cycles it from 0 to
     * 11 and startRequest resets it to 0.
     */
    private static int animationFrame;

    /**
     * Time of the last drawn loading frame; -1 lets the first frame draw at once.
     */
    private long lastAnimationTime = -1;

    private MenuCommand cancelCommand;
    /**
     * Slot 0 holds the left command and slot 1 the right command saved by startRequest, so Cancel
     * or code 21 in accept can put them back.
     */
    private MenuCommand[] pageButtons;

    /**
     * Forms of the current page as given to setForms; findFormFor searches its values.
     */
    private Hashtable formsTable;
    /**
     * Set by every openUrl call and read later by accept: false lets a response replace the view
     * without adding a history entry.
     */
    private boolean pushHistory;

    /**
     * Anchor name taken from the last opened URL; scrollToFragment looks it up in attributes after
     * layout.
     */
    private String fragment;
    private ImageLoader pendingLoader;
    /**
     * Timer for a WML card's delayed navigation; setTimer cancels it before any new page load.
     */
    private Timer pageTimer;

    public BrowserRequest() {
        forwardCommand = new ButtonAction(LocalizedStrings.get("Forward"));
        backwardCommand = new ButtonAction(LocalizedStrings.get("Backward"));
        startPageCommand = new ButtonAction(LocalizedStrings.get("Start Page"));
        saveAsCommand = new ButtonAction(LocalizedStrings.get("Save As"));
        currentRequest = null;
        lastAnimationTime = -1;
        cancelCommand = new MenuCommand(LocalizedStrings.get("Cancel"), Command.EXIT, 1);
        pageButtons = new MenuCommand[2];
        formsTable = null;
        pushHistory = true;
        fragment = null;
        pendingLoader = null;

        if (AppState.coverImage != null) {
            AppState.coverImage = null;
        }

        this.buildMenu();
        setIcon(FileBrowser.htmlIcon);
        setTitle("about:blank");
    }

    /**
     * Called after each navigation so the enabled states follow NavHistory: Forward and Backward
     * follow canGoForward and canGoBack, Start Page needs a current index of 0 or more, and Save
     * As stays disabled. The exit soft key reads Backward when history can go back and Close
     * otherwise; onCommand matches that label text to choose between goBack and closing.
     */
    private void buildMenu() {
        final ButtonAction[] itemActions = {
                new ButtonAction(LocalizedStrings.get("Add")), new ButtonAction(LocalizedStrings.get("Management"))
        };
        final ButtonAction bookmarkItem = new ButtonAction(LocalizedStrings.get("Bookmark"), itemActions);
        final ButtonAction[] menuItems = {
                this.forwardCommand,
                this.backwardCommand,
                this.startPageCommand,
                bookmarkItem,
                this.saveAsCommand,
                MainMenu.closeCommand
        };
        this.setMenu(new ButtonGroup(this, menuItems));
        final NavHistory instance = NavHistory.getInstance();
        this.forwardCommand.setEnabled(instance.canGoForward());
        this.backwardCommand.setEnabled(instance.canGoBack());
        this.startPageCommand.setEnabled(instance.getIndex() >= 0);
        this.saveAsCommand.setEnabled(false);
        if (instance.canGoBack()) {
            this.setCommand(new MenuCommand(LocalizedStrings.get("Backward"), Command.EXIT, 1));
        } else {
            this.setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
        }
    }

    public final void openUrl(final String s) {
        this.openUrl(s, true);
    }

    /**
     * Flags any running request as cancelled and stops pending image work before navigating, so
     * the new page does not share loaders with the old one.
     */
    public final void openUrl(String s, final boolean pushHistory) {
        this.pushHistory = pushHistory;
        if (this.currentRequest != null) {
            this.currentRequest.cancelled = true;
            this.currentRequest = null;
        }
        if (this.pendingImages != null) {
            this.pendingImages.removeAllElements();
            this.pendingImages = null;
        }
        if (this.pendingLoader != null) {
            this.pendingLoader.cancel();
            this.pendingLoader = null;
        }
        // Resolved against pageUrl, the current page's URL, so relative links work.
        final boolean sameLink = s != null && s.startsWith("#");
        // lowerCase comes from the resolved URL, fragment included; only the scheme test below
        // reads it.
        final String lowerCase = (s = UrlResolver.resolveUrl(this.pageUrl, s)).toLowerCase();
        this.fragment = null;
        int index;
        // The part after '#' is kept to scroll to once the page is laid out; a bare "#name"
        // scrolls the page shown.
        if ((index = s.indexOf('#')) >= 0) {
            this.fragment = s.substring(index + 1);
            if (sameLink) {
                this.scrollToFragment();
                return;
            }
            s = s.substring(0, index);
        }
        if (lowerCase.startsWith("http://")) {
            this.startRequest(new ResponseLoader(s, this));
            return;
        }
        // Exceptions are printed and OutOfMemoryError is dropped; either way, the steps after the
        // failing one (history push, menu rebuild, scrolling, images) are skipped.
        try {
            this.loadPage(s, null, null);
            NavHistory.getInstance().push(s, null, false);
            // Rebuilt so Backward (menu and right soft key) and Forward match the page just pushed.
            this.buildMenu();
            this.scrollToFragment();
            this.loadPendingImages();
            AppCore.repaintCanvas();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError outOfMemoryError) {
        }
    }

    /**
     * attributes maps the fragment name to an Integer scroll position; a name with no entry leaves
     * the view where it is.
     */
    private void scrollToFragment() {
        if (this.fragment == null) {
            return;
        }
        final Integer n = (Integer) this.attributes.get(this.fragment);
        if (n != null) {
            this.smoothScrollTo(n.intValue());
            AppCore.repaintCanvas();
        }
    }

    private void loadPage(final String url, final String[] names, final String[] values) throws IOException {
        final byte[] data = StringUtils.fetch(url);
        if (data == null) {
            this.showMessage("can't open " + url);
            return;
        }
        super.clearItems();
        this.setTimer(null, 0);
        if (url.toLowerCase().startsWith("file://")) {
            new HtmlParser().onData(this, url, data, false);
        } else {
            if (url.endsWith(".wmlc")) {
                new WmlPageParser().onData(this, url, data, true);
            } else {
                new WmlPageParser().onData(this, url, data, false);
            }
            this.setFormValues(names, values);
        }
        this.layout();
        // pageUrl changes only after the page parsed and laid out.
        this.pageUrl = url;
    }

    /**
     * Moves to history entry index. A null URL means no such entry, so nothing changes.
     */
    private void showHistoryEntry(final int index) {
        final NavHistory instance;
        final String url = (instance = NavHistory.getInstance()).getUrl(index);
        if (url == null) {
            return;
        }
        // The index moves before loading, so buildMenu at the end sees the new position even when
        // loading the page fails.
        instance.setIndex(index);
        final byte[] data = instance.getData(index);
        final boolean wmlc = instance.isWmlc(index);
        // Entries pushed without data, such as local pages, are fetched again through loadPage;
        // entries with a stored body are reparsed from memory, with no network request and no new
        // history push.
        if (data == null) {
            try {
                this.loadPage(url, null, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (OutOfMemoryError outOfMemoryError) {
            }
        } else {
            super.clearItems();
            try {
                new WmlPageParser().onData(this, url, data, wmlc);
                this.loadPendingImages();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            this.layout();
            this.pageUrl = url;
            AppCore.repaintCanvas();
        }
        this.buildMenu();
    }

    /**
     * Stops the card timer, flags any earlier request as cancelled and restarts the spinner at
     * frame 0. It then saves the current left and right commands into pageButtons before clearing
     * them and showing only Cancel.
     */
    protected final void startRequest(final ResponseLoader responseLoader) {
        this.setTimer(null, 0);
        if (this.currentRequest != null) {
            this.currentRequest.cancelled = true;
        }
        final TaskQueue instance = TaskQueue.getInstance();
        BrowserRequest.animationFrame = 0;
        this.pageButtons[0] = this.leftCommand;
        this.pageButtons[1] = this.rightCommand;
        this.clearCommands();
        this.setCommand(this.cancelCommand);
        // Queued last, so a request that ends at once restores the commands kept above.
        instance.add(this.currentRequest = responseLoader);
    }

    /**
     * Does nothing unless both arrays exist with equal length. A null value becomes an empty
     * string, and names with no matching item are skipped.
     */
    private void setFormValues(final String[] names, final String[] values) {
        if (names == null || values == null || names.length != values.length) {
            return;
        }
        for (int i = 0; i < names.length; ++i) {
            final ActionSource byName;
            if ((byName = this.findByName(names[i])) != null) {
                byName.setText(null == values[i] ? "" : values[i]);
            }
        }
    }

    /**
     * Returns null when no table was set. With exactly one form, that form is returned without
     * checking item. With several forms, the first one whose fields or submitItems include item
     * wins, in Hashtable enumeration order, which is unspecified.
     */
    private FormInfo findFormFor(final ActionSource item) {
        if (this.formsTable == null) {
            return null;
        }
        if (this.formsTable.size() == 1) {
            return (FormInfo) this.formsTable.elements().nextElement();
        }
        for (Enumeration elements = this.formsTable.elements(); elements.hasMoreElements();) {
            final FormInfo formInfo = (FormInfo) elements.nextElement();
            final String name = item.getName();
            boolean listed = false;
            // Matches on the item's name among the form's field names first, then on whether
            // submitItems contains the item.
            if (name != null && !"".equals(name) && formInfo.fields != null) {
                for (int i = 0; i < formInfo.fields.length; ++i) {
                    if (name.equals(formInfo.fields[i][0])) {
                        listed = true;
                        break;
                    }
                }
            }
            if (listed) {
                return formInfo;
            }
            if (formInfo.submitItems != null && formInfo.submitItems.contains(item)) {
                return formInfo;
            }
        }
        return null;
    }

    public void onCommand(final MenuCommand menuCommand, final ActionSource actionSource) {
        if (actionSource instanceof ButtonCommand) {
            final ButtonCommand buttonCommand;
            // A ButtonCommand with pressed false is followed as a link; otherwise it submits its
            // form.
            if (!(buttonCommand = (ButtonCommand) actionSource).pressed) {
                final String link;
                if ((link = buttonCommand.getLink()) != null) {
                    if (link.toLowerCase().startsWith("sms")) {
                        final String lowerCase;
                        lowerCase = link.toLowerCase();
                        try {
                            String body = "";
                            final String number;
                            int index;
                            // Text after the 4-character "sms:" prefix, up to '?', is the number;
                            // text after "body=" is the message. "sms:123?body=hi" gives "123"
                            // and "hi".
                            if ((index = lowerCase.indexOf('?')) >= 4) {
                                number = lowerCase.substring(4, index);
                                if ((index = lowerCase.indexOf("body=")) >= 0) {
                                    body = link.substring(index + 5);
                                }
                            } else {
                                number = lowerCase.substring(4);
                            }
                            AppCore.canvas.setDisplayable(new SmsForm(number, body));
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    } else if (link.startsWith("wtai://")) {
                        if (link.length() > "wtai://wp/mc;".length()) {
                            final String number = link.substring("wtai://wp/mc;".length());
                            DeviceInfo.openPlatformUrl("tel:" + number);
                        }
                    } else {
                        this.openUrl(link, true);
                    }
                }
            } else {
                // A pressed ButtonCommand submits whichever form findFormFor picks; if none
                // matches, submitForm returns at once on null.
                this.submitForm(this.findFormFor(buttonCommand));
            }
        } else if (actionSource instanceof TextItem) {
            this.submitForm(this.findFormFor(actionSource));
        } else {
            final String label;
            if ((label = menuCommand.getText()).toLowerCase().startsWith("script://")) {
                CommandDispatcher.dispatch(this, label);
            } else if (label.equals(this.backwardCommand.getLabel())) {
                this.goBack();
            } else if (label.equals(LocalizedStrings.get("Close"))) {
                // With no returnScreen the browser is a popup and is dismissed; otherwise the
                // screen held in returnScreen is shown again.
                if (this.returnScreen == null) {
                    AppCore.canvas.popPopup();
                } else {
                    AppCore.canvas.setScreen(this.returnScreen);
                }
            } else if (label.equals(LocalizedStrings.get("Cancel")) && this.currentRequest != null) {
                this.currentRequest.cancelled = true;
                this.currentRequest = null;
                this.setCommand(this.pageButtons[0]);
                this.setCommand(this.pageButtons[1]);
                AppCore.repaintCanvas();
            }
        }
    }

    /**
     * Moves one step back; showHistoryEntry redisplays that entry without adding a new one.
     */
    private void goBack() {
        if (NavHistory.getInstance().canGoBack()) {
            this.showHistoryEntry(NavHistory.getInstance().getIndex() - 1);
        }
    }

    /**
     * Builds name and value lists from formInfo.fields, where each row holds a field name at 0 and
     * a declared value at 1. A value from getFieldValue that is non-null and does not start with $
     * is sent as it is. Otherwise the row's reference names another page item, whose current text
     * or selected choice is sent. The target is then resolved against pageUrl and sent either as
     * POST parameters or as a query string.
     */
    private void submitForm(final FormInfo formInfo) {
        if (formInfo == null) {
            return;
        }
        final Vector names = new Vector();
        final Vector values = new Vector();
        final String[][] fields = formInfo.fields;
        for (int i = 0; fields != null && i < fields.length; ++i) {
            String s = fields[i][0];
            final String text = formInfo.getFieldValue(s);
            if (text != null && !text.startsWith("$")) {
                names.addElement(s);
                values.addElement(text);
                System.out.println(s + " = " + text);
            } else {
                // a "$name" or "$(name:escape)" value refers to another field of the page
                final String reference = fields[i][1];
                if (reference != null && reference.startsWith("$")) {
                    // "$(name:escape)" keeps the part before ':' and "$name" drops the $, so
                    // "$(city:e)" and "$city" both look up "city". A reference without $ leaves s
                    // as the field's own name.
                    if (reference.startsWith("$(") && reference.endsWith(")")) {
                        int index;
                        if ((index = (s = reference.substring(2, reference.length() - 1)).indexOf(':')) > 0) {
                            s = s.substring(0, index);
                        }
                    } else {
                        s = reference.substring(1);
                    }
                }
                final ActionSource item;
                // Fields whose item cannot be found are left out of the request.
                if ((item = this.findByName(s)) != null) {
                    if (item instanceof SelectElement) {
                        names.addElement(fields[i][0]);
                        values.addElement(((SelectElement) item).getSelectedItem());
                    } else {
                        names.addElement(fields[i][0]);
                        values.addElement(item.getText());
                    }
                }
            }
        }
        final String resolveUrl = UrlResolver.resolveUrl(this.pageUrl, formInfo.url);
        final ResponseLoader responseLoader = new ResponseLoader(this);
        if (names.size() > 0) {
            final String[] nameArray = new String[names.size()];
            final String[] valueArray = new String[values.size()];
            names.copyInto(nameArray);
            values.copyInto(valueArray);
            // Only the exact string "POST" selects the POST path; anything else, including null or
            // "post", builds a GET URL.
            if ("POST".equals(formInfo.method)) {
                responseLoader.setUrlWithParams(resolveUrl, nameArray, valueArray);
            } else {
                // The separator depends on the URL: "a" becomes "a?x=1&y=2", "a?k=v" becomes
                // "a?k=v&x=1", and a URL already ending in ? or & gets no extra separator. Values
                // pass through UrlUtil.urlEncode.
                final StringBuffer sb = new StringBuffer(resolveUrl);
                if (resolveUrl.indexOf('?') == -1) {
                    sb.append("?");
                } else if (!resolveUrl.endsWith("?") && !resolveUrl.endsWith("&")) {
                    sb.append("&");
                }
                for (int j = 0; j < nameArray.length; ++j) {
                    sb.append(nameArray[j]).append("=").append(UrlUtil.urlEncode(valueArray[j], true)).append("&");
                }
                // Removes the & added after the last pair; names.size() > 0 guarantees at least
                // one was appended.
                sb.deleteCharAt(sb.length() - 1);
                responseLoader.setUrl(sb.toString());
            }
        } else {
            // With no fields, the form URL is requested as it is.
            responseLoader.setUrl(resolveUrl);
        }
        this.startRequest(responseLoader);
    }

    /**
     * Menu selections arrive here and are matched by label text; item and array are not read.
     * Besides the soft-key labels, this handles Forward, Start Page, and the bookmark Add and
     * Management entries.
     */
    public final void onCommand(final ActionSource item, final MenuCommand menuCommand, final Object[] array) {
        String label = menuCommand.getLabel();
        if (label.toLowerCase().startsWith("script://")) {
            CommandDispatcher.dispatch(this, label);
        } else if (label.equals(this.backwardCommand.getLabel())) {
            this.goBack();
        } else if (label.equals(this.forwardCommand.getLabel())) {
            if (NavHistory.getInstance().canGoForward()) {
                this.showHistoryEntry(NavHistory.getInstance().getIndex() + 1);
            }
        } else if (label.equals(this.startPageCommand.getLabel())) {
            // Start Page needs an entry 0. NavHistory.reset(false) runs before it is shown, and
            // showHistoryEntry then sets the index to 0.
            if (NavHistory.getInstance().getUrl(0) != null) {
                NavHistory.getInstance().reset(false);
                this.showHistoryEntry(0);
            }
        } else if (label.equals(LocalizedStrings.get("Close"))) {
            if (this.returnScreen == null) {
                AppCore.canvas.popPopup();
            } else {
                AppCore.canvas.setScreen(this.returnScreen);
            }
        } else if (label.equals(LocalizedStrings.get("Cancel"))) {
            if (this.currentRequest != null) {
                this.currentRequest.cancelled = true;
                this.currentRequest = null;
                this.setCommand(this.pageButtons[0]);
                this.setCommand(this.pageButtons[1]);
                AppCore.repaintCanvas();
            }
        } else if (label.equals(LocalizedStrings.get("Management"))) {
            AppCore.canvas.openPopup(new HistoryScreen(this));
        } else if (label.equals(LocalizedStrings.get("Add"))) {
            // Bookmarks the page caption with pageUrl. addEntry refuses a non-http URL or an empty
            // caption, which shows the "Can't add" message, and only a successful add is written
            // to storage.
            if (BrowserHistory.getInstance().addEntry(this.caption, this.pageUrl)) {
                BrowserHistory.getInstance().save();
                this.showMessage(LocalizedStrings.get("Add Bookmark Success!"));
            } else {
                this.showMessage(LocalizedStrings.format("Can't add %1", new String[]{this.pageUrl}));
            }
        }
    }

    /**
     * Unlike super.clearItems, this also empties pageUrl, stops image loading and resets NavHistory.
     */
    public final void clearItems() {
        this.pageUrl = "";
        this.setTimer(null, 0);
        if (this.pendingLoader != null) {
            this.pendingLoader.cancel();
            this.pendingLoader = null;
        }
        NavHistory.getInstance().reset(true);
        super.clearItems();
    }

    /**
     * Resumes image loading when the screen starts; loadPendingImages does nothing while a request
     * runs.
     */
    public final void onInit() {
        this.loadPendingImages();
    }

    /**
     * Starts or continues loading the queued pendingImages items, but only when no page request is
     * running.
     */
    private void loadPendingImages() {
        if (this.currentRequest == null && this.pendingImages != null && this.pendingImages.size() > 0) {
            if (this.pendingLoader == null) {
                this.pendingLoader = new ImageLoader(this, this.pendingImages);
            }
            this.pendingLoader.loadNext();
        }
    }

    public final boolean isAnimating() {
        return this.currentRequest != null;
    }

    /**
     * Asks for a repaint only while a request runs and more than 100 ms have passed since the last
     * frame, the same throttle paintContent applies.
     */
    @Override
    public final boolean animate() {
        return this.isAnimating()
                && System.currentTimeMillis() - this.lastAnimationTime > 100L;
    }

    /**
     * The page is always painted first; the loading footer is drawn over it only while a request
     * runs and at most once per 100 ms.
     */
    public final void paintContent(final Graphics graphics, int n, final int n2) {
        super.paintContent(graphics, n, n2);
        if (!this.isAnimating()) {
            return;
        }
        if (System.currentTimeMillis() - this.lastAnimationTime <= 100L) {
            return;
        }
        this.lastAnimationTime = System.currentTimeMillis();
        ConfigLoader.fillFooter(graphics, 0, this.getHeight() - this.getFooterHeight(), AppCore.canvas.getLogicalWidth(), this.getFooterHeight());
        final Image image = ConfigLoader.loadingImage;
        final Font font;
        graphics.setFont(font = this.getFont());
        final int cancelWidth;
        // The loading image is a strip of 16x16 frames, and animationFrame << 4 picks the frame's
        // x offset, so frame 3 reads from x 48. The frame is drawn at x 2, and the y of H -
        // (footer + image height) / 2 centres it vertically within the footer.
        graphics.drawRegion(image, BrowserRequest.animationFrame << 4, 0, 16, 16, 0, 2, this.getHeight() - (this.getFooterHeight() + image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        // Twelve frames, numbered 0 to 11, then it wraps back to 0.
        if (++BrowserRequest.animationFrame > 11) {
            BrowserRequest.animationFrame = 0;
        }
        n = this.getHeight() - this.getFooterHeight();
        graphics.setColor(ConfigLoader.textColor);
        // The status text starts at x 20, just past the 16-pixel frame drawn at x 2.
        graphics.drawString("连接中...", 0 + 20, n + FontLayout.rowPadding, Graphics.TOP | Graphics.LEFT);
        // The right-hand box is the label width plus spacing on each side; filling it again puts
        // the label on footer background at the right edge.
        cancelWidth = font.stringWidth("取消") + (FontLayout.spacing << 1);
        ConfigLoader.fillFooter(graphics, this.getWidth() - cancelWidth, n, cancelWidth, this.getFooterHeight());
        graphics.setColor(ConfigLoader.textColor);
        graphics.drawString("取消", this.getWidth() - cancelWidth + FontLayout.spacing, n + FontLayout.rowPadding, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * code 20 renders responseBody, 17 shows message, 21 ends the request and restores commands,
     * 23 asks about a download. Always returns false except from the WBXML branch.
     */
    public boolean accept(final ResponseLoader responseLoader, final int code, final String message) {
        if (code == 20) {
            try {
                // At debug level 2 or higher, the raw body is written to a log file before
                // anything else.
                if (AppConfig.debugMode >= 2) {
                    LogWriter.writeFile(responseLoader.responseBody);
                }
                final WbxmlReader wbxmlReader = new WbxmlReader(responseLoader.responseBody);
                try {
                    // A body in the program's own envelope is only walked entry by entry and never
                    // rendered. Only bodies without that header reach WmlPageParser.
                    if (wbxmlReader.readHeader()) {
                        final int elementCount = wbxmlReader.readCount();
                        try {
                            for (int node = 0; node < elementCount; ++node) {
                                wbxmlReader.skipEntry(wbxmlReader.readEntry(wbxmlReader.readToken()));
                            }
                            return false;
                        } catch (Exception ex) {
                            return true;
                        } catch (Throwable t) {
                        }
                        return true;
                    }
                } finally {
                    // Closes the reader on every path, including the returns above, before the WML
                    // path goes on.
                    wbxmlReader.close();
                }
                // pageUrl is set before parsing, so the response URL is current while the page
                // builds.
                this.pageUrl = responseLoader.url;
                super.clearItems();
                boolean wmlc = false;
                // A content type containing "vnd.wap.wmlc" selects binary WML parsing. The same
                // flag is stored with the history entry, so showHistoryEntry later reparses it the
                // same way.
                if (responseLoader.contentType != null && responseLoader.contentType.toLowerCase().indexOf("vnd.wap.wmlc") >= 0) {
                    wmlc = true;
                }
                new WmlPageParser().onData(this, responseLoader.url, responseLoader.responseBody, wmlc);
                this.layout();
                // False when openUrl was called with pushHistory false, so the page replaces the
                // view without a new history entry.
                if (this.pushHistory) {
                    NavHistory.getInstance().push(responseLoader.url, responseLoader.responseBody, wmlc);
                }
                this.scrollToFragment();
                return false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (code == 17) {
            if (message != null) {
                this.showMessage(message);
            }
        } else if (code == 21) {
            // Clears currentRequest before loadPendingImages, which does nothing while a request is
            // set.
            this.currentRequest = null;
            this.setCommand(this.pageButtons[0]);
            this.setCommand(this.pageButtons[1]);
            // Rebuilt so Backward and Forward reflect any history push made when code 20 was
            // handled.
            this.buildMenu();
            AppCore.repaintCanvas();
            this.loadPendingImages();
        } else if (code == 23) {
            AppCore.canvas.openPopup(new DownloadConfirmScreen(this, message, responseLoader.url));
        }
        return false;
    }

    /**
     * Replaces the table that findFormFor searches; null makes every lookup return null.
     */
    public final void setForms(final Hashtable formsTable) {
        this.formsTable = formsTable;
    }

    /**
     * Opens url once tenths tenths of a second have passed (a WML card's timer), unless another
     * page is opened first. A null url only stops the running timer.
     */
    public final void setTimer(final String url, final int tenths) {
        if (this.pageTimer != null) {
            this.pageTimer.cancel();
            this.pageTimer = null;
        }
        if (url != null && url.length() > 0 && tenths > 0) {
            (this.pageTimer = new Timer()).schedule(new TimerTask() {
                public void run() {
                    BrowserRequest.this.openUrl(url);
                }
            }, tenths * 100L);
        }
    }

    /**
     * Each finished image triggers the next load. Once the pendingImages queue is empty, or memory
     * runs out, the loader is released.
     */
    public final void setItemImage(final ImageItem imageItem, final Image image) {
        try {
            super.setItemImage(imageItem, image);
            if (this.pendingLoader != null) {
                this.pendingLoader.loadNext();
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            if (this.pendingImages != null && this.pendingImages.size() == 0) {
                this.pendingImages = null;
                if (this.pendingLoader != null) {
                    this.pendingLoader.cancel();
                }
                this.pendingLoader = null;
            }
        } finally {
            // Runs on every path, so an emptied queue always ends with the loader cancelled and
            // both references cleared.
            if (this.pendingImages != null && this.pendingImages.size() == 0) {
                this.pendingImages = null;
                if (this.pendingLoader != null) {
                    this.pendingLoader.cancel();
                }
                this.pendingLoader = null;
            }
        }
    }

    static {
        BrowserRequest.animationFrame = 0;
    }
}
