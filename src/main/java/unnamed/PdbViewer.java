package unnamed;

import com.veltenia.anyview.Anyview;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * 阅读pdb文件用的类
 */
public final class PdbViewer extends AppState {

    private boolean backward = false;
    private FileHeader dbHeader = null;
    private PageInfo pageInfo = null;

    private RecordEntry[] recordEntries = new RecordEntry[0];

    private int textOffset = 0;

    private int progressPercent = 0;
    private int pageIndex = 0;
    private int rowHeight = 0;

    public PdbViewer(ItemCache itemCache, String filePath, byte bookType) {

        super(itemCache, filePath, bookType);


        ButtonAction[] options = {
            new ButtonAction(LocalizedStrings.get("Open")), new ButtonAction(
            LocalizedStrings.get("bgImage"), new ButtonAction[]{
                MainMenu.imageOn, MainMenu.imageOff})
            , new ButtonAction(LocalizedStrings.get("Close")),

        };

        ButtonGroup cmdGroup = new ButtonGroup(this, options);
        setCommandListener(cmdGroup);

        int lastPosition = filePath.lastIndexOf('/');
        setTitle(filePath.substring(lastPosition + 1));
        setIcon(FileBrowser.pdbIcon);

        updateLayout();

        open(filePath, bookType);


    }

    public synchronized void open(String filePath, byte bookType) {

        super.open(filePath, bookType);

        int lastPosition = filePath.lastIndexOf('/');
        setTitle(filePath.substring(lastPosition + 1));

        if (AppState.bgImage == null) {
            loadBgImage();
        }

        // 字体未加载时重新应用字体
        if (!BitmapFont.isCustomFontLoaded() || !DotFontRenderer.isDotFontLoaded()) {
            Anyview.applyFont();
            updateLayout();
        }

        BookInfo _bookInfo = BookmarkStore.getInstance().find(filePath);
        this.file = new FileAccessor(filePath);

        if (file.getSize() < 1024) {
            loaded = false;
            errorMessage = LocalizedStrings.get("incorrect .pdb file");
            return;
        }

        this.pageData = this.file.readBytes(78);
        if (this.pageData != null && this.pageData.length == 78) {
            dbHeader = new FileHeader(this.pageData);
        }

        if (dbHeader == null || dbHeader.trackCount < 2) {
            loaded = false;
            errorMessage = LocalizedStrings.get("incorrect .pdb file");
            return;
        }

        if (dbHeader.headerType % 8 != 0 || !dbHeader.codecId.equals("TEXt") || !dbHeader.brandId.equals("REAd")) {
            loaded = false;
            errorMessage = LocalizedStrings.format(
                    "can't open % format file!", new String[]{dbHeader.codecId + "/" + dbHeader.brandId});
            return;
        }

        pageInfo = new PageInfo();
        byte[] b = null;
        // Read record list
        b = file.readBytes(4);
        pageInfo.offset = StringUtils.bytesToInt(b);
        file.readBytes(4);

        recordEntries = new RecordEntry[dbHeader.trackCount - 1];

        for (int i = 0; i < recordEntries.length; i++) {

            b = file.readBytes(8);
            recordEntries[i] = new RecordEntry(b);
        }
        for (int i = 0; i < recordEntries.length - 1; i++) {

            int len = recordEntries[i + 1].offset - recordEntries[i].offset;
            recordEntries[i].length = len < 0 ? 0 : len;
        }

        int lastLength = (int) file.getSize() - recordEntries[recordEntries.length - 1].offset;
        recordEntries[recordEntries.length - 1].length = lastLength < 0 ? 0 : lastLength;


        // Read compression information
        file.seek(pageInfo.offset);
        b = file.readBytes(16);
        if (b == null || b.length < 16) {
            loaded = false;
            errorMessage = LocalizedStrings.get("incorrect .pdb file");
            return;
        }
        pageInfo.recordCount = (short) (((((int) b[0]) & 0x00FF) << 8) | ((int) b[1]) & 0x00FF);
        pageInfo.recordSize = (short) (((((int) b[10]) & 0x00FF) << 8) | ((int) b[11]) & 0x00FF);
        if (pageInfo.recordSize <= 0) {
            loaded = false;
            errorMessage = LocalizedStrings.get("incorrect .pdb file");
            return;
        }


        if (_bookInfo != null) {

            position = _bookInfo.getPosition();
            position = position >= file.getSize() ? 0 : position;
        }

        pageIndex = position / pageInfo.recordSize;
        if (pageIndex < 0 || pageIndex >= recordEntries.length) {
            position = 0;
            pageIndex = 0;
        }
        atFirstPage = pageIndex == 0;

        if (pageIndex > 0) {
            textOffset = pageIndex * pageInfo.recordSize;
            file.seek(recordEntries[pageIndex - 1].offset);
            decodePage(file.readBytes(recordEntries[pageIndex - 1].length));

            // 当出现任意一个中文跨越两页的时候，可以保证
            // 肯定出现在此页尾部，此处就是要处理这种情况
            boolean hasChineseTab = false;
            int c = 0;
            for (int i = 0; i < this.pageData.length; i++) {
                c = this.pageData[i] & 0xFF;
                if (c > 127) {
                    hasChineseTab = !hasChineseTab;
                } else {
                    hasChineseTab = false;
                }
            }
            if (hasChineseTab) {
                carryOver = new byte[1];
                carryOver[0] = this.pageData[this.pageData.length - 1];
            }

        }


        loadCurrentPage();


        if (_bookInfo != null) {

            // Determine offset based on first line of page.  Discard previous lines, set location properly
            lineIndex = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].offset < position) {
                    lineIndex++;
                } else {
                    break;
                }
            }

            if (lineIndex + linesPerPage > lines.length - 1) {
                position = lines[lineIndex].offset;
                nextPage();
            }
        }

    }

    @Override
    public void close() {
        if (file != null) {
            file.close2();
        }

        if (loaded) {
            saveBookmark();
        }

        super.close();
    }

    /**
     * line index should be ALSO set
     */
    private synchronized void loadCurrentPage() {
        atFirstPage = false;
        textOffset = pageIndex * pageInfo.recordSize;
        file.seek(recordEntries[pageIndex].offset);
        decodePage(file.readBytes(recordEntries[pageIndex].length));

        if (carryOver != null && carryOver.length > 0) {
            textOffset -= carryOver.length;
            byte[] temp = new byte[pageData.length + carryOver.length];
            System.arraycopy(carryOver, 0, temp, 0, carryOver.length);
            System.arraycopy(pageData, 0, temp, carryOver.length, pageData.length);
            pageData = new byte[temp.length];
            System.arraycopy(temp, 0, pageData, 0, temp.length);
        }

        // Page sizing by line wrapping
        lines = TextWrapper.wrapBytes(textOffset, pageData, marginRight, BitmapFont.getHalfWidth(), AppState.getFont());

        // If backward page turn, place index at end
        if (!backward) {
            // Line index sync after wrap
            lineIndex = 0;
            while (lineIndex < lines.length) {
                if (lines[lineIndex].offset < position) {
                    lineIndex++;
                } else {
                    break;
                }
            }
        } else {
            // Line index sync after wrap
            lineIndex = lines.length - 1 - linesPerPage;
            lineIndex = lineIndex < 0 ? 0 : lineIndex;
        }


        AppConfig.runGcIfEnabled();
    }

    private void nextPage() {
        int index = position - lines[0].offset;

        int size = pageData.length - index;
        carryOver = new byte[size];
        System.arraycopy(pageData, index, carryOver, 0, size);

        if (pageIndex < recordEntries.length - 1) {
            pageIndex++;
            atLastPage = pageIndex == recordEntries.length - 1;

            loadCurrentPage();
            atFirstPage = pageIndex == 0;
            lineIndex = 0;

        }

    }

    private synchronized void previousPage() {

        pageIndex--;
        if (pageIndex < 0) {
            atFirstPage = true;
            pageIndex = 0;
            return;
        }

        position = (pageIndex) * pageInfo.recordSize;
        carryOver = new byte[0];
        loadCurrentPage();
    }

    public int[] getProgress() {
        if (recordEntries == null || recordEntries.length <= 0) {
            return super.getProgress();
        }

        if (pageIndex <= recordEntries.length - 1 && pageIndex >= 0) {
            progressPercent = (int) (10000l * ((long) (pageIndex + 1)) / (long) recordEntries.length);
            int i1 = progressPercent / 100;
            int i2 = progressPercent % 100;
            return new int[]{i1, i2};
        } else {
            return super.getProgress();
        }

    }

    public synchronized void paint(Graphics grahpics, int x, int y) {
        if (!ready) {
            drawStatus(grahpics);
            return;
        }

        DotFontRenderer.setFont(AppState.getFont());

        grahpics.setColor(AppConfig.backgroundColor);
        int currentScreenY = getScreenY() + getTopMargin() - y;
        currentScreenY = currentScreenY < 0 ? 0 : currentScreenY;

        int bottomheight = bottomY - currentScreenY;

        bottomheight = bottomheight > AppCore.display.getHeight() ? AppCore.display.getHeight() : bottomheight;
        if (currentScreenY + bottomheight < AppCore.display.getHeight()) {
            // 底色固定
            bottomheight = AppCore.display.getHeight() - currentScreenY;
        }

        grahpics.fillRect(getScreenX() - x, currentScreenY, getScreenWidth(), bottomheight);

        // If unable to load, report error code and return
        if (!loaded) {
            int px = (getScreenWidth() - BitmapFont.measureWidth(errorMessage)) >> 1;
            int py = (getScreenHeight() - BitmapFont.getLineHeight()) >> 1;


            BitmapFont.setColor(AppConfig.fontColor1);
            BitmapFont.drawText(grahpics, errorMessage, px, py);

            drawStatus(grahpics);

            return;
        }

        int lineNo = 0;// 行编号
        // Paint the text lines
        int currentY = getTopMargin();// 当前行Y值

        int i = lineIndex;// 从当前行开始绘制
        int lineStartOffset = lines[0].offset;

        if (AppConfig.showUnderline) {
            if (AppConfig.underlineDot) {
                grahpics.setStrokeStyle(Graphics.DOTTED);
            } else {
                grahpics.setStrokeStyle(Graphics.SOLID);
            }
            grahpics.setColor(AppConfig.underlineColor);

        }

        // 背景定位点在左上角，而不是左下角。
        if (AppState.bgImage != null) {
            int w = AppState.bgImage.getWidth();
            int h = AppState.bgImage.getHeight();
            switch (AppConfig.rotateScreen) {
                case 0:
                    grahpics.drawImage(AppState.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:// 顺时针
                    grahpics.drawRegion(AppState.bgImage, 0, 0, w, h, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);;
                    break;
                case 2:// 顺时针
                    grahpics.drawRegion(AppState.bgImage, 0, 0, w, h, Sprite.TRANS_ROT180, 0, 0, Graphics.TOP | Graphics.LEFT);;
                    break;
                case 3:// 逆时针
                    grahpics.drawRegion(AppState.bgImage, 0, 0, w, h, Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);;
                    break;
            }
        }
        if (lineIndex < lines.length && lines[lineIndex].length > maxLineLength) {
            maxLineLength = lines[lineIndex].length;
        }

        TextLine line;
        byte[] linebuff;
        while (i < lines.length) {
            line = lines[i];
            linebuff = new byte[line.length];
            System.arraycopy(this.pageData, line.offset - lineStartOffset, linebuff, 0, line.length);

            if (!AppConfig.colorShade) {
                BitmapFont.setColor(gradient[lineNo % gradient.length]);
                BitmapFont.drawBytes(grahpics, linebuff, marginLeft, currentY);
            } else {
                // 渲染加粗
                BitmapFont.setColor(AppConfig.fontColor2);
                BitmapFont.drawBytes(grahpics, linebuff, marginLeft + 1, currentY + 1);

                BitmapFont.setColor(AppConfig.fontColor1);
                BitmapFont.drawBytes(grahpics, linebuff, marginLeft, currentY);
            }
            // 字行之间的距离
            currentY += rowHeight;

            if (AppConfig.showUnderline) {
                grahpics.drawLine(marginLeft, currentY - AppConfig.linePadding + 1, marginRight, currentY - AppConfig.linePadding + 1);
            }

            lineNo++;
            i++;

            if (currentY > textAreaHeight + getTopMargin()) {
                break;// Bottom of the page is reached
            }
        }


        int scrollProgress = this.getProgress()[0];
        if (lines == null || lines.length <= 0) {
            return;
        } else if (lineIndex >= lines.length || lineIndex < 0) {
            showError(LocalizedStrings.get("Exception"));
            return;// Index overrun
        }


        // Paint the progress indicator
        grahpics.setColor(AppConfig.indicatorColor);
        switch (AppConfig.indicator) {
            case 1:
                grahpics.setStrokeStyle(Graphics.SOLID);
                grahpics.drawLine(0, getTopMargin(), (getScreenWidth() - 1) * scrollProgress / 100, getTopMargin());
                break;
            case 2:
                grahpics.setStrokeStyle(Graphics.SOLID);
                grahpics.drawLine(0, getTopMargin() + textAreaHeight - 1, (getScreenWidth() - 1) * scrollProgress / 100, getTopMargin() + textAreaHeight - 1);
                break;
            case 3:
                grahpics.setStrokeStyle(Graphics.SOLID);
                grahpics.drawLine(0, getTopMargin(), 0, getTopMargin() + textAreaHeight * scrollProgress / 100);
                break;
            case 4:
                grahpics.setStrokeStyle(Graphics.SOLID);
                grahpics.drawLine(getScreenWidth() - 1, getTopMargin(), getScreenWidth() - 1, getTopMargin() + textAreaHeight * scrollProgress / 100);
                break;
        }


        drawStatus(grahpics);
    }

    public void scrollDown() {
        if (lines == null) {
            return;
        }

        lineIndex++;
        if (lineIndex + linesPerPage > lines.length - 1) {
            // See if requested line will put us past the end
            if (atLastPage) {
                lineIndex--;
                return;
            }
            backward = false;
            position = lines[lineIndex].offset;
            nextPage();
        }
    }

    public void toggleInvert() {
        inverted = !inverted;
        invertedCopy = inverted;
        updateLayout();
    }

    public void scrollUp() {
        if (lines == null) {
            return;
        }

        lineIndex -= linesPerPage;

        if (lineIndex < 0) {
            // See if requested line will put us before the start
            if (atFirstPage) {
                lineIndex = 0;
                return;
            }
            backward = true;
            previousPage();
        }
    }

    public void pageDown() {
        if (lines == null) {
            return;
        }

        lineIndex += linesPerPage;
        if (lineIndex + linesPerPage > lines.length - 1) {
            // See if requested line will put us past the end
            if (atLastPage) {
                if (lineIndex > lines.length - 1) {
                    lineIndex -= linesPerPage;
                    return;
                }
            } else {
                backward = false;
                position = lines[lineIndex].offset;
                nextPage();
            }
        }
    }

    public void lineUp() {
        if (lines == null) {
            return;
        }

        lineIndex--;
        if (lineIndex < 0) {
            // See if requested line will put us before the start
            if (atFirstPage) {
                lineIndex = 0;
                return;
            }
            backward = true;
            previousPage();
        }
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void invertColors() {
        AppConfig.fontColor1 = 0x00FFFFFF - AppConfig.fontColor1;
        AppConfig.fontColor2 = 0x00FFFFFF - AppConfig.fontColor2;
        AppConfig.backgroundColor = 0x00FFFFFF - AppConfig.backgroundColor;
        AppConfig.underlineColor = 0x00FFFFFF - AppConfig.underlineColor;
        AppConfig.indicatorColor = 0x00FFFFFF - AppConfig.indicatorColor;
        gradient = AppState.buildGradient(AppConfig.fontColor1, AppConfig.fontColor2, linesPerPage);
    }

    public void saveBookmark() {
        if (!loaded || file == null) {
            return;
        }

        BookInfo _bookInfo = BookmarkStore.getInstance().find(filePath);
        if (_bookInfo == null) {
            _bookInfo = new BookInfo(filePath, file.getSize(), bookType);
        }
        try {
            _bookInfo.setPosition(lines[lineIndex].offset);
            BookmarkStore.getInstance().save(_bookInfo);
        } catch (Exception e) {
            showError("1031:" + e.toString());
        }

    }

    public void updateLayout() {
        setWidth(AppCore.display.getWidth());
        setHeight(AppCore.display.getHeight());

        textAreaHeight = getScreenHeight() - getBottomMargin() - getTopMargin();
        this.rowHeight = BitmapFont.getLineHeight() + AppConfig.linePadding;

        linesPerPage = (textAreaHeight - BitmapFont.getLineHeight()) / rowHeight + 1;

        if (AppConfig.reserveLineWhenTurnPage) {
            linesPerPage--;
            linesPerPage = (linesPerPage <= 0) ? 1 : linesPerPage;
        }

        gradient = AppState.buildGradient(AppConfig.fontColor1, AppConfig.fontColor2, linesPerPage);
    }

    /**
     * Event handler for the command button group
     */
    public void commandAction(ActionSource source, MenuCommand action, Object[] param) {
        String label = ((Command) action).getLabel();

        if (source instanceof ButtonGroup) {

            if (label.equals(LocalizedStrings.get("Open"))) {
                // Open command
                AppCore ui = FileBrowser.getInstance((DisplayHost) null, (AppCore) this);
                AppCore.display.push(ui);
                ui = FileBrowser.getInstance((DisplayHost) null, (AppCore) null);
                FileBrowser browser = (FileBrowser) ui;
                browser.navigateTo(AppConfig.lastOpenDir, (byte) 1);
            } else if (label.equals(LocalizedStrings.get("Close"))) {
                // Close command
                close();
                AppCore.display.show(new MainMenu());
            } else if (label.equals(MainMenu.imageOn.getLabel())) {
                AppConfig.enableBackground = 1;
                loadBgImage();
            } else if (label.equals(MainMenu.imageOff.getLabel())) {
                AppConfig.enableBackground = 0;

                AppState.bgImage = null;
                AppConfig.runGcIfEnabled();

            }
        }
    }

    private void decodePage(byte[] buf) {

        if (buf == null) {
            buf = new byte[0];
        }

        if (pageInfo.recordCount != 2) {
            // Uncompressed record
            int copyLength = Math.min(buf.length, pageInfo.recordSize);
            if (carryOver != null && carryOver.length > 0) {
                pageData = new byte[pageInfo.recordSize + carryOver.length];
                System.arraycopy(carryOver, 0, pageData, 0, carryOver.length);
                System.arraycopy(buf, 0, pageData, carryOver.length, copyLength);
            } else {
                pageData = new byte[pageInfo.recordSize];
                System.arraycopy(buf, 0, pageData, 0, copyLength);
            }
            return;
        }

        int inputPointer = 0; // input pointer
        int outputPointer = 0;  // output pointer
        int decodeBytes = 0;

        int currentByte = 0;
        int tempPointer = 0;
        // Decode the compressed page data
        if (carryOver != null && carryOver.length > 0) {
            pageData = new byte[pageInfo.recordSize + carryOver.length];
            System.arraycopy(carryOver, 0, pageData, 0, carryOver.length);
            outputPointer = carryOver.length;
        } else {
            pageData = new byte[pageInfo.recordSize];
        }

        while (inputPointer < buf.length) {
            currentByte = buf[inputPointer++] & 0x00FF;
            // Determine function
            if (currentByte > 0 && currentByte < 0x9) {
                decodeBytes = currentByte;
                if (inputPointer + decodeBytes > buf.length || outputPointer + decodeBytes > pageData.length) {
                    break;
                }
                // Copy the next 1-8 bytes directly
                System.arraycopy(buf, (int) inputPointer, pageData, outputPointer, decodeBytes);
                outputPointer += decodeBytes;
                inputPointer += decodeBytes;
            } else if (currentByte <= 0x7F) {
                if (outputPointer >= pageData.length) {
                    break;
                }
                // Copy next one byte directly
                pageData[outputPointer++] = (byte) currentByte;
            } else if (currentByte >= 0xC0) {
                if (outputPointer + 2 > pageData.length) {
                    break;
                }
                // Append a space plus the byte
                pageData[outputPointer++] = (byte) 0x20;
                pageData[outputPointer++] = (byte) (currentByte ^ 0x80);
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
                if (tempPointer < 0 || outputPointer + decodeBytes > pageData.length) {
                    break;
                }
                for (int i = 0; i < decodeBytes; i++) {
                    pageData[outputPointer++] = pageData[tempPointer + i];
                }
            }
        }
    }
}
