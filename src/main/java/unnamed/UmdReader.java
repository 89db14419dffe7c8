/*
 * Opens a UMD book and shows its text as wrapped lines, a page at a time. open turns away
 * protected or short files, checks the signature and runs parseChunks until the first content
 * chunk; the header sections on the way record the format, text length and block count, and
 * embedded bookmarks are imported into BookmarkStore when it has no record for the file. Text is
 * read in 32768-byte blocks: loadBlock rewinds to just after the first content chunk, skips chunks
 * up to the wanted one and inflates it through decodeText. seekTo cuts a bufferLength window from
 * one block or two joined blocks and wraps it into lines, and scrolling moves cursor inside those
 * lines, calling seekTo when it runs off either end. The parser state (file position, marker,
 * sectionType, blockIndex, textBytesLeft) is shared by all these methods, textLength is static and
 * so shared by every instance, and startLoad hands a new offset to an OpenTask thread.
 */
package unnamed;

import com.veltenia.anyview.Anyview;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class UmdReader extends AppState {

    public UmdReader(ItemCache cache, String path, byte flags) {
        super(cache, path, flags);
        final ButtonAction[] actions = { MainMenu.openCommand, new ButtonAction(LocalizedStrings.get("Bookmark"), new ButtonAction[] { new ButtonAction(LocalizedStrings.get("Add")), new ButtonAction(LocalizedStrings.get("Management")), new ButtonAction(LocalizedStrings.get("Farest")) }), new ButtonAction(LocalizedStrings.get("Jump")), MainMenu.closeCommand };
        this.setMenu(new ButtonGroup(this, actions));
        // The title is the part of the path after the last '/', or the whole path when it has
        // none.
        this.setTitle(path.substring(path.lastIndexOf('/') + 1));
        this.setIcon(FileBrowser.umdIcon);
        if (BitmapFont.isCustomFontLoaded()) {
            BitmapFont.load("");
        }
        this.onHide();
        // open does all parsing and starts the first load, so the menu, title and icon are in
        // place before any message or text is shown.
        this.open(path, flags);
    }
    
    /**
     * File position of the byte most recently read by readByte, which is the marker byte of the
     * chunk being handled; handleChunk uses it to find where the first content chunk ends.
     */
    private int markerPosition = -1;
    /**
     * Number of 32768-byte text blocks, rounded up from textLength; seekTo joins a following block
     * only while blockIndex is below blockCount - 1.
     */
    private int blockCount = 0;
    /**
     * Set from header section type 1; a value of 2 makes open refuse the book, and bookmark names
     * are read only when it is 1.
     */
    private byte fileFormat = 0;
    /**
     * Set by the first content chunk; ends the parsing loop in open.
     */
    private boolean contentFound = false;
    /**
     * Set on an unknown marker or a length that runs past the end of the file; stops parseChunks
     * and the loop in open.
     */
    private boolean abort = false;
    /**
     * Decoded bytes not yet handed out by decodeText, counting down from textLength by at most
     * 32768 per block.
     */
    private int textBytesLeft = 0;
    /**
     * File position just past the first content chunk, where loadBlock restarts its walk to block
     * 0.
     */
    private int nextChunkOffset = 0;
    /**
     * Marker byte parseChunks will act on next; each section reads the following marker before
     * returning.
     */
    private int marker = 0;
    /**
     * Type of the last header section; it selects what handleChunk does with the data chunk that
     * follows.
     */
    private int sectionType = 0;
    private short contentSectionCount = 0;
    /**
     * Index of the text block last reached by loadBlock, or -1 before any block.
     */
    private int blockIndex = -1;
    /**
     * Static, so a second open book overwrites the length used by the first.
     */
    private static int textLength = 0;
    /**
     * Filled by parseBookmarks (names) and handleChunk case 131 (offsets); both are emptied and
     * set to null once the first content chunk is handled.
     */
    private Vector bookmarkNames = new Vector();
    private Vector bookmarkOffsets = new Vector();
    /**
     * Set when bookmarks are imported and shown later by showPendingMessage.
     */
    private String importMessage = null;
    /**
     * Decoded UTF-16LE text of one block, or of a tail of one block joined with the next;
     * blockBufferStart is the text offset of its first byte.
     */
    private byte[] blockBuffer = null;
    private int blockBufferStart = 0;
    private int offset = 0;             // text offset the view was loaded from
    private int farthestOffset = 0;     // furthest offset shown since the book was opened ("Farest")
    private boolean eof = false;        // the loaded text reaches the end of the book
    
    public final synchronized void open(final String path, final byte flags) {
        super.open(path, flags);
        this.setTitle(path.substring(path.lastIndexOf('/') + 1));
        if (AppState.coverImage == null) {
            this.loadCoverImage();
        }
        if (!BitmapFont.isCustomFontLoaded() || !DotFontRenderer.isDotFontLoaded()) {
            Anyview.applyFont();
            this.onHide();
        }
        final BookInfo bookInfo = BookmarkStore.getInstance().find(path);
        this.file = new FileAccessor(path, (byte)0);
        // A stored, non-empty password stops the open before any parsing, with loaded false so
        // paintContent shows the message.
        if (bookInfo != null && bookInfo.hasPassword() && !"".equals(bookInfo.getPassword())) {
            this.loaded = false;
            this.message = "\u65e0\u6cd5\u6253\u5f00\u5e26\u6709\u5bc6\u7801\u4fdd\u62a4\u7684\u6587\u4ef6\uff01";
            return;
        }
        // Files under 512 bytes are refused before the signature is read.
        if (this.file.getSize() < 512L) {
            this.loaded = false;
            this.message = "\u4e0d\u53ef\u8bc6\u522b\u7684UMD\u683c\u5f0f\uff01";
            return;
        }
        // The parse state is cleared so a second open on the same instance starts counting content
        // sections and blocks afresh.
        this.contentSectionCount = 0;
        this.sectionType = 0;
        this.contentFound = false;
        this.blockIndex = -1;
        this.marker = this.readInt();
        // UMD file signature
        if (this.marker != -560292983) {
            return;
        }
        // Primes marker with the first section's marker byte, which parseChunks dispatches on.
        this.marker = this.readByte();
        long startTime = System.currentTimeMillis();
        // Each parseChunks call returns at a content chunk, at end of file or on abort; the loop
        // repeats until a content chunk sets contentFound or abort is set.
        while (!this.contentFound && !this.abort) {
            this.parseChunks();
            System.out.println(System.currentTimeMillis() - startTime);
            startTime = System.currentTimeMillis();
        }
        System.out.println(">>: " + (System.currentTimeMillis() - startTime));
        System.currentTimeMillis();
        // The text budget for decodeText starts at the full length found in header section 11.
        this.textBytesLeft = UmdReader.textLength;
        System.out.println("txtLength = " + UmdReader.textLength);
        if (this.fileFormat == 2) {
            this.loaded = false;
            this.message = "require txt umd";
            return;
        }
        if (bookInfo != null) {
            // A stored book resumes at its saved last page; otherwise it starts at offset 0.
            this.offset = bookInfo.getLastPage();
        }
        System.out.println("currentOffset = " + this.offset);
        // The farthest point starts at the resume offset and only grows as pages are painted.
        this.farthestOffset = this.offset;
        this.startLoad(this.offset);
    }
    
    /**
     * Inflates one compressed chunk into at most 32768 bytes, the size taken from textBytesLeft,
     * which it then lowers; for example with 40000 left it returns 32768 bytes and leaves 7232.
     */
    private byte[] decodeText(byte[] inBuf) {
        if (this.textBytesLeft <= 0) {
			return new byte[0];
		}
    	Decompressor decompressor = new Decompressor();
        decompressor.setInput(inBuf, 0, inBuf.length);
        decompressor.start();
        byte[] text = null;
        if(this.textBytesLeft > 0){
        	if (this.textBytesLeft > 32768) {
                text = new byte[32768];
                this.textBytesLeft -= 32768;
            }
            else {
                text = new byte[this.textBytesLeft];
                this.textBytesLeft = 0;
            }
        	// An inflate failure is ignored, so any part of text it did not fill stays as zero
        	// bytes.
        	try{
        		decompressor.inflate(text, 0, text.length);
        	}
        	catch(Exception e){}
                // replace ")" + space (UTF-16LE) with a newline
                int i = 0;
                // Steps by two so only pairs starting at even indices, one UTF-16 code unit each,
                // are tested.
                while (text != null && i < text.length - 1) {
                    if (text[i] == 41 && text[i + 1] == 32) {
                        text[i] = 10;
                        text[i + 1] = 0;
                    }
                    i += 2;
                }
            return text;
        }
		return new byte[0];
    }
    
    /**
     * Reads one unsigned byte (0 to 255) and first records its file position in markerPosition.
     */
    private int readByte() {
        this.markerPosition = this.file.getPosition();
        final byte[] b = this.file.readBytes(1);
        return b[0] & 0xFF;
    }
    
    /**
     * Little-endian: bytes 0x34 0x12 give 0x1234.
     */
    private int readShort() {
        final byte[] b = this.file.readBytes(2);
        int value = (b[1] & 0xFF) << 8;
        value |= (b[0] & 0xFF);
        return value;
    }
    
    /**
     * Little-endian 32-bit value; a high byte of 0x80 or more gives a negative int.
     */
    private int readInt() {
        final byte[] b = this.file.readBytes(4);
        int value = (b[3] & 0xFF) << 24;
        value |= (b[2] & 0xFF) << 16;
        value |= (b[1] & 0xFF) << 8;
        value |= (b[0] & 0xFF);
        return value;
    }
    
    private byte[] readBytes(final int len) {
        // A negative length, or one larger than the bytes left, sets abort and returns an empty
        // array rather than reading.
        if (len < 0 || len > this.file.getSize() - this.file.getPosition()) {
            this.abort = true;
            return new byte[0];
        }
        return this.file.readBytes(len);
    }
    
    /**
     * Consumes the data of one chunk of sectionId; only a content chunk (132) returns its bytes,
     * every other case skips or reads the data and returns null, which keeps parseChunks looping.
     */
    private byte[] handleChunk(final int sectionId, final int length) {
        // The same bound as readBytes; returning null here with abort set ends parseChunks.
        if (length < 0 || length > this.file.getSize() - this.file.getPosition()) {
            this.abort = true;
            return null;
        }
        switch (sectionId) {
            case 132: {
                final byte[] chunk = this.readBytes(length);
                this.contentFound = true;
                ++this.contentSectionCount;
                // Only the first content chunk is parsed for bookmark names, and it fixes
                // nextChunkOffset: markerPosition is the position of this chunk's marker byte and
                // 9 is the header (1 marker byte plus two ints), so a marker at 1000 with 500 data
                // bytes gives 1509, the next marker.
                if (this.contentSectionCount == 1) {
                    this.nextChunkOffset = this.markerPosition + chunk.length + 9;
                    try {
                        this.parseBookmarks(chunk);
                    }
                    catch (Exception ex) {}
                }
                return chunk;
            }
            case 130: {
            	this.readBytes(length);
            	return null;
            }
            case 129: {
            	this.readBytes(length);
            	return null;
            }
            case 131: {
                // Each bookmark offset is a 4-byte int; a length of 10 reads 2 offsets and leaves
                // 2 bytes unread.
                final int offsetCount = length / 4;
                for (int i = 0; i < offsetCount; ++i) {
                    this.bookmarkOffsets.addElement(new Integer(this.readInt()));
                }
                return null;
            }
            default:
                this.readBytes(length);
                return null;
        }
    }
    
    /**
     * Reads length-prefixed UTF-16 names from the chunk (only for format 1), then imports them
     * with the offsets from section 131 when the store has no record for this file.
     */
    private void parseBookmarks(final byte[] chunk) {
        int index = 0;
        while (chunk != null && chunk.length > 0 && index < chunk.length && this.fileFormat == 1) {
            final byte len = chunk[index++];
            // The length byte is signed, so values of 128 or more read as negative and stop the
            // loop, as does a length that runs past the chunk.
            if (len < 0 || len > chunk.length - index) {
                break;
            }
            final byte[] nameBytes = new byte[len];
            System.arraycopy(chunk, index, nameBytes, 0, len);
            index += len;
            this.bookmarkNames.addElement(AppState.decodeUtf16(nameBytes));
        }
        final BookmarkStore bmStore = BookmarkStore.getInstance();
        BookInfo bookInfo = bmStore.find(this.fileName);
        // Import needs at least one offset and equal counts of names and offsets; names and
        // offsets are paired by index.
        if (bookInfo == null && this.bookmarkOffsets.size() != 0 && this.bookmarkOffsets.size() == this.bookmarkNames.size()) {
            bookInfo = new BookInfo(this.fileName, UmdReader.textLength, this.fileType);
            for (int i = this.bookmarkOffsets.size() - 1; bookInfo != null && i >= 0; --i) {
                final int off = ((Integer)this.bookmarkOffsets.elementAt(i)).intValue();
                final String name = (String)this.bookmarkNames.elementAt(i);
                bookInfo.addNote(new BookmarkEntry(0, off, name));
            }
            bmStore.save(bookInfo);
            this.importMessage = LocalizedStrings.format("import %1 bookmarks!", new String[] { "" + this.bookmarkOffsets.size() });
            // Both branches empty and drop the vectors, so bookmarks are taken from the first
            // content chunk only.
            this.bookmarkOffsets.removeAllElements();
            this.bookmarkNames.removeAllElements();
            this.bookmarkOffsets = null;
            this.bookmarkNames = null;
        }
        else {
            System.out.println(bookInfo + ", " + this.bookmarkOffsets.size() + ", " + this.bookmarkNames.size());
            this.bookmarkOffsets.removeAllElements();
            this.bookmarkNames.removeAllElements();
            this.bookmarkOffsets = null;
            this.bookmarkNames = null;
        }
    }
    
    public final void showPendingMessage() {
        if (this.importMessage != null) {
            this.showMessage(this.importMessage);
        }
    }
    
    /**
     * Returns the decoded text of block start (0-based) or null on failure; textBytesLeft is
     * rewound and lowered by 32768 per skipped block, so with textLength 70000 block 2 decodes to
     * 70000 - 65536 = 4464 bytes.
     */
    private byte[] loadBlock(final int start) {
    	long startTime = System.currentTimeMillis();
        try {
            // When the wanted block is not ahead of blockIndex, parsing restarts from the marker
            // just after the first content chunk, with the full text budget and blockIndex -1.
            if(this.blockIndex >= start){
            	this.file.seek(this.nextChunkOffset);
            	this.marker = this.readByte();
            	this.textBytesLeft = UmdReader.textLength;
            	this.blockIndex = -1;
            }
            byte[] textPart = new byte[0];
            // The post-increment leaves blockIndex equal to start after the loop: from -1 with
            // start 2 it skips blocks 0 and 1 and ends at 2, and the next parseChunks reads block
            // 2.
            while(this.blockIndex++ < start-1 && textPart != null){
            	textPart = this.parseChunks();
            	this.textBytesLeft -= 32768;
            }
            textPart = this.parseChunks();
            if(textPart != null){          
                System.out.println("b-zip: " + (System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
                final byte[] decodedBlock = decodeText(textPart);
                textPart = null;
                System.out.println("end-zip: " + (System.currentTimeMillis() - startTime));
                return decodedBlock;
            }
            // A null chunk (end of file or abort) goes through the catch and returns null, which
            // seekTo reports.
            throw new Exception("fantal exception!");
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Walks the chunk stream from marker, handling header sections (35) in place and data chunks
     * (36) through handleChunk, until a content chunk is returned, the file ends or abort is set;
     * any other marker sets abort.
     */
    private synchronized byte[] parseChunks() {
        byte[] chunk = null;
        while (this.file.getPosition() < this.file.getSize() && !this.abort && chunk == null) {
            switch (this.marker) {
                case 35: {
                    this.sectionType = this.readShort();
                    this.readByte();
                    // The size byte counts the whole section including the 5 bytes already read
                    // (marker, two type bytes, one byte, size), so only the body remains.
                    final int sectionSize = this.readByte() - 5;
                    switch (this.sectionType) {
                        case 1:
                            this.fileFormat = (byte)this.readByte();
                            this.readShort();
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            this.readBytes(sectionSize);
                            break;
                        case 10:{
                        	this.readInt();
                            break;
                        }
                        case 11: {
                            UmdReader.textLength = this.readInt();
                            // Rounds up: 70000 >> 15 is 2 with 4464 left over, giving 3 blocks.
                            blockCount = UmdReader.textLength >> 15;
                            if(UmdReader.textLength - (blockCount << 15) > 0){
                            	blockCount++;
                            }
                            break;
                        }
                        case 12:
                        case 13:
                            break;
                        case 14:
                        case 15:
                            this.readByte();
                            break;
                        case 129:
                            this.readInt();
                            break;
                        case 130:
                            this.readByte();
                            this.readInt();
                            break;
                        case 131:
                        case 132:
                            this.readInt();
                            break;
                        default:
                            this.readBytes(sectionSize);
                            break;
                    }
                    this.marker = this.readByte();
                    // Types 10 and 241 are remapped after the next marker is read, so the data
                    // chunk that follows is handled as content (case 132).
                    switch (this.sectionType) {
                        case 10:
                        case 241: {
                            this.sectionType = 132;
                            break;
                        }
                    }
                    break;
                }
                case 36: {
                    this.readInt();
                    // The size int includes the 9 header bytes (marker plus two ints), leaving the
                    // data length.
                    final int sectionSize = this.readInt() - 9;
                    chunk = this.handleChunk(this.sectionType, sectionSize);
                    this.marker = this.readByte();
                    break;
                }
                default: {
                    this.abort = true;
                    break;
                }
            }
        }
    	return chunk;
    }
    
    int startOffset;
    /**
     * startOffset must be set before the thread starts, since OpenTask reads it; the repaint runs
     * at once, before the thread has loaded anything.
     */
    private void startLoad(final int off) {
        this.startOffset = off;
        (new OpenTask(this)).start();
        AppCore.repaintCanvas();
    }
    
    /**
     * Loads the text around offset into lines; offsets past textLength are ignored and lines stays
     * as it was.
     */
    public final void seekTo(final int offset) {
        byte[] buffer = null;

        this.eof = false;
        if (offset > UmdReader.textLength) {
            return;
        }
        // Rounds down to an even offset so decoding starts on a UTF-16 code unit: 70001 becomes
        // 70000, in block 70000 >> 15 = 2.
        int i = offset / 2;
        i <<= 1;
        this.blockIndex = i >> 15;
		if (this.blockBuffer != null) {
	        // The cached buffer is kept only if i lies within it; a fresh load starts at the block
	        // boundary, 2 << 15 = 65536 in the example above.
	        if(i < this.blockBufferStart || i > this.blockBufferStart+this.blockBuffer.length){
	        	this.blockBuffer = null;
	        }
        }
		if (this.blockBuffer == null) {
			this.blockBuffer = this.loadBlock(this.blockIndex);
			this.blockBufferStart = (this.blockIndex << 15);
		}
        if (this.blockBuffer == null) {
            this.showMessage("can't read buffer from position!");
            return;
        }
        int start = i - this.blockBufferStart;
        // The strict comparison needs a window that ends before the buffer's end; otherwise the
        // next block is tried.
        if (i + AppConfig.bufferLength < this.blockBufferStart + this.blockBuffer.length) {
            buffer = new byte[AppConfig.bufferLength];
            System.arraycopy(this.blockBuffer, start, buffer, 0, AppConfig.bufferLength);
        }
	    else{
			// Joins the rest of this block from start with the whole next block, so the buffer now
			// begins exactly at i and blockBufferStart moves up by start to equal i.
			if(this.blockIndex < this.blockCount-1){
				this.blockIndex++;
				final byte[] nextBlock = this.loadBlock(this.blockIndex);
				if(nextBlock != null){
					byte[] block = new byte[this.blockBuffer.length - start + nextBlock.length];
					System.arraycopy(this.blockBuffer, start, block, 0, this.blockBuffer.length - start);
					System.arraycopy(nextBlock, 0, block, this.blockBuffer.length - start, nextBlock.length);
					this.blockBuffer = null;
                    this.blockBuffer = new byte[block.length];
                    System.arraycopy(block, 0, this.blockBuffer, 0, this.blockBuffer.length);
                    this.blockBufferStart += start;
                    start = 0;
				}
                if (i + AppConfig.bufferLength < this.blockBufferStart + this.blockBuffer.length) {
                    buffer = new byte[AppConfig.bufferLength];
                    System.arraycopy(this.blockBuffer, start, buffer, 0, AppConfig.bufferLength);
                }
				else{
					buffer = new byte[blockBuffer.length - start];
					System.arraycopy(this.blockBuffer, start, buffer, 0, blockBuffer.length - start);
					this.eof = true;
				}
			}
			else{
				buffer = new byte[blockBuffer.length - start];
				System.arraycopy(this.blockBuffer, start, buffer, 0, blockBuffer.length - start);
				this.eof = true;
			}
		}
        long startTime = System.currentTimeMillis();
        // Line start values are text offsets, since wrapping begins at i; scrolling and bookmarks
        // rely on them.
        this.lines = TextWrapper.wrapText(i, AppState.decodeUtf16(buffer), this.textWidth, BitmapFont.getHalfWidth(), AppState.getBodyFont());
        AppConfig.runGcIfEnabled();
        System.out.println("end: " + (System.currentTimeMillis() - startTime));
    }
    
    /**
     * Draws nothing new unless dirty; when dirty it clears the area, then shows either the message
     * of a failed open or up to pageCount lines from cursor, and finally the progress mark and
     * chrome.
     */
    public final void paintContent(final Graphics graphics, final int x, final int y) {
        if (!this.dirty) {
            this.paintChrome(graphics);
            return;
        }
        DotFontRenderer.setFont(AppState.getBodyFont());
        graphics.setColor(AppConfig.backgroundColor);
        // translatedY is clamped to 0, the height to the canvas's logical height, and then
        // extended so the fill reaches the canvas bottom.
        int translatedY = this.getY() + this.getTitleBarHeight() - y;
        translatedY = ((translatedY >= 0) ? translatedY : 0);
        int remainingH = this.contentHeight - translatedY;
        remainingH = ((remainingH > AppCore.canvas.getLogicalHeight()) ? AppCore.canvas.getLogicalHeight() : remainingH);
        remainingH = ((translatedY + remainingH < AppCore.canvas.getLogicalHeight()) ? (AppCore.canvas.getLogicalHeight() - translatedY) : remainingH);
        graphics.fillRect(this.getX() - x, translatedY, this.getWidth(), remainingH);
        if (!this.loaded) {
            // Centres the message using the font's width and line height; the shift binds after
            // the subtraction, halving the free space.
            int msgX = this.getWidth() - BitmapFont.measureWidth(this.message) >> 1;
            int msgY = this.getHeight() - BitmapFont.getLineHeight() >> 1;
            BitmapFont.setColor(0);
            BitmapFont.drawText(graphics, this.message, msgX, msgY);
            this.paintChrome(graphics);
            return;
        }
        int lineNo = 0;
        int effectiveY = this.getTitleBarHeight();
        int lineIndex = this.cursor;
        if (AppConfig.showUnderline) {
            if (AppConfig.underlineDot) {
                graphics.setStrokeStyle(Graphics.DOTTED);
            }
            else {
                graphics.setStrokeStyle(Graphics.SOLID);
            }
            graphics.setColor(AppConfig.underlineColor);
        }
        if (AppState.coverImage != null) {
            final int bgWidth = AppState.coverImage.getWidth();
            final int bgHeight = AppState.coverImage.getHeight();
            // The cover image is turned to match rotateScreen 0 to 3; other values draw no image.
            switch (AppConfig.rotateScreen) {
                default: {
                    break;
                }
                case 0: {
                    graphics.drawImage(AppState.coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 1: {
                    graphics.drawRegion(AppState.coverImage, 0, 0, bgWidth, bgHeight, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 2: {
                    graphics.drawRegion(AppState.coverImage, 0, 0, bgWidth, bgHeight, Sprite.TRANS_ROT180, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 3: {
                    graphics.drawRegion(AppState.coverImage, 0, 0, bgWidth, bgHeight, Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                }
            }
        }
        // The farthest point follows the top line of each painted page, so the Farest command can
        // return to the furthest page shown.
        if (this.lines != null && this.cursor < this.lines.length && this.lines[this.cursor].start > this.farthestOffset) {
            this.farthestOffset = this.lines[this.cursor].start;
        }
        while (this.lines != null && lineIndex < this.lines.length) {
            final TextLine line = this.lines[lineIndex];
            // With colorShade each line is drawn twice, a copy in fontColor2 one pixel right and
            // down under the fontColor1 text; otherwise colors cycle through colorSteps by line
            // number.
            if (AppConfig.colorShade) {
                BitmapFont.setColor(AppConfig.fontColor2);
                BitmapFont.drawText(graphics, line.text, this.leftMargin + 1, effectiveY + 1);
                BitmapFont.setColor(AppConfig.fontColor1);
                BitmapFont.drawText(graphics, line.text, this.leftMargin, effectiveY);
            }
            else {
                BitmapFont.setColor(this.colorSteps[lineNo % this.colorSteps.length]);
                BitmapFont.drawText(graphics, line.text, this.leftMargin, effectiveY);
            }
            effectiveY += this.lineSpacing;
            if (AppConfig.showUnderline) {
                graphics.drawLine(this.leftMargin, effectiveY - AppConfig.linePadding + 1, this.textWidth, effectiveY - AppConfig.linePadding + 1);
            }
            ++lineNo;
            ++lineIndex;
            // Stops after pageCount lines or once the next line would start below the view.
            if (lineNo == this.pageCount) {
                break;
            }
            if (effectiveY > this.viewHeight + this.getTitleBarHeight()) {
                break;
            }
        }
        final int percent = this.getProgress()[0];
        if (this.lines != null) {
            if (this.lines.length <= 0) {
                return;
            }
            if (!(this.cursor >= this.lines.length)) {
                if (!(this.cursor < 0)) {
                    graphics.setColor(AppConfig.indicatorColor);
                    // Indicator 1 and 2 are horizontal bars at the top and bottom of the view, 3
                    // and 4 vertical bars at the left and right, each as long as percent of the
                    // width or view height.
                    switch (AppConfig.indicator) {
                        case 1: {
                            graphics.setStrokeStyle(Graphics.SOLID);
                            graphics.drawLine(0, this.getTitleBarHeight(), (this.getWidth() - 1) * percent / 100, this.getTitleBarHeight());
                            break;
                        }
                        case 2: {
                            graphics.setStrokeStyle(Graphics.SOLID);
                            graphics.drawLine(0, this.getTitleBarHeight() + this.viewHeight - 1, (this.getWidth() - 1) * percent / 100, this.getTitleBarHeight() + this.viewHeight - 1);
                            break;
                        }
                        case 3: {
                            graphics.setStrokeStyle(Graphics.SOLID);
                            graphics.drawLine(0, this.getTitleBarHeight(), 0, this.getTitleBarHeight() + this.viewHeight * percent / 100);
                            break;
                        }
                        case 4: {
                            graphics.setStrokeStyle(Graphics.SOLID);
                            graphics.drawLine(this.getWidth() - 1, this.getTitleBarHeight(), this.getWidth() - 1, this.getTitleBarHeight() + this.viewHeight * percent / 100);
                            break;
                        }
                    }
                    this.paintChrome(graphics);
                }
            }
        }
    }
    
    /**
     * The file is closed first; saveProgress reads only lines, so progress is still saved
     * afterwards.
     */
    public final synchronized void release() {
        if (this.file != null) {
            this.file.close();
        }
        if (this.loaded) {
            this.saveProgress();
        }
        super.release();
    }
    
    /**
     * Returns {percent, hundredths}: a top line at 35000 of 70000 gives 3500000 / 70000 = 5000, so
     * {50, 0}; the long product keeps large offsets from overflowing, and any exception (no lines,
     * cursor out of range, zero length) falls back to the base progress.
     */
    public final int[] getProgress() {
        try {
            final int ratio = (int)(this.lines[this.cursor].start * 10000L / UmdReader.textLength);
            final int percent = ratio / 100;
            final int hundredths = ratio % 100;
            return new int[] { percent, hundredths };
        }
        catch (Exception ex) {
            return super.getProgress();
        }
    }
    
    /**
     * Stores the top line's text offset as the last page, creating a record with textLength when
     * none exists.
     */
    public final void saveProgress() {
        if (this.loaded && this.file != null) {
            final BookmarkStore bmStore = BookmarkStore.getInstance();
            BookInfo bookInfo = bmStore.find(this.fileName);
            if (bookInfo == null) {
                bookInfo = new BookInfo(this.fileName, UmdReader.textLength, this.fileType);
            }
            try {
                bookInfo.setLastPage(this.lines[this.cursor].start);
                bmStore.save(bookInfo);
            }
            catch (Exception ex) {
                this.showMessage("1061:" + ex.toString());
            }
        }
    }
    
    // Up/2: one line back
    public final void scrollUp() {
        this.scrollLines(false);
    }
    
    // Down/8: one line on
    public final void scrollDown() {
        this.scrollLines(true);
    }
    
    // Left/4: one page back
    public final void previousPage() {
        this.scrollPages(false);
    }
    
    // Right/6: one page on
    public final void nextPage() {
        this.scrollPages(true);
    }
    
    public final void select() {
        // Both flags end equal to the negation of the old title-bar flag, so the two bars show and
        // hide together.
        this.hasFooter = !this.hasTitleBar;
        this.hasTitleBar = this.hasFooter;
        this.onHide();
    }
    
    /**
     * Adds a bookmark at the top line's offset, named by the text of up to two lines from cursor,
     * and saves that offset as the last page too.
     */
    public final void onUpKey() {
        if (this.loaded && this.file != null) {
            final BookmarkStore bmStore = BookmarkStore.getInstance();
            BookInfo bookInfo = bmStore.find(this.fileName);
            if (bookInfo == null) {
                bookInfo = new BookInfo(this.fileName, UmdReader.textLength, this.fileType);
            }
            try {
                final int off = this.lines[this.cursor].start;
                int i = this.cursor;
                final StringBuffer sb = new StringBuffer();
                for (int j = 0; i < this.lines.length && j < 2; ++i, ++j) {
                    sb.append(this.lines[i].text);
                }
                bookInfo.addNote(new BookmarkEntry(0, off, sb.toString()));
                bookInfo.setLastPage(this.lines[this.cursor].start);
                bmStore.save(bookInfo);
                this.showMessage(LocalizedStrings.get("Add Bookmark Success!"));
            }
            catch (Exception ex) {
                this.showMessage("1060:" + ex.toString());
            }
        }
    }
    
    public final void onEnter() {
    }
    
    public final void onLeftKey() {
        final JumpDialog jumpDialog = new JumpDialog(this, this.getProgress());
        AppCore.canvas.openPopup(jumpDialog);
        // The dialog opens on focus index 1 with the current progress filled in.
        jumpDialog.setFocusIndex(1);
    }
    
    public final void onExit() {
    }
    
    public final void onOptions() {
        // 16777215 is 0xFFFFFF, so subtracting flips each 8-bit channel (0x000000 becomes
        // 0xFFFFFF) and a second call restores the colors; the gradient is rebuilt from the new
        // colors.
        AppConfig.fontColor1 = 16777215 - AppConfig.fontColor1;
        AppConfig.fontColor2 = 16777215 - AppConfig.fontColor2;
        AppConfig.backgroundColor = 16777215 - AppConfig.backgroundColor;
        AppConfig.underlineColor = 16777215 - AppConfig.underlineColor;
        AppConfig.indicatorColor = 16777215 - AppConfig.indicatorColor;
        this.colorSteps = AppState.colorGradient(AppConfig.fontColor1, AppConfig.fontColor2, this.pageCount);
    }
    
    private int scrollOff = 0;
    private int colorLevel = 0;
    
    /**
     * Moves the view one line; only when it runs past the loaded lines is text reloaded through
     * seekTo.
     */
    private void scrollLines(final boolean forward) {
        if (this.lines == null) {
            return;
        }
        this.scrollOff = 0;
        if (forward) {
            ++this.cursor;
            // Forward needs a full page plus one line still loaded; otherwise the view reloads
            // from the new top line unless the end of the book is loaded.
            if (this.cursor + this.pageCount <= this.lines.length - 1) {
                return;
            }
            if (this.eof) {
            	// At eof the cursor may pass the last line only by this step, which is undone,
            	// clamped to 0.
            	if(this.cursor > lines.length - 1){
            		--this.cursor;
                    this.cursor = ((this.cursor < 0) ? 0 : this.cursor);
                    return;
            	}
            	return;
            }
            this.offset = this.lines[this.cursor].start;
            this.seekTo(this.offset);
            this.cursor = 0;
        }
        else {
            --this.cursor;
            if (this.cursor >= 0) {
                return;
            }
            // A first line at offset 0 means the book's start is loaded, so the cursor stays at 0.
            if (this.lines[0].start == 0) {
                this.cursor = 0;
                return;
            }
            ++this.cursor;
            this.cursor = ((this.cursor > this.lines.length - 1) ? (this.lines.length - 1) : this.cursor);
            final int top = this.lines[this.cursor].start;
            // Reloads bufferLength bytes before the old top line, clamped to 0: a top at 5000 with
            // bufferLength 4000 loads from 1000, and the cursor goes to the last page of the new
            // lines.
            this.offset = this.lines[this.cursor].start - AppConfig.bufferLength;
            this.offset = ((this.offset < 0) ? 0 : this.offset);
            this.seekTo(this.offset);
            // the page before the old top line: the text reloaded ends at that line, or runs past
            // it when it begins at the book's start
            this.cursor += ((this.lines == null) ? 0 : (((this.offset == 0) ? this.lineIndexOf(top) : this.lines.length) - this.pageCount));
            this.cursor = ((this.cursor < 0) ? 0 : this.cursor);
        }
    }
    
    // Index of the first line starting at or after the text position, or the line count when none does
    private int lineIndexOf(final int position) {
        int i = 0;
        while (i < this.lines.length && this.lines[i].start < position) {
            ++i;
        }
        return i;
    }
    
    /**
     * Like scrollLines but moves by a page, one line less when reserveLineWhenTurnPage keeps the
     * last line of the old page in view.
     */
    private void scrollPages(final boolean forward) {
        if (this.lines == null) {
            return;
        }
        this.scrollOff = 0;
        int step = this.pageCount;
        if (AppConfig.reserveLineWhenTurnPage) {
            --step;
        }
        if (forward) {
            this.cursor += step;
            if (this.cursor + this.pageCount <= this.lines.length - 1) {
                return;
            }
            if (this.eof) {
            	if(this.cursor > lines.length - 1){
            		this.cursor -= step;
                    this.cursor = ((this.cursor < 0) ? 0 : this.cursor);
                    return;
            	}
            	return;
            }
            // The cursor is clamped to the last line before its offset is read, since a page step
            // can pass the end of lines.
            this.cursor = ((this.cursor > this.lines.length - 1) ? (this.lines.length - 1) : this.cursor);
            this.offset = this.lines[this.cursor].start;
            this.seekTo(this.offset);
            this.cursor = 0;
        }
        else {
            this.cursor -= step;
            if (this.cursor >= 0) {
                return;
            }
            this.cursor += step;
            this.cursor = ((this.cursor > this.lines.length - 1) ? (this.lines.length - 1) : this.cursor);
            final int top = this.lines[this.cursor].start;
            this.offset = this.lines[this.cursor].start - AppConfig.bufferLength;
            this.offset = ((this.offset < 0) ? 0 : this.offset);
            // Worked out before seekTo, since cursor still indexes the old lines: the old top lies
            // within a page of the start and the reload begins at offset 0.
            final boolean atStart = this.cursor < this.pageCount && this.offset == 0;
            this.seekTo(this.offset);
            if (atStart) {
                // the text reloaded from the book's start runs past the old top line: the page before it
                this.cursor = Math.max(0, this.lineIndexOf(top) - this.pageCount);
                return;
            }
            // Otherwise the new text ends at the old top line, so the last page of it is the page
            // before.
            this.cursor = ((this.lines == null) ? 0 : (this.lines.length - this.pageCount));
            this.cursor = ((this.cursor < 0) ? 0 : this.cursor);
        }
    }
    
    public final void onCommand(final ActionSource source, final MenuCommand cmd, final Object[] args) {
        final String itemName = cmd.getLabel();
        // Menu items are matched by their localized labels, so each comparison uses the same
        // LocalizedStrings key as the menu built in the constructor.
        if (source instanceof ButtonGroup) {
            if (itemName.equals(MainMenu.openCommand.getLabel())) {
                AppCore.canvas.openPopup(FileBrowser.getInstance(null, this));
                FileBrowser.getInstance(null, null).navigateTo(AppConfig.lastOpenDir, (byte)1);
            }
            else if (itemName.equals(MainMenu.closeCommand.getLabel())) {
                this.release();
                AppCore.canvas.setScreen(new MainMenu());
            }
            else if (itemName.equals(LocalizedStrings.get("Farest"))) {
                if (this.loaded) {
                    this.startLoad(this.farthestOffset);
                }
            }
            else if (itemName.equals(LocalizedStrings.get("Management"))) {
                AppCore.canvas.openPopup(new BookmarkScreen(this, this.fileName));
            }
            else if (itemName.equals(LocalizedStrings.get("Jump"))) {
                this.onLeftKey();
            }
            else if (itemName.equals(LocalizedStrings.get("Add"))) {
                this.onUpKey();
            }
        }
        else if (source instanceof JumpDialog) {
            // A four-character label is hundredths of a percent: with textLength 70000, "2550"
            // gives 70000 * 2550 / 10000 = 17850; other labels are whole percents capped at 99, so
            // "100" loads at 99%.
            final long value = Integer.parseInt(itemName);
            long target = 0L;
            if (itemName.length() == 4) {
                target = UmdReader.textLength * value / 10000L;
            }
            else {
                long percent = value;
                percent = ((percent > 99L) ? 99L : percent);
                target = UmdReader.textLength * percent / 100L;
            }
            this.startLoad((int)target);
        }
        else if (source instanceof BookmarkScreen) {
            // A bookmark item's label is its text offset.
            this.startLoad(Integer.parseInt(itemName));
        }
        else if (source instanceof FileViewForm) {
            // the sibling file chosen with the Delete key opens in the reader of its type
            FileBrowser.getInstance(null, null).openFile((byte)0, (String)args[0], this.fileList);
        }
    }
    
    /**
     * Accessors for OpenTask, which reads the file and loaded state and resets the cursor;
     * resetCursor ignores its second argument and returns 0.
     */
    static FileAccessor fileOf(final UmdReader reader) {
        return reader.file;
    }
    
    static boolean openedOf(final UmdReader reader) {
        return reader.loaded;
    }
    
    static int resetCursor(final UmdReader umdReader, final int ignored) {
        umdReader.cursor = 0;
        return 0;
    }
}
