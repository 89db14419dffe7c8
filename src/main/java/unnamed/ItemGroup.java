package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.veltenia.anyview.FontLayout;

public class ItemGroup extends ActionSource {
  // constructors
  public ItemGroup() {
    this(Navigator.getInstance().getWidth());
  }
  
  private ItemGroup(int width) {
    backgroundColor = new Integer(Constants.COLOR_DEFAULT_BG);
    setWidth(width);
  }

  public final void addItem(ListEntry entry) {
    entry.setOwner(this);
    if (items == null) {
      items = new Vector();
    }

    items.addElement(entry);
  }

  public void paint(Graphics g, int offsetX, int offsetY) {
    if (backgroundColor != null) {
      g.setColor(backgroundColor.intValue());
      g.fillRect(getX() - offsetX, getY() - offsetY, getWidth(), getHeight());
    }

    ActionSource panel = getOwner();

    for (int i = 0; i < size(); i++) {
      ListEntry item = (ListEntry)items.elementAt(i);
      // Items are in vertical order: ones above the visible area are skipped and the loop stops at
      // the first below it.
      if (item.getY() + item.getHeight() >= panel.getY() + offsetY) {
        if (item.getY() > panel.getY() + panel.getHeight() + offsetY) {
          break;
        }

        if (item.visible) {
          item.paint(g, offsetX, offsetY);
        }
      }
    }

    
    if(focused) {
      g.setColor(Constants.COLOR_LABEL);
      g.setStrokeStyle(Graphics.SOLID);
      g.drawRect(getAbsoluteX()-offsetX, getAbsoluteY()-offsetY, getWidth(), getHeight());
    }
  }

  public final void relayout() {
    int padding = getWidth() - (FontLayout.fontSize << 1);
    int x = getY();
    // bounds holds x, y, width and height of the current flow position, and each item's layoutItem
    // updates it.
    int[] bounds = new int[]{FontLayout.fontSize, FontLayout.rowPadding, getWidth() - (FontLayout.fontSize << 1), 1};
    int totalHeight = 0;
    AppCore target = getOwner();

    for (int i = 0; i < size(); i++) {
      ListEntry item = (ListEntry)items.elementAt(i);

      if (item.child != null) {
        target.layoutChild(item.child, x + bounds[1]);
      } else if (item.isLayoutItem()) {
        item.layoutItem(bounds, padding);
        // The group height is the lowest bottom edge any item reports.
        int blockHeight = bounds[1] + bounds[3];
        if (totalHeight < blockHeight) {
          totalHeight = blockHeight;
        }

        // When an item leaves x past the left margin, the next one is indented by another fontSize
        // and narrowed to match.
        if (bounds[0] > FontLayout.fontSize) {
          bounds[0] += FontLayout.fontSize;
          bounds[2] -= FontLayout.fontSize;
        }
      }
    }

    setHeight(totalHeight < getMinHeight() ? getMinHeight() : totalHeight);

    if ((getFlags() & 4) == 4 && (getFlags() & 16) == 16) {
      return;
    }
  }

  public final boolean isChecked() {
    for (int i = 0; i < size(); i++) {
      ListEntry item = (ListEntry)items.elementAt(i);
      if (item.isChecked()) {
        return true;
      }
    }

    return false;
  }

  public final void collectChecked(Vector result) {
    for (int i = 0; i < size(); i++) {
      ListEntry item = (ListEntry)items.elementAt(i);

      if (item.isChecked()) {
        item.setFocused(false);
        result.addElement(item);
      }
    }
  }

  public final boolean hasItemInRange(int y1, int y2) {
    for (int i = 0; i < size(); i++) {
      ListEntry item = (ListEntry)items.elementAt(i);

      if (item.getY() + item.getHeight() >= y1) {
        // Like paint, stops at the first item below the window y1..y1+y2.
        if (item.getY() > y1 + y2) {
          return false;
        }

        if (item.isScrollDue()) {
          return true;
        }
      }
    }

    return false;
  }

  public final boolean updateAnimations(int y1, int y2) {
    boolean changed = false;

    for (int i = 0; i < size(); i++) {
      ListEntry item = (ListEntry)items.elementAt(i);

      if (item.getY() + item.getHeight() >= y1) {
        if (item.getY() > y1 + y2) {
          return changed;
        }

        // Keeps going over visible items so every due item advances in one tick.
        changed |= item.advanceScroll();
      }
    }

    return changed;
  }

  public final void clear() {
    if (items == null) {
      return;
    }

    // Locks the vector while clearing it.
    synchronized (items) {
      items.removeAllElements();
    }
  }

  public final boolean handleDrag(int dx, int dy) {
    return false;
  }
}
