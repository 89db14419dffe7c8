/*
 * Shows a popup grid of 216 palette colours in 12 rows of 18, lets the user move a cursor with
 * keys or pick a cell with the pointer, and publishes the colour under the cursor in the static
 * selectedColor. The constructor fixes all geometry once: row height comes from half the logical
 * canvas height, the dialog is anchored to the bottom edge, and the grid is centred horizontally.
 * handleKey and selectCell update cursor and selectedColor. When autoApply is set, they also
 * report okCommand to the host after each handled key and each pointer-made change. The fire key
 * and the OK command also close the popup.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import com.veltenia.anyview.FontLayout;

/**
 * 选色对话框。
 *
 */
public final class ColorPicker extends Alert {
    /**
     * Row-major: the colour at row r, column c is palette[r * 18 + c], so the 216 entries fill
     * exactly 12 rows of 18 and every cursor value from 0 to 215 is a valid index.
     */
    private final int[] palette = new int[]{
            0x000000, 0x003300, 0x006600, 0x009900, 0x00CC00, 0x00FF00,
            0x330000, 0x333300, 0x336600, 0x339900, 0x33CC00, 0x33FF00,
            0x660000, 0x663300, 0x666600, 0x669900, 0x66CC00, 0x66FF00,

            0x000033, 0x003333, 0x006633, 0x009933, 0x00CC33, 0x00FF33,
            0x330033, 0x333333, 0x336633, 0x339933, 0x33CC33, 0x33FF33,
            0x660033, 0x663333, 0x666633, 0x669933, 0x66CC33, 0x66FF33,

            0x000066, 0x003366, 0x006666, 0x009966, 0x00CC66, 0x00FF66,
            0x330066, 0x333366, 0x336666, 0x339966, 0x33CC66, 0x33FF66,
            0x660066, 0x663366, 0x666666, 0x669966, 0x66CC66, 0x66FF66,

            0x000099, 0x003399, 0x006699, 0x009999, 0x00CC99, 0x00FF99,
            0x330099, 0x333399, 0x336699, 0x339999, 0x33CC99, 0x33FF99,
            0x660099, 0x663399, 0x666699, 0x669999, 0x66CC99, 0x66FF99,

            0x0000CC, 0x0033CC, 0x0066CC, 0x0099CC, 0x00CCCC, 0x00FFCC,
            0x3300CC, 0x3333CC, 0x3366CC, 0x3399CC, 0x33CCCC, 0x33FFCC,
            0x6600CC, 0x6633CC, 0x6666CC, 0x6699CC, 0x66CCCC, 0x66FFCC,

            0x0000FF, 0x0033FF, 0x0066FF, 0x0099FF, 0x00CCFF, 0x00FFFF,
            0x3300FF, 0x3333FF, 0x3366FF, 0x3399FF, 0x33CCFF, 0x33FFFF,
            0x6600FF, 0x6633FF, 0x6666FF, 0x6699FF, 0x66CCFF, 0x66FFFF,

            0x990000, 0x993300, 0x996600, 0x999900, 0x99CC00, 0x99FF00,
            0xCC0000, 0xCC3300, 0xCC6600, 0xCC9900, 0xCCCC00, 0xCCFF00,
            0xFF0000, 0xFF3300, 0xFF6600, 0xFF9900, 0xFFCC00, 0xFFFF00,

            0x990033, 0x993333, 0x996633, 0x999933, 0x99CC33, 0x99FF33,
            0xCC0033, 0xCC3333, 0xCC6633, 0xCC9933, 0xCCCC33, 0xCCFF33,
            0xFF0033, 0xFF3333, 0xFF6633, 0xFF9933, 0xFFCC33, 0xFFFF33,

            0x990066, 0x993366, 0x996666, 0x999966, 0x99CC66, 0x99FF66,
            0xCC0066, 0xCC3366, 0xCC6666, 0xCC9966, 0xCCCC66, 0xCCFF66,
            0xFF0066, 0xFF3366, 0xFF6666, 0xFF9966, 0xFFCC66, 0xFFFF66,

            0x990099, 0x993399, 0x996699, 0x999999, 0x99CC99, 0x99FF99,
            0xCC0099, 0xCC3399, 0xCC6699, 0xCC9999, 0xCCCC99, 0xCCFF99,
            0xFF0099, 0xFF3399, 0xFF6699, 0xFF9999, 0xFFCC99, 0xFFFF99,

            0x9900CC, 0x9933CC, 0x9966CC, 0x9999CC, 0x99CCCC, 0x99FFCC,
            0xCC00CC, 0xCC33CC, 0xCC66CC, 0xCC99CC, 0xCCCCCC, 0xCCFFCC,
            0xFF00CC, 0xFF33CC, 0xFF66CC, 0xFF99CC, 0xFFCCCC, 0xFFFFCC,

            0x9900FF, 0x9933FF, 0x9966FF, 0x9999FF, 0x99CCFF, 0x99FFFF,
            0xCC00FF, 0xCC33FF, 0xCC66FF, 0xCC99FF, 0xCCCCFF, 0xCCFFFF,
            0xFF00FF, 0xFF33FF, 0xFF66FF, 0xFF99FF, 0xFFCCFF, 0xFFFFFF,
    };

    /**
     * Passed to the host by the fire key, autoApply and selectCell; it is a separate instance from
     * the OK command registered in the constructor, though both carry the same localized label.
     */
    private final MenuCommand okCommand = new MenuCommand(LocalizedStrings.get("OK"), Command.OK, 1);

    /**
     * Set only by the constructor; showRgb adds a text strip below the grid, and autoApply makes
     * cursor changes notify the host instead of waiting for confirmation.
     */
    private boolean showRgb = true;
    private boolean autoApply = false;

    /**
     * Pixel x of the grid's left edge and absolute screen y of its top, both fixed in the
     * constructor and used as the hit-test origin in pointerReleased and selectCell.
     */
    private int gridX;
    private int gridY;
    /**
     * Index into palette of the highlighted cell; 99 starts it at row 5, column 9 (99 / 18 = 5, 99
     * - 90 = 9).
     */
    private int cursor = 99;
    /**
     * The pixel width of one cell; the grid always has 18 columns.
     */
    private int cellWidth = 4;
    /**
     * Pixel height of one row; the grid always has 12 rows. Both cell sizes are replaced in the
     * constructor.
     */
    private int rowHeight = 4;

    /**
     * Static, so the last picked colour stays readable after the popup closes and is shared by
     * every ColorPicker instance.
     */
    public static int selectedColor = 0;

    /**
     * 新建选色对话框。
     */
    public ColorPicker(AppCore owner, boolean showRgb, boolean autoApply) {
        super(owner);
        this.showRgb = showRgb;
        this.autoApply = autoApply;

        // These are the commands the user sees; onCommand tells them apart by comparing labels
        // with the localized strings, not by identity.
        MenuCommand okCmd = new MenuCommand(LocalizedStrings.get("OK"), Command.OK, 1);
        MenuCommand exitCmd = new MenuCommand(LocalizedStrings.get("Exit"), Command.EXIT, 1);

        setCommand(okCmd);
        setCommand(exitCmd);
        setListener(this);

        setTitle(LocalizedStrings.get("Color Selector"));

        // Rows share half the logical canvas height minus the title bar, footer, an 8 px margin
        // and, with showRgb, one text line. Example: height 320, bars of 20 each and font 12 give
        // (160 - 20 - 20 - 12 - 8) / 12 = 8 px rows.
        if (showRgb) {
            rowHeight = (((AppCore.canvas.getLogicalHeight() / 2) - getTitleBarHeight() - getFooterHeight() - DotFontRenderer.getFontHeight() - 8) / 12);
        } else {
            rowHeight = (((AppCore.canvas.getLogicalHeight() / 2) - getTitleBarHeight() - getFooterHeight() - 8) / 12);
        }

        // The dialog height always reserves a font height for the RGB strip; with the numbers
        // above it is 20 + 20 + 96 + 12 + 12 = 160, and setY puts it at 320 - 160 = 160, flush
        // with the bottom edge.
        int height = getTitleBarHeight() + getFooterHeight() + (rowHeight * 12) + 12 + DotFontRenderer.getFontHeight();
        setHeight(height);
        setY(AppCore.canvas.getLogicalHeight() - height);

        // Example: width 240 gives (240 - 8) / 18 = 12 px cells, a 216 px grid and gridX = (240
        // - 216) / 2 = 12.
        cellWidth = (getWidth() - 8) / 18;
        gridX = (getWidth() - (cellWidth * 18)) >> 1;
        // With the showRgb numbers above, gridY = 160 + (160 - 96 - 12 - 4) / 2 = 184; without
        // showRgb the font height is left out of the centring.
        if (showRgb) {
            // gridY includes getY(), so it is an absolute screen y.
            gridY = getY() + (getHeight() - (rowHeight * 12) - DotFontRenderer.getFontHeight() - 4) / 2;
        } else {
            gridY = getY() + (getHeight() - (rowHeight * 12) - 4) / 2;
        }
    }

    /**
     * Held keys repeat the same cursor step as a single press.
     */
    public final boolean keyRepeated(int keyCode) {
        return handleKey(keyCode);
    }

    /**
     * Splits cursor into row and column, moves it with wrap-around, writes the index back, then
     * sets selectedColor from it. Returns true only for the four movement directions; confirm,
     * Return and Delete return false, and unmatched keys go to the Alert base class with the
     * remapped key.
     */
    public final boolean handleKey(int keyCode) {
        // 如果可能，将按键转换为内码
        int key = FontLayout.remapKeyRotated(keyCode, true);

        // Example: cursor 99 gives cursorY 5 and cursorX 9.
        int cursorY = cursor / 18, cursorX = cursor - cursorY * 18;
        boolean ret = false;

        if (key == AppConfig.keyUp ||
                key == AppConfig.keyNum2 ||
                key == AppConfig.keyUser3) {
            // Up walks a column; leaving the top jumps to the bottom of the previous column, so
            // cell 0 goes to row 11, column 17, which is cell 215.
            cursorY--;
            if (cursorY < 0) {
                cursorY = 11;
                cursorX--;
                if (cursorX < 0) {
                    cursorX = 17;
                }
            }
            cursor = cursorY * 18 + cursorX;

            ret = true;
        } else if (key == AppConfig.keyDown ||
                key == AppConfig.keyNum8 ||
                key == AppConfig.keyUser4) {
            // Down mirrors up: past row 11 it moves to row 0 of the next column, and after cell
            // 215 it returns to cell 0.
            cursorY++;
            if (cursorY > 11) {
                cursorY = 0;
                cursorX++;
                if (cursorX > 17) {
                    cursorX = 0;
                }
            }
            cursor = cursorY * 18 + cursorX;

            ret = true;
        } else if (key == AppConfig.keyFire ||
                key == AppConfig.keyNum5 ||
                key == AppConfig.keyUser5) {
            // Confirming closes the popup and reports okCommand, then falls through to the shared
            // tail below, which sets selectedColor again; with autoApply the host receives
            // okCommand from both places.
            selectedColor = palette[cursor];
            AppCore.canvas.popPopup();

            if (host != null) {
                host.onCommand(this, okCommand, null);
            }
        } else if (key == AppConfig.keyLeft ||
                key == AppConfig.keyNum4 ||
                key == AppConfig.keyUser1) {
            // Left walks a row; before column 0 it moves to column 17 of the previous row, and
            // before row 0 to row 11, so cell 0 goes to cell 215.
            cursorX--;
            if (cursorX < 0) {
                cursorX = 17;
                cursorY--;
                if (cursorY < 0) {
                    cursorY = 11;
                }
            }
            cursor = cursorY * 18 + cursorX;

            ret = true;
        } else if (key == AppConfig.keyRight ||
                key == AppConfig.keyNum6 ||
                key == AppConfig.keyUser2 ||
                key == AppConfig.keyUser6) {
            // Right mirrors left and also answers keyUser6; past column 17 it moves to the next
            // row, and cell 215 wraps to cell 0.
            cursorX++;
            if (cursorX > 17) {
                cursorX = 0;
                cursorY++;
                if (cursorY > 11) {
                    cursorY = 0;
                }
            }
            cursor = cursorY * 18 + cursorX;

            ret = true;
        } else if (key == AppConfig.keyReturn ||
                key == AppConfig.keyDelete) {
            // 不移动光标
        } else {
            // Only this branch skips the selectedColor update and the autoApply notification
            // below.
            return super.handleKey(key);
        }

        // Reached by every branch that is not delegated, including Return and Delete, where the
        // cursor did not move.
        selectedColor = palette[cursor];

        if (autoApply) {
            if (host != null) {
                host.onCommand(this, okCommand, null);
            }
        }

        return ret;
    }


    /**
     * Lets the base class handle the press but reports it as unhandled; cell selection waits for a
     * drag or release.
     */
    public final boolean pointerPressed(int x, int y) {
        super.pointerPressed(x, y);

        return false;
    }


    /**
     * Drags have no grid bounds check here; only selectCell's index range test limits them.
     */
    public final boolean pointerDragged(int x, int y) {
        return selectCell(x, y);
    }

    public final boolean pointerReleased(int x, int y) {
        // 按下的点是否在色板区域内部
        if (x < gridX || y < gridY || x > gridX + (18 * cellWidth) || y > gridY + (12 * rowHeight)) {
            // Releases outside the grid go to the Alert base class.
            return super.pointerReleased(x, y);
        }

        // Clears the application busy state before the selection, which may notify the host.
        AppCore.setBusy(false);

        return selectCell(x, y);
    }

    private boolean selectCell(int x, int y) {
        // Dividing by cellWidth gives the column; dividing by rowHeight gives the
        // row.
        int sX = (x - gridX) / cellWidth, sY = (y - gridY) / rowHeight;
        // Example: gridX 12, cellWidth 12, gridY 184, rowHeight 8 and a touch at (40, 200) give
        // column 2, row 2 and index 38.
        int index = sY * 18 + sX;
        // Rejects points whose row and column arithmetic falls outside 0 to 215, such as points
        // well above the grid.
        if (index < 0 || index > palette.length - 1) {
            return false;
        }
        cursor = index;
        // The cursor moves regardless, but true and the notification come only when the colour
        // changes, so repeated drag events over one cell do nothing after the first.
        if (selectedColor != palette[cursor]) {
            selectedColor = palette[cursor];
            if (autoApply) {
                if (host != null) {
                    host.onCommand(this, okCommand, null);
                }
            }

            return true;
        }

        return false;
    }


    /**
     * Paints in a fixed order so later layers cover earlier ones: background, cells, grid lines,
     * cursor frame and the RGB strip. Vertical positions add offsetY to the stored gridY, while
     * horizontal ones ignore offsetX.
     */
    public final void paintContent(Graphics g, int offsetX, int offsetY) {
        paintBackground(g, offsetX, offsetY);

        // Fills the cells row by row, advancing curX and wrapping to the next row every 18 cells;
        // the loop ends once all 216 entries are drawn.
        int index = 0, curX = 0, curY = 0;
        while (index < palette.length) {
            g.setColor(palette[index]);
            g.fillRect(curX * cellWidth + gridX, offsetY + gridY + curY * rowHeight, cellWidth, rowHeight);
            index++;
            curX++;
            if (curX == 18) {
                if (curY == 12) {
                    break;
                }
                curX = 0;
                curY++;
            }
        }
        // 画横线
        int beginX = gridX, endX = gridX + (18 * cellWidth);
        int beginY = offsetY + gridY;
        int endY;
        g.setColor(0x0);
        // Draws 13 horizontal lines for 12 rows, so both the top and bottom edges appear.
        for (index = 0; index <= 12; index++) {
            g.drawLine(beginX, beginY, endX, beginY);
            beginY += rowHeight;
        }
        beginX = gridX;
        // 画竖线
        beginY = offsetY + gridY;
        endY = offsetY + gridY + 12 * rowHeight;
        // Draws 19 vertical lines for 18 columns, including both outer edges.
        for (index = 0; index <= 18; index++) {
            g.drawLine(beginX, beginY, beginX, endY);
            beginX += cellWidth;
        }

        // Splits cursor back into row and column, as handleKey does.
        int y = cursor / 18, x = cursor - y * 18;
        g.setColor(0xFFFFFF);
        // The cursor is a white outline 2 px outside the cell, then the cell refilled 1 px larger
        // in its own colour. Example: a 12 × 8 cell at (36, 200) gets an outline at (34, 198) and
        // a 14 × 10 fill at (35, 199).
        g.drawRect(gridX + x * cellWidth - 2, offsetY + gridY + y * rowHeight - 2, cellWidth + 3, rowHeight + 3);
        g.setColor(palette[cursor]);
        g.fillRect(gridX + x * cellWidth - 1, offsetY + gridY + y * rowHeight - 1, cellWidth + 1 + 1, rowHeight + 1 + 1);

        if (showRgb) {
            String rgb = "RGB:" + StringUtils.toHexColor(palette[cursor]);
            // btnWidth is the x just left of the right-aligned text: width 240, gridX 12 and 60 px
            // of text give 240 - 12 - 4 - 60 = 164, so the text starts at 166 and ends at 226.
            int btnWidth = getWidth() - gridX - 4 - DotFontRenderer.stringWidth(rgb);

            g.setColor(palette[cursor]);
            // The swatch runs from gridX to btnWidth, 152 px in that example, while the black
            // frame below spans the full 216 px grid width.
            g.fillRect(gridX, offsetY + gridY + 12 * rowHeight + 4, btnWidth - gridX, DotFontRenderer.getFontHeight());
            g.setColor(0x0);
            g.drawRect(gridX, offsetY + gridY + 12 * rowHeight + 4, 18 * cellWidth, DotFontRenderer.getFontHeight());
            DotFontRenderer.setSolidColor(0);
            DotFontRenderer.drawString(g, rgb, btnWidth + 2, offsetY + gridY + 12 * rowHeight + 4);
        }

        // Drawn last so the chrome lies on top of everything painted above.
        paintChrome(g);
    }

    /**
     * Nothing to recompute: all sizes and positions are fixed in the constructor.
     */
    public final void layout() {
    }

    /**
     * 响应命令。
     */
    public final void onCommand(MenuCommand c, ActionSource item) {
        // Dispatches on label text, so any command whose label equals the localized OK or Exit
        // string takes that branch.
        String label = c.getLabel();

        if (label.equals(LocalizedStrings.get("OK"))) {
            // Re-reads the cursor colour, then closes and forwards the command it received, not
            // the okCommand field.
            selectedColor = palette[cursor];
            AppCore.canvas.popPopup();
            if (host != null) {
                host.onCommand(this, c, null);
            }
        } else if (label.equals(LocalizedStrings.get("Exit"))) {
            // Exit closes without resetting selectedColor, which already holds the colour under
            // the cursor from the last move.
            AppCore.canvas.popPopup();
            if (host != null) {
                host.onCommand(this, c, null);
            }
        }
    }
}
