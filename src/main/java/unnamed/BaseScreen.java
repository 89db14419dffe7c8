/*
 * Keeps a vertical list of ListItem rows, each placed at the running sum of the heights above it.
 * It paints the rows that overlap the area between title bar and footer, and moves a selection
 * index in response to keys and taps. addItem and layout assign every offset and grow
 * contentHeight. paintContent, indexAt, isItemVisible and moveSelection all compare those offsets
 * with scrollY and viewHeight, so offsets must be current before painting or navigation. handleKey
 * either jumps to a visible row or scrolls through moveSelection, and onItemAction edits
 * SettingItem values. onInit snapshots setting values once so that restoreState can write them
 * back.
 */
package unnamed;

import com.veltenia.anyview.Anyview;
import com.veltenia.anyview.FontLayout;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BaseScreen extends AppCore {
   /**
    * Created on the first addItem; null marks an empty screen, and painting, key handling and
    * lookups each test for it.
    */
   protected Vector items;
   /**
    * Loops use this count rather than the Vector size, and restoreState restores only while it
    * still equals the snapshot length.
    */
   protected int itemCount;
   /**
    * -1 means nothing is selected; getItem then returns null.
    */
   protected int selectedIndex;
   /**
    * Set by moveSelection and clearItems; isAnimating holds the selected item still for 2000 ms
    * after it.
    */
   private long lastInputTime;
   /**
    * Selectable row under the last press, or -1; pointerReleased counts a tap only when the
    * release lands on the same row.
    */
   private int hoveredIndex;
   /**
    * True until the first onInit, so the snapshot is taken only once.
    */
   private boolean snapshotPending;
   /**
    * One slot per item, holding a setting's value or its text; slots for rows that are not
    * SettingItem stay null.
    */
   private Object[] savedValues;

   public BaseScreen() {
      this.items = null;
      this.itemCount = 0;
      this.selectedIndex = -1;
      // Starting the clock at creation means the two-second idle delay in isAnimating also applies
      // to a freshly opened screen.
      this.lastInputTime = System.currentTimeMillis();
      this.hoveredIndex = -1;
      this.snapshotPending = true;
      this.savedValues = null;
      this.scrollY = 0;
      this.setWidth(canvas.getLogicalWidth());
      this.setHeight(canvas.getLogicalHeight());
      // The list area lies between title bar and footer; for example a logical height of 320 with
      // a 24 title bar and a 30 footer gives 266.
      this.viewHeight = canvas.getLogicalHeight() - this.getTitleBarHeight() - this.getFooterHeight();
   }

   public final void addItem(ListItem item) {
      // A null item is ignored without changing any count.
      if(item == null) {
         return;
      } else {
         if(this.items == null) {
            this.items = new Vector();
         }

         // prepare runs first because the height it may set is read just below.
         item.prepare();
         // The offset is the sum of earlier heights: after rows of 24 and 30, the third starts at
         // 54. The short cast wraps offsets above 32767 to negative values.
         item.offset = (short)this.contentHeight;
         this.items.addElement(item);
         this.contentHeight += item.height;
         ++this.itemCount;
         this.scrollable = this.contentHeight > this.viewHeight;
         if(this.scrollable) {
            // The thumb is sized by the visible fraction: view 266 over content 532 gives 133,
            // while content 5000 gives 14, which is raised to 32.
            this.thumbHeight = this.viewHeight * this.viewHeight / this.contentHeight;
            this.thumbHeight = this.thumbHeight < 32?32:this.thumbHeight;
         }

      }
   }

   public void paintContent(Graphics g, int x, int y) {
      super.paintBackground(g, x, y);
      // With no items, only a placeholder row and the chrome are drawn.
      if(this.items == null) {
         g.setColor(ConfigLoader.backgroundColor);
         g.fillRect(x, y, this.getWidth(), this.getFont().getHeight() + (FontLayout.rowPadding << 1));
         DotFontRenderer.setSolidColor(ConfigLoader.textColor);
         DotFontRenderer.drawString(g, ">> empty <<", x + 5, y + FontLayout.rowPadding);
         this.paintChrome(g);
      } else {
         int viewTop = this.scrollY;
         int viewBottom = viewTop + this.viewHeight;
         int itemY = this.getTitleBarHeight();

         for(int index = 0; index < this.itemCount; ++index) {
            ListItem item;
            // Offsets and viewTop/viewBottom are content coordinates; the inclusive test also
            // paints a row that only touches an edge.
            if((item = (ListItem)this.items.elementAt(index)).offset + item.height >= viewTop && item.offset <= viewBottom) {
               this.paintItem(g, item, index);
               // itemY equals title bar height plus the item's offset, so subtracting scrollY
               // gives its screen y; rows are always drawn from x 0.
               item.paint(g, 0, itemY - this.scrollY, index, this.selectedIndex == index);
            }

            // Advances for skipped rows too, so itemY stays in step with each offset.
            itemY += item.height;
         }

         if(this.scrollable) {
            this.paintScrollbar(g, x);
         }

         // The chrome is drawn after the rows, so anything that overlaps it lands on top.
         this.paintChrome(g);
      }
   }

   protected void paintItem(Graphics g, ListItem item, int index) {
      // A selected, selectable row gets a filled background; every other row gets a separator line
      // along its bottom edge.
      if(this.selectedIndex == index && this.getItem(index).selectable) {
         g.setColor(ConfigLoader.selectionColor);
         g.fillRect(0, this.getTitleBarHeight() + item.offset - this.scrollY, this.getWidth(), item.height);
      } else {
         // The caller's stroke style is saved and restored so that later drawing keeps it.
         int strokeStyle = g.getStrokeStyle();
         g.setStrokeStyle(Graphics.SOLID);
         g.setColor(ConfigLoader.separatorColor);
         g.drawLine(0, this.getTitleBarHeight() + item.offset + item.height - this.scrollY, this.getWidth(), this.getTitleBarHeight() + item.offset + item.height - this.scrollY);
         g.setStrokeStyle(strokeStyle);
      }

   }

   public void onCommand(ActionSource source, MenuCommand command, Object[] args) {
      // Only a ColorPicker result counts: when its OK command arrives, ColorPicker.selectedColor
      // is stored as an Integer in the selected setting.
      if(source instanceof ColorPicker) {
         String label;
         if((label = command.getLabel()).equals(LocalizedStrings.get("OK"))) {
            SettingItem setting;
            // getItem returns null when nothing is selected, so no value is written then.
            if((setting = (SettingItem)this.getItem(this.selectedIndex)) != null) {
               Integer color = new Integer(ColorPicker.selectedColor);
               setting.value = color;
            }
         }
      }

   }

   public boolean handleKey(int keyCode) {
      if(this.items == null) {
         return super.handleKey(keyCode);
      } else {
         // After remapping, three key groups are handled: Up/2/User3 go to the code below this
         // branch, Down/8/User4 to the first branch, and Fire/5/User5 to the second.
         int key = FontLayout.remapKeyRotated(keyCode, true);
         boolean selectedVisible = this.isItemVisible(this.selectedIndex, false);
         int next;
         boolean nextVisible;
         if(key != AppConfig.keyUp && key != AppConfig.keyNum2 && key != AppConfig.keyUser3) {
            if(key == AppConfig.keyDown || key == AppConfig.keyNum8 || key == AppConfig.keyUser4) {
               next = this.findNextSelectable(this.selectedIndex, true);
               nextVisible = this.isItemVisible(next, true);
               // When the next selectable row is already fully in view, the selection jumps to it
               // without scrolling. Otherwise moveSelection moves one row and scrolls. Example:
               // view 0..266, selected row 240..264, next row 264..288, so moveSelection(1) sets
               // scrollY to 288-266=22.
               if(this.selectedIndex == -1 || !selectedVisible || nextVisible) {
                  if(!selectedVisible) {
                     // A missing or off-screen selection is replaced by the first selectable row
                     // near the top of the view; indexAt(1) searches from 1 pixel below the list
                     // top.
                     this.selectedIndex = this.indexAt(1);
                     return true;
                  }

                  if(this.selectedIndex < this.itemCount - 1 && nextVisible) {
                     this.selectedIndex = next;
                     return true;
                  }

                  return this.moveSelection(1);
               }

               // With no selectable row ahead (and wrapping off), the key goes to the superclass,
               // for example to move focus elsewhere.
               if(next == -1) {
                  return super.handleKey(keyCode);
               }

               return this.moveSelection(1);
            }

            if(key == AppConfig.keyFire || key == AppConfig.keyNum5 || key == AppConfig.keyUser5) {
               // Activates only a selectable row, but the key is consumed either way.
               if(this.getItem(this.selectedIndex) != null && this.getItem(this.selectedIndex).selectable) {
                  this.onItemAction(this.getItem(this.selectedIndex));
               }

               return true;
            }

            return super.handleKey(keyCode);
         }

         next = this.findNextSelectable(this.selectedIndex, false);
         nextVisible = this.isItemVisible(next, true);
         if(this.selectedIndex == -1 || !selectedVisible || nextVisible) {
            if(!selectedVisible) {
               // Moving up from a missing or off-screen selection picks a row at the bottom edge
               // of the view.
               this.selectedIndex = this.indexAt(this.viewHeight - 1);
               return true;
            }

            if(this.selectedIndex > 0 && nextVisible) {
               this.selectedIndex = next;
               return true;
            }

            return this.moveSelection(-1);
         }

         if(next == -1) {
            return super.handleKey(keyCode);
         }

         return this.moveSelection(-1);
      }
   }

   private int findNextSelectable(int index, boolean forward) {
      // An index of -1 or out of range gives -1. The start index itself is never returned, and
      // with wrapFocus the scan continues from the far end up to start.
      if(this.items != null && index >= 0 && index <= this.itemCount - 1) {
         int start = index;
         ListItem item;
         int wrapped;
         if(forward) {
            for(index = index + 1; index < this.itemCount; ++index) {
               if((item = (ListItem)this.items.elementAt(index)).selectable) {
                  return index;
               }
            }

            if(this.wrapFocus) {
               for(wrapped = 0; wrapped < start; ++wrapped) {
                  if((item = (ListItem)this.items.elementAt(wrapped)).selectable) {
                     return wrapped;
                  }
               }
            }
         } else {
            for(index = index - 1; index >= 0; --index) {
               if((item = (ListItem)this.items.elementAt(index)).selectable) {
                  return index;
               }
            }

            if(this.wrapFocus) {
               for(wrapped = this.itemCount - 1; wrapped > start; --wrapped) {
                  if((item = (ListItem)this.items.elementAt(wrapped)).selectable) {
                     return wrapped;
                  }
               }
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   public void onItemAction(ListItem item) {
      if(item instanceof SettingItem) {
         SettingItem setting;
         // The type codes: 2 and 7 open a text box, 3 toggles a Boolean, 4 opens a choice popup, 5
         // opens a ColorPicker whose result comes back through onCommand, and 6 shows the value as
         // a message; 1, 9 and any other code do nothing.
         switch((setting = (SettingItem)item).type) {
         case 1:
            return;
         case 2:
         case 7:
            canvas.setDisplayable(new TextInputBox(setting));
            return;
         case 3:
            boolean enabled = true;

            try {
               // A null or non-Boolean value throws here and leaves enabled true, so the toggle
               // stores false.
               enabled = ((Boolean)setting.value).booleanValue();
            } catch (Exception ignored) {
               ;
            }

            Boolean toggled = new Boolean(!enabled);
            setting.value = toggled;
            this.repaintCanvas();
            return;
         case 4:
            canvas.openPopup(new ChoiceMenu(setting));
            return;
         case 5:
            canvas.openPopup(new ColorPicker(this, true, false));
            return;
         case 6:
            this.showMessage((String)setting.value);
            return;
         case 9:
         default:
            return;
         }
      }

   }

   public final boolean pointerPressed(int x, int y) {
      // touchActive stops isAnimating and animate while a finger is down.
      this.touchActive = true;
      // Presses on the title bar or footer skip hit-testing.
      if(y < this.getTitleBarHeight() || y > canvas.getLogicalHeight() - this.getFooterHeight()) {
         return super.pointerPressed(x, y);
      } else {
         // indexAt expects y measured from the list top, so the title bar height is subtracted.
         int index = this.indexAt(y - this.getTitleBarHeight());
         ListItem item = this.getItem(index);
         if(item != null && item.selectable) {
            this.hoveredIndex = index;
         } else {
            this.hoveredIndex = -1;
         }

         return super.pointerPressed(x, y);
      }
   }

   public final boolean pointerReleased(int x, int y) {
      this.touchActive = false;
      // A release over the footer is still handled when it ends a drag.
      if(y <= canvas.getLogicalHeight() - this.getFooterHeight() || this.dragged) {
         int releasedIndex = -1;
         int index = this.indexAt(y - this.getTitleBarHeight());
         ListItem item = this.getItem(index);
         if(item != null && item.selectable) {
            releasedIndex = index;
         }

         // a tap on the already selected item activates it, otherwise it selects it
         if(releasedIndex == this.hoveredIndex && !this.dragged) {
            if(releasedIndex != this.selectedIndex) {
               this.selectedIndex = releasedIndex;
               this.repaintCanvas();
               return false;
            }

            if(releasedIndex != -1) {
               // Activation goes through handleKey, so a tap takes the same path as the Fire key.
               return this.handleKey(AppConfig.keyFire);
            }
         }

         return super.pointerReleased(x, y);
      } else {
         return super.pointerReleased(x, y);
      }
   }

   /**
    * A step of 1 or -1 moves one row and scrolls just enough to show it, wrapping only when
    * wrapFocus is set. Steps beyond ±1 scroll a page of viewHeight without changing the selection,
    * and a step of 0 only clamps and repaints. Returns false only when there are no items or the
    * end is reached without wrap.
    */
   private boolean moveSelection(int step) {
      if(this.items == null) {
         return false;
      } else {
         ListItem item = null;
         this.lastInputTime = System.currentTimeMillis();
         if(step == -1) {
            if(this.selectedIndex == 0) {
               if(!this.wrapFocus) {
                  return false;
               }

               this.selectedIndex = this.itemCount - 1;
               // Wrapping up lands on the last row with the view at the bottom.
               this.scrollY = this.contentHeight - this.viewHeight;
            } else {
               --this.selectedIndex;
               if((item = (ListItem)this.items.elementAt(this.selectedIndex)).offset < this.scrollY) {
                  this.scrollY = item.offset;
               }
            }
         } else if(step == 1) {
            if(this.selectedIndex == this.itemCount - 1) {
               if(!this.wrapFocus) {
                  return false;
               }

               this.selectedIndex = 0;
               this.scrollY = 0;
            } else {
               ++this.selectedIndex;
               if((item = (ListItem)this.items.elementAt(this.selectedIndex)).offset + item.height > this.scrollY + this.viewHeight) {
                  this.scrollY = item.offset + item.height - this.viewHeight;
               }
            }
         } else if(step < -1) {
            this.scrollY -= this.viewHeight;
            this.scrollY = this.scrollY < 0?0:this.scrollY;
         } else if(step > 1) {
            this.scrollY += this.viewHeight;
         }

         // Clamps to the last full page; with content shorter than the view this goes negative
         // (200-266=-66), and the next line raises it to 0.
         if(this.scrollY + this.viewHeight > this.contentHeight) {
            this.scrollY = this.contentHeight - this.viewHeight;
         }

         this.scrollY = this.scrollY < 0?0:this.scrollY;
         this.repaintCanvas();
         return true;
      }
   }

   public void onInit() {
      // keep the initial setting values so restoreState can roll them back
      if(this.snapshotPending) {
         this.snapshotPending = false;
         // The array is sized to the current item count; if items are added later, the lengths
         // differ and restoreState restores nothing.
         this.savedValues = new Object[this.itemCount];

         for(int index = 0; index < this.itemCount; ++index) {
            ListItem item;
            if((item = this.getItem(index)) instanceof SettingItem) {
               SettingItem setting;
               // Types 4 and 2 keep their state in text, all other settings in value.
               if((setting = (SettingItem)item).type != 4 && setting.type != 2) {
                  this.savedValues[index] = setting.value;
               } else {
                  this.savedValues[index] = setting.text;
               }
            }
         }
      }

   }

   public final void restoreState() {
      // Stops at once if there is no snapshot or the item count has changed since it was taken.
      for(int index = 0; this.savedValues != null && this.savedValues.length == this.itemCount && index < this.itemCount; ++index) {
         ListItem item;
         if((item = this.getItem(index)) instanceof SettingItem) {
            SettingItem setting;
            if((setting = (SettingItem)item).type != 4 && setting.type != 2) {
               setting.value = this.savedValues[index];
            } else {
               // These slots came from text in onInit, so the cast matches what was stored.
               setting.text = (String)this.savedValues[index];
            }
         }
      }

   }

   /**
    * Returns true when the clock text has changed, or when an animating selected item is visible,
    * no touch is active, and two seconds have passed since the last key move.
    */
   public boolean isAnimating() {
      if(!this.statusText.equals(Anyview.getTimeText())) {
         return true;
      } else if(this.items != null && !this.touchActive && this.selectedIndex >= 0 && this.selectedIndex <= this.itemCount - 1) {
         this.getTitleBarHeight();
         ListItem item = (ListItem)this.items.elementAt(this.selectedIndex);
         boolean visible = this.isItemVisible(this.selectedIndex, false);
         if(item.isAnimating() && visible) {
            if(System.currentTimeMillis() - this.lastInputTime < 2000L) {
               return false;
            } else {
               return true;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Returns true when a repaint is needed. Both branches require a valid selection and no touch,
    * and a change in status text is handled before the selected item's own animation.
    */
   public final boolean animate() {
      if(this.items != null && !this.touchActive && this.selectedIndex >= 0 && this.selectedIndex <= this.itemCount - 1) {
         // This call records the new clock text, so isAnimating reports that change only until
         // animate runs.
         if(!this.statusText.equals(Anyview.getTimeText())) {
            this.statusText = Anyview.getTimeText();
            return true;
         } else {
            ListItem item;
            return (item = (ListItem)this.items.elementAt(this.selectedIndex)).animate();
         }
      } else {
         return false;
      }
   }

   /**
    * Scrolls back to the top, prepares and stacks every item again for the new size, and selects
    * the first selectable item.
    */
   public synchronized void layout() {
      this.scrollY = 0;
      this.setWidth(canvas.getLogicalWidth());
      this.setHeight(canvas.getLogicalHeight());
      this.viewHeight = canvas.getLogicalHeight() - this.getTitleBarHeight() - this.getFooterHeight();
      this.selectedIndex = -1;
      // Offsets are rebuilt from zero for the new size, since prepare may change heights.
      this.contentHeight = 0;

      for(int index = 0; index < this.itemCount; ++index) {
         ListItem item;
         (item = this.getItem(index)).prepare();
         item.offset = (short)this.contentHeight;
         this.contentHeight += item.height;
         if(item.selectable && this.selectedIndex == -1) {
            this.selectedIndex = index;
         }
      }

      this.scrollable = this.contentHeight > this.viewHeight;
      // Same thumb rule as addItem, with a minimum of 32; when the content fits, the old
      // thumbHeight is kept.
      this.thumbHeight = this.scrollable ? Math.max(32, this.viewHeight * this.viewHeight / this.contentHeight) : this.thumbHeight;
   }

   public final int getSelectedIndex() {
      return this.selectedIndex;
   }

   /**
    * Returns null for any index outside 0..itemCount-1.
    */
   public final ListItem getItem(int index) {
      return this.items != null && index >= 0 && index <= this.itemCount - 1?(ListItem)this.items.elementAt(index):null;
   }

   /**
    * Adds scrollY to turn a list-relative y into a content y, then returns the first selectable
    * row whose range contains it. Edges are inclusive, so at a shared edge the upper row wins.
    * Example: scrollY 22, y 10 gives 32, which falls in the row at 24..48. A non-selectable row
    * gives -1.
    */
   private int indexAt(int y) {
      y += this.scrollY;

      for(int index = 0; index < this.itemCount; ++index) {
         ListItem item;
         if(y >= (item = (ListItem)this.items.elementAt(index)).offset && y <= item.offset + item.height && item.selectable) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Fully visible means both edges lie within [scrollY, scrollY+viewHeight]; partly visible means
    * either edge does. Example: view 0..266, row 264..288 is partly but not fully visible. A row
    * taller than the view that spans it on both sides counts as not visible.
    */
   private boolean isItemVisible(int index, boolean fully) {
      if(this.items != null && index >= 0 && index <= this.itemCount - 1) {
         ListItem item = (ListItem)this.items.elementAt(index);
         int top = this.scrollY;
         int bottom = this.scrollY + this.viewHeight;
         if(fully) {
            if(item.offset >= top && item.offset <= bottom && item.offset + item.height >= top && item.offset + item.height <= bottom) {
               return true;
            } else {
               return false;
            }
         } else if((item.offset < top || item.offset > bottom) && (item.offset + item.height < top || item.offset + item.height > bottom)) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   public void clearItems() {
      super.clearItems();
      this.items = null;
      this.itemCount = 0;
      this.selectedIndex = -1;
      // Resetting the time restarts the two-second idle delay for the new content.
      this.lastInputTime = System.currentTimeMillis();
      this.hoveredIndex = -1;
   }
}
