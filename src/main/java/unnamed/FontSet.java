package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The system fonts the settings offer: small, medium, large and the device default.
 */
public final class FontSet {
    /**
     * Fetched once when the class is first used. The fields are public and not final.
     */
    public static Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font medium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font large = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static Font defaultFont = Font.getDefaultFont();

    private FontSet() {
    }
}
