package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The theme: the colours of the user interface and the helpers that paint bars, frames, boxes and
 * arrows with them.
 *
 * A theme is a UTF-8 text of "key = value" lines (StringUtils.parseTable); each key is the name of
 * a colour field below (plus titleBarColor, titleBarColor2, footerColor, footerColor2 for the bar
 * gradients) and each value is hex, "RRGGBB" or "AARRGGBB". Keys left out keep the built-in
 * colours. The themes shipped are the jar resources /darkblack.txt and /blackorange.txt; a user's
 * own themes go in AppConfig.rootPath + "theme/".
 *
 * Plain colours are RGB. highlightColor, scrollbarColor, ruleColor, linkFocusBgColor and
 * itemBgColor are ARGB: a six-digit value in the file gets alpha 0xFF, and alpha 0 draws nothing.
 */
public final class ConfigLoader {
    /** Font colour sentinel: the page gave no colour. Drawn as black if it reaches the screen. */
    public static final int DEFAULT_FONT_COLOR = 0xFF000000;
    /** Background sentinel: no background of its own. */
    public static final int DEFAULT_BG_COLOR = 0xFFFFFFFF;

    // the themes in the jar, tried last and offered by randomTheme
    private static final String[] JAR_THEMES = {"darkblack.txt", "blackorange.txt"};

    /**
     * All colours are reset by setDefaults, then overwritten by each loadTheme. RGB or ARGB is as
     * the class comment lists.
     */
    public static int textColor;
    public static int focusTextColor;
    public static int disabledTextColor;
    public static int titleColor;
    public static int inverseTextColor;
    public static int backgroundColor;
    public static int selectionColor;
    public static int highlightColor;
    public static int separatorColor;
    public static int ruleColor;
    public static int arrowColor;
    public static int activeArrowColor;
    public static int scrollbarColor;
    public static int scrollLineColor;
    public static int valueColor;
    public static int placeholderColor;
    public static int borderColor;
    public static int fieldColor;
    public static int linkColor;
    public static int linkFocusTextColor;
    public static int linkFocusBgColor;
    public static int itemBgColor;

    private static int titleBarColor;
    private static int titleBarColor2;
    private static int footerColor;
    private static int footerColor2;

    /** A strip of 16x16 animation frames side by side. */
    public static Image loadingImage;

    /**
     * Set by setMessage. A zero width or height means no limit is applied when drawCursor places
     * the text.
     */
    private static String message = null;
    private static int screenWidth = 0;
    private static int screenHeight = 0;

    // one row of the last translucent fill, reused while colour and width stay the same
    private static int[] fillRow = null;
    private static int fillColor = 0;

    static {
        // The built-in colours are in place before any loadTheme. If the image fails to load,
        // loadingImage stays null and drawCursor shows only the box.
        setDefaults();
        try {
            loadingImage = Image.createImage("/res/loading.png");
        } catch (Throwable t) {
        }
    }

    private ConfigLoader() {
    }

    // The built-in theme, the same as darkblack.txt: dark text on a light background.
    private static void setDefaults() {
        textColor = 0x000000;
        focusTextColor = 0x000000;
        disabledTextColor = 0x888888;
        titleColor = 0x333333;
        inverseTextColor = 0xFFFFFF;
        backgroundColor = 0xFFFFFF;
        selectionColor = 0xC6D9F1;
        highlightColor = 0xE0C6D9F1;
        separatorColor = 0xCCCCCC;
        ruleColor = 0xFF999999;
        arrowColor = 0x999999;
        activeArrowColor = 0x000000;
        scrollbarColor = 0xC0333333;
        scrollLineColor = 0xCC9933;
        valueColor = 0x666666;
        placeholderColor = 0x999999;
        borderColor = 0x666666;
        fieldColor = 0xF4F4F4;
        linkColor = 0x0033CC;
        linkFocusTextColor = 0xFFFFFF;
        linkFocusBgColor = 0xFF0033CC;
        itemBgColor = 0x00000000;
        titleBarColor = 0xE8E8E8;
        titleBarColor2 = 0xC8C8C8;
        footerColor = 0xC8C8C8;
        footerColor2 = 0xE8E8E8;
    }

    /**
     * Applies the named theme over the built-in colours. "jar://..." names a jar resource; any
     * other name is looked up in rootPath + "theme/", then in the jar root. A theme that cannot be
     * read leaves the built-in colours.
     */
    public static void loadTheme(String name) {
        // Defaults come first, so keys a theme leaves out fall back to the built-in colours, never
        // to the previous theme.
        setDefaults();
        if (name == null || name.length() == 0) {
            return;
        }
        byte[] data = null;
        if (name.toLowerCase().startsWith("jar://")) {
            data = StringUtils.readResource(name);
        } else {
            if (AppConfig.rootPath != null && AppConfig.rootPath.length() > 0) {
                // A user theme takes precedence over a jar theme of the same name.
                data = StringUtils.fetch("file://" + AppConfig.rootPath + "theme/" + name);
            }
            if (data == null) {
                data = StringUtils.readResource("/" + name);
            }
        }
        if (data == null) {
            return;
        }
        Hashtable t;
        try {
            t = StringUtils.parseTable(new String(data, "UTF-8"));
        } catch (Exception e) {
            return;
        }
        textColor = rgb(t, "textColor", textColor);
        focusTextColor = rgb(t, "focusTextColor", focusTextColor);
        disabledTextColor = rgb(t, "disabledTextColor", disabledTextColor);
        titleColor = rgb(t, "titleColor", titleColor);
        inverseTextColor = rgb(t, "inverseTextColor", inverseTextColor);
        backgroundColor = rgb(t, "backgroundColor", backgroundColor);
        selectionColor = rgb(t, "selectionColor", selectionColor);
        highlightColor = argb(t, "highlightColor", highlightColor);
        separatorColor = rgb(t, "separatorColor", separatorColor);
        ruleColor = argb(t, "ruleColor", ruleColor);
        arrowColor = rgb(t, "arrowColor", arrowColor);
        activeArrowColor = rgb(t, "activeArrowColor", activeArrowColor);
        scrollbarColor = argb(t, "scrollbarColor", scrollbarColor);
        scrollLineColor = rgb(t, "scrollLineColor", scrollLineColor);
        valueColor = rgb(t, "valueColor", valueColor);
        placeholderColor = rgb(t, "placeholderColor", placeholderColor);
        borderColor = rgb(t, "borderColor", borderColor);
        fieldColor = rgb(t, "fieldColor", fieldColor);
        linkColor = rgb(t, "linkColor", linkColor);
        linkFocusTextColor = rgb(t, "linkFocusTextColor", linkFocusTextColor);
        linkFocusBgColor = argb(t, "linkFocusBgColor", linkFocusBgColor);
        itemBgColor = argb(t, "itemBgColor", itemBgColor);
        titleBarColor = rgb(t, "titleBarColor", titleBarColor);
        titleBarColor2 = rgb(t, "titleBarColor2", titleBarColor2);
        footerColor = rgb(t, "footerColor", footerColor);
        footerColor2 = rgb(t, "footerColor2", footerColor2);
    }

    private static int rgb(Hashtable t, String key, int def) {
        return parseColor((String) t.get(key), def, false);
    }

    private static int argb(Hashtable t, String key, int def) {
        return parseColor((String) t.get(key), def, true);
    }

    /**
     * The digit count, not the value, decides the alpha. With alpha, "336699" gives 0xFF336699,
     * "80336699" stays 0x80336699 and "00336699" gives alpha 0, which draws nothing. Without
     * alpha, eight digits lose their top byte.
     */
    private static int parseColor(String value, int def, boolean alpha) {
        if (value == null) {
            return def;
        }
        value = value.trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        } else if (value.startsWith("0x") || value.startsWith("0X")) {
            value = value.substring(2);
        }
        try {
            // Long parsing lets eight digits such as FF000000 through. The cast keeps the low 32
            // bits. Empty text throws and gives def.
            int color = (int) Long.parseLong(value, 16);
            if (value.length() <= 6) {
                return alpha ? 0xFF000000 | color : color;
            }
            return alpha ? color : color & 0xFFFFFF;
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Applies a theme picked at random among the jar themes and the user's theme folder, other
     * than the current one when there is a choice, and returns its name.
     */
    public static String randomTheme() {
        Vector names = new Vector();
        for (int i = 0; i < JAR_THEMES.length; i++) {
            names.addElement(JAR_THEMES[i]);
        }
        if (AppConfig.rootPath != null && AppConfig.rootPath.length() > 0) {
            try {
                // If the folder cannot be listed, the jar themes remain the only choice.
                Enumeration files = FileAccessor.listFilesIn(AppConfig.rootPath + "theme/", null, (byte) 3, false);
                while (files != null && files.hasMoreElements()) {
                    String file = (String) files.nextElement();
                    if (file.toLowerCase().endsWith(".txt") && !names.contains(file)) {
                        names.addElement(file);
                    }
                }
            } catch (Throwable t) {
            }
        }
        // This leaves at least one name, so the index below is never out of range.
        if (names.size() > 1) {
            names.removeElement(AppConfig.themeName);
        }
        String name = (String) names.elementAt(new Random().nextInt(names.size()));
        loadTheme(name);
        return name;
    }

    /**
     * A 7x4 (up, down) or 4x7 (left, right) triangle with its top-left corner at x, y. dir is 1
     * up, 2 down, 3 left, 4 right. A colour with alpha 0 is drawn opaque.
     */
    public static void drawArrow(Graphics g, int x, int y, int dir, int argb) {
        boolean vertical = dir == 1 || dir == 2;
        int w = vertical ? 7 : 4;
        int h = vertical ? 4 : 7;
        // Theme colours are mostly plain RGB with alpha 0, and they would otherwise be fully
        // transparent here.
        int color = (argb & 0xFF000000) == 0 ? 0xFF000000 | argb : argb;
        int[] pixels = new int[w * h];
        // Row i from the tip has 2i+1 pixels centred on column 3: 1, 3, 5, then 7. Any dir other
        // than 1 to 4 draws as right.
        for (int i = 0; i < 4; i++) {
            // i counts from the tip to the base
            int line = dir == 1 || dir == 3 ? i : 3 - i;
            for (int j = 3 - i; j <= 3 + i; j++) {
                pixels[vertical ? line * w + j : j * w + line] = color;
            }
        }
        drawClipped(g, pixels, w, x, y, w, h);
    }

    // drawRGB kept within the clip and the screen (or the rotation buffer, of the same logical
    // size), as a device clips it (an emulator throws for pixels off its image)
    private static void drawClipped(Graphics g, int[] rgb, int scan, int x, int y, int w, int h) {
        // This is the intersection of the box, the clip and the logical screen. The start offset
        // skips the cut rows and columns. For example, y=-2 with scan 7 starts at 14.
        int left = Math.max(Math.max(x, g.getClipX()), 0), top = Math.max(Math.max(y, g.getClipY()), 0);
        int right = Math.min(Math.min(x + w, g.getClipX() + g.getClipWidth()), Navigator.getInstance().getLogicalWidth());
        int bottom = Math.min(Math.min(y + h, g.getClipY() + g.getClipHeight()), Navigator.getInstance().getLogicalHeight());
        if (left < right && top < bottom) {
            g.drawRGB(rgb, (top - y) * scan + left - x, scan, left, top, right - left, bottom - top, true);
        }
    }

    /**
     * Fills a box with argb blended by its alpha (alpha 0 draws nothing). With blend false the
     * box is filled opaque whatever the alpha.
     */
    public static void drawHighlight(Graphics g, int argb, int x, int y, int w, int h, boolean blend) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int alpha = argb >>> 24;
        // The opaque path drops the alpha bits, because setColor takes RGB.
        if (!blend || alpha == 0xFF) {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }
        if (alpha == 0) {
            return;
        }
        // The row is shared by all rows of the box. drawRGB with alpha processing does the
        // blending.
        if (fillRow == null || fillRow.length < w || fillColor != argb) {
            fillRow = new int[w > 64 ? w : 64];
            for (int i = 0; i < fillRow.length; i++) {
                fillRow[i] = argb;
            }
            fillColor = argb;
        }
        for (int i = 0; i < h; i++) {
            drawClipped(g, fillRow, w, x, y + i, w, 1);
        }
    }

    // Top to bottom from c1 to c2 when AppConfig.complexTheme is set, else flat c1.
    private static void fillGradient(Graphics g, int c1, int c2, int x, int y, int w, int h) {
        // The h <= 1 case also keeps the division by h - 1 from being by zero.
        if (!AppConfig.complexTheme || h <= 1) {
            g.setColor(c1);
            g.fillRect(x, y, w, h);
            return;
        }
        int r1 = c1 >> 16 & 0xFF, g1 = c1 >> 8 & 0xFF, b1 = c1 & 0xFF;
        int r2 = c2 >> 16 & 0xFF, g2 = c2 >> 8 & 0xFF, b2 = c2 & 0xFF;
        for (int i = 0; i < h; i++) {
            // The first line is exactly c1 and the last exactly c2. For example, with h=3 and red
            // E8 to C8, the lines get E8, D8 and C8.
            g.setColor(r1 + (r2 - r1) * i / (h - 1), g1 + (g2 - g1) * i / (h - 1), b1 + (b2 - b1) * i / (h - 1));
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    /** The title bar. */
    public static void fillTitleBar(Graphics g, int x, int y, int w, int h) {
        fillGradient(g, titleBarColor, titleBarColor2, x, y, w, h);
    }

    /** The footer (soft key) bar. */
    public static void fillFooter(Graphics g, int x, int y, int w, int h) {
        fillGradient(g, footerColor, footerColor2, x, y, w, h);
    }

    /** A one-pixel border inside the box. */
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(borderColor);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** A box filled with the highlight, for a focused field. */
    public static void drawFocusedFrame(Graphics g, int x, int y, int w, int h) {
        // The fill is inset one pixel, so the border drawn next stays on top of it.
        drawHighlight(g, highlightColor, x + 1, y + 1, w - 2, h - 2, true);
        g.setColor(activeArrowColor);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** An unfocused button. */
    public static void drawPlain(Graphics g, int x, int y, int w, int h) {
        g.setColor(fieldColor);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        drawFrame(g, x, y, w, h);
    }

    /** A 10x10 check box with its top-left corner at x, y. */
    public static void drawCheckbox(Graphics g, int x, int y, boolean focused, boolean checked) {
        g.setColor(fieldColor);
        g.fillRect(x + 1, y + 1, 8, 8);
        g.setColor(focused ? activeArrowColor : borderColor);
        g.drawRect(x, y, 9, 9);
        if (checked) {
            g.setColor(textColor);
            for (int i = 0; i < 2; i++) {
                // Each stroke is drawn twice, one pixel lower the second time, to make a two-pixel
                // tick.
                g.drawLine(x + 2, y + 4 + i, x + 4, y + 6 + i);
                g.drawLine(x + 4, y + 6 + i, x + 7, y + 2 + i);
            }
        }
    }

    /**
     * The busy mark: a 20x20 box at x, y showing the next loading frame on each call, and the text
     * given to setMessage, if any, centred below it.
     */
    public static void drawCursor(Graphics g, int x, int y) {
        g.setColor(backgroundColor);
        g.fillRect(x, y, 20, 20);
        g.setColor(borderColor);
        g.drawRect(x, y, 19, 19);
        if (loadingImage != null) {
            int frames = loadingImage.getWidth() / 16;
            // The frame advances every 100 ms. An image narrower than 16 pixels always shows frame
            // 0.
            int frame = frames > 0 ? (int) (System.currentTimeMillis() / 100 % frames) : 0;
            g.drawRegion(loadingImage, frame * 16, 0, 16, 16, 0, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (message != null && message.length() > 0) {
            Font font = Font.getDefaultFont();
            int w = font.stringWidth(message) + 8;
            if (screenWidth > 0 && w > screenWidth) {
                w = screenWidth;
            }
            int h = font.getHeight() + 4;
            int left = (screenWidth - w) / 2;
            int top = y + 22;
            // If the text would run past the bottom, it is placed above the box instead.
            if (screenHeight > 0 && top + h > screenHeight) {
                top = y - h - 2;
            }
            g.setColor(backgroundColor);
            g.fillRect(left, top, w, h);
            g.setColor(borderColor);
            g.drawRect(left, top, w - 1, h - 1);
            g.setColor(textColor);
            g.setFont(font);
            g.drawString(message, screenWidth / 2, top + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** The text drawCursor shows below the busy mark (null for none), and the screen size. */
    public static void setMessage(String msg, int w, int h) {
        message = msg;
        screenWidth = w;
        screenHeight = h;
    }
}
