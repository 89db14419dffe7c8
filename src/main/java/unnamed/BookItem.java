/*
 * Draws one row of the main menu list: an optional icon, a title line, and either wrapped summary
 * lines (kind 0) or a short right-aligned text on the title line (kind 1, the history rows with
 * their percent). prepare computes the row height and usable width from the owner's width and
 * font, and paint lays the row out from those same values, so both must agree on padding and line
 * counts. path is the key MainMenu.onItemAction matches to decide what the row does.
 */
package unnamed;

import com.veltenia.anyview.FontLayout;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BookItem extends ListItem {
  private final MainMenu owner;
  private String title;
  private String subtitle;
  private TextLine[] lines;

  private Image icon;
  String path;

  // 0: 普通项目, 1: 历史清单项目
  byte kind;

  public BookItem(MainMenu owner, String text, String summary, Image icon, String path,
      byte kind) {
    super(owner);

    this.owner = owner;
    this.title = null;
    this.subtitle = null;
    this.lines = null;
    this.kind = 0;

    title = text;
    // This width is only provisional: prepare, called at the end of the constructor, replaces it
    // with the owner's width minus two spacings.
    widthPercent = (short) (MainMenu.getDisplay().getLogicalWidth() - (FontLayout.spacing << 2));
    this.path = path;
    this.kind = kind;

    subtitle = summary;
    this.icon = icon;

    prepare();
  }

  
  public final void paint(Graphics g, int x, int y, int width, boolean isFocus) {
    
    int left = 0;
    int rowY = y + FontLayout.rowPadding;
    int fontHeight = DotFontRenderer.getFontHeight();
    // Text starts two spacings from the left edge and moves right past the icon when there is one.
    left = FontLayout.spacing << 1;

    DotFontRenderer.setFont(owner.getFont());

    // For history rows the title clip is narrowed by subtitleWidth, so the title stops short of the
    // percent text.
    int subtitleWidth = 0;
    if (kind == 1) {
      if (subtitle != null) {
        subtitleWidth = DotFontRenderer.stringWidth(subtitle) + FontLayout.spacing;
      }
    }

    if (icon != null) {
      // The icon is centred vertically within the height computed by prepare.
      int dy = (height - icon.getHeight()) / 2;
      g.drawImage(icon, left, y + dy, Graphics.LEFT | Graphics.TOP);
      left += icon.getWidth() + FontLayout.spacing;
    }

    if (title != null) {
      if (isFocus) {
        DotFontRenderer.setSolidColor(ConfigLoader.focusTextColor);
      } else {
        DotFontRenderer.setSolidColor(ConfigLoader.titleColor);
      }

      // The clip keeps a long title from running under the right-hand text; it is set back to the
      // whole display afterwards so later drawing is not cut off.
      g.setClip(left, rowY, widthPercent - left - (FontLayout.spacing << 1) - subtitleWidth,
          height);
      DotFontRenderer.drawString(g, title,
          left, rowY);

      rowY += fontHeight + FontLayout.rowPadding;

      g.setClip(0, 0, MainMenu.getDisplay().getLogicalWidth(), MainMenu
          .getDisplay().getLogicalHeight());
    }

    if (isFocus) {
      DotFontRenderer.setSolidColor(ConfigLoader.focusTextColor);
    } else {
      DotFontRenderer.setSolidColor(ConfigLoader.textColor);
    }

    if (kind == 0) {
      // Summary lines come from prepare's wrap, drawn one per row below the title.
      for (int i = 0; lines != null && i < lines.length; i++) {
        DotFontRenderer.drawString(g, lines[i].text, left, rowY);
        rowY += fontHeight + FontLayout.rowPadding;
      }
    } else if (kind == 1) {
      // Steps back one row so the subtitle shares the title's line. subtitleX right-aligns it, e.g.
      // width 240, font size 16 and subtitleWidth 50 give 174.
      rowY = rowY - (fontHeight + FontLayout.rowPadding);
      int subtitleX = MainMenu.getDisplay().getLogicalWidth()
          - FontLayout.spacing - subtitleWidth;
      DotFontRenderer.drawString(g, subtitle, subtitleX, rowY);
    }
  }

  public final void prepare() {
    widthPercent = (short) (owner.getWidth() - (FontLayout.spacing << 1));

    int fontHeight = DotFontRenderer.getFontHeight();
    // Height is top padding, the title line, each wrapped line with its padding, then bottom
    // padding. For kind 0 with a title, two wrapped lines, font height 16 and rowPadding 2: 2 + 16
    // + 2 × 18 + 2 = 56. For kind 1 with a 24-pixel icon: 2 + 24 + 2 = 28.
    int itemHeight = FontLayout.rowPadding;

    if (kind == 0) {
      if (subtitle != null) {
        // Only kind 0 rows wrap the summary; lines stays null without a summary, and the loops
        // treat null as zero lines.
        lines = TextWrapper.splitByWidth(owner.getFont(), subtitle, widthPercent);
      }
      if (title != null) {
        itemHeight += fontHeight;
      }

      for (int i = 0; lines != null && i < lines.length; i++) {
        itemHeight += fontHeight + FontLayout.rowPadding;
      }
    } else if (kind == 1) {
      // 清单项目的高度取决于字体高度和图标的高度中最大值
      itemHeight += Math.max(fontHeight, icon != null ? icon.getHeight() : 0);
    }
    itemHeight += FontLayout.rowPadding;
    height = (short) itemHeight;
  }
}
