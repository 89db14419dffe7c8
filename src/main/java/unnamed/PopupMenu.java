/*
 * Drop-down list opened for a SelectElement, showing a scrolling window of the owner's item
 * strings above or below it. layout picks the side with more room, sizes the window, and starts it
 * at the owner's current selection. handleKey and the pointer handlers move a highlighted row; on
 * confirm they write it back through owner.select and then close the popup through the canvas.
 * paintContent draws the visible rows, plus up and down arrows when the list is longer than the
 * window. layout must run before painting or input, since rowCount and scrollTop come from it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.veltenia.anyview.FontLayout;

public final class PopupMenu extends AppCore {
   private SelectElement owner;
   /**
    * Rows that fit in the chosen space; rowCount is this capped by the item count, and scrollTop
    * is the index of the first item shown.
    */
   private int visibleRows;
   private int scrollTop;
   private int selectedRow;
   private int rowCount;
   private int rowHeight;
   private int anchorY;

   public PopupMenu(SelectElement owner, int anchorY) {
      this.visibleRows = 3;
      this.scrollTop = 0;
      this.selectedRow = 0;
      this.rowCount = 3;
      this.rowHeight = 10;
      this.anchorY = 0;
      this.owner = owner;
      this.anchorY = anchorY;
      // One row is a font line plus padding above and below; for example a 12 px font with padding
      // 2 gives 16.
      this.rowHeight = DotFontRenderer.getFontHeight() + (FontLayout.rowPadding << 1);
   }

   public final void paintContent(Graphics g, int offsetX, int offsetY) {
      this.paintBackground(g, offsetX, offsetY);
      ConfigLoader.drawFrame(g, this.getX() - offsetX, this.getY() - offsetY, this.getWidth(), this.getHeight());

      for(int row = 0; row < this.rowCount; ++row) {
         int index = row + this.scrollTop;
         int rowX = this.getX() - offsetX + 3;
         // Row y depends only on the row's slot in the window, so scrolling changes which items
         // fall into each slot, not where the rows are drawn.
         int rowY = this.getY() + this.rowHeight * (index - this.scrollTop) - offsetY + FontLayout.rowPadding;
         String item = (String)this.owner.getItems().elementAt(index);
         DotFontRenderer.setFont(this.getFont());
         if(index == this.selectedRow) {
            ConfigLoader.drawHighlight(g, ConfigLoader.highlightColor, rowX, rowY, this.getWidth() - 6, this.rowHeight, true);
            DotFontRenderer.setSolidColor(ConfigLoader.focusTextColor);
         } else {
            DotFontRenderer.setSolidColor(ConfigLoader.textColor);
         }

         DotFontRenderer.drawString(g, item, rowX + 2, rowY + FontLayout.rowPadding);
      }

      // Arrows appear only when the items outnumber the window; an arrow takes the active color
      // when the highlight sits on the edge row it points past.
      if(this.owner.getItems().size() > this.visibleRows) {
         int left = this.getX() - offsetX;
         int top = this.getY() - offsetY;
         if(this.scrollTop != 0) {
            int arrowX = left + this.getWidth() - 3;
            int arrowY = top + 2;
            if(this.selectedRow == this.scrollTop) {
               ConfigLoader.drawArrow(g, arrowX - 7, arrowY, 1, ConfigLoader.activeArrowColor);
            } else {
               ConfigLoader.drawArrow(g, arrowX - 7, arrowY, 1, ConfigLoader.arrowColor);
            }
         }

         if(this.scrollTop != this.owner.getItems().size() - this.visibleRows) {
            int arrowX = left + this.getWidth() - 3;
            int arrowY = top + this.getHeight() - 3;
            if(this.scrollTop + this.visibleRows == this.selectedRow + 1) {
               ConfigLoader.drawArrow(g, arrowX - 7, arrowY - 4, 2, ConfigLoader.activeArrowColor);
            } else {
               ConfigLoader.drawArrow(g, arrowX - 7, arrowY - 4, 2, ConfigLoader.arrowColor);
            }
         }
      }

   }

   public final void open() {
      AppCore.canvas.openPopup(this);
   }

   public final void layout() {
      // If the owner's bottom, corrected by anchorY, is below mid-screen, the list opens above the
      // owner using the space above it; otherwise it opens below using the space underneath.
      // Example: screen 320, owner y 200, height 20, anchorY 0: 220 > 160, so 200 / 16 = 12 rows
      // open above.
      if(this.owner.getY() - this.anchorY + this.owner.getHeight() > AppCore.canvas.getLogicalHeight() / 2) {
         this.visibleRows = (this.owner.getY() - this.anchorY) / this.rowHeight;
      } else {
         this.visibleRows = (AppCore.canvas.getLogicalHeight() - this.owner.getY() - this.owner.getHeight() + this.anchorY) / this.rowHeight;
      }

      if(this.owner.getItems().size() < this.visibleRows) {
         this.setHeight(this.owner.getItems().size() * this.rowHeight + (FontLayout.rowPadding << 1));
         this.rowCount = this.owner.getItems().size();
      } else {
         this.setHeight(this.visibleRows * this.rowHeight + (FontLayout.rowPadding << 1));
         this.rowCount = this.visibleRows;
      }

      this.setWidth(this.owner.getWidth());
      this.setX(this.owner.getX());
      if(this.owner.getY() - this.anchorY + this.owner.getHeight() > AppCore.canvas.getLogicalHeight() / 2) {
         this.setY(this.owner.getY() - this.anchorY - this.getHeight());
      } else {
         this.setY(this.owner.getY() + this.owner.getHeight() - this.anchorY);
      }

      // The window starts at the selected item, is pulled back so it does not run past the last
      // item, and is floored at 0; a selection of -1 also ends at 0.
      this.selectedRow = this.owner.getSelectedIndex();
      this.scrollTop = this.selectedRow;
      if(this.scrollTop + this.rowCount > this.owner.getItems().size()) {
         this.scrollTop = this.owner.getItems().size() - this.rowCount;
      }

      this.scrollTop = this.scrollTop < 0?0:this.scrollTop;
   }

   public final boolean keyRepeated(int keyCode) {
      return this.handleKey(keyCode);
   }

   /**
    * Every key is consumed, since all paths return true. Up keys move the highlight up and down
    * keys move it down, each wrapping at the ends. Fire, 5, the left soft key and star commit the
    * row. Left, 1, the right soft key and pound close the popup without selecting.
    */
   public final boolean handleKey(int keyCode) {
      int key;
      if((key = FontLayout.remapKey(keyCode)) != AppConfig.keyUp && key != AppConfig.keyNum2 && key != AppConfig.keyNum3) {
         if(key != AppConfig.keyDown && key != AppConfig.keyNum8 && key != AppConfig.keyNum4) {
            if(key != AppConfig.keyFire && key != AppConfig.keyNum5 && key != AppConfig.keyNum5) {
               if(key == AppConfig.keyLeft || key == AppConfig.keyNum4 || key == AppConfig.keyNum1) {
                  AppCore.canvas.popPopup();
                  return true;
               }

               if(key != AppConfig.keyRight && key != AppConfig.keyNum6 && key != AppConfig.keyNum2) {
                  if(key != AppConfig.keyLsoft && key != AppConfig.keyStar) {
                     if(key == AppConfig.keyRsoft || key == AppConfig.keyPound) {
                        AppCore.canvas.popPopup();
                        return true;
                     }
                  } else {
                     this.owner.select(this.selectedRow);
                     AppCore.canvas.popPopup();
                  }
               }
            } else {
               this.owner.select(this.selectedRow);
               AppCore.canvas.popPopup();
            }

            return true;
         }

         ++this.selectedRow;
         // Moving past the last item jumps to the first and resets the window to the top.
         if(this.selectedRow > this.owner.getItems().size() - 1) {
            this.selectedRow = 0;
            this.scrollTop = 0;
         }

         // Scrolls just far enough to keep the highlight on the bottom row.
         if(this.selectedRow > this.scrollTop + this.rowCount - 1) {
            this.scrollTop = this.selectedRow - this.rowCount + 1;
         }

         return true;
      } else {
         --this.selectedRow;
         if(this.selectedRow < 0) {
            // Moving before the first item jumps to the last and shows the final window.
            this.selectedRow = this.owner.getItems().size() - 1;
            this.scrollTop = this.owner.getItems().size() - this.rowCount;
         }

         if(this.selectedRow < this.scrollTop) {
            this.scrollTop = this.selectedRow;
         }

         return true;
      }
   }

   public final boolean pointerPressed(int px, int py) {
      // The press point is kept so the release can tell a tap inside from a drag that started
      // outside.
      this.pressX = px;
      this.pressY = py;
      if(px > this.getX() && px < this.getX() + this.getWidth() && py > this.getY() && py < this.getY() + this.getHeight()) {
         // Maps y to a row. Example: padding 2 and row height 16, with a tap 35 px below the top,
         // give (35 - 2) / 16 = 2, the third row shown. Taps in the spare space below the last row
         // change nothing.
         int index = (py - this.getY() - FontLayout.rowPadding) / this.rowHeight + this.scrollTop;
         if(index - this.scrollTop > this.rowCount - 1) {
            return true;
         } else {
            this.selectedRow = index;
            return true;
         }
      } else {
         return false;
      }
   }

   public final boolean pointerReleased(int px, int py) {
      int index;
      // Pressed outside: a release inside only highlights the row, and a release outside closes
      // the popup.
      if(this.pressX <= this.getX() || this.pressX >= this.getX() + this.getWidth() || this.pressY <= this.getY() || this.pressY >= this.getY() + this.getHeight()) {
         if(px > this.getX() && px < this.getX() + this.getWidth() && py > this.getY() && py < this.getY() + this.getHeight()) {
            index = (py - this.getY() - FontLayout.rowPadding) / this.rowHeight + this.scrollTop;
            if(index - this.scrollTop > this.rowCount - 1) {
               return true;
            } else {
               this.selectedRow = index;
               return true;
            }
         } else {
            AppCore.canvas.popPopup();
            return true;
         }
      } else if(px > this.getX() && px < this.getX() + this.getWidth() && py > this.getY() && py < this.getY() + this.getHeight()) {
         index = (py - this.getY() - FontLayout.rowPadding) / this.rowHeight + this.scrollTop;
         if(index - this.scrollTop > this.rowCount - 1) {
            return true;
         } else if(index == this.selectedRow) {
            return this.handleKey(AppConfig.keyFire);
         } else {
            this.selectedRow = index;
            return true;
         }
      } else {
         // Pressed inside but released outside: the event is not consumed and nothing changes.
         return false;
      }
   }
}
