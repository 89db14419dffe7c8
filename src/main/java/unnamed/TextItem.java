/*
 * Shows one line of text, centred, either as a framed item or, with linkStyle, as underlined link
 * text; its command carries the same text as its label. computeBounds places the item in a
 * row-flow layout through a four-int bounds array used as x, y, remaining width and row height.
 * The item wraps to a new row when it does not fit.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import com.veltenia.anyview.FontLayout;

/**
 * 文本项。
 */
public final class TextItem extends ListEntry {
    /** 项以链接样式显示 */
    private boolean linkStyle = false;

    /**
     * 文本项。
     */
    public TextItem(String text) {
        this.text = text;
        setCommand(new MenuCommand(text, Command.ITEM, 1));
    }

    /**
     * Painting depends on two flags, isFocused() and linkStyle, which select the background, text
     * colour and underline.
     */
    public final void paint(Graphics g, int offsetX, int offsetY) {
        int x, y, bottom;

        // Coordinates are made relative to the scroll offset; only items entirely above the view
        // are skipped, and items below it are still painted.
        y = getY() - offsetY;

        int height = getHeight();

        // 项的下边界
        bottom = y + height;
        if (bottom < 0) {
            return;
        }

        x = getX() - offsetX;

        // Unfocused link items get no background; unfocused plain items get the plain box, and
        // focused items the highlight or focus frame.
        if (!isFocused()) {
            if (!linkStyle) {
                ConfigLoader.drawPlain(g, x, y, getWidth(), height);
            }
        } else {
            if (linkStyle) {
                ConfigLoader.drawHighlight(g, ConfigLoader.highlightColor, x, y, getWidth(), height, true);
            } else {
                ConfigLoader.drawFocusedFrame(g, x, y, getWidth(), height);
            }
        }

        int width = getWidth() - 2;
        // Centres the text in the item: a 100 px item with 40 px text starts it 30 px in, and y
        // centres the font height the same way.
        x = getX() + (getWidth() - DotFontRenderer.stringWidth(text)) / 2 - offsetX;
        y = getY() + (height - DotFontRenderer.getFontHeight()) / 2 - offsetY;
        if (!linkStyle) {
            // Only items without linkStyle are clipped. clipToScreen() at the end resets the clip.
            g.setClip(x, y - (getHeight() - DotFontRenderer.getFontHeight()) / 2, width - 2, height - 4);
        }

        DotFontRenderer.setFont(getFont());
        // Link text always uses the focus text colour, focused or not.
        int color = (isFocused() || linkStyle) ? ConfigLoader.focusTextColor : ConfigLoader.textColor;
        DotFontRenderer.setSolidColor(color);

        if (linkStyle) {
            DotFontRenderer.drawString(g, text, x, y);
            g.setColor(color);

            x = getX() - offsetX;
            // The underline sits at the centred text top plus the full item height minus 1, across
            // the whole item width.
            g.drawLine(x, y + getHeight() - 1, x + getWidth(), y + getHeight() - 1);
        } else {
            DotFontRenderer.drawString(g, text, x + 1, y + 1);
        }

        ActionSource.clipToScreen(g);
    }

    public final void computeBounds(int[] bounds, int maxWidth) {

        // Link items are exactly one font height tall; plain items add rowPadding above and below,
        // so font 12 and padding 2 give 16.
        int paintHeight = DotFontRenderer.getFontHeight() + (linkStyle ? 0 : (FontLayout.rowPadding << 1));
        // A negative remaining width starts a fresh row below the current one, at the left margin.
        if ((bounds[2]) < 0) {
            bounds[0] = FontLayout.marginWidth;
            bounds[1] += bounds[3] + FontLayout.rowPadding;
            bounds[2] = maxWidth;
            bounds[3] = paintHeight;
        }

        {
            setOffsetX(bounds[0]);
            // When the current row is at least as tall as the item, the item is bottom-aligned in
            // it; otherwise it starts a new row rowPadding lower.
            if (bounds[3] >= paintHeight) {
                setOffsetY(bounds[1] + bounds[3] - paintHeight);
            } else {
                setOffsetY(bounds[1] + FontLayout.rowPadding);
                bounds[0] = FontLayout.marginWidth;
                bounds[1] += FontLayout.rowPadding;
                bounds[2] = maxWidth;
                bounds[3] = paintHeight;
            }

            int size;
            if (this.linkStyle) {
                size = DotFontRenderer.stringWidth(text);
            } else {
                size = DotFontRenderer.stringWidth(text) + (FontLayout.marginWidth << 1);
            }

            // 宽度至少为 12，且不超过最大可用宽度
            int width = 12 > size ? 12 : size;
            if (width > maxWidth) {
                width = maxWidth;
            }

            setWidth(width);
            setHeight(paintHeight);
            int left = bounds[0], top = bounds[1], h = bounds[3];

            int w = width;

            // 下一个边框的起始位置
            if (bounds[2] < w) {
                setOffsetY(bounds[1] + bounds[3] + FontLayout.rowPadding);
                setOffsetX(FontLayout.marginWidth);
                bounds[0] = FontLayout.marginWidth + w;
                bounds[1] = top + h;
                bounds[2] = maxWidth - w;
                bounds[3] = paintHeight;
            } else {
                bounds[0] = left + w;
                bounds[1] = top;
                bounds[2] = maxWidth - w - left;
                bounds[3] = paintHeight;
            }
        }

        // 底部留空
        if (bottomPadding >= 0) {
            bounds[0] = FontLayout.marginWidth;
            bounds[1] += bounds[3] + FontLayout.rowPadding + bottomPadding;
            bounds[2] = maxWidth + FontLayout.marginWidth;
            bounds[3] = 1;
        }
    }

    /**
     * 设置项以链接样式显示
     */
    public final void setLinkStyle(boolean value) {
        linkStyle = value;
    }
}
