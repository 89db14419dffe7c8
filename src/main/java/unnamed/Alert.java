/*
 * Popup-style screen that stacks its children vertically below a title bar and above a footer, and
 * caps its visible height at scrollStep. layout first tries to fit every child. As soon as the
 * running height passes the cap, it lays out all children again, marks the view scrollable and
 * sizes a scroll thumb. paintContent clips to the alert, paints only the children that overlap the
 * visible range, and then draws the chrome on top.
 */
package unnamed;

import com.veltenia.anyview.FontLayout;

import javax.microedition.lcdui.Graphics;

public class Alert extends AppCore {
   private int scrollStep;
   private int scrollPosition;

   public Alert() {
      // Cap on the alert's visible height; limitHeight replaces this value instead of clamping the
      // current height, and the new value takes effect at the next layout.
      this.scrollStep = 100;
      this.scrollPosition = 0;
      this.markDirty(true);
   }

   public Alert(DisplayHost host) {
      super(host);
      this.scrollStep = 100;
      this.scrollPosition = 0;
      this.markDirty(true);
   }

   public void paintContent(Graphics g, int offsetX, int offsetY) {
      g.setClip(this.getX(), this.getY(), this.getWidth(), this.getHeight());
      this.paintBackground(g, offsetX, offsetY);

      for(int i = 0; i < this.getChildCount(); ++i) {
         ItemGroup item;
         // Skips items whose bottom lies above the scrolled top, and stops at the first item that
         // starts below the content area, since children are laid out from top to bottom.
         if((item = (ItemGroup)this.children.elementAt(i)).getY() + item.getHeight() >= this.getY() + offsetY) {
            if(item.getY() > this.getY() + this.contentHeight - this.getFooterHeight() + offsetY) {
               break;
            }

            // Every painted item gets the alert's color as its background just before it paints.
            item.setBackground(new Integer(this.color));
            item.paint(g, offsetX, offsetY);
         }
      }

      paintChrome(g);
      clipToScreen(g);
   }

   public synchronized void layout() {
      int width = AppCore.canvas.getLogicalWidth();
      this.viewHeight = this.scrollStep;
      this.scrollable = false;
      this.contentHeight = this.getTitleBarHeight();
      this.scrollY = 0;
      int childY = this.getY() + this.getTitleBarHeight();

      // The first pass stops at the first child that pushes the height past the cap, so the
      // children after it are not laid out in this pass.
      for(int i = 0; i < this.getChildCount(); ++i) {
         ActionSource child;
         (child = (ActionSource)this.children.elementAt(i)).setY(childY);
         child.setWidth(width);
         child.layout();
         this.contentHeight += child.getHeight() + FontLayout.rowPadding;
         childY += child.getHeight() + FontLayout.rowPadding;
         if(this.contentHeight > this.viewHeight) {
            this.scrollable = true;
            break;
         }
      }

      this.contentHeight += this.getFooterHeight();
      if(this.contentHeight > this.viewHeight) {
         this.scrollable = true;
      }

      // The content fits, so the alert shrinks to its content height, floored at zero.
      if(!this.scrollable) {
         this.setWidth(width);
         if(this.contentHeight < 0) {
            this.contentHeight = 0;
         }

         this.setHeight(this.contentHeight);
         this.updateFocus();
         return;
      }

      // content does not fit: lay out every child and size the scroll thumb
      this.scrollable = true;
      this.contentHeight = this.getTitleBarHeight();
      childY = this.getY() + this.getTitleBarHeight();

      for(int i = 0; i < this.getChildCount(); ++i) {
         ActionSource child;
         (child = (ActionSource)this.children.elementAt(i)).setY(childY);
         child.setWidth(width);
         child.layout();
         this.contentHeight += child.getHeight() + FontLayout.rowPadding;
         childY += child.getHeight() + FontLayout.rowPadding;
      }

      this.setWidth(width);
      this.contentHeight += this.getFooterHeight();
      // Thumb length is the track scaled by the visible share of the content. Example: viewHeight
      // 100 with a title bar and footer of 20 each gives a 60 px track; content 220 gives
      // 60*60/180 = 20, and any result below 16 is raised to 16.
      int trackHeight = this.viewHeight - this.getTitleBarHeight() - this.getFooterHeight();
      this.thumbHeight = trackHeight * trackHeight / (this.contentHeight - this.getTitleBarHeight() - this.getFooterHeight());
      this.thumbHeight = this.thumbHeight < 16?16:this.thumbHeight;
      if(this.viewHeight < 0) {
         this.viewHeight = 0;
      }

      this.setHeight(this.viewHeight);
      this.updateFocus();
   }

   public final void limitHeight(int limit) {
      this.scrollStep = limit;
   }

   /**
    * Moves focus to the second hotspot when there are at least two hotspots and that one is not
    * already focused; the position argument is not used.
    */
   public final void focusSecondHotspot(int position) {
      if(this.hotspots.size() > 0 && this.focusIndex != 1 && 1 <= this.hotspots.size() - 1) {
         ((ActionSource)this.hotspots.elementAt(1)).setFocused(true);
         ((ActionSource)this.hotspots.elementAt(this.focusIndex)).setFocused(false);
         this.focusIndex = 1;
      }
   }

   public final boolean isAnimating() {
      return false;
   }
}
