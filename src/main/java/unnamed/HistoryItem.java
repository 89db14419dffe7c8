/*
 * Renders one reading-history row: an optional icon centred vertically, and a text label that
 * scrolls back and forth when it is wider than the row. The icon and data fields are
 * package-visible so the history screen can swap the icon on lock or unlock and get back the entry
 * behind a row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class HistoryItem extends ListItem {
    private String text = "";
    Image icon = null;
    /**
     * Holds the entry this row stands for; the history screen casts it back to BookInfo.
     */
    Object data;
    private boolean scrollable = false;
    private int scrollOffset = 0;
    private int scrollLimit = 0;
    private boolean scrollingForward = true;
    private long pauseUntil = -1;
    private final ReadingHistoryScreen owner;
    
    public HistoryItem(ReadingHistoryScreen owner, String text, Image icon) {
        super(owner);
        this.owner = owner;
        
        this.icon = icon;
        this.text = text;
        widthPercent = (short)owner.getWidth();
        
        height = (short)(ActionSource.font.getHeight() * 5 / 3);
        int x = 2;
        if (this.icon != null) x += this.icon.getWidth() + 2;
        scrollLimit = DotFontRenderer.stringWidth(this.text) - widthPercent + x;
        scrollable = scrollLimit > 0;
    }
    public final boolean isAnimating() {
        if (System.currentTimeMillis() - pauseUntil < 200L) return false;

        return scrollable;
    }

    // Moves the scrolling text back and forth, pausing briefly at each end.
    public final boolean animate() {
            if (scrollingForward) {
                // Advances 3 pixels per call and turns only once the offset passes the limit; with
                // a limit of 10 the offsets run 3, 6, 9, 12 and then reverse.
                scrollOffset += 3;
                if (scrollOffset > scrollLimit) {
                    scrollingForward = !scrollingForward;
                    pauseUntil = System.currentTimeMillis() + 1000;
                }
            } else {
                scrollOffset -= 3;                
                if (scrollOffset < 0) scrollOffset = 0;
                if (scrollOffset == 0) {
                    scrollingForward = !scrollingForward;
                    pauseUntil = System.currentTimeMillis() + 1000;
                }
            }
            return true;
    }

    public final void paint(Graphics g, int x, int y, int width, boolean selected) {
        // The incoming x and width are ignored; the text starts 2 pixels in, or after the icon,
        // and is clipped to the row width less 3.
        width = widthPercent - 3;
        
        x = 2;
        if (icon != null) {
            int dy = (height - icon.getHeight()) / 2;
            g.drawImage(icon, x, y + dy, Graphics.TOP | Graphics.LEFT);
            x += icon.getWidth() + 2;
            width -= icon.getWidth() + 2;            
        }
        if (selected) {
            DotFontRenderer.setSolidColor(ConfigLoader.focusTextColor);
        } else {
            DotFontRenderer.setSolidColor(ConfigLoader.textColor);
        }
        
        g.setClip(x, y + owner.getFont().getHeight() / 3, width, height);
        DotFontRenderer.drawString(g, text, x - scrollOffset, y + owner.getFont().getHeight() / 3);
        // Resets the clip to the whole logical screen so later drawing is not confined to this
        // row.
        g.setClip(0, 0, ReadingHistoryScreen.getNavigator().getLogicalWidth(), ReadingHistoryScreen.getNavigator().getLogicalHeight());
    }
}
