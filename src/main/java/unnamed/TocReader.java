package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads the table of contents (the central directory) of a zip archive through a SeekableFileReader.
 * The directory is parsed by ZipArchive.readDirectory, the same code ZipArchive lists with.
 */
public final class TocReader {

    private final Vector entries = new Vector();

    public TocReader(SeekableFileReader reader) throws ArchiveException {
        Vector records = ZipArchive.readDirectory(reader);
        for (int i = 0; i < records.size(); i++) {
            entries.addElement(new TocEntry((ArchiveEntry) records.elementAt(i)));
        }
    }

    /** TocEntry elements in directory order. */
    public final Enumeration entries() {
        return entries.elements();
    }
}
