/*
 * Shows one line of text, with an optional icon, as a focusable list entry whose command carries
 * the text. computeBounds puts it on its own row and measures how far the text overflows its
 * width. After two seconds of focus, animate slides the text 3 pixels per call to that limit and
 * back, pausing at each end; losing focus resets it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.veltenia.anyview.FontLayout;

public final class FileLabel extends ListEntry {
  private String text = "";
  private Image icon;
  private boolean scrollable = false;
  private int scrollX = 0;
  private int scrollLimit = 0;
  private boolean scrollForward = true;
  /**
   * Start of the current pause; isAnimating stays false for 2000 ms after it.
   */
  private long lastTickTime = -1L;

  // constructor
  public FileLabel(String text) {
    this(text, (Image)null);
  }

  private FileLabel(String text, Image textImage) {
    this.text = text;
    this.icon = null;
    setCommand(new MenuCommand(text, Command.OK, 1));
  }

  // paint
  public final void paint(Graphics g, int offsetX, int offsetY) {
    int drawX = getX() - offsetX;
    int drawY = getY() - offsetY;
    int drawWidth = getWidth();

    if (icon != null) {
      int iconY = (getHeight() - icon.getHeight()) / 2;
      g.setClip(drawX, drawY + iconY, icon.getWidth(), icon.getHeight());
      g.drawImage(icon, drawX, drawY + iconY, Graphics.TOP | Graphics.LEFT);
      ActionSource.clipToScreen(g);
      drawX += icon.getWidth();
      drawWidth -= icon.getWidth();
    }

    drawX += 2;
    drawWidth -= 2;
    g.setClip(drawX, drawY, drawWidth, getHeight());
    DotFontRenderer.setFont(getFont());

    if (isFocused()) {
      ConfigLoader.drawHighlight(g, ConfigLoader.highlightColor, drawX, drawY, drawWidth, getHeight(), true);
      DotFontRenderer.setSolidColor(ConfigLoader.focusTextColor);
      DotFontRenderer.drawString(g, text, drawX - scrollX, drawY);
    } else {
      DotFontRenderer.setSolidColor(ConfigLoader.textColor);
      DotFontRenderer.drawString(g, text, drawX - scrollX, drawY);
    }

    ActionSource.clipToScreen(g);
  }

  // getters and setters
  public final String getText() {
    return text;
  }

  public final void setText(String text) {
    this.text = text;
  }

  // scrolling
  public final void setFocused(boolean value) {
    if (value) {
      lastTickTime = System.currentTimeMillis();
    }

    super.setFocused(value);

    if (!value) {
      scrollX = 0;
      scrollForward = true;
    }
  }

  public final boolean isAnimating() {
    if (System.currentTimeMillis() - lastTickTime < 2000L) {
      return false;
    }

    return isFocused() && scrollable;
  }

  public final boolean animate() {
    if (isAnimating()) {
      if (scrollForward) {
        scrollX += 3;

        if (scrollX > scrollLimit) {
          scrollForward = !scrollForward;
          // Backdating by 1000 ms makes the pause at each end one second rather than two.
          lastTickTime = System.currentTimeMillis() - 1000L;
        }
      } else {
        scrollX -= 3;

        if (scrollX < 0) {
          scrollX = 0;
        }

        if (scrollX == 0) {
          scrollForward = !scrollForward;
          lastTickTime = System.currentTimeMillis() - 1000L;
        }
      }

      return true;
    }

    return false;
  }

  public final void layout() {
  }

  public final void computeBounds(int[] bounds, int width) {
    int height = DotFontRenderer.getFontHeight();

    if (icon != null) {
      int iconHeight = icon.getHeight();
      // The icon counts only up to 16 pixels; the row is as tall as the larger of that and the
      // font.
      height = (iconHeight > 16 ? 16 : iconHeight) > height ? (iconHeight > 16 ? 16 : iconHeight) : height;
    }

    // An entry not starting at the left margin begins a new row below the current one, rowPadding
    // lower.
    if (bounds[0] != FontLayout.spacing) {
      bounds[1] = bounds[1] + bounds[3] + FontLayout.rowPadding;
      bounds[0] = FontLayout.spacing;
      bounds[3] = 1;
      bounds[2] = width;
    }

    setOffsetX(bounds[0]);
    setOffsetY(bounds[1]);
    setWidth(width);
    setHeight(height);
    // Overflow plus 18 pixels: text 150 wide in width 140 gives 28 and scrolls; text 100 wide
    // gives -22 and stays still.
    scrollLimit = DotFontRenderer.stringWidth(text) - width + 18;
    scrollable = scrollLimit > 0;
    // Leaves bounds at the left margin of the next row, so the following entry starts below this
    // one.
    bounds[0] = FontLayout.spacing;
    bounds[1] = getOffsetY() + getHeight() + FontLayout.rowPadding;
    bounds[2] = width;
    bounds[3] = 1;
  }
}
