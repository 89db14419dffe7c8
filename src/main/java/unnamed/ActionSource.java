/*
 * Base node of a UI tree: each node holds a position, a size, optional children in a Vector, a
 * parent link, a command with its listener, and display settings. Absolute x/y come from the
 * parent's absolute position plus the node's own offsets, and setPosition pushes that down through
 * the subtree. setSize on a child goes through the parent's propagateResize, which grows the child
 * and moves later siblings and ancestors down the screen. Every instance gets its own id from a
 * static counter, and equals compares only that id. The shared font and a default command are set
 * once in the static initializer.
 */
package unnamed;

import java.util.Vector;

import com.veltenia.anyview.FontLayout;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class ActionSource {
   /**
    * Counter shared by all instances; each new node takes the current value and then bumps it, so
    * ids start at 1 and stay distinct within a run unless the int wraps.
    */
   private static int nextId = 1;
   protected String text = null;
   private int id = nextId++;
   private int x = 0;
   private int y = 0;
   private int offsetX = 0;
   private int offsetY = 0;
   protected boolean enabled = true;
   private int height = 1;
   private int width = 1;
   private int maxHeight = 1;
   private MenuCommand command = null;
   private ListListener listener = null;
   public static Font font;
   private Font customFont = null;
   private ActionSource parent = null;
   protected Vector children = null;
   protected Integer background = null;
   private String name = null;
   protected static final MenuCommand defaultCommand;
   private int alignment = Graphics.TOP | Graphics.LEFT;
   public byte bottomPadding = -1;
   private boolean focused = false;
   protected boolean needsLayout = false;
   protected int scrollOffset = 0;


   /**
    * Depth-first search that returns true when any descendant or this node holds a command;
    * children are checked before this node's own field.
    */
   public boolean hasCommand() {
      for(int i = 0; i < this.getChildCount(); ++i) {
         ActionSource child;
         if((child = (ActionSource)this.children.elementAt(i)).hasCommand()) {
            return true;
         }
      }

      if(this.command != null) {
         return true;
      } else {
         return false;
      }
   }

   public boolean isAnimating() {
      return false;
   }

   public boolean animate() {
      return false;
   }

   public void setFocused(boolean focused) {
      this.focused = focused;
   }

   public final boolean isFocused() {
      return this.focused;
   }

   public abstract boolean contains(int px, int py);

   public abstract void layout();

   public final int getHeight() {
      return this.height;
   }

   public final void setHeight(int height) {
      this.height = height;
   }

   public final int getWidth() {
      return this.width;
   }

   /**
    * Follows parent links to the topmost ancestor and casts it to AppCore, so the top of any tree
    * with children must be an AppCore. A node with no parent returns null, not itself.
    */
   public final AppCore getRoot() {
      ActionSource node;
      if((node = this).parent == null) {
         return null;
      } else {
         do {
            node = node.parent;
         } while(node.parent != null);

         return (AppCore)node;
      }
   }

   public final void setWidth(int width) {
      this.width = width;
   }

   public void setCommand(MenuCommand command) {
      this.command = command;
   }

   public final MenuCommand getCommand() {
      return this.command;
   }

   public final void setListener(ListListener listener) {
      this.listener = listener;
   }

   public final ListListener getListener() {
      return this.listener;
   }

   protected boolean fireCommand() {
      if(this.listener != null && this.command != null) {
         this.listener.onCommand(this.command, this);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Equality rests only on id, so each node equals only itself; the Vector contains and indexOf
    * calls in setSize and propagateResize depend on this.
    */
   public boolean equals(Object other) {
      return other instanceof ActionSource && ((ActionSource)other).id == this.id;
   }

   public final int getX() {
      return this.x;
   }

   public final void setX(int x) {
      this.x = x;
   }

   public final int getY() {
      return this.y;
   }

   public final void setY(int y) {
      this.y = y;
   }

   public final Font getFont() {
      return font;
   }

   public final void markDirty(boolean dirty) {
      this.needsLayout = true;
   }

   /**
    * For a root the arguments are absolute; for a child they become offsets, and x/y are
    * recomputed from the parent's absolute position. Example: parent at (10, 40) and
    * setPosition(5, 8) give offsets (5, 8) and x/y (15, 48).
    */
   public final void setPosition(int newX, int newY) {
      if(this.parent == null) {
         this.x = newX;
         this.y = newY;
      } else {
         this.offsetX = newX;
         this.offsetY = newY;
         this.x = ((ActionSource)this.parent).x + this.offsetX;
         this.y = ((ActionSource)this.parent).y + this.offsetY;
      }

      // Re-applies each child's stored offsets so the whole subtree follows the move; children
      // whose parent link points elsewhere are left alone.
      for(int i = 0; i < this.getChildCount(); ++i) {
         ActionSource child;
         if((child = (ActionSource)this.children.elementAt(i)).parent == this) {
            child.setPosition(child.offsetX, child.offsetY);
         }
      }
   }

   /**
    * Resets the clip to the full logical screen, undoing the narrower clips set while an item
    * paints.
    */
   public static void clipToScreen(Graphics g) {
      Navigator navigator = Navigator.getInstance();
      g.setClip(0, 0, navigator.getLogicalWidth(), navigator.getLogicalHeight());
   }

   public final void setParent(ActionSource parent) {
      this.parent = parent;
   }

   public final int getOffsetX() {
      return this.offsetX;
   }

   public final void setOffsetX(int offsetX) {
      this.offsetX = offsetX;
      if(this.parent != null) {
         this.x = ((ActionSource)this.parent).x + offsetX;
      }
   }

   public final int getOffsetY() {
      return this.offsetY;
   }

   public final void setOffsetY(int offsetY) {
      this.offsetY = offsetY;
      if(this.parent != null) {
         this.y = ((ActionSource)this.parent).y + offsetY;
      }
   }

   public final int getAlignment() {
      return this.alignment;
   }

   public final void setAlignment(int alignment) {
      this.alignment = alignment;
   }

   public final Integer getBackground() {
      return this.background;
   }

   public final void setBackground(Integer background) {
      this.background = background;
   }

   /**
    * Only direct children that already carry a background are reset; children without one keep null.
    */
   public void resetBackgrounds() {
      for(int i = 0; i < this.getChildCount(); ++i) {
         ActionSource child = (ActionSource)this.children.elementAt(i);
         if(null != child.background) {
            child.background = new Integer(ConfigLoader.DEFAULT_BG_COLOR);
         }
      }

   }

   public final int getMaxHeight() {
      return this.maxHeight;
   }

   /**
    * Only shrinks: a limit above the current height leaves it as it is. Subclasses may override
    * this; limitWidth is final.
    */
   public void limitHeight(int limit) {
      this.height = this.height > limit?limit:this.height;
   }

   public final void limitWidth(int limit) {
      this.width = this.width > limit?limit:this.width;
   }

   public final String getName() {
      return this.name;
   }

   public final void setName(String name) {
      this.name = name;
   }

   public String getText() {
      return this.text;
   }

   public void setText(String text) {
      this.text = text;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public final int getChildCount() {
      return this.children == null?0:this.children.size();
   }

   /**
    * Pre-order depth-first search that stops at the first match; a null or empty name returns
    * null, so nodes without a name are never matched.
    */
   public final ActionSource findByName(String searchName) {
      if(searchName != null && !"".equals(searchName)) {
         ActionSource found = null;
         if(searchName.equals(this.name)) {
            return this;
         } else {
            int count = this.getChildCount();
            for(int i = 0; found == null && i < count; ++i) {
               found = ((ActionSource)this.children.elementAt(i)).findByName(searchName);
            }

            return found;
         }
      } else {
         return null;
      }
   }

   /**
    * Does nothing when the size is unchanged. A root sets its size directly. A child resizes only
    * through its parent, and only when the parent lists it among its children; otherwise the call
    * has no effect.
    */
   public final void setSize(int newWidth, int newHeight) {
      if(newWidth != this.width || newHeight != this.height) {
         if(this.parent == null) {
            this.width = newWidth;
            this.height = newHeight;
         } else if(null != ((ActionSource)this.parent).children && ((ActionSource)this.parent).children.contains(this)) {
            ((ActionSource)this.parent).propagateResize(this, newWidth, newHeight);
         }
      }

   }

   // Resizes a child and, while it grows taller, shifts the following siblings down and grows each ancestor in turn.
   private void propagateResize(ActionSource child, int newWidth, int newHeight) {
      ActionSource container = this;

      while(container.children != null && container.children.contains(child)) {
         int oldHeight = child.height;
         // The child is resized before the checks below, so it keeps its new size even when the
         // climb stops at once.
         child.width = newWidth;
         child.height = newHeight;
         int index = container.children.indexOf(child);
         int count = container.getChildCount();
         // The inner width leaves a spacing margin on each side.
         int innerWidth = container.width - (FontLayout.spacing << 1);
         int[] bounds = new int[]{0, 0, 0, 0};
         bounds[0] = child.x;
         bounds[1] = child.y;
         bounds[2] = innerWidth - bounds[0];
         bounds[3] = oldHeight;
         // Example: innerWidth 200, child.x 20 and newWidth 150 give spareWidth 30; oldHeight 20
         // and newHeight 30 give heightDelta -10, so the climb goes on. A shrink, an unchanged
         // height, or a child at least as wide as the room left stops it.
         int spareWidth = bounds[2] - newWidth;
         int heightDelta = bounds[3] - newHeight;
         if(spareWidth <= 0 || heightDelta >= 0) {
            return;
         }

         // The root's content grows once, on the first pass; a root is its own root here.
         if(container == this) {
            (this.parent == null ? (AppCore)this : this.getRoot()).contentHeight -= heightDelta;
         }

         // Later siblings move down by the growth: subtracting a delta of -10 adds 10 to each y.
         for(int i = index + 1; i < count; ++i) {
            ActionSource sibling = (ActionSource)container.children.elementAt(i);
            sibling.y = sibling.y - heightDelta;
         }

         // The climb ends at the root, or at the first ancestor whose parent does not list it.
         if(null == container.parent || null == container.parent.children || !container.parent.children.contains(container)) {
            return;
         }

         // The container becomes the next child, with its height grown by the same amount, and the
         // container's parent becomes the next container.
         ActionSource next = container.parent;
         newWidth = container.width;
         newHeight = container.height - heightDelta;
         child = container;
         container = next;
      }
   }

   static {
      // The shared font comes from the dot-font renderer at class load; getFont returns this
      // static value, not customFont.
      font = DotFontRenderer.font;
      defaultCommand = new MenuCommand("", Command.OK, 1);
   }
}
