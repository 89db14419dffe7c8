/*
 * Checkbox entry whose caption scrolls back and forth when it is wider than its box. computeBounds
 * places the entry and measures how far the caption overflows; setFocused records the focus time
 * and resets the scroll when focus is lost. isAnimating allows motion only two seconds after focus
 * and only when the caption overflows. Each animate call moves textOffset one pixel, and paint
 * draws the caption that far to the left.
 */
package unnamed;

import com.veltenia.anyview.FontLayout;

import javax.microedition.lcdui.Graphics;

public final class ScrollingItem extends ListEntry {
   private String caption;
   private boolean checked;
   private boolean highlighted;
   private boolean overflowing;
   private int textOffset;
   private int maxScroll;
   private boolean scrollForward;
   private ItemGroup owner;
   /**
    * Stays -1 until first focused, which makes the two-second check in isAnimating pass at once.
    */
   private long focusTime;

   public ScrollingItem() {
      this.caption = "";
      this.checked = false;
      this.highlighted = false;
      this.overflowing = false;
      this.textOffset = 0;
      this.maxScroll = 0;
      this.scrollForward = true;
      this.focusTime = -1L;
   }

   public ScrollingItem(String text, boolean checked) {
      this.caption = "";
      this.checked = false;
      this.highlighted = false;
      this.overflowing = false;
      this.textOffset = 0;
      this.maxScroll = 0;
      this.scrollForward = true;
      this.focusTime = -1L;
      this.caption = text;
      this.checked = checked;
   }

   public final void paint(Graphics g, int scrollX, int scrollY) {
      int x = this.getX() - scrollX;
      int y = this.getY() - scrollY;
      // The checkbox sits 5 pixels above the vertical middle of the entry.
      int boxY = y + (this.getHeight() / 2 - 5);
      ConfigLoader.drawCheckbox(g, x, boxY, this.highlighted, this.checked);
      x += 14;
      // The caption starts 14 pixels right of the checkbox and is clipped 18 pixels short of the
      // width, the same 18 used for maxScroll; clipToScreen then replaces that clip.
      g.setClip(x, y, this.getWidth() - 18, this.getHeight());
      DotFontRenderer.setFont(this.getFont());
      if(this.isFocused()) {
         // The highlight spans the full caption width; the clip cuts it off at the box edge.
         ConfigLoader.drawHighlight(g, ConfigLoader.highlightColor, x, y, DotFontRenderer.stringWidth(this.caption), this.getHeight(), true);
         DotFontRenderer.setSolidColor(ConfigLoader.focusTextColor);
         DotFontRenderer.drawString(g, this.caption, x - this.textOffset, y + FontLayout.rowPadding / 2);
      } else {
         DotFontRenderer.setSolidColor(ConfigLoader.textColor);
         DotFontRenderer.drawString(g, this.caption, x - this.textOffset, y + FontLayout.rowPadding / 2);
      }

      this.clipToScreen(g);
   }

   public final String getText() {
      return this.caption;
   }

   public final void setText(String text) {
      this.caption = text;
   }

   public final boolean isChecked() {
      return this.checked;
   }

   public final void setChecked(boolean checked) {
      this.checked = checked;
   }

   public final void setHighlighted(boolean highlighted) {
      this.highlighted = highlighted;
   }

   public final void setFocused(boolean focused) {
      if(focused) {
         this.focusTime = System.currentTimeMillis();
      }

      super.setFocused(focused);
      if(!focused) {
         // Losing focus puts the caption back at its start, scrolling forward next time.
         this.textOffset = 0;
         this.scrollForward = true;
      }

   }

   public final boolean isAnimating() {
      // the label only starts scrolling two seconds after gaining focus
      if(System.currentTimeMillis() - this.focusTime < 2000L) {
         return false;
      } else {
         return this.isFocused() && this.overflowing;
      }
   }

   public final boolean animate() {
      if(this.isAnimating()) {
         // textOffset climbs to maxScroll+1, turns, then falls to 0 and turns again; with
         // maxScroll 3 it runs 1,2,3,4,3,2,1,0.
         if(this.scrollForward) {
            ++this.textOffset;
            if(this.textOffset > this.maxScroll) {
               this.scrollForward = !this.scrollForward;
            }
         } else {
            --this.textOffset;
            if(this.textOffset == 0) {
               this.scrollForward = !this.scrollForward;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public final void layout() {
   }

   public final void computeBounds(int[] bounds, int width) {
      int height = DotFontRenderer.getFontHeight() + FontLayout.rowPadding;
      // bounds holds x in slot 0 and y in slot 1. If x is not at the row start, a new row begins
      // below it, advanced by slot 3 plus half the row padding.
      if(bounds[0] != FontLayout.spacing) {
         bounds[0] = FontLayout.spacing;
         bounds[1] += bounds[3] + FontLayout.rowPadding / 2;
         bounds[2] = width;
         bounds[3] = 1;
      }

      this.setOffsetX(bounds[0]);
      this.setOffsetY(bounds[1] + FontLayout.rowPadding);
      this.setWidth(width);
      this.setHeight(height);
      // Overflow is caption width minus box width plus the 18-pixel clip margin: a caption of 150
      // in a width of 120 gives 48, so the caption scrolls.
      this.maxScroll = DotFontRenderer.stringWidth(this.caption) - width + 18;
      this.overflowing = this.maxScroll > 0;
      bounds[0] = FontLayout.spacing;
      // Leaves bounds at the start of the next row below this entry.
      bounds[1] = this.getOffsetY() + this.getHeight() + FontLayout.rowPadding / 2;
      bounds[2] = width;
      bounds[3] = 1;
   }

   public final void setOwner(ItemGroup owner) {
      this.owner = owner;
   }

   public final boolean fireCommand() {
      // The owner set by setOwner must exist; it receives this entry's command and performs the
      // firing.
      this.owner.setCommand(this.getCommand());
      return this.owner.fireCommand();
   }
}
