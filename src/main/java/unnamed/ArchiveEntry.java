package unnamed;

/**
 * One entry of a zip archive's directory, as ZipArchive reads it.
 */
public final class ArchiveEntry {
   /**
    * The name as read from the archive directory.
    */
   public String name;
   public int method;
   public long compressedSize;
   public long size;
   /**
    * Where the entry's data starts in the archive.
    */
   public int offset;
}
