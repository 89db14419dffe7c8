/*
 * Draws one setting row in a list: a label with its value text at the right, wrapped detail lines
 * below, and for some types a widget at the right edge. prepare must run first, as it fixes the
 * padding, width, wrapped detail and row height that paint uses. type picks the value display: 7
 * shows the text as asterisks, 3 draws a checkbox from a Boolean value and 5 a colour swatch from
 * an Integer value.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.veltenia.anyview.FontLayout;

public final class SettingItem extends ListItem {
  private Image icon = null;
  public String label;
  public String detail;
  public String text = "";
  public int type = 0;
  public Object value = null;
  private TextLine[] detailLines = null;
  private byte padding;

  // constructor
  public SettingItem(BaseScreen owner, Image icon, String label, String text, String detail, byte type, Object value) {
    super(owner);
    this.icon = null;
    this.label = label;
    this.text = text;
    this.detail = detail;
    this.type = type;
    this.value = value;
  }

  // paint
  public final void paint(Graphics g, int x, int y, int pressedIndex, boolean isSelected) {
    // padding is set by prepare, so paint relies on prepare running first.
    int currentY = y + padding;
    int fontHeight = DotFontRenderer.getFontHeight();
    int currentX = 0 + FontLayout.spacing;
    DotFontRenderer.setFont(list.getFont());
    String displayText = text;

    // One '*' per character, e.g. "abc" shows as "***".
    if (type == 7 && text != null) {
      displayText = "";

      for (int i = 0; i < text.length(); i++) {
        displayText = new StringBuffer().append(displayText).append("*").toString();
      }
    }

    // Room kept at the right for the value; the label is clipped to end twice spacing before it.
    int valueWidth = FontLayout.spacing;

    if (displayText != null) {
      valueWidth = DotFontRenderer.stringWidth(displayText) + FontLayout.spacing;
    }

    if (icon != null) {
      int iconY = (height - icon.getHeight()) / 2;
      g.drawImage(icon, currentX, y + iconY, Graphics.TOP | Graphics.LEFT);
      currentX += icon.getWidth() + FontLayout.spacing;
    }

    if (label != null) {
      if (isSelected) {
        DotFontRenderer.setSolidColor(ConfigLoader.focusTextColor);
      } else {
        DotFontRenderer.setSolidColor(ConfigLoader.textColor);
      }

      g.setClip(currentX, currentY, widthPercent - currentX - (FontLayout.spacing << 1) - valueWidth, height);
      DotFontRenderer.drawString(g, label, currentX, currentY);
      g.setClip(0, 0, list.getWidth(), list.getHeight());

      if (displayText != null) {
        DotFontRenderer.drawString(g, displayText, widthPercent - FontLayout.spacing - valueWidth, currentY);
      }

      currentY += fontHeight + FontLayout.rowPadding;
    }

    if (isSelected) {
      DotFontRenderer.setSolidColor(ConfigLoader.focusTextColor);
    } else {
      DotFontRenderer.setSolidColor(ConfigLoader.valueColor);
    }

    for (int i = 0; detailLines != null && i < detailLines.length; i++) {
      DotFontRenderer.drawString(g, detailLines[i].text, currentX, currentY);
      currentY += fontHeight + FontLayout.rowPadding;
    }

    switch(type) {
    case 2:
      break;
    case 1:
      break;
    case 9:
      break;
    case 3:
      boolean checked = true;

      try {
        // A value that is not a Boolean leaves the checkbox checked.
        checked = ((Boolean)value).booleanValue();
      } catch (Exception e) { }

      ConfigLoader.drawCheckbox(g, 0 + widthPercent - 10 - FontLayout.spacing, y + (height - 10) / 2, false, checked);
      break;
    case 4:
      break;
    case 5:
      // A swatch a tenth of the row width and one font height tall, outlined in the text colour.
      int swatchSize = widthPercent / 10;
      int swatchX = 0 + widthPercent - FontLayout.spacing - swatchSize;
      int swatchY = y + padding;
      int swatchColor = ((Integer)value).intValue();
      g.setColor(swatchColor);
      g.fillRect(swatchX, swatchY, swatchSize, fontHeight);
      g.setColor(ConfigLoader.textColor);
      g.drawRect(swatchX, swatchY, swatchSize, fontHeight);
      break;
    default:
      break;
    }
  }

  // layout
  public final void prepare() {
    // Height is padding, the label line (at least the icon's height), one fontHeight + rowPadding
    // per detail line, then padding: font 12, rowPadding 2, a label and 2 detail lines give 6 + 12
    // + 28 + 6 = 52.
    int fullWidth = list.getWidth();
    widthPercent = (short)(fullWidth - 0);
    DotFontRenderer.setFont(list.getFont());
    int fontHeight = DotFontRenderer.getFontHeight();
    padding = (byte)(fontHeight / 2);
    int totalHeight = padding;

    if (detail != null) {
      // Detail is rewrapped on each prepare to the current list width and font.
      detailLines = TextWrapper.wrapText(0, detail, widthPercent, DotFontRenderer.getCellWidth(), list.getFont());
    }

    if (label != null) {
      int iconHeight = icon != null ? icon.getHeight() : 0;
      totalHeight += Math.max(fontHeight, iconHeight);
    }

    for (int i = 0; detailLines != null && i < detailLines.length; i++) {
      totalHeight += fontHeight + FontLayout.rowPadding;
    }

    height = (short)(totalHeight + padding);
  }
}
