/*
 * Drop-down form field that holds parallel lists of item strings and values. It shows the selected
 * item's text in a framed box with a down arrow, and getSelectedItem returns the value at the
 * selected index. computeBounds places and sizes the box within a flowing line layout, described
 * by a four-int bounds array of cursor x, line y, width left and line height. It wraps the box to
 * a new line when the box does not fit. A selection requested before layout is applied at the next
 * computeBounds.
 */
package unnamed;

import java.util.Vector;

import com.veltenia.anyview.FontLayout;

import javax.microedition.lcdui.Graphics;

public final class SelectElement extends ListEntry {
   private Vector items;
   private Vector values;
   private int widthMode;
   private int selectedIndex;
   private String selectedText;
   /**
    * Stored as a byte, so an index above 127 becomes negative and computeBounds then ignores it;
    * -1 means nothing is pending.
    */
   private byte pendingSelection;

   public SelectElement() {
      this.items = new Vector(16);
      this.values = new Vector(16);
      this.widthMode = -100;
      // -1 means nothing is selected; getSelectedItem then returns an empty string.
      this.selectedIndex = -1;
      this.selectedText = "";
      this.pendingSelection = -1;
      this.setCommand(defaultCommand);
   }

   public final void addItem(String item) {
      this.items.addElement(item);
   }

   public final void addValue(String value) {
      this.values.addElement(value);
   }

   public final void setText(String text) {
      this.selectedText = text;
   }

   public final String getText() {
      return this.selectedText;
   }

   public final int getSelectedIndex() {
      return this.selectedIndex;
   }

   public final Vector getItems() {
      return this.items;
   }

   public final String getSelectedItem() {
      // Reads the values list, not the items list; an index past the end of values also gives an
      // empty string.
      return this.selectedIndex >= 0 && this.selectedIndex < this.values.size()?(String)this.values.elementAt(this.selectedIndex):"";
   }

   public final void paint(Graphics g, int offsetX, int offsetY) {
      int left = this.getX() - offsetX;
      int top;
      // Nothing is drawn when the box lies entirely above the visible area.
      if((top = this.getY() - offsetY) + this.getHeight() < 0) {
         return;
      }

      if(this.isFocused()) {
         ConfigLoader.drawFocusedFrame(g, left, top, this.getWidth(), this.getHeight());
      } else {
         ConfigLoader.drawFrame(g, left, top, this.getWidth(), this.getHeight());
      }

      int textX = this.getX() + 1 - offsetX;
      // The clip is inset by one pixel so the text cannot draw over the frame.
      g.setClip(textX, this.getY() + 1 - offsetY, this.getWidth() - 2, this.getHeight() - 2);
      int textY = this.getY() + (this.getHeight() - DotFontRenderer.getFontHeight()) / 2 - offsetY;
      DotFontRenderer.setFont(this.getFont());
      if(this.isFocused()) {
         DotFontRenderer.setSolidColor(ConfigLoader.focusTextColor);
      } else {
         DotFontRenderer.setSolidColor(ConfigLoader.textColor);
      }

      DotFontRenderer.drawString(g, this.selectedText, textX + 2, textY);
      if(this.isFocused()) {
         ConfigLoader.drawArrow(g, this.getX() + this.getWidth() - 9 - offsetX, this.getY() - offsetY + (this.getHeight() - 4) / 2, 2, ConfigLoader.focusTextColor);
      } else {
         ConfigLoader.drawArrow(g, this.getX() + this.getWidth() - 9 - offsetX, this.getY() - offsetY + (this.getHeight() - 4) / 2, 2, ConfigLoader.textColor);
      }

      clipToScreen(g);
   }

   public final void computeBounds(int[] bounds, int availableWidth) {
      if(this.pendingSelection >= 0 && this.pendingSelection < this.items.size()) {
         this.select(this.pendingSelection);
      }

      int rowHeight = DotFontRenderer.getFontHeight() + (FontLayout.rowPadding << 1);
      this.setOffsetX(bounds[0]);
      // When the current line is taller than one row, the box drops toward the bottom of the line
      // instead of sitting at its top.
      if(bounds[3] > rowHeight) {
         this.setOffsetY(bounds[1] + bounds[3] - DotFontRenderer.getFontHeight() - FontLayout.rowPadding);
      } else {
         this.setOffsetY(bounds[1]);
      }

      // negative: percent of the available width (below -99 the rest of the line); otherwise a width in characters
      int boxWidth = 20;
      if(this.widthMode < 0) {
         // Example: availableWidth 200 and widthMode -50 give 100. A positive character count
         // never gives less than 20 px.
         boxWidth = this.widthMode < -99?bounds[2]:availableWidth * -this.widthMode / 100;
      } else {
         int charWidth = ListEntry.charsToPixels(this.widthMode);
         // Example: a width of 8 characters at 12 px each gives 96 px.
         if(boxWidth < charWidth) {
            boxWidth = charWidth;
         }
      }

      // Percent and character widths are capped at the available width.
      if(boxWidth > availableWidth) {
         boxWidth = availableWidth;
      }

      this.setWidth(boxWidth);
      this.setHeight(rowHeight);
      int left = bounds[0];
      int top = bounds[1];
      int lineHeight = bounds[3];
      // Wraps to a new line, indented by spacing, when the box does not fit in the room left on
      // the current line.
      if(bounds[2] < boxWidth) {
         this.setOffsetY(bounds[1] + bounds[3] + FontLayout.rowPadding);
         this.setOffsetX(FontLayout.spacing);
         bounds[0] = FontLayout.spacing + boxWidth;
         bounds[1] = top + lineHeight + FontLayout.rowPadding;
         bounds[2] = availableWidth - boxWidth;
         bounds[3] = rowHeight;
      } else {
         // Same line: the cursor moves past the box plus spacing, and the line height becomes one
         // row.
         bounds[0] = left + boxWidth + FontLayout.spacing;
         bounds[1] = top;
         bounds[2] = availableWidth - boxWidth - left;
         bounds[3] = rowHeight;
      }

      // A non-negative bottomPadding ends the line after this box: the cursor goes back to x 0 on
      // a new line below, with the extra padding and a line height of 1.
      if(this.bottomPadding >= 0) {
         bounds[0] = 0;
         bounds[1] = bounds[1] + bounds[3] + FontLayout.rowPadding + this.bottomPadding;
         bounds[2] = availableWidth + FontLayout.spacing;
         bounds[3] = 1;
      }

   }

   /**
    * Out-of-range indexes are ignored; a valid index also replaces any text set through setText.
    */
   public final void select(int index) {
      if(index >= 0 && index <= this.items.size() - 1) {
         this.selectedIndex = index;
         String item = (String)this.items.elementAt(index);
         this.selectedText = item;
      }
   }

   public final void setPendingSelection(int index) {
      this.pendingSelection = (byte)index;
   }

   public final void setWidthMode(int widthMode) {
      this.widthMode = widthMode;
   }
}
