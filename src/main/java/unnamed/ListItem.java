/*
 * Base row for BaseScreen: the screen sets offset when stacking rows, uses height for stacking and
 * hit-testing, and selects only rows whose selectable flag is set; subclasses paint, and may
 * prepare and animate.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ListItem {
   public short indent = 0;
   public short offset = 0;
   public short widthPercent = 100;
   public short height = 24;
   public boolean selectable = true;
   protected BaseScreen list;

   public ListItem(BaseScreen list) {
      this.list = list;
   }

   public boolean isAnimating() {
      return false;
   }

   public boolean animate() {
      return false;
   }

   public abstract void paint(Graphics g, int x, int y, int index, boolean selected);

   public void prepare() {
   }
}
