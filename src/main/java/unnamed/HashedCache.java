package unnamed;

import java.util.Vector;

/**
 * Named byte records kept in insertion order (one cookie domain's cookies). accessCount counts
 * puts and reads, so the least used cache can be dropped first.
 */
public final class HashedCache {
    public int accessCount = 0;
    private Vector names = new Vector();
    private Vector values = new Vector();

    public HashedCache() {
    }

    /**
     * Adds the record, or replaces the one with the same name in place.
     */
    public final void put(String name, byte[] value) {
        ++this.accessCount;
        // Names are matched with equals, so each name has at most one record.
        int index = this.names.indexOf(name);
        if (index >= 0) {
            this.values.setElementAt(value, index);
        } else {
            this.names.addElement(name);
            this.values.addElement(value);
        }
    }

    /**
     * Indices follow insertion order; a remove shifts later records down by one.
     */
    public final byte[] getValueAt(int index) {
        ++this.accessCount;
        return (byte[]) this.values.elementAt(index);
    }

    /**
     * remove does not change accessCount.
     */
    public final void remove(String name) {
        int index = this.names.indexOf(name);
        if (index >= 0) {
            this.names.removeElementAt(index);
            this.values.removeElementAt(index);
        }
    }

    public final int size() {
        return this.names.size();
    }

    /**
     * The summed length of all records.
     */
    public final int totalSize() {
        int total = 0;
        for (int i = 0; i < this.values.size(); i++) {
            byte[] value = (byte[]) this.values.elementAt(i);
            // A null record counts as 0 bytes.
            total += value == null ? 0 : value.length;
        }
        return total;
    }
}
