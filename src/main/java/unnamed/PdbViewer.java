/*
 * Reads a PDB e-book whose header marks it as text. It decodes one record at a time into a byte
 * buffer that is wrapped into lines and painted. open() checks the header, builds the record table
 * and restores the bookmarked text offset. loadCurrentPage, loadNextRecord and loadPreviousRecord
 * move between records, while cursor, position, pageIndex and the carried-over buffer keep the
 * screen aligned to absolute offsets in the decoded text. The scroll and page methods move the
 * cursor through the lines and cross into a neighbouring record when the screen would run out.
 * onHide has to run before text is loaded because it sets pageCount, which the paging checks use.
 */
package unnamed;

import com.veltenia.anyview.Anyview;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * 阅读pdb文件用的类
 */
public final class PdbViewer extends AppState {

    /**
     * Set by the upward paths so that loadCurrentPage puts the cursor on the last screenful of the
     * newly loaded record instead of at its top.
     */
    private boolean backward = false;
    private FileHeader dbHeader = null;
    private PageInfo pageInfo = null;

    /**
     * Entry i describes record i+1; record 0 holds the compression info and is read separately.
     */
    private RecordEntry[] recordEntries = new RecordEntry[0];

    /**
     * Absolute decoded-text offset of content[0]; it is passed to the wrapper so that line starts
     * are absolute offsets.
     */
    private int textOffset = 0;

    /**
     * Progress in hundredths of a percent, e.g. 3750 means 37.50%.
     */
    private int progressPercent = 0;
    private int pageIndex = 0;
    /**
     * Distance in pixels between line tops: the font line height plus AppConfig.linePadding, set
     * in onHide.
     */
    private int rowHeight = 0;

    private int position = 0;           // text offset of the first line shown
    /**
     * atFirstPage and atLastPage decide whether paging past the ends loads a neighbouring record
     * or stops.
     */
    private boolean atFirstPage = false;
    private boolean atLastPage = false;
    private int maxLineLength = 0;

    public PdbViewer(ItemCache itemCache, String filePath, byte bookType) {

        super(itemCache, filePath, bookType);


        ButtonAction[] options = {
            new ButtonAction(LocalizedStrings.get("Open")), new ButtonAction(
            LocalizedStrings.get("bgImage"), new ButtonAction[]{
                MainMenu.enableCommand, MainMenu.disableCommand})
            , new ButtonAction(LocalizedStrings.get("Close")),

        };

        ButtonGroup cmdGroup = new ButtonGroup(this, options);
        setMenu(cmdGroup);

        int lastPosition = filePath.lastIndexOf('/');
        setTitle(filePath.substring(lastPosition + 1));
        setIcon(FileBrowser.pdbIcon);

        // onHide computes viewHeight and pageCount before open(), which compares cursor +
        // pageCount with the number of wrapped lines.
        onHide();

        open(filePath, bookType);


    }

    public synchronized void open(String filePath, byte bookType) {

        super.open(filePath, bookType);

        int lastPosition = filePath.lastIndexOf('/');
        setTitle(filePath.substring(lastPosition + 1));

        if (AppState.coverImage == null) {
            loadCoverImage();
        }

        // 字体未加载时重新应用字体
        if (!BitmapFont.isCustomFontLoaded() || !DotFontRenderer.isDotFontLoaded()) {
            Anyview.applyFont();
            // Applying the font can change the line height, so the rows per screen are recomputed.
            onHide();
        }

        BookInfo bookInfo = BookmarkStore.getInstance().find(filePath);
        this.file = new FileAccessor(filePath);

        // Files under 1024 bytes are rejected before any header parsing.
        if (file.getSize() < 1024) {
            loaded = false;
            message = LocalizedStrings.get("incorrect .pdb file");
            return;
        }

        // The header is the first 78 bytes; a short read leaves dbHeader null, and the next check
        // then fails.
        this.content = this.file.readBytes(78);
        if (this.content != null && this.content.length == 78) {
            dbHeader = new FileHeader(this.content);
        }

        // At least two records are needed: the info record and one text record.
        if (dbHeader == null || dbHeader.recordCount < 2) {
            loaded = false;
            message = LocalizedStrings.get("incorrect .pdb file");
            return;
        }

        // Only type TEXt with creator REAd and an attributes value that is a multiple of 8 is
        // accepted; the error message shows the type/creator pair that was found.
        if (dbHeader.attributes % 8 != 0 || !dbHeader.type.equals("TEXt") || !dbHeader.creator.equals("REAd")) {
            loaded = false;
            message = LocalizedStrings.format(
                    "can't open %1 format file!", new String[]{dbHeader.type + "/" + dbHeader.creator});
            return;
        }

        pageInfo = new PageInfo();
        byte[] bytes = null;
        // Read record list
        bytes = file.readBytes(4);
        // The first 8-byte list entry belongs to record 0: its data offset goes into
        // pageInfo.offset and its other 4 bytes are skipped.
        pageInfo.offset = StringUtils.bytesToInt(bytes);
        file.readBytes(4);

        recordEntries = new RecordEntry[dbHeader.recordCount - 1];

        for (int i = 0; i < recordEntries.length; i++) {

            bytes = file.readBytes(8);
            recordEntries[i] = new RecordEntry(bytes);
        }
        // A record's length is the gap to the next record's offset, clamped to 0 if the offsets go
        // backwards; the last record runs to the end of the file. Example: offsets 1000 and 5096
        // in a 9000-byte file give 4096 and 3904.
        for (int i = 0; i < recordEntries.length - 1; i++) {

            int len = recordEntries[i + 1].offset - recordEntries[i].offset;
            recordEntries[i].length = len < 0 ? 0 : len;
        }

        int lastLength = (int) file.getSize() - recordEntries[recordEntries.length - 1].offset;
        recordEntries[recordEntries.length - 1].length = lastLength < 0 ? 0 : lastLength;


        // Read compression information
        file.seek(pageInfo.offset);
        bytes = file.readBytes(16);
        if (bytes == null || bytes.length < 16) {
            loaded = false;
            message = LocalizedStrings.get("incorrect .pdb file");
            return;
        }
        // Big-endian 16-bit values taken from bytes 0–1 (compression) and 10–11 (decoded size per
        // record) of record 0; masking with 0xFF stops negative bytes from sign-extending.
        // Example: 0x10, 0x00 gives 4096.
        pageInfo.compression = (short) (((((int) bytes[0]) & 0x00FF) << 8) | ((int) bytes[1]) & 0x00FF);
        pageInfo.recordSize = (short) (((((int) bytes[10]) & 0x00FF) << 8) | ((int) bytes[11]) & 0x00FF);
        // recordSize is used as a divisor below, so a zero or negative value is rejected; a value
        // of 0x8000 or above turns negative when stored in a short.
        if (pageInfo.recordSize <= 0) {
            loaded = false;
            message = LocalizedStrings.get("incorrect .pdb file");
            return;
        }


        if (bookInfo != null) {

            position = bookInfo.getLastPage();
            // positions count decoded text bytes, which a compressed file has more of than its size
            position = position >= recordEntries.length * pageInfo.recordSize ? 0 : position;
        }

        // The record that holds the saved offset: position 10000 with recordSize 4096 gives
        // pageIndex 2.
        pageIndex = position / pageInfo.recordSize;
        if (pageIndex < 0 || pageIndex >= recordEntries.length) {
            position = 0;
            pageIndex = 0;
        }
        atFirstPage = pageIndex == 0;

        // When opening past the first record, the previous record is decoded only to check its
        // last byte. The flag flips on each byte above 127 and resets on ASCII, so it ends true
        // only when an odd run of high bytes closes the record. That final byte is then carried in
        // buffer to the front of the current page.
        if (pageIndex > 0) {
            textOffset = pageIndex * pageInfo.recordSize;
            file.seek(recordEntries[pageIndex - 1].offset);
            decodePage(file.readBytes(recordEntries[pageIndex - 1].length));

            // 当出现任意一个中文跨越两页的时候，可以保证
            // 肯定出现在此页尾部，此处就是要处理这种情况
            boolean splitCharacter = false;
            int c = 0;
            for (int i = 0; i < this.content.length; i++) {
                c = this.content[i] & 0xFF;
                if (c > 127) {
                    splitCharacter = !splitCharacter;
                } else {
                    splitCharacter = false;
                }
            }
            if (splitCharacter) {
                buffer = new byte[1];
                buffer[0] = this.content[this.content.length - 1];
            }

        }


        loadCurrentPage();


        // Puts the cursor on the first line starting at or after the bookmark. If less than a
        // screenful follows, the text from that line on is carried into the next record so the
        // screen can be filled.
        if (bookInfo != null) {

            // Determine offset based on first line of page.  Discard previous lines, set location properly
            cursor = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].start < position) {
                    cursor++;
                } else {
                    break;
                }
            }

            if (cursor + pageCount > lines.length - 1) {
                position = lines[cursor].start;
                loadNextRecord();
            }
        }

    }

    @Override
    public void release() {
        if (file != null) {
            file.close();
        }

        // The bookmark is saved only for a file that opened correctly.
        if (loaded) {
            saveBookmark();
        }

        super.release();
    }

    /**
     * line index should be ALSO set
     */
    private synchronized void loadCurrentPage() {
        // Callers set pageIndex, position, buffer and backward first; this decodes
        // recordEntries[pageIndex] with any carried bytes in front, wraps it into lines and places
        // the cursor.
        atFirstPage = false;
        atLastPage = pageIndex == recordEntries.length - 1;
        textOffset = pageIndex * pageInfo.recordSize;
        file.seek(recordEntries[pageIndex].offset);
        decodePage(file.readBytes(recordEntries[pageIndex].length));

        // decodePage has already put the carried-over bytes in front of the page
        if (buffer != null && buffer.length > 0) {
            // Keeps line starts absolute: with recordSize 4096, pageIndex 3 and 300 carried bytes,
            // content starts at 12288 - 300 = 11988.
            textOffset -= buffer.length;
        }

        // Page sizing by line wrapping
        lines = TextWrapper.wrapBytes(textOffset, content, textWidth, BitmapFont.getHalfWidth(), AppState.getBodyFont());

        // If backward page turn, place index at end
        if (!backward) {
            // Line index sync after wrap
            cursor = 0;
            // A forward load shows the first line that starts at or after position.
            while (cursor < lines.length) {
                if (lines[cursor].start < position) {
                    cursor++;
                } else {
                    break;
                }
            }
        } else {
            // Line index sync after wrap
            cursor = lines.length - 1 - pageCount;
            // A backward load shows the last screenful; for a record shorter than one screen the
            // index would be negative, so it is clamped to 0.
            cursor = cursor < 0 ? 0 : cursor;
        }


        AppConfig.runGcIfEnabled();
    }

    /**
     * Turns the absolute position into an index into content and copies everything from there to
     * the end into buffer. The next record is then decoded with that text in front and shown from
     * cursor 0.
     */
    private void loadNextRecord() {
        int index = position - lines[0].start;

        int size = content.length - index;
        buffer = new byte[size];
        System.arraycopy(content, index, buffer, 0, size);

        // On the last record the tail is copied but no record is loaded, so the current lines stay
        // on screen.
        if (pageIndex < recordEntries.length - 1) {
            pageIndex++;
            atLastPage = pageIndex == recordEntries.length - 1;

            loadCurrentPage();
            atFirstPage = pageIndex == 0;
            cursor = 0;

        }

    }

    /**
     * Steps back one record and loads it alone: buffer is emptied and position is set to the
     * record's first decoded byte. Below the first record it only clamps and sets atFirstPage.
     */
    private synchronized void loadPreviousRecord() {

        pageIndex--;
        if (pageIndex < 0) {
            atFirstPage = true;
            pageIndex = 0;
            cursor = 0;
            return;
        }

        position = (pageIndex) * pageInfo.recordSize;
        buffer = new byte[0];
        loadCurrentPage();
    }

    /**
     * Progress counts records, not bytes: the record index plus one over the record count.
     * Example: pageIndex 2 of 8 records gives 10000*3/8 = 3750, returned as {37, 50}.
     */
    public int[] getProgress() {
        if (recordEntries == null || recordEntries.length <= 0) {
            return super.getProgress();
        }

        if (pageIndex <= recordEntries.length - 1 && pageIndex >= 0) {
            progressPercent = (int) (10000l * ((long) (pageIndex + 1)) / (long) recordEntries.length);
            int percent = progressPercent / 100;
            int hundredths = progressPercent % 100;
            return new int[]{percent, hundredths};
        } else {
            return super.getProgress();
        }

    }

    public synchronized void paintContent(Graphics graphics, int x, int y) {
        // When nothing has changed, only paintChrome runs.
        if (!dirty) {
            paintChrome(graphics);
            return;
        }

        DotFontRenderer.setFont(AppState.getBodyFont());

        graphics.setColor(AppConfig.backgroundColor);
        // The background fill starts below the title bar, shifted by y, and is stretched to the
        // canvas bottom when the content is shorter than the screen.
        int currentScreenY = getY() + getTitleBarHeight() - y;
        currentScreenY = currentScreenY < 0 ? 0 : currentScreenY;

        int bottomheight = contentHeight - currentScreenY;

        bottomheight = bottomheight > AppCore.canvas.getLogicalHeight() ? AppCore.canvas.getLogicalHeight() : bottomheight;
        if (currentScreenY + bottomheight < AppCore.canvas.getLogicalHeight()) {
            // 底色固定
            bottomheight = AppCore.canvas.getLogicalHeight() - currentScreenY;
        }

        graphics.fillRect(getX() - x, currentScreenY, getWidth(), bottomheight);

        // If unable to load, report error code and return
        if (!loaded) {
            // The error message is centred; >> 1 halves the free width and height.
            int px = (getWidth() - BitmapFont.measureWidth(message)) >> 1;
            int py = (getHeight() - BitmapFont.getLineHeight()) >> 1;


            BitmapFont.setColor(AppConfig.fontColor1);
            BitmapFont.drawText(graphics, message, px, py);

            paintChrome(graphics);

            return;
        }

        int lineNo = 0;// 行编号
        // Paint the text lines
        int currentY = getTitleBarHeight();// 当前行Y值

        int i = cursor;// 从当前行开始绘制
        // A line's bytes are found by subtracting the first line's start, because line starts are
        // absolute offsets.
        int lineStartOffset = lines[0].start;

        if (AppConfig.showUnderline) {
            if (AppConfig.underlineDot) {
                graphics.setStrokeStyle(Graphics.DOTTED);
            } else {
                graphics.setStrokeStyle(Graphics.SOLID);
            }
            graphics.setColor(AppConfig.underlineColor);

        }

        // 背景定位点在左上角，而不是左下角。
        if (AppState.coverImage != null) {
            int w = AppState.coverImage.getWidth();
            int h = AppState.coverImage.getHeight();
            switch (AppConfig.rotateScreen) {
                case 0:
                    graphics.drawImage(AppState.coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:// 顺时针
                    graphics.drawRegion(AppState.coverImage, 0, 0, w, h, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);;
                    break;
                case 2:// 顺时针
                    graphics.drawRegion(AppState.coverImage, 0, 0, w, h, Sprite.TRANS_ROT180, 0, 0, Graphics.TOP | Graphics.LEFT);;
                    break;
                case 3:// 逆时针
                    graphics.drawRegion(AppState.coverImage, 0, 0, w, h, Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);;
                    break;
            }
        }
        if (cursor < lines.length && lines[cursor].length > maxLineLength) {
            maxLineLength = lines[cursor].length;
        }

        TextLine line;
        byte[] linebuff;
        while (i < lines.length) {
            line = lines[i];
            linebuff = new byte[line.length];
            System.arraycopy(this.content, line.start - lineStartOffset, linebuff, 0, line.length);

            // Without colorShade each line takes the next colour of the gradient built in onHide.
            // With it, the text is drawn in fontColor1 over a fontColor2 copy shifted one pixel
            // right and down.
            if (!AppConfig.colorShade) {
                BitmapFont.setColor(colorSteps[lineNo % colorSteps.length]);
                BitmapFont.drawBytes(graphics, linebuff, leftMargin, currentY);
            } else {
                // 渲染加粗
                BitmapFont.setColor(AppConfig.fontColor2);
                BitmapFont.drawBytes(graphics, linebuff, leftMargin + 1, currentY + 1);

                BitmapFont.setColor(AppConfig.fontColor1);
                BitmapFont.drawBytes(graphics, linebuff, leftMargin, currentY);
            }
            // 字行之间的距离
            currentY += rowHeight;

            if (AppConfig.showUnderline) {
                graphics.drawLine(leftMargin, currentY - AppConfig.linePadding + 1, textWidth, currentY - AppConfig.linePadding + 1);
            }

            lineNo++;
            i++;

            if (currentY > viewHeight + getTitleBarHeight()) {
                break;// Bottom of the page is reached
            }
        }


        int scrollProgress = this.getProgress()[0];
        if (lines == null || lines.length <= 0) {
            return;
        } else if (cursor >= lines.length || cursor < 0) {
            setMessage(LocalizedStrings.get("Exception"));
            return;// Index overrun
        }


        // Paint the progress indicator
        graphics.setColor(AppConfig.indicatorColor);
        // Indicator 1 draws across the top of the text area, 2 across its bottom, 3 down the left
        // edge and 4 down the right edge, each scaled by the whole-percent progress. For example,
        // width 240 at 50% draws to x = 239*50/100 = 119. Any other value draws nothing.
        switch (AppConfig.indicator) {
            case 1:
                graphics.setStrokeStyle(Graphics.SOLID);
                graphics.drawLine(0, getTitleBarHeight(), (getWidth() - 1) * scrollProgress / 100, getTitleBarHeight());
                break;
            case 2:
                graphics.setStrokeStyle(Graphics.SOLID);
                graphics.drawLine(0, getTitleBarHeight() + viewHeight - 1, (getWidth() - 1) * scrollProgress / 100, getTitleBarHeight() + viewHeight - 1);
                break;
            case 3:
                graphics.setStrokeStyle(Graphics.SOLID);
                graphics.drawLine(0, getTitleBarHeight(), 0, getTitleBarHeight() + viewHeight * scrollProgress / 100);
                break;
            case 4:
                graphics.setStrokeStyle(Graphics.SOLID);
                graphics.drawLine(getWidth() - 1, getTitleBarHeight(), getWidth() - 1, getTitleBarHeight() + viewHeight * scrollProgress / 100);
                break;
        }


        paintChrome(graphics);
    }

    /**
     * Moves down one line. When a full screen below the new top no longer fits in the wrapped
     * lines, the text from that line on is carried into the next record; on the last record the
     * step is undone.
     */
    public void scrollDown() {
        if (lines == null) {
            return;
        }

        cursor++;
        if (cursor + pageCount > lines.length - 1) {
            // See if requested line will put us past the end
            if (atLastPage) {
                cursor--;
                return;
            }
            backward = false;
            position = lines[cursor].start;
            loadNextRecord();
        }
    }

    public void select() {
        // The title bar and footer are toggled together, and onHide recomputes how many rows fit.
        hasTitleBar = !hasTitleBar;
        hasFooter = hasTitleBar;
        onHide();
    }

    /**
     * Moves up one screen. Going above the first line loads the previous record in backward mode,
     * which shows its last screenful; on the first record the cursor stops at 0.
     */
    public void previousPage() {
        if (lines == null) {
            return;
        }

        cursor -= pageCount;

        if (cursor < 0) {
            // See if requested line will put us before the start
            if (atFirstPage) {
                cursor = 0;
                return;
            }
            backward = true;
            loadPreviousRecord();
        }
    }

    /**
     * Moves down one screen. On the last record a partial final screen is allowed, and the move is
     * undone only when the new top line would not exist.
     */
    public void nextPage() {
        if (lines == null) {
            return;
        }

        cursor += pageCount;
        if (cursor + pageCount > lines.length - 1) {
            // See if requested line will put us past the end
            if (atLastPage) {
                if (cursor > lines.length - 1) {
                    cursor -= pageCount;
                    return;
                }
            } else {
                backward = false;
                position = lines[cursor].start;
                loadNextRecord();
            }
        }
    }

    public void scrollUp() {
        if (lines == null) {
            return;
        }

        cursor--;
        if (cursor < 0) {
            // See if requested line will put us before the start
            if (atFirstPage) {
                cursor = 0;
                return;
            }
            backward = true;
            loadPreviousRecord();
        }
    }

    public void onShow() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Each colour is inverted by subtracting it from 0xFFFFFF, so 0x202020 becomes 0xDFDFDF and a
     * second call restores it. The gradient is then rebuilt from the new font colours.
     */
    public void onOptions() {
        AppConfig.fontColor1 = 0x00FFFFFF - AppConfig.fontColor1;
        AppConfig.fontColor2 = 0x00FFFFFF - AppConfig.fontColor2;
        AppConfig.backgroundColor = 0x00FFFFFF - AppConfig.backgroundColor;
        AppConfig.underlineColor = 0x00FFFFFF - AppConfig.underlineColor;
        AppConfig.indicatorColor = 0x00FFFFFF - AppConfig.indicatorColor;
        colorSteps = AppState.colorGradient(AppConfig.fontColor1, AppConfig.fontColor2, pageCount);
    }

    /**
     * Saves the absolute decoded offset of the top line on screen, which open() reads back as
     * position. A new entry is sized as the record count times recordSize.
     */
    public void saveBookmark() {
        if (!loaded || file == null) {
            return;
        }

        BookInfo bookInfo = BookmarkStore.getInstance().find(fileName);
        if (bookInfo == null) {
            bookInfo = new BookInfo(fileName, recordEntries.length * pageInfo.recordSize, fileType);
        }
        try {
            bookInfo.setLastPage(lines[cursor].start);
            BookmarkStore.getInstance().save(bookInfo);
        } catch (Exception e) {
            showMessage("1031:" + e.toString());
        }

    }

    /**
     * Example: viewHeight 280, line height 16 and padding 4 give rowHeight 20 and pageCount
     * (280-16)/20+1 = 14. When a line is reserved on page turns it becomes 13, and never less than
     * 1.
     */
    public void onHide() {
        setWidth(AppCore.canvas.getLogicalWidth());
        setHeight(AppCore.canvas.getLogicalHeight());

        viewHeight = getHeight() - getFooterHeight() - getTitleBarHeight();
        this.rowHeight = BitmapFont.getLineHeight() + AppConfig.linePadding;

        pageCount = (viewHeight - BitmapFont.getLineHeight()) / rowHeight + 1;

        if (AppConfig.reserveLineWhenTurnPage) {
            pageCount--;
            pageCount = (pageCount <= 0) ? 1 : pageCount;
        }

        colorSteps = AppState.colorGradient(AppConfig.fontColor1, AppConfig.fontColor2, pageCount);
    }

    /**
     * Event handler for the command button group
     */
    public void onCommand(ActionSource source, MenuCommand action, Object[] param) {
        String label = action.getLabel();

        if (source instanceof ButtonGroup) {

            // Opens the file browser as a popup and points it at the last opened folder.
            if (label.equals(LocalizedStrings.get("Open"))) {
                // Open command
                AppCore ui = FileBrowser.getInstance((DisplayHost) null, (AppCore) this);
                AppCore.canvas.openPopup(ui);
                ui = FileBrowser.getInstance((DisplayHost) null, (AppCore) null);
                FileBrowser browser = (FileBrowser) ui;
                browser.navigateTo(AppConfig.lastOpenDir, (byte) 1);
            } else if (label.equals(LocalizedStrings.get("Close"))) {
                // Close command
                release();
                // release() closes the file and saves the bookmark before the main menu replaces
                // this screen.
                AppCore.canvas.setScreen(new MainMenu());
            } else if (label.equals(MainMenu.enableCommand.getLabel())) {
                AppConfig.enableBackground = 1;
                loadCoverImage();
            } else if (label.equals(MainMenu.disableCommand.getLabel())) {
                AppConfig.enableBackground = 0;

                AppState.coverImage = null;
                AppConfig.runGcIfEnabled();

            }
        } else if (source instanceof FileViewForm) {
            // the sibling file chosen with the Delete key opens in the reader of its type
            FileBrowser.getInstance(null, null).openFile((byte) 0, (String) param[0], fileList);
        }
    }

    /**
     * Builds content from one record's bytes, with any carried bytes in buffer placed first;
     * content is sized recordSize plus the carried length. An uncompressed record contributes at
     * most recordSize bytes.
     */
    private void decodePage(byte[] buf) {

        if (buf == null) {
            buf = new byte[0];
        }

        if (pageInfo.compression != 2) {
            // Uncompressed record
            int copyLength = Math.min(buf.length, pageInfo.recordSize);
            if (buffer != null && buffer.length > 0) {
                content = new byte[pageInfo.recordSize + buffer.length];
                System.arraycopy(buffer, 0, content, 0, buffer.length);
                System.arraycopy(buf, 0, content, buffer.length, copyLength);
            } else {
                content = new byte[pageInfo.recordSize];
                System.arraycopy(buf, 0, content, 0, copyLength);
            }
            return;
        }

        int inputPointer = 0; // input pointer
        int outputPointer = 0;  // output pointer
        int decodeBytes = 0;

        int currentByte = 0;
        int tempPointer = 0;
        // Decode the compressed page data
        if (buffer != null && buffer.length > 0) {
            content = new byte[pageInfo.recordSize + buffer.length];
            System.arraycopy(buffer, 0, content, 0, buffer.length);
            outputPointer = buffer.length;
        } else {
            content = new byte[pageInfo.recordSize];
        }

        // Byte codes: 1–8 copy that many following bytes; 0 and 9–0x7F are literal bytes; 0xC0 and
        // above emit a space and then the byte with its top bit cleared; 0x80–0xBF start a
        // two-byte back reference. Decoding stops at the first code that would read past the input
        // or write past content.
        while (inputPointer < buf.length) {
            currentByte = buf[inputPointer++] & 0x00FF;
            // Determine function
            if (currentByte > 0 && currentByte < 0x9) {
                decodeBytes = currentByte;
                if (inputPointer + decodeBytes > buf.length || outputPointer + decodeBytes > content.length) {
                    break;
                }
                // Copy the next 1-8 bytes directly
                System.arraycopy(buf, inputPointer, content, outputPointer, decodeBytes);
                outputPointer += decodeBytes;
                inputPointer += decodeBytes;
            } else if (currentByte <= 0x7F) {
                if (outputPointer >= content.length) {
                    break;
                }
                // Copy next one byte directly
                content[outputPointer++] = (byte) currentByte;
            } else if (currentByte >= 0xC0) {
                if (outputPointer + 2 > content.length) {
                    break;
                }
                // Append a space plus the byte
                content[outputPointer++] = (byte) 0x20;
                // Example: 0xE5 gives a space followed by 0x65.
                content[outputPointer++] = (byte) (currentByte ^ 0x80);
            } else {
                // Process the compound bytes
                if (inputPointer >= buf.length) {
                    break;
                }
                // Read the next byte
                tempPointer = (currentByte << 8) | (buf[inputPointer++] & 0x00FF);
                // Compile the count and offsets
                decodeBytes = (tempPointer & 0x0007) + 3;
                tempPointer = (tempPointer & 0x3FFF) >>> 0x3;
                // Move backwards and copy bytes
                tempPointer = outputPointer - tempPointer;
                if (tempPointer < 0 || outputPointer + decodeBytes > content.length) {
                    break;
                }
                // Copying byte by byte lets a reference overlap its own output, repeating a short
                // pattern when the distance is smaller than the length. Because output starts
                // after the carried bytes, a reference can reach into them.
                for (int i = 0; i < decodeBytes; i++) {
                    content[outputPointer++] = content[tempPointer + i];
                }
            }
        }
    }
}
