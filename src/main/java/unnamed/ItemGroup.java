/*
 * Holds ListEntry children in a Vector inside a panel as wide as the logical screen. layout passes
 * one shared bounds array through each enabled child's computeBounds and takes the lowest row as
 * its height. paint, hasAnimatingItem and updateAnimations only visit children inside a vertical
 * window. Children with a command are gathered as hotspots, while the group itself never reports a
 * point as inside it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.veltenia.anyview.FontLayout;

public class ItemGroup extends ActionSource {
  // constructors
  public ItemGroup() {
    this(Navigator.getInstance().getLogicalWidth());
  }
  
  private ItemGroup(int width) {
    background = new Integer(ConfigLoader.DEFAULT_BG_COLOR);
    setWidth(width);
  }

  /**
   * Sets the child's parent before adding it, creating the Vector on first use.
   */
  public final void addItem(ListEntry entry) {
    entry.setParent(this);
    if (children == null) {
      children = new Vector();
    }

    children.addElement(entry);
  }

  public void paint(Graphics g, int offsetX, int offsetY) {
    // The background is filled only when it differs from the default colour.
    if (background != null && background.intValue() != ConfigLoader.DEFAULT_BG_COLOR) {
      g.setColor(background.intValue());
      g.fillRect(getX() - offsetX, getY() - offsetY, getWidth(), getHeight());
    }

    ActionSource panel = getRoot();

    // Skips children above the root panel's visible part and stops at the first one below it, so
    // children must be stored top to bottom; disabled children are not drawn.
    for (int i = 0; i < getChildCount(); i++) {
      ListEntry item = (ListEntry)children.elementAt(i);
      if (item.getY() + item.getHeight() >= panel.getY() + offsetY) {
        if (item.getY() > panel.getY() + panel.getHeight() + offsetY) {
          break;
        }

        if (item.isEnabled()) {
          item.paint(g, offsetX, offsetY);
        }
      }
    }

    
    if(isFocused()) {
      g.setColor(ConfigLoader.textColor);
      g.setStrokeStyle(Graphics.SOLID);
      g.drawRect(getX()-offsetX, getY()-offsetY, getWidth(), getHeight());
    }
  }

  public final void layout() {
    int padding = getWidth() - (FontLayout.spacing << 1);
    // bounds holds x, y, width and height of the current flow position, and each item's computeBounds
    // updates it.
    int[] bounds = new int[]{FontLayout.spacing, FontLayout.rowPadding, getWidth() - (FontLayout.spacing << 1), 1};
    int totalHeight = 0;
    AppCore target = getRoot();

    for (int i = 0; i < getChildCount(); i++) {
      ListEntry item = (ListEntry)children.elementAt(i);

      if (item.isEnabled()) {
        item.computeBounds(bounds, padding);
        // bounds[1] + bounds[3] is the bottom of the flow after this child; the largest such value
        // becomes the content height.
        int blockHeight = bounds[1] + bounds[3];
        if (totalHeight < blockHeight) {
          totalHeight = blockHeight;
        }

        // When an item leaves x past the left margin, the next one is indented by another spacing
        // and narrowed to match.
        if (bounds[0] > FontLayout.spacing) {
          bounds[0] += FontLayout.spacing;
          bounds[2] -= FontLayout.spacing;
        }
      }
    }

    // Never shorter than getMaxHeight, even with no children.
    setHeight(totalHeight < getMaxHeight() ? getMaxHeight() : totalHeight);

    if ((getAlignment() & Graphics.LEFT) == Graphics.LEFT && (getAlignment() & Graphics.TOP) == Graphics.TOP) {
      return;
    }
  }

  public final boolean hasHotspot() {
    for (int i = 0; i < getChildCount(); i++) {
      ListEntry item = (ListEntry)children.elementAt(i);
      if (item.hasCommand()) {
        return true;
      }
    }

    return false;
  }

  public final void collectHotspots(Vector result) {
    for (int i = 0; i < getChildCount(); i++) {
      ListEntry item = (ListEntry)children.elementAt(i);

      if (item.hasCommand()) {
        // Each hotspot is unfocused as it is collected, so focus starts clear.
        item.setFocused(false);
        result.addElement(item);
      }
    }
  }

  public final boolean hasAnimatingItem(int y1, int y2) {
    // y2 is a height: the window runs from y1 to y1 + y2, and the scan ends at the first child
    // below it.
    for (int i = 0; i < getChildCount(); i++) {
      ListEntry item = (ListEntry)children.elementAt(i);

      if (item.getY() + item.getHeight() >= y1) {
        if (item.getY() > y1 + y2) {
          return false;
        }

        if (item.isAnimating()) {
          return true;
        }
      }
    }

    return false;
  }

  public final boolean updateAnimations(int y1, int y2) {
    boolean changed = false;

    for (int i = 0; i < getChildCount(); i++) {
      ListEntry item = (ListEntry)children.elementAt(i);

      if (item.getY() + item.getHeight() >= y1) {
        if (item.getY() > y1 + y2) {
          return changed;
        }

        // The |= still calls animate on every child in the window after one has changed, so all of
        // them advance in the same tick.
        changed |= item.animate();
      }
    }

    return changed;
  }

  public final void clear() {
    if (children == null) {
      return;
    }

    synchronized (children) {
      children.removeAllElements();
    }
  }

  public final boolean handleDrag(int dx, int dy) {
    return false;
  }

  // groups are never hotspots
  public boolean contains(int px, int py) {
    return false;
  }
}
