package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * One RMS record store a name. The static helpers keep a whole blob as the store's only record;
 * no method throws, failures are printed and give null, 0 or nothing.
 */
public final class RecordStoreHelper {
    private String name;
    private RecordStore store = null;

    public RecordStoreHelper(String name) {
        this.name = name;
    }

    /**
     * Opens the store, creating it when it is missing.
     */
    public final void open() {
        try {
            // true creates a missing store. On failure store is null, and the other methods then
            // do nothing or give 0 or null.
            this.store = RecordStore.openRecordStore(this.name, true);
        } catch (Exception e) {
            e.printStackTrace();
            this.store = null;
        }
    }

    public final int getRecordCount() {
        try {
            return this.store == null ? 0 : this.store.getNumRecords();
        } catch (Exception e) {
            return 0;
        }
    }

    public final byte[] getRecord(int id) {
        try {
            // RMS record ids start at 1.
            return this.store == null ? null : this.store.getRecord(id);
        } catch (Exception e) {
            return null;
        }
    }

    public final void addRecord(byte[] data) {
        try {
            if (this.store != null) {
                this.store.addRecord(data, 0, data == null ? 0 : data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void close() {
        try {
            if (this.store != null) {
                this.store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        // Cleared even when closing fails, so a later open() starts afresh.
        this.store = null;
    }

    /**
     * True if the store exists and holds at least one record; a missing store is not created.
     */
    public static boolean hasRecords(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // Opening with false throws for a missing store, which gives false without creating
            // it.
            return store.getNumRecords() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Replaces the store with one holding data as record 1 (a null data gives an empty record).
     */
    public static void saveRecord(String name, byte[] data) {
        // Deleting first makes the new record the only one, with id 1, which readRecord reads.
        delete(name);
        RecordStoreHelper helper = new RecordStoreHelper(name);
        helper.open();
        helper.addRecord(data);
        helper.close();
    }

    /**
     * Record 1 of the store, or null when the store or the record is missing.
     */
    public static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // Only record 1 is read; any other records are ignored.
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Deletes the store; every error (missing, still open) is ignored.
     */
    public static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Throwable t) {
        }
    }
}
