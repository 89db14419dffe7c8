package unnamed;

/**
 * One entry of a PDB record list: the record's offset in the file (big-endian bytes 0..3 of the
 * 8-byte entry) and its length, which the reader fills in from the next offset.
 */
public final class RecordEntry {
    public int offset;
    public int length = 0;

    public RecordEntry(byte[] entry8) {
        // Bytes of entry8 after the first four are not read here.
        this.offset = StringUtils.bytesToInt(entry8);
    }
}
