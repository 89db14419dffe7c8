/*
 * Displays the pages of an image UMD book one at a time. The constructor starts a FileOpenThread
 * that calls open, which checks the header, reads '#' tags, passes over leading '$' sections and
 * then shows the next page. readNextPage walks forward through the file, records the offset of
 * each page section in pageOffsets and returns the section bytes, which are decoded into
 * pageImage, optionally scaled and centered. Going back seeks to a recorded offset and reads
 * again, and that arithmetic relies on pageIndex being one past the page shown. In pan mode the
 * same keys move the image instead, and the menu can save the current page bytes as an image file.
 */
package unnamed;

import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UmdImageViewer extends AppState {

    /**
     * Entries are added only by readNextPage as pages are reached, so going back can only land on
     * pages read before.
     */
    private Hashtable pageOffsets;            // page number -> file offset of its section

    private Image pageImage;                  // currently displayed image

    /**
     * After page n is read this holds n + 1; the page label shows pageIndex - 1 and back
     * navigation subtracts 2.
     */
    private short pageIndex;                  // 1-based number of the next page to read

    private int imageX, imageY;               // image draw position

    private ButtonAction extractCommand;      // "Extract" command reference

    /**
     * Static, so the setting carries over to viewers created later.
     */
    private static boolean fitScreen;         // scale images to the screen

    private boolean autoPlay;                 // advance pages automatically

    private int autoPlayCounter;              // ticks left until the next automatic page

    /**
     * Static and set again by each open, so the pages extracted from one opened book share one
     * prefix.
     */
    private static String fileStamp = "";     // timestamp used in extracted file names

    private ButtonAction fitCommand;          // "Fit Screen" command reference

    private boolean manualMode;               // true: arrow keys flip pages; false: arrow keys pan

    /**
     * These stay 0 until their tags are read, so while the header is scanned a section with id 0
     * also counts as a marker.
     */
    private int markerA, markerB, markerC, markerD;  // section ids read from tags 0x81-0x84

    private int currentOffset;                // file offset of the section being read

    private boolean atEnd;                    // the last page is shown

    /**
     * Builds the menu and title, hides the title bar and footer, then starts FileOpenThread so
     * open runs off the calling thread; until it finishes, the fields keep these defaults.
     */
    public UmdImageViewer(ItemCache cache, String path, byte mode) {
        super(cache, path, mode);

        this.pageOffsets = new Hashtable();
        this.pageImage = null;
        this.pageIndex = 1;
        this.imageX = 0;
        this.imageY = 0;
        this.extractCommand = null;
        this.autoPlay = false;
        this.autoPlayCounter = AppConfig.pageScrollDelay;
        this.fitCommand = null;
        this.manualMode = true;
        this.markerA = 0;
        this.markerB = 0;
        this.markerC = 0;
        this.markerD = 0;

        // Menu: [open, extract, fit screen, close]
        this.fitCommand = new ButtonAction(LocalizedStrings.get("Fit Screen"));
        // Extract and Fit Screen are kept in fields because onCommand matches their labels against
        // them.
        this.extractCommand = new ButtonAction(LocalizedStrings.get("Extract"));
        ButtonAction[] cmds = new ButtonAction[4];
        cmds[0] = new ButtonAction(LocalizedStrings.get("Open"));
        cmds[1] = this.extractCommand;
        cmds[2] = this.fitCommand;
        cmds[3] = new ButtonAction(LocalizedStrings.get("Close"));
        setMenu(new ButtonGroup(this, cmds));

        // The title is the text after the last '/'; a path without '/' keeps its whole text, since
        // lastIndexOf returns -1.
        setTitle(path.substring(path.lastIndexOf('/') + 1));
        setIcon(FileBrowser.umdIcon);

        if (BitmapFont.isCustomFontLoaded()) {
            BitmapFont.load("");
        }
        hideTitleBar(true);
        hideFooter(true);
        onHide();

        // Load the file in the background
        this.manualMode = true;
        FileOpenThread loader = new FileOpenThread(this, path, mode);
        loader.start();
    }

    // Opens the UMD file, parses its header and shows the first page
    public final synchronized void open(String path, byte mode) {
        super.open(path, mode);

        // Each open takes a new millisecond stamp for the names of extracted files.
        fileStamp = "" + System.currentTimeMillis();
        BookInfo info = BookmarkStore.getInstance().find(path);

        AppState.infoText = null;

        this.file = new FileAccessor(path);
        // A bookmark with a non-empty password blocks opening; with loaded false, paintContent
        // draws message instead of a page.
        if (info != null && info.hasPassword() && !"".equals(info.getPassword())) {
            this.loaded = false;
            this.message = "无法打开带有密码保护的文件！";
            return;
        }

        // Files under 1024 bytes are rejected before any header byte is read.
        if (this.file.getSize() < 1024L) {
            this.loaded = false;
            this.message = "不可识别的UMD格式！";
            return;
        }

        // Magic number check
        this.buffer = this.file.readBytes(10);
        if (this.buffer[0] != -119 && this.buffer[1] != -101 && this.buffer[2] != -102 && this.buffer[3] != -34) {
            this.loaded = false;
            this.message = "不可识别的UMD格式！";
            return;
        }

        if (this.buffer[8] != 8 && this.buffer[9] != 1) {
            this.loaded = false;
            this.message = "不支持的UMD格式！";
            return;
        }

        // Two more header bytes are skipped; tags and sections start after them.
        this.file.readBytes(2);

        // Read tags and skip the sections named by the markers
        byte[] data;
        // Each pass consumes one marker byte: '#' (35) starts a tag and '$' (36) a section, while
        // any other byte ends the scan with that byte already consumed.
        while (true) {
            data = this.file.readBytes(1);
            int b = data[0];

            if (b == 35) {
                // '#' tag
                int tagId = this.file.readBytes(1)[0] & 0xFF;
                this.file.readBytes(2);
                // The length byte counts the whole tag, including the 5 bytes already read ('#',
                // id, two skipped bytes, length), so a length byte of 9 leaves 4 data bytes.
                int tagLen = (this.file.readBytes(1)[0] & 0xFF) - 5;
                this.buffer = this.file.readBytes(tagLen);
                parseTag(tagId, this.buffer);
                continue;
            }

            if (b != 36) {
                break;
            }

            // '$' section
            byte[] arr = this.file.readBytes(4);
            // Little-endian: the bytes 0x09 0x10 0x00 0x00 give 0x1009 = 4105.
            int sectionId = ((arr[3] & 0xFF) << 24) | ((arr[2] & 0xFF) << 16) | ((arr[1] & 0xFF) << 8) | (arr[0] & 0xFF);
            data = this.file.readBytes(4);
            // The stored length includes the 9 bytes of '$', id and length, so 4105 becomes 4096
            // data bytes to skip.
            int sectionLength = (((data[3] & 0xFF) << 24) | ((data[2] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[0] & 0xFF)) - 9;
            // The bounds check stops a corrupt length from asking for more bytes than the file
            // still holds.
            if (!fitsRemaining(sectionLength)) {
                this.loaded = false;
                this.message = "不可识别的UMD格式！";
                return;
            }
            this.file.readBytes(sectionLength);

            // The scan continues only past marker sections; the first section that matches no
            // marker is consumed and the scan stops, so page reading begins after it.
            boolean skip = (this.markerA == sectionId)
                         || (this.markerB == sectionId)
                         || (this.markerC == sectionId)
                         || (this.markerD == sectionId);
            if (!skip) {
                break;
            }
        }

        // A file with no page after its header ends the loop with data null
        while (this.pageIndex < 2 && data != null) {
            // pageIndex starts at 1, so one successful read raises it to 2 and ends the loop with
            // the first page's bytes in data.
            data = readNextPage();
        }

        if (data != null) {
            // A decode failure is caught and ignored, so pageImage keeps its earlier value.
            try {
                this.pageImage = Image.createImage(data, 0, data.length);
                if (fitScreen && this.pageImage != null) {
                    this.pageImage = StringUtils.scaleImage(this.pageImage, getWidth(), getHeight());
                }
                // Centering computes (area width - image width) >> 1, since - binds tighter than
                // >>: a 240-pixel area and a 200-pixel image give 20, and an image wider than the
                // area gets a negative offset.
                this.imageX = getWidth() - this.pageImage.getWidth() >> 1;
                this.imageY = getHeight() - this.pageImage.getHeight() >> 1;
            } catch (Exception e) {
            }
        }
    }

    // Reads up to the next '$' section and returns its bytes, or null if none is left
    private synchronized byte[] readNextPage() {
        // Reading stops one byte before the end of the file, so a lone trailing byte is never
        // taken as a marker.
        while (this.file.getPosition() < this.file.getSize() - 1L) {
            // Recorded before every marker byte; when a section is returned this is the offset of
            // its '$' byte, which pageOffsets keeps for re-reading.
            this.currentOffset = this.file.getPosition();
            byte[] head = this.file.readBytes(1);
            int b = head[0];

            // Tags met between pages are parsed here as well, so the markers can change while
            // paging.
            if (b == 35) {
                // '#' tag
                int tagId = this.file.readBytes(1)[0] & 0xFF;
                this.file.readBytes(2);
                int tagLen = (this.file.readBytes(1)[0] & 0xFF) - 5;
                this.buffer = this.file.readBytes(tagLen);
                parseTag(tagId, this.buffer);
                continue;
            }
            if (b == 36) {
                // '$' section holding one image
                this.file.readBytes(4);
                byte[] arr = this.file.readBytes(4);
                int chapterSize = (((arr[3] & 0xFF) << 24) | ((arr[2] & 0xFF) << 16) | ((arr[1] & 0xFF) << 8) | (arr[0] & 0xFF)) - 9;
                // A length that does not fit ends reading and returns null, just as the end of the
                // file does.
                if (!fitsRemaining(chapterSize)) {
                    break;
                }
                // buffer keeps these page bytes, which Extract writes out later.
                this.buffer = this.file.readBytes(chapterSize);

                // Remember where this page starts for going back
                this.pageOffsets.put(new Integer(this.pageIndex), new Integer(this.currentOffset));
                this.pageIndex = (short)(this.pageIndex + 1);
                return this.buffer;
            }
            // Any byte other than '#' or '$' also ends reading with null.
            break;
        }
        return null;
    }

    // True if a section of the given length lies within the rest of the file
    private boolean fitsRemaining(int length) {
        // Example: size 5000 at position 1000 leaves 4000 bytes, so a length of 4096 is refused;
        // negative lengths, such as a stored length below 9, are refused too.
        return length >= 0 && length <= this.file.getSize() - this.file.getPosition();
    }

    /**
     * Repaints the content area only when dirty; otherwise only paintChrome draws over the
     * existing frame.
     */
    public final void paintContent(Graphics g, int x, int y) {
        if (!dirty) {
            paintChrome(g);
            return;
        }
        // The clip confines the background fill and the image to the content rectangle.
        g.setClip(getX(), getY(), getWidth(), getHeight());

        g.setColor(AppConfig.backgroundColor);
        g.fillRect(getX(), getY(), getWidth(), getHeight());

        if (!this.loaded) {
            // Error state: centered message
            int mw = DotFontRenderer.stringWidth(this.message);
            int mx = getWidth() - mw >> 1;
            int my = getY() + (getHeight() - DotFontRenderer.getFontHeight()) >> 1;
            DotFontRenderer.setSolidColor(16777215);
            DotFontRenderer.drawString(g, this.message, mx, my);
            return;
        }

        if (this.pageImage != null) {
            g.drawImage(this.pageImage, this.imageX, this.imageY, Graphics.TOP | Graphics.LEFT);

            // Page indicator (bottom right)
            String pageLabel;
            if (this.atEnd) {
                pageLabel = "[end]";
            } else {
                // pageIndex is one past the page shown, so page 3 is labelled [3] while pageIndex
                // is 4.
                pageLabel = "[" + (this.pageIndex - 1) + "]";
            }

            // The label is right-aligned at the bottom, just above the footer.
            int textW = DotFontRenderer.stringWidth(pageLabel);
            int fontH = DotFontRenderer.getFontHeight();
            // The renderer's colors are saved and restored so the label's colors do not carry over
            // to later text.
            DotFontRenderer.saveColors();

            if (!AppConfig.colorShade) {
                DotFontRenderer.setColorGradient(AppConfig.fontColor2, AppConfig.fontColor1, fontH);
                DotFontRenderer.drawString(g, pageLabel, getWidth() - textW, getHeight() - fontH - getFooterHeight());
            } else {
                // Shadowed text: first fontColor2, then fontColor1 offset by one pixel
                DotFontRenderer.setSolidColor(AppConfig.fontColor2);
                DotFontRenderer.drawString(g, pageLabel, getWidth() - textW, getHeight() - fontH - getFooterHeight());
                DotFontRenderer.setSolidColor(AppConfig.fontColor1);
                DotFontRenderer.drawString(g, pageLabel, getWidth() - textW - 1, getHeight() - fontH - 1 - getFooterHeight());
            }
            DotFontRenderer.restoreColors();
        }

        // In pan mode, overlay four arrows at the center
        if (!this.manualMode) {
            // The arrows tell the user that the arrow keys now pan the image.
            int cx = getWidth() >> 1;
            int cy = getHeight() >> 1;
            ConfigLoader.drawArrow(g, cx - 3, cy - 10, 1, 2130706432 | AppConfig.fontColor1);      // up
            ConfigLoader.drawArrow(g, cx - 3, cy + 5, 2, 2130706432 | AppConfig.fontColor1);       // down
            ConfigLoader.drawArrow(g, cx - 9, cy - 4, 3, 2130706432 | AppConfig.fontColor1);       // left
            ConfigLoader.drawArrow(g, cx + 6, cy - 4, 4, 2130706432 | AppConfig.fontColor1);       // right
        }

        paintChrome(g);
    }

    /**
     * Closes the book file before the superclass releases the rest.
     */
    public final synchronized void release() {
        if (this.file != null) {
            this.file.close();
        }
        if (this.loaded) {
        }
        super.release();
    }

    public final void onShow() {
    }

    /**
     * In pan mode the image moves up by imageMoveStep. In page mode the next page is read,
     * decoded, scaled when fitScreen is set and centered; at the last page readNextPage returns
     * null and the shown image stays.
     */
    public final void scrollDown() {
        if (!this.manualMode) {
            this.imageY -= AppConfig.imageMoveStep;
            return;
        }
        byte[] data = readNextPage();
        if (data != null) {
            try {
                this.pageImage = Image.createImage(data, 0, data.length);
                if (fitScreen && this.pageImage != null) {
                    this.pageImage = StringUtils.scaleImage(this.pageImage, getWidth(), getHeight());
                }
                this.imageX = getWidth() - this.pageImage.getWidth() >> 1;
                this.imageY = getHeight() - this.pageImage.getHeight() >> 1;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Switches between page mode and pan mode; in pan mode paintContent draws the center arrows.
     */
    public final void select() {
        this.manualMode = !this.manualMode;
        onHide();
    }

    /**
     * In pan mode the image moves right. In page mode, with page n shown and pageIndex n + 1,
     * subtracting 2 gives n - 1, whose recorded offset is sought and read again, which brings
     * pageIndex back to n; showing page 3 (pageIndex 4) seeks page 2 and ends with pageIndex 3.
     */
    public final void previousPage() {
        if (!this.manualMode) {
            this.imageX += AppConfig.imageMoveStep;
            return;
        }
        this.pageIndex = (short)(this.pageIndex - 2);
        if (this.pageIndex > 0) {
            Object offsetObj = this.pageOffsets.get(new Integer(this.pageIndex));
            this.file.seek(((Integer) offsetObj).intValue());
            byte[] data = readNextPage();
            if (data != null) {
                try {
                    this.pageImage = Image.createImage(data, 0, data.length);
                    if (fitScreen && this.pageImage != null) {
                        this.pageImage = StringUtils.scaleImage(this.pageImage, getWidth(), getHeight());
                    }
                    this.imageX = getWidth() - this.pageImage.getWidth() >> 1;
                    this.imageY = getHeight() - this.pageImage.getHeight() >> 1;
                } catch (Exception e) {
                }
            }
        } else {
            // On the first page 2 - 2 is 0, so pageIndex is restored to 2 and the first page stays
            // shown.
            this.pageIndex = 2;
        }
    }

    /**
     * Pages work as in scrollDown, but in pan mode the image moves left.
     */
    public final void nextPage() {
        if (!this.manualMode) {
            this.imageX -= AppConfig.imageMoveStep;
            return;
        }
        byte[] data = readNextPage();
        if (data != null) {
            try {
                this.pageImage = Image.createImage(data, 0, data.length);
                if (fitScreen && this.pageImage != null) {
                    this.pageImage = StringUtils.scaleImage(this.pageImage, getWidth(), getHeight());
                }
                this.imageX = getWidth() - this.pageImage.getWidth() >> 1;
                this.imageY = getHeight() - this.pageImage.getHeight() >> 1;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Goes back a page exactly as previousPage does; in pan mode the image moves down.
     */
    public final void scrollUp() {
        if (!this.manualMode) {
            this.imageY += AppConfig.imageMoveStep;
            return;
        }
        this.pageIndex = (short)(this.pageIndex - 2);
        if (this.pageIndex > 0) {
            Object offsetObj = this.pageOffsets.get(new Integer(this.pageIndex));
            this.file.seek(((Integer) offsetObj).intValue());
            byte[] data = readNextPage();
            if (data != null) {
                try {
                    this.pageImage = Image.createImage(data, 0, data.length);
                    if (fitScreen && this.pageImage != null) {
                        this.pageImage = StringUtils.scaleImage(this.pageImage, getWidth(), getHeight());
                    }
                    this.imageX = getWidth() - this.pageImage.getWidth() >> 1;
                    this.imageY = getHeight() - this.pageImage.getHeight() >> 1;
                } catch (Exception e) {
                }
            }
        } else {
            this.pageIndex = 2;
        }
    }

    /**
     * Turning fit on scales the current image in place and centers it again. Turning it off cannot
     * undo the scaling, so the current page n is read again from its offset: pageIndex n + 1 minus
     * 1 gives n, and readNextPage raises it back to n + 1.
     */
    public final void toggleFitScreen() {
        fitScreen = !fitScreen;
        if (fitScreen) {
            if (fitScreen && this.pageImage != null) {
                this.pageImage = StringUtils.scaleImage(this.pageImage, getWidth(), getHeight());
                this.imageX = getWidth() - this.pageImage.getWidth() >> 1;
                this.imageY = getHeight() - this.pageImage.getHeight() >> 1;
            }
            // A repaint is requested right after scaling.
            AppCore.repaintCanvas();
            return;
        }
        // Toggling off fit: re-read current page
        this.pageIndex = (short)(this.pageIndex - 1);
        if (this.pageIndex > 0) {
            Object offsetObj = this.pageOffsets.get(new Integer(this.pageIndex));
            this.file.seek(((Integer) offsetObj).intValue());
            byte[] data = readNextPage();
            if (data != null) {
                try {
                    this.pageImage = Image.createImage(data, 0, data.length);
                    if (fitScreen && this.pageImage != null) {
                        this.pageImage = StringUtils.scaleImage(this.pageImage, getWidth(), getHeight());
                    }
                    this.imageX = getWidth() - this.pageImage.getWidth() >> 1;
                    this.imageY = getHeight() - this.pageImage.getHeight() >> 1;
                } catch (Exception e) {
                }
            }
        } else {
            this.pageIndex = 2;
        }
    }

    /**
     * Each toggle restarts the countdown at pageScrollDelay ticks.
     */
    public final void toggleAutoPlay() {
        this.autoPlay = !this.autoPlay;
        this.autoPlayCounter = AppConfig.pageScrollDelay;
    }

    /**
     * Menu commands are told apart by their localized labels; a file chosen in the browser arrives
     * with a FileViewForm source.
     */
    public final void onCommand(ActionSource source, MenuCommand cmd, Object[] args) {
        String label = cmd.getLabel();

        if (source instanceof ButtonGroup) {
            if (label.equals(LocalizedStrings.get("Open"))) {
                // The browser popup gets this viewer as its listener and then shows the folder
                // opened last.
                AppCore.canvas.openPopup(FileBrowser.getInstance(null, this));
                FileBrowser.getInstance(null, null).navigateTo(AppConfig.lastOpenDir, (byte) 1);
                return;
            }
            if (label.equals(LocalizedStrings.get("Close"))) {
                // The book file is released before the main menu replaces this screen.
                release();
                AppCore.canvas.setScreen(new MainMenu());
                return;
            }
            if (label.equals(this.extractCommand.getLabel())) {
                // Nothing is extracted before any section has been read into buffer.
                if (this.buffer == null) {
                    return;
                }
                // Detect the image type of the current page and save it next to the book
                int[] imageInfo = new int[3];
                try {
                    // parseHeader fills imageInfo; type 1, 2 or 3 picks .png, .jpg or .gif, and
                    // the other two entries must not be -1.
                    StringUtils.parseHeader(this.buffer, imageInfo);
                    if (imageInfo == null || imageInfo.length != 3 || imageInfo[0] <= 0 || imageInfo[0] > 3 || imageInfo[1] == -1 || imageInfo[2] == -1) {
                        showMessage(LocalizedStrings.get("1.Error:" + imageInfo[0]));
                        return;
                    }

                    // The image goes into the book's folder as stamp_pageIndex plus extension;
                    // with stamp 12345 and page 3 shown (pageIndex 4), a PNG is saved as
                    // folder/12345_4.png.
                    String baseDir = this.fileName.substring(0, this.fileName.lastIndexOf('/'));
                    String imageFilename = null;
                    switch (imageInfo[0]) {
                        case 1:
                            imageFilename = baseDir + "/" + fileStamp + "_" + this.pageIndex + ".png";
                            break;
                        case 2:
                            imageFilename = baseDir + "/" + fileStamp + "_" + this.pageIndex + ".jpg";
                            break;
                        case 3:
                            imageFilename = baseDir + "/" + fileStamp + "_" + this.pageIndex + ".gif";
                            break;
                    }

                    FileAccessor saveAccessor = new FileAccessor(imageFilename, true);
                    boolean proceed = true;
                    // An existing file is written without being created; if creation fails, the
                    // accessor is closed and nothing is written.
                    if (!saveAccessor.exists()) {
                        proceed = saveAccessor.create();
                    }
                    if (proceed) {
                        OutputStream out = saveAccessor.openOutputStream();
                        out.write(this.buffer);
                        out.close();
                        saveAccessor.close();
                        showMessage(LocalizedStrings.get("Extract") + imageFilename);
                        return;
                    }
                    saveAccessor.close();
                    return;
                } catch (Exception e) {
                    // Any failure while parsing or writing is reported with its exception text.
                    showMessage(new StringBuffer().append(1050).append(':').append(e.toString()).toString());
                    return;
                }
            }
            if (label.equals(this.fitCommand.getLabel())) {
                toggleFitScreen();
                return;
            }
        } else if (source instanceof FileViewForm) {
            // the sibling file chosen with the Delete key opens in the reader of its type
            FileBrowser.getInstance(null, null).openFile((byte) 0, (String) args[0], this.fileList);
        }
    }

    // Frame tick: advances pages while auto-play is on
    public final boolean animate() {
        boolean base = super.animate();
        if (this.autoPlay) {
            // One decrement per tick: with pageScrollDelay 30, a page advances every 30 ticks. In
            // pan mode nextPage shifts the image left instead.
            this.autoPlayCounter--;
            if (this.autoPlayCounter <= 0) {
                this.autoPlayCounter = AppConfig.pageScrollDelay;
                nextPage();
            }
        }
        return base;
    }

    // Stores the section ids from tags 0x81-0x84; other known tags are ignored
    private void parseTag(int tag, byte[] data) {
        switch (tag) {
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
            case 0x08:
            case 0x09:
            case 0x0A:
            case 0x0B:
            case 0x0E:
            case 0x0F:
                break;
            case 0x81:
                this.markerA = (((data[3] & 0xFF) << 24) | ((data[2] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[0] & 0xFF));
                break;
            case 0x82:
                // Tag 0x82 takes its id from data bytes 1 to 4, one byte later than the other
                // three marker tags.
                this.markerB = (((data[4] & 0xFF) << 24) | ((data[3] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[1] & 0xFF));
                break;
            case 0x83:
                this.markerC = (((data[3] & 0xFF) << 24) | ((data[2] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[0] & 0xFF));
                break;
            case 0x84:
                this.markerD = (((data[3] & 0xFF) << 24) | ((data[2] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[0] & 0xFF));
                break;
        }
    }
}
