package unnamed;

/**
 * Mutable record of a text with its state, timing and retry count. As a ZipArchive entry: text is
 * the name, duration the size, startTime the compressed size, state the method and retries the
 * offset of the local header.
 */
public final class SessionInfo {
   public String text;
   public int state;
   public long startTime;
   public long duration;
   public int retries;
}
