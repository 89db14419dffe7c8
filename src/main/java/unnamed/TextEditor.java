/*
 * Text editor screen that reads a file on its own thread, picks its encoding from a byte-order
 * mark, strips carriage returns and keeps the whole document in one StringBuffer. Only one page of
 * rows exists at a time: layoutLines fills the lines array from an absolute offset, and every
 * move, edit or scroll lays out again, either from the first row's start or from findLineStart
 * when paging back. The caret is held twice, as row and column into that array and as pixel
 * coordinates, and each edit turns row start plus column into an absolute offset in the text.
 * Selections are absolute offsets set by soft commands or pointer drags; copy, cut and paste share
 * a private clipboard string, and saving encodes the text again with the same encoding code,
 * writing CR before each LF.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import com.veltenia.anyview.FontLayout;

/**
 * 文本编辑器
 */
public final class TextEditor extends AppCore implements Runnable {
    /**
     * Null for a document with no file yet; the title then shows "new file" and Save asks for a
     * name instead of writing directly.
     */
    private String filePath = null;
    /**
     * 文档编码：
     * 0. 自动判断
     * 1. 默认编码
     * 2. UTF-16
     * 3. UTF-8
     */
    private byte encoding = 0;
    /**
     * 文档内容
     */
    private StringBuffer text = new StringBuffer();
    /**
     * paintContent draws the document only in STATE_SHOW; in the other states it draws a centred
     * status text instead.
     */
    private final static byte STATE_READING = 0;
    private final static byte STATE_SHOW = 1;
    private final static byte STATE_SAVING = 2;
    private byte state = STATE_READING;
    /**
     * Absolute text offset of the first laid-out row, set by layoutLines; atStart is derived from
     * it being 0.
     */
    private int pageStart = 0;
    // 所选中文字的行，与列
    private int lineIndex = 0;
    /**
     * Index into lines[lineIndex].text; the caret's absolute offset used by every edit is
     * lines[lineIndex].start + columnIndex.
     */
    private int columnIndex = 0;
    /**
     * Flipped by animate; when false the caret is still drawn, but in the background colour, which
     * hides it.
     */
    private boolean cursorVisible = true;
    // 所选光标的Y坐标与X坐标
    private int cursorY = 0;
    /**
     * Pixel x of the caret: the summed widths of the row's characters before columnIndex, updated
     * one character at a time on left and right moves.
     */
    private int cursorX = 0;
    /**
     * Row pitch: font line height plus a 2-pixel gap. Row i and the caret on it sit at
     * getTitleBarHeight() + 1 + i * lineHeight.
     */
    private int lineHeight = 20;
    // 每页显示的行数
    private int linesPerPage = 1;
    /**
     * True when the last layout consumed the text to its end; down and right moves then stop
     * instead of scrolling.
     */
    private boolean atEnd = false;
    /**
     * True when the page begins at offset 0; up and left moves then stop instead of paging back.
     */
    private boolean atStart = true;
    // 当前选定文字的开始位置
    private int selectionStart = -1;
    // 当前选定文字的结束位置
    private int selectionEnd = -1;
    /**
     * Set by a drag and read by pointerReleased to decide between ending a selection and clearing
     * it.
     */
    private boolean selecting = false;
    /**
     * Stays null until the first copy or cut; Paste refuses with a message while it is null.
     */
    private String clipboard = null;
    // 上次光标闪烁的时间
    private long lastBlinkTime = System.currentTimeMillis();
    /**
     * One slot per visible row. Each TextLine holds its absolute start offset and its text without
     * the '\n' that ended it; a null slot means no row there.
     */
    private TextLine[] lines = null;
    // 删除菜单
    private MenuCommand deleteCommand
            = new MenuCommand(LocalizedStrings.get("Delete"), Command.EXIT, 1);
    // 开始
    private MenuCommand startCommand
            = new MenuCommand(LocalizedStrings.get("Start"), Command.EXIT, 1);
    // 结束
    private MenuCommand endCommand
            = new MenuCommand(LocalizedStrings.get("End"), Command.EXIT, 1);
    // 复制
    private MenuCommand copyCommand
            = new MenuCommand(LocalizedStrings.get("Copy"), Command.EXIT, 1);
    /**
     * Remembers which soft command, Delete or Start, the Fire key last installed, so the next Fire
     * press swaps to the other one.
     */
    private MenuCommand markCommand = null;
    /**
     * 构造文本显示界面
     * @param filePath
     * @param encode
     */
    public TextEditor(String filePath, byte encode) {
        // Menu actions are dispatched by label in the three-argument onCommand, so each label key
        // here must match the key compared there.
        ButtonAction savePg = new ButtonAction(LocalizedStrings.get("Save"));
        ButtonAction saveAsPg = new ButtonAction(LocalizedStrings.get("Save As"));

        // 编辑按钮
        ButtonAction [] editActions = new ButtonAction[7];
        // The edit submenu labels Insert, Delete, Start, End, Copy, Cut and Paste each have a
        // matching branch in the menu onCommand.
        editActions[0] = new ButtonAction(LocalizedStrings.get("Insert"));
        editActions[1] = new ButtonAction(LocalizedStrings.get("Delete"));
        editActions[2] = new ButtonAction(LocalizedStrings.get("Start"));
        editActions[3] = new ButtonAction(LocalizedStrings.get("End"));
        editActions[4] = new ButtonAction(LocalizedStrings.get("Copy"));
        editActions[5] = new ButtonAction(LocalizedStrings.get("Cut"));
        editActions[6] = new ButtonAction(LocalizedStrings.get("Paste"));
        ButtonAction editPg =
                new ButtonAction(LocalizedStrings.get("Edit"), editActions);

        // The top-level menu has four pages; the last is the shared close action, whose "Close"
        // label releases this screen and returns to the main menu.
        ButtonAction [] pages = new ButtonAction[4];
        pages[0] = savePg;
        pages[1] = saveAsPg;
        pages[2] = editPg;
        pages[3] = MainMenu.closeCommand;
        setMenu(new ButtonGroup(this, pages));

        // The soft command starts as Delete. Fire swaps it with Start, and the soft-key onCommand
        // then steps Start to End to Copy and back to Delete.
        setCommand(deleteCommand);
        this.markCommand = deleteCommand;

        setIcon(FileBrowser.txtIcon);
        // The title is the text after the last '/'; for example "/e:/notes/a.txt" gives "a.txt",
        // and a path with no '/' is shown whole because lastIndexOf returns -1.
        if(filePath != null) {
            setTitle(filePath.substring(filePath.lastIndexOf('/') + 1));
        } else {
            setTitle(LocalizedStrings.get("new file"));
        }
        this.filePath = filePath;
        this.encoding = encode;

        viewHeight = getHeight() -
                getFooterHeight() - getTitleBarHeight();
        lineHeight = BitmapFont.getLineHeight() + 2;
        // Rows that fit below the first font-height row, plus that row. For example, a 280-pixel
        // view, 16-pixel font and 18-pixel lineHeight give (280 - 16) / 18 + 1 = 15 rows.
        linesPerPage = (viewHeight - DotFontRenderer.getFontHeight())
                / lineHeight + 1;
        // Sized once here; layoutLines never writes past index linesPerPage - 1, and every caret
        // row index refers into this array.
        this.lines = new TextLine[linesPerPage];

        // Reading and layout run in run() on this thread, while paintContent shows the reading
        // text until state becomes STATE_SHOW.
        new Thread(this).start();
    }

    /**
     * 排版函数，这里用于内容的切分。内容按行切分，
     * 这里是按字符进行换行
     * @param offset 文本起点
     */
    private void layoutLines(int offset) {
        // The page start and atStart are updated before any row is built, so callers can pass any
        // row start, including one found by findLineStart.
        pageStart = offset;
        atStart = (pageStart == 0);
        // 当前行文字宽度
        int lineWidth = 0;
        // 当前行起点
        int startPos = pageStart;
        // 当前绘制的Y位置
        int y = getTitleBarHeight() + 1;
        // 当前行索引
        int lineCount = 0;
        // Collects the characters of the row being built; it is emptied each time a row is
        // committed.
        StringBuffer lineText = new StringBuffer(32);
        int remain = 0;
        // Lays out at most linesPerPage rows starting at offset; stops early when the next row
        // would not fit above getHeight(), so fewer rows can be filled than the array holds.
        while (offset < text.length() && lineCount < linesPerPage) {
            // Post-increment, so after the loop offset is one past the last character consumed,
            // which the atEnd test compares with text.length().
            char ch = text.charAt(offset++);
            // 遇到'\n'，提交当前行
            if (ch == '\n') {
                // A newline commits the row without storing the '\n', so the next start skips it
                // with +1. For example, "ab\ncd" gives row 0 = "ab" at 0 and row 1 = "cd" at 3.
                lines[lineCount] = new TextLine();
                lines[lineCount].text = lineText.toString();
                lines[lineCount].start = startPos;
                lineCount++;
                startPos += lineText.length() + 1;

                lineText.delete(0, lineText.length());
                lineWidth = 0;

                // 检查是否还够下一行
                y += DotFontRenderer.getFontHeight() + 2;
                if (y + DotFontRenderer.getFontHeight() < getHeight()) {
                    continue;
                } else {
                    break;
                }
            }

            // Wrapping is by pixel width against the full screen width. For example, with width
            // 240, lineWidth 234 and a 12-pixel character, 246 > 240 commits the row and the
            // character begins the next row with lineWidth 12.
            int w = DotFontRenderer.charWidth(ch);
            // 合并文字，不超过整行宽度
            if (lineWidth + w <= getWidth()) {
                lineText.append(ch);
                lineWidth += w;
            } else {    // 超过整行宽度
                lines[lineCount] = new TextLine();
                lines[lineCount].text = lineText.toString();
                lines[lineCount].start = startPos;
                lineCount++;
                // No +1 here: a wrap consumes no separator, so the next row starts right after the
                // last stored character.
                startPos += lineText.length();

                lineText.delete(0, lineText.length());

                // 检查是否还够下一行
                y += DotFontRenderer.getFontHeight() + 2;
                if (y + DotFontRenderer.getFontHeight() < getHeight()) {
                    // The character that overflowed becomes the first one of the new row.
                    lineText.append(ch);
                    lineWidth = w;
                } else {
                    // Debug output of the offset where the page filled up.
                    System.out.println("break at: " + offset);
                    break;
                }
            }
        }

        // Reached only by consuming the last character or by an empty text; in both cases down and
        // right moves stop scrolling.
        atEnd = offset == text.length();
        // 最后一行内容
        if (atEnd && lineCount < linesPerPage) {
            // The trailing unterminated row is stored only when the text end was reached. An empty
            // text yields one empty row at 0, and a text ending in '\n' yields an empty last row,
            // so the caret can sit after that newline.
            lines[lineCount] = new TextLine();
            lines[lineCount].text = lineText.toString();
            lines[lineCount].start = startPos;
        }

        // Slots from lineCount + 1 onward become null; painting, down/right moves, deleteBackward
        // and pointer taps treat a null slot as no row.
        for (int i = lineCount + 1; i < linesPerPage; i++) {
            lines[i] = null;
        }
    }

    protected void paintContent(Graphics g, int w, int h) {
        // The whole screen is cleared before the content, and paintChrome draws over it at the
        // end.
        g.setColor(AppConfig.backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());

        DotFontRenderer.setFont(getFont());
        DotFontRenderer.setSolidColor(AppConfig.fontColor1);
        if (state == STATE_SHOW) {
            DotFontRenderer.setSolidColor(AppConfig.fontColor1);
            if (AppConfig.showUnderline) {
                if (AppConfig.underlineDot) {
                    g.setStrokeStyle(Graphics.DOTTED);
                } else {
                    g.setStrokeStyle(Graphics.SOLID);
                }
                g.setColor(AppConfig.underlineColor);
            }
            int y = getTitleBarHeight() + 1;
            // The highlight colour is a blend of the text and background colours, so selected text
            // stays readable on top of it.
            int selectedColor =
                    StringUtils.blend(AppConfig.fontColor1, AppConfig.backgroundColor);
            // The ends are ordered here because a selection can be made backwards, with its end
            // before its start.
            int selectionLow = selectionStart < selectionEnd ?
                    selectionStart : selectionEnd;
            int selectionHigh = selectionEnd > selectionStart ?
                    selectionEnd : selectionStart;
            for (int i = 0; lines != null && i < linesPerPage; i++) {
                if (AppConfig.showUnderline) {
                    g.setColor(AppConfig.underlineColor);
                    // The underline is drawn for every row slot, empty ones included, before that
                    // row's highlight and text.
                    g.drawLine(0, y + lineHeight - 1,
                            getWidth(), y + lineHeight - 1);
                }
                TextLine line = lines[i];
                // Empty slots still advance y, keeping every row at a fixed pitch that matches the
                // caret and tap arithmetic.
                if (line == null) {
                    y += lineHeight;
                    continue;
                }

                boolean drawSelection =
                        selectionStart != selectionEnd &&
                                selectionStart != -1 && selectionEnd != -1;
                // 选择不在当前行范围
                if (drawSelection &&
                        line.start + line.text.length() < selectionLow) {
                    drawSelection = false;
                }
                // 选择不在当前行范围
                if (drawSelection && line.start > selectionHigh) {
                    drawSelection = false;
                }
                // The highlight runs from low's x, or 0 when the selection began on an earlier
                // row, to high's x, or the row end. For example, a row at 10 with "hello", low 12
                // and high 20 spans from width("he") to width("hello").
                if (drawSelection) {
                    g.setColor(selectedColor);
                    int selectionStartX = 0;
                    if (selectionLow < line.start + line.text.length() &&
                            selectionLow > line.start) {
                        selectionStartX = DotFontRenderer.stringWidth(
                                line.text.substring(
                                        0, selectionLow - line.start));
                    }

                    int selectionWidth =
                            DotFontRenderer.stringWidth(line.text) - selectionStartX;
                    if (selectionHigh > line.start &&
                            selectionHigh < line.start + line.text.length()) {
                        selectionWidth = DotFontRenderer.stringWidth(
                                line.text.substring(
                                        0, selectionHigh - line.start)) - selectionStartX;
                    }

                    g.fillRect(selectionStartX, y, selectionWidth,
                            DotFontRenderer.getFontHeight());
                }
                DotFontRenderer.drawString(g, line.text, 0, y);
                y += lineHeight;
            }
            // The stroke is reset so that the caret line and the chrome are not drawn dotted.
            g.setStrokeStyle(Graphics.SOLID);

            // The caret is drawn on every paint; in the hidden blink phase it is drawn in the
            // background colour so the old caret is painted over.
            if (cursorVisible) {
                g.setColor(AppConfig.fontColor1);
            } else {
                g.setColor(AppConfig.backgroundColor);
            }
            g.drawLine(cursorX, cursorY, cursorX, cursorY +
                    DotFontRenderer.getFontHeight());
        } else {
            String text = "";
            switch (state) {
                case STATE_READING:
                    text = LocalizedStrings.get("reading...");
                    break;
                case STATE_SAVING:
                    text = LocalizedStrings.get("saving...");
                    break;
            }
            g.setColor(color);
            g.fillRect(0, 0, getWidth(), getHeight());
            // 中心对齐的X坐标
            int textX = (getWidth() - ActionSource.font.stringWidth(text))
                    >> 1;
            // Centres the status text vertically in the space below the title bar: (titleBar +
            // height - fontHeight) / 2.
            int textY = (getTitleBarHeight() +
                    (getHeight() - ActionSource.font.getHeight())) >> 1;

            g.setColor(AppConfig.fontColor1);
            g.drawString(text, textX, textY, Graphics.LEFT | Graphics.TOP);
        }

        // Title bar, footer and menu are painted last, on top of the content.
        paintChrome(g);
    }

    /**
     * 读取文档，并分解它
     */
    public void run() {
        // Restarts the blink timer, so the caret starts a full 500 ms phase once the text is
        // shown.
        lastBlinkTime = System.currentTimeMillis();
        state = STATE_READING;

        // 尝试加载文件
        if (filePath != null) {
            // The file is opened only to read; it is closed on both branches, before any decoding.
            FileAccessor f = new FileAccessor(filePath);
            if (!f.exists()) {
                f.close();
            } else {
                // The whole file is read into memory at once, with its size cast to int.
                byte[] content = f.readBytes((int) f.getSize());
                f.close();
                // 需要自动判断编码; an encoding asked for (a new file's) is kept
                if (null == content || encoding != 0 ||
                        content.length <= 2)
                {
                    encoding = encoding == 0 ? 1 : encoding;
                    content = null == content ? new byte[0] : content;
                } else {
                    try {
                        // The branch is reached only with more than 2 bytes, so content[2] is in
                        // range. FF FE selects UTF-16 (code 2), EF BB BF selects UTF-8 (code 3),
                        // and anything else selects the default encoding (code 1).
                        if (content[0] == (byte) 255 && content[1] == (byte) 254) {
                            encoding = 2;
                        } else if (content[0] == (byte) 239 &&
                                content[1] == (byte) 187 &&
                                content[2] == (byte) 191) {
                            encoding = 3;
                        } else {
                            encoding = 1;
                        }
                    } catch (Exception ex) {
                        // 非上述文本编码！
                        // 忽略掉
                    }
                }
                // 根据编码分解文本
                try {
                    // UTF-16 decoding starts at byte 2, past the FF FE mark. The default encoding
                    // goes through DotFontRenderer.decodeText, and UTF-8 through the platform
                    // String decoder.
                    switch (encoding) {
                        case 1:
                            text = new StringBuffer(
                                    DotFontRenderer.decodeText(content));
                            break;
                        case 2:
                            text = new StringBuffer(
                                    AppState.decodeUtf16(content, 2, content.length));
                            break;
                        case 3:
                            text = new StringBuffer(new String(content, "UTF-8"));
                    }
                } catch (Throwable ex) {
                    // A decoding failure becomes the document text, so the user sees the exception
                    // message instead of an empty page.
                    text = new StringBuffer(ex.toString());
                    ex.printStackTrace();
                }

                // 删除 '\r'
                int length = text.length();
                char ch;
                // i advances only when nothing was deleted, and length shrinks with each deletion,
                // so adjacent '\r' characters are all removed; "a\r\nb" becomes "a\nb".
                for (int i = 0; i < length; ) {
                    ch = text.charAt(i);
                    if (ch == '\r') {
                        text.deleteCharAt(i);
                        length--;
                    } else {
                        i++;
                    }
                }
                atStart = true;
                // The caret starts at the top-left of the first row; layoutLines then lays out the
                // first page from offset 0.
                cursorY = getTitleBarHeight() + 1;
                layoutLines(0);    // 进行断行处理
            }
        }
        // A new document, or a path with no file yet, is laid out like an empty file (one empty
        // row) in the default encoding unless one was asked for.
        if (lines[0] == null) {
            encoding = encoding == 0 ? 1 : encoding;
            cursorY = getTitleBarHeight() + 1;
            layoutLines(0);
        }

        // The first repaint still happens in the reading state; the second draws the laid-out page
        // once state is STATE_SHOW.
        repaintCanvas();
        state = STATE_SHOW;
        repaintCanvas();
    }

    public void onCommand(MenuCommand cmd, ActionSource controller) {
        // Soft-key handler. Each branch performs one step and installs the next soft command:
        // Start records the caret offset, End records the other end, Copy copies and returns to
        // Delete.
        String label = cmd.getLabel();
        if (label.equals(LocalizedStrings.get("Delete"))) {
            if (deleteBackward()) {
                repaintCanvas();
            }
        } else if (label.equals(LocalizedStrings.get("Start"))) {
            // The selection end stays as it was; both ends are absolute offsets, so they stay
            // valid across scrolling until the text changes.
            selectionStart = lines[lineIndex].start + columnIndex;
            setCommand(endCommand);
        } else if (label.equals(LocalizedStrings.get("End"))) {
            selectionEnd = lines[lineIndex].start + columnIndex;
            setCommand(copyCommand);
        } else if (label.equals(LocalizedStrings.get("Copy"))) {
            copySelection();
            setCommand(deleteCommand);
        }
    }

    /**
     * onCommand -> Callback from Menu (ButtonGroup)
     */
    public void onCommand(ActionSource controller, MenuCommand cmd, Object[] userData) {
        // Menu callback. The action is chosen by comparing the label with the localized strings
        // used when the menu was built.
        String label = cmd.getLabel();
        if (label.equals(LocalizedStrings.get("Close"))) {
            // release runs before the screen is replaced by a new main menu.
            release();
            AppCore.canvas.setScreen(new MainMenu());
        } else if (label.equals(LocalizedStrings.get("Save"))) {
            if (filePath == null) {
                // With no file yet, Save asks for a name like Save As does. The Input branch below
                // builds the path from a name found in userData[0].
                AppCore.canvas.openPopup(new InputPage(this, filePath));
            } else {
                saveToFile(filePath);
            }
        } else if (label.equals(LocalizedStrings.get("Save As"))) {
            AppCore.canvas.openPopup(new InputPage(this, filePath));
        } else if (label.equals(LocalizedStrings.get("Input"))) {
            String filename = (String) userData[0];
            String path = null;
            if (filePath == null) {
                // A new document is saved under AppConfig.rootPath, and an empty root is refused.
                // An existing file's folder is kept instead: "/e:/doc/a.txt" with name "b.txt"
                // saves to "/e:/doc/b.txt".
                if ("".equals(AppConfig.rootPath)) {
                    showMessage(LocalizedStrings.get("Require System Path!"));
                    return;
                } else {
                    path = AppConfig.rootPath;
                }
            } else {
                path = filePath.substring(0, filePath.lastIndexOf('/') + 1);
            }
            saveToFile(path + filename);
        } else if (label.equals(LocalizedStrings.get("Delete"))) {
            deleteBackward();
        } else if (label.equals(LocalizedStrings.get("Start"))) {
            selectionStart = lines[lineIndex].start + columnIndex;
        } else if (label.equals(LocalizedStrings.get("End"))) {
            selectionEnd = lines[lineIndex].start + columnIndex;
        } else if (label.equals(LocalizedStrings.get("Copy"))) {
            copySelection();
        } else if (label.equals(LocalizedStrings.get("Paste"))) {
            if (clipboard == null) {
                showMessage(LocalizedStrings.get("nothing to copy!"));
                return;
            }
            // The clipboard is inserted at the caret's absolute offset and the page is laid out
            // again from its current first row; the caret's row and column are unchanged, so it
            // stays before the pasted text.
            int start = lines[lineIndex].start + columnIndex;
            text.insert(start, clipboard);
            layoutLines(lines[0].start);
            selectionEnd = -1;
            selectionStart = -1;
        } else if (label.equals(LocalizedStrings.get("Cut"))) {
            cutSelection();
        } else if (label.equals(LocalizedStrings.get("Insert"))) {
            openInsertDialog();
        } else if (label.equals(LocalizedStrings.get("Text Editor"))) {
            // The string in userData[0] is inserted at the caret through insertText, which removes
            // its '\r' characters first.
            insertText((String) userData[0]);
        }
    }

    /**
     * Copies the characters in [low, high) into the clipboard; the document and the selection are
     * left unchanged.
     */
    private void copySelection() {
        // Nothing is selected when both ends are equal or one of them is unset (-1).
        if (selectionStart == selectionEnd || selectionStart == -1 || selectionEnd == -1) {
            return;
        }
        int low = selectionStart < selectionEnd ? selectionStart : selectionEnd;
        int high = selectionEnd > selectionStart ? selectionEnd : selectionStart;

        StringBuffer cs = new StringBuffer();
        for (int i = low; i < high; i++) {
            cs.append(text.charAt(i));
        }
        clipboard = cs.toString();
        cs.delete(0, cs.length());
        // The count reported is the number of characters copied.
        showMessage(LocalizedStrings.format("%1 byte(s) copied!", new String[]{"" + clipboard.length()}));
    }

    /**
     * Same copy as copySelection, then the range is deleted. The caret goes back to the top-left
     * of the page, because the offsets after low have shifted.
     */
    private void cutSelection() {
        if (selectionStart == selectionEnd || selectionStart == -1 || selectionEnd == -1) {
            return;
        }
        int low = selectionStart < selectionEnd ? selectionStart : selectionEnd;
        int high = selectionEnd > selectionStart ? selectionEnd : selectionStart;

        StringBuffer cs = new StringBuffer();
        for (int i = low; i < high;i++) {
            cs.append(text.charAt(i));
        }
        clipboard = cs.toString();
        cs.delete(0, cs.length());

        // The text is deleted before the layout so the page is rebuilt from the shortened text;
        // the current first row's start is reused as the page start.
        text.delete(low, high);

        selectionEnd = -1;
        selectionStart = -1;

        layoutLines(lines[0].start);
        lineIndex = 0;
        columnIndex = 0;

        cursorY = getTitleBarHeight() + 1;
        cursorX = 0;
        showMessage(LocalizedStrings.format("%1 byte(s) copied!", new String[]{"" + clipboard.length()}));
    }

    /**
     * Removes '\r' the same way run does, so the document never holds carriage returns and the
     * saved output gets exactly one CR per LF.
     */
    private void insertText(String t) {
        StringBuffer buffer = new StringBuffer(t);
        // 删除 '\r'
        int length = buffer.length();
        char ch;
        for (int i = 0; i < length; ) {
            ch = buffer.charAt(i);
            if (ch == '\r') {
                buffer.deleteCharAt(i);
                length--;
            } else {
                i++;
            }
        }

        String cs = buffer.toString();
        buffer.delete(0, buffer.length());

        // Inserts at the caret's absolute offset. The page is laid out again from its first row,
        // and the caret's row and column are not moved.
        int start = lines[lineIndex].start + columnIndex;
        text.insert(start, cs);
        layoutLines(lines[0].start);
        selectionEnd = -1;
        selectionStart = -1;
    }
    
    /**
     * Keys 3, 7, 9, 0, Return, Star and Pound return false here without any action; every other
     * key goes to handleKeyAction.
     */
    public boolean handleKey(int keyCode)
    {
	    if (keyCode == AppConfig.keyNum3)
	      return false;
	    if (keyCode == AppConfig.keyNum7)
	      return false;
	    if (keyCode == AppConfig.keyNum9)
	      return false;
	    if (keyCode == AppConfig.keyNum0)
	      return false;
	    if (keyCode == AppConfig.keyReturn)
	      return false;
	    if (keyCode == AppConfig.keyStar)
	      return false;
	    if (keyCode == AppConfig.keyPound) 
	      return false;
    	return handleKeyAction(keyCode);

    }
    
    public boolean handleKeyAction(int keyCode)
    {
        keyCode = FontLayout.remapKeyRotated(keyCode, true);
        
        // Up moves one row within the page. On the top row it pages back by one row, laying out
        // from the start of the row that holds the character just before the page.
        if (keyCode == AppConfig.keyUp || keyCode == AppConfig.keyNum2) {
            if (lineIndex <= 0) {
                if (atStart) {
                    return false;
                }
                // 前面的行在当前分页下看不到
                layoutLines(findLineStart(lines[0].start - 1));
                // The column is clamped to the new row's length; for example, column 8 moving onto
                // a 3-character row becomes 3.
                int length = lines[0].text.length();
                columnIndex = columnIndex > length ? length : columnIndex;
                cursorX =
                        DotFontRenderer.stringWidth(
                                lines[0].text.substring(0, columnIndex));
            } else {
                lineIndex--;
                int length = lines[lineIndex].text.length();
                columnIndex = columnIndex > length ? length : columnIndex;
                cursorX =
                        DotFontRenderer.stringWidth(
                                lines[lineIndex].text.substring(0, columnIndex));
                cursorY -= lineHeight;
            }
            return true;
        } else if (keyCode == AppConfig.keyDown || keyCode == AppConfig.keyNum8) {
            // Down moves one row while the next slot has a row. On the last slot it scrolls by one
            // row instead, unless the text end is already laid out.
            if (lineIndex < linesPerPage - 1) {
                if (lines[lineIndex + 1] == null) {
                    return false;
                }
                lineIndex++;
                cursorY += lineHeight;
                int length = lines[lineIndex].text.length();
                columnIndex = columnIndex > length ? length : columnIndex;
                cursorX =
                        DotFontRenderer.stringWidth(
                                lines[lineIndex].text.substring(0, columnIndex));
            } else {
                if (atEnd) {
                    return false;
                }
                // Laying out from the second row's start drops the top row, so the page advances
                // by exactly one row.
                layoutLines(lines[1].start);
                int length = lines[0].text.length();
                columnIndex = columnIndex > length ? length : columnIndex;
                cursorX =
                        DotFontRenderer.stringWidth(
                                lines[0].text.substring(0, columnIndex));
            }
            return true;
        } else if (keyCode == AppConfig.keyFire || keyCode == AppConfig.keyNum5) {
            // Fire swaps the soft command between Delete and Start. It does not return here, so
            // the key also reaches AppCore.handleKey at the end.
            if (markCommand == deleteCommand) {
                setCommand(startCommand);
                markCommand = startCommand;
            } else {
                setCommand(deleteCommand);
                markCommand = deleteCommand;
            }
        } else if (keyCode == AppConfig.keyLeft || keyCode == AppConfig.keyNum4) {
            // At column 0, left moves to the end of the previous row, paging back one row when
            // already on the top row.
            if (columnIndex == 0) {
                if (lineIndex <= 0) {
                    if (atStart) {
                        return false;
                    }
                    // 前面的行在当前分页下看不到
                    layoutLines(findLineStart(lines[0].start - 1));
                    lineIndex = 0;
                    String text = lines[lineIndex].text;
                    if (text.length() == 0) {
                        columnIndex = 0;
                        cursorX = 0;
                    } else {
                        columnIndex = text.length();
                        cursorX = DotFontRenderer.stringWidth(text);
                    }
                } else {
                    lineIndex--;
                    String text = lines[lineIndex].text;
                    if (text.length() == 0) {
                        columnIndex = 0;
                        cursorY -= lineHeight;
                        cursorX = 0;
                    } else {
                        columnIndex = text.length();
                        cursorY -= lineHeight;
                        cursorX = DotFontRenderer.stringWidth(text);
                    }
                }
            } else {
                columnIndex--;
                // The caret steps back over the character now at columnIndex, so cursorX drops by
                // that character's width.
                cursorX -= DotFontRenderer.charWidth(lines[lineIndex].text.charAt(columnIndex));
            }
            return true;
        } else if (keyCode == AppConfig.keyRight || keyCode == AppConfig.keyNum6) {
            // Past the row's last character, right moves to column 0 of the next row, scrolling
            // the page by one row when on the last slot.
            if (columnIndex > lines[lineIndex].text.length() - 1) {
                if (lineIndex < linesPerPage - 1) {
                    if (lines[lineIndex + 1] == null) {
                        return false;
                    }
                    lineIndex++;
                    columnIndex = 0;
                    cursorX = 0;
                    cursorY += lineHeight;
                } else {
                    if (atEnd) {
                        return false;
                    }
                    layoutLines(lines[1].start);
                    columnIndex = 0;
                    cursorX = 0;
                }
            } else {
                cursorX += DotFontRenderer.charWidth(lines[lineIndex]
                        .text.charAt(columnIndex));
                columnIndex++;
            }
            return true;
        } else if (keyCode == AppConfig.keyNum1) {
            // Key 1 opens the same insert dialog as the Insert menu item.
            openInsertDialog();
        } else if (keyCode == AppConfig.keyNum3 ||
                keyCode == AppConfig.keyNum7 ||
                keyCode == AppConfig.keyNum9 ||
                keyCode == AppConfig.keyNum0) {
            //  保留不用
        } else if (keyCode == AppConfig.keyReturn) {

        } else if (keyCode == AppConfig.keyDelete) {
            // The delete key's result reports whether the text changed.
            return deleteBackward();
        } else {
        }

        // Keys that did not return above, Fire and 1 among them, are passed on to AppCore.
        return super.handleKey(keyCode);
    }

    /**
     * 查找指定位置的第一个行文本起点
     *
     * @param offset
     * @return
     */
    private int findLineStart(int offset) {
        // The width budget is one screen width, the same width layoutLines wraps at. For example,
        // in "ab\ncd" with offset 4: 'd' and 'c' are counted, then the '\n' at 2 comes after a
        // character, so 3 is returned.
        int lw = getWidth();

        char ch;
        int cw;
        boolean wrapped = false;
        boolean newl = false;
        // Walks backwards from offset. The first '\n' met is the end of the previous row and is
        // skipped; a second '\n', or one met after any character, ends the row before it, so
        // the row begins just after that '\n'.
        for (; offset > 0; offset--) {
            ch = text.charAt(offset);
            if (ch == '\n') {
                if (!wrapped && !newl) {
                    newl = true;
                    continue;
                } else {
                    return offset + 1;
                }
            }
            cw = DotFontRenderer.charWidth(ch);
            wrapped = true;
            // Subtracts each character's width from the row width; once it goes negative the row
            // would have wrapped, so it begins just after this character.
            if ((lw -= cw) < 0) {
                return offset + 1;
            }
        }

        // The loop stops before index 0, so a walk that reaches the text start returns 0.
        return 0;
    }

    private void openInsertDialog() {
        // Opens a text-entry screen with an empty starting text, in place of this screen.
        AppCore.canvas.setDisplayable(new TextSource(this, ""));
    }


    /**
     * Deletes the selection, or the character before the caret. It returns true when the text
     * changed, and afterwards the page is laid out again and the caret recomputed.
     */
    private boolean deleteBackward() {
        boolean select =
                selectionStart != selectionEnd
                        && selectionStart != -1 && selectionEnd != -1;
        int caretAbsPos = 0;
        // When the caret's slot holds no row, the caret offset is taken as the end of the row
        // above.
        if (null != lines[lineIndex])
        {
          caretAbsPos = lines[lineIndex].start + columnIndex;
        }
        else
        {
          caretAbsPos = lines[lineIndex - 1].start + lines[(lineIndex - 1)].text.length();
        }
        int low = selectionStart < selectionEnd ? selectionStart : selectionEnd;
        int high = selectionEnd > selectionStart ? selectionEnd : selectionStart;
        // When a selection exists and the caret lies in (low, high], the whole selection is
        // deleted instead of one character. For example, selection 5..9 with the caret at 9
        // removes characters 5 to 8.
        if (select && caretAbsPos > low && caretAbsPos <= high) {
            if (selectionStart == selectionEnd) {
                return false;
            }

            text.delete(low, high);

            selectionEnd = -1;
            selectionStart = -1;

            layoutLines(lines[0].start);
            lineIndex = 0;
            columnIndex = 0;

            cursorY = getTitleBarHeight() + 1;
            cursorX = 0;
            return true;
        }

        if (lines == null) {
            return false;
        }
        // The character to delete is the one just before the caret.
        int offset = 0;
        if (null != lines[lineIndex])
        {
          offset = lines[lineIndex].start + columnIndex - 1;
        }
        else
        {
          offset = lines[(lineIndex - 1)].start + lines[(lineIndex - 1)].text.length() - 1;
        }
        // At offset 0 there is nothing before the caret, so nothing is deleted.
        if (offset < 0) {
            return false;
        }

        System.out.println("delete: " + offset);

        // At column 0 on the top row, the deleted character is before the page. The page is laid
        // out again from the start of the row holding it, and the caret is placed where that
        // character was.
        if (columnIndex == 0) {
            if (lineIndex <= 0) {
                text.deleteCharAt(offset);

                layoutLines(findLineStart(offset));

                lineIndex = 0;
                TextLine line = lines[lineIndex];

                // The caret row is found by subtracting row lengths from the distance to the page
                // start. For example, rows of lengths 10 and 10 and dist 14 give lineIndex 1 and
                // column 4.
                int dist = offset - line.start;
                while (dist - line.text.length() > 0) {
                    dist -= line.text.length();
                    lineIndex++;
                    line = lines[lineIndex];
                }
                columnIndex = dist;
                cursorX = DotFontRenderer.stringWidth(lines[lineIndex].text.substring(0, dist));
                cursorY = getTitleBarHeight() + 1 + lineIndex * lineHeight;
            } else {
                // At column 0 below the top row, the deleted character ends the row above, either
                // its '\n' or its last wrapped character, so the caret moves up one row to column
                // offset - line.start.
                text.deleteCharAt(offset);
                layoutLines(lines[0].start);

                lineIndex--;
                TextLine line = lines[lineIndex];
                String text = line.text;
                if (text.length() == 0) {
                    columnIndex = 0;
                    cursorY -= lineHeight;
                    cursorX = 0;
                } else {
                    int col = offset - line.start;
                    columnIndex = col;
                    cursorY -= lineHeight;
                    cursorX = DotFontRenderer.stringWidth(lines[lineIndex].text.substring(0, col));
                }

            }
        } else {
            // The width is read before the deletion, so cursorX moves back by exactly the removed
            // character.
            char ch = text.charAt(offset);
            int chWidth = DotFontRenderer.charWidth(ch);
            text.deleteCharAt(offset);
            layoutLines(lines[0].start);
            columnIndex--;
            cursorX -= chWidth;
        }

        return true;
    }

    /**
     * 保存文档内容
     * @param toFile 文档文件名称
     */
    private void saveToFile(String toFile) {
        // Any existing file of that name is deleted first, so the new content never mixes with old
        // bytes.
        FileAccessor.delete(toFile);

        FileAccessor f = new FileAccessor(toFile, true);
        boolean created = false;
        // A file that still exists counts as created, and writing goes ahead over it.
        if (!f.exists()) {
            created = f.create();
        } else {
            created = true;
        }
        if (!created) {
            f.close();
            showMessage(LocalizedStrings.get("save error, can't create file!"));
            return;
        }

        // The whole encoded output is built in memory first and written in one call.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            int i = 0;
            // Encoding codes 1 to 3 are the same ones run chose when it read the file.
            switch (encoding) {
                case 1:
                    for (; i < text.length();) {
                        char ch = text.charAt(i++);
                        // Default encoding: characters below 128 take one byte, with each '\n'
                        // written as CR LF; other characters go through DotFontRenderer.toBytes
                        // one at a time.
                        if (ch < 128) {
                            byte chByte;
                            if (ch == '\n') {
                                // 按规定，应该是2位
                                buffer.write(new byte[]{    // 换行符
                                        (byte) '\r'
                                });
                            }
                            // x < 128时，在一个字节中包容得下
                            chByte = (byte) ch;
                            buffer.write(new byte[]{chByte});
                        } else {    // x > 127，已经超过了一个字节所能容纳的范围！
                            byte[] data = DotFontRenderer.toBytes(
                                    ch + "");
                            buffer.write(data);
                        }
                    }

                    break;
                // UTF-16 little-endian: the FF FE mark comes first, then low byte before high byte
                // for each character. For example, 'A' (0x41) is written as 41 00, and '\n'
                // becomes 0D 00 0A 00.
                case 2:
                    // 先写入两字节作编码说明。
                    // (byte) 0xFF 与 (byte) 0xFE
                    buffer.write(new byte[]{    // 编码开始标志
                            (byte) 0xff, (byte) 0xfe
                    });
                    for (; i < text.length();) {
                        char ch = text.charAt(i++);
                        if (ch == '\n') {
                            // 按规定，应该是2位
                            buffer.write(new byte[]{    // 换行符
                                    (byte) '\r', (byte) 0
                            });
                        }
                        // 以两个字节写入
                        buffer.write(new byte[]{
                                (byte) ch, (byte) (ch >> 8)
                        });
                    }

                    break;
                // UTF-8 is written without a byte-order mark, encoding one character at a time,
                // with each '\n' written as 0D 0A.
                case 3:
                    for (; i < text.length();) {
                        char ch = text.charAt(i++);
                        if (ch == '\n') {
                            // 按规定，应该是2位
                            buffer.write(new byte[]{    // 换行符
                                    (byte) '\r'
                            });
                        }

                        buffer.write(
                                (ch + "").getBytes("UTF-8"));
                    }
            }
            // The output stream is opened only after encoding has succeeded.
            OutputStream out = f.openOutputStream();
            out.write(buffer.toByteArray());
            out.close();
            showMessage("save success!");
        } catch (Exception ex) {
            // A file of this name was deleted above, so a failed write is reported; the text stays
            // in the editor for another Save or Save As.
            showMessage(LocalizedStrings.get("save error, can't create file!"));
        } finally {
            // Closing the in-memory buffer never loses data; the file accessor is closed on every
            // path, even after a failure.
            try {
                if (buffer != null) {
                    buffer.close();
                }
            } catch (IOException ex) {
            }
            f.close();
        }
    }

    /**
     * A tap inside the text area moves the caret to the nearest character boundary; taps outside
     * it go to AppCore.
     */
    public boolean pointerPressed(int x, int y) {
        selecting = false;

        if (y >= getTitleBarHeight() &&
                y <= getHeight() - getFooterHeight()) {

            // Local variables here shadow the cursorY and lineIndex fields, which are assigned
            // only once the tap has hit a row.
            int cursorY = y - getTitleBarHeight() - 1;
            // Maps the tap's y to a row by integer division by lineHeight. The strip below the last
            // row, above the footer, is past the rows and is handled like an empty row.
            int lineIndex = cursorY / lineHeight;
            // A row beyond the array or an empty slot leaves the caret where it was and returns
            // false.
            TextLine line = lineIndex < linesPerPage ? lines[lineIndex] : null;
            if (line == null) {
                return false;
            }
            int charIndex = 0;
            int chWidth = 0;
            int charWidth = 0;
            char ch;
            // The caret goes after a character only when the tap lands in that character's right
            // half. For example, with 10-pixel characters, x = 27 gives column 3 at x 30, and x =
            // 23 gives column 2 at x 20.
            while (charIndex < line.text.length()) {
                ch = line.text.charAt(charIndex);
                charWidth = DotFontRenderer.charWidth(ch);
                chWidth += charWidth;
                if (chWidth <= x) {
                    charIndex++;
                } else {
                    if (chWidth - x < charWidth / 2) {
                        charIndex++;
                    } else {
                        chWidth -= charWidth;
                    }
                    break;
                }
            }
            // The fields are set from the row slot, so the caret y lines up with the painted rows.
            this.lineIndex = lineIndex;
            columnIndex = charIndex;
            cursorX = chWidth;
            this.cursorY = getTitleBarHeight() + 1 + lineHeight * lineIndex;
            return true;
        }
        return super.pointerPressed(x, y);
    }

    /**
     * A drag anchors the selection start at the caret position set by the press and clears the
     * end; the caret itself does not follow the drag.
     */
    public boolean pointerDragged(int x, int y) {
        selecting = true;

        selectionStart = lines[lineIndex].start + columnIndex;
        selectionEnd = -1;

        return false;
    }

    /**
     * Maps the release point to a caret position the same way pointerPressed does.
     */
    public boolean pointerReleased(int x, int y) {
        if (y >= getTitleBarHeight() &&
                y <= getHeight() - getFooterHeight()) {
            int cursorY = y - getTitleBarHeight() - 1;
            int lineIndex = cursorY / lineHeight;
            TextLine line = lineIndex < linesPerPage ? lines[lineIndex] : null;
            if (line == null) {
                return false;
            }
            int charIndex = 0;
            int chWidth = 0;
            int charWidth = 0;
            char ch;
            while (charIndex < line.text.length()) {
                ch = line.text.charAt(charIndex);
                charWidth = DotFontRenderer.charWidth(ch);
                chWidth += charWidth;
                if (chWidth <= x) {
                    charIndex++;
                } else {
                    if (chWidth - x < charWidth / 2) {
                        charIndex++;
                    } else {
                        chWidth -= charWidth;
                    }
                    break;
                }
            }
            this.lineIndex = lineIndex;
            columnIndex = charIndex;
            cursorX = chWidth;
            this.cursorY = getTitleBarHeight() + 1 + lineHeight * lineIndex;
            // 如果还在选择状态下，就把选择范围更新
            if (selecting) {
                // After a drag, the release position becomes the selection end; after a plain tap,
                // any selection is cleared.
                selectionEnd = lines[this.lineIndex].start + columnIndex;
            } else {
                selectionEnd = -1;
                selectionStart = -1;
            }

            selecting = false;
            return true;
        }
        return super.pointerReleased(x, y);
    }

    /**
     * Returning true keeps animate being polled, which drives the caret blink.
     */
    public boolean isAnimating() {
        return true;
    }

    public boolean animate() {
        // Visibility flips once more than 500 ms have passed since the last flip; true asks for a
        // repaint only when it changed.
        if ((System.currentTimeMillis() - lastBlinkTime) > 500) {
            lastBlinkTime = System.currentTimeMillis();
            cursorVisible = !cursorVisible;
            return true;
        }
        return false;
    }
}
