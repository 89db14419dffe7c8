package unnamed;

import java.util.Vector;

/**
 * The ordered file paths of the folder being read, so a viewer can step to the next or previous
 * file.
 */
public final class ItemCache {
    private Vector items;

    public ItemCache() {
        this.items = new Vector();
    }

    /**
     * capacity only presizes the Vector; add still grows it beyond that.
     */
    public ItemCache(int capacity) {
        this.items = new Vector(capacity);
    }

    public final void add(Object item) {
        this.items.addElement(item);
    }

    /**
     * An index out of range throws from Vector.elementAt.
     */
    public final Object get(int index) {
        return this.items.elementAt(index);
    }

    public final int size() {
        return this.items.size();
    }

    public final void clear() {
        this.items.removeAllElements();
    }
}
