package unnamed;

/**
 * Mutable record of a text with its state, timing and retry count.
 */
public final class SessionInfo {
   public String text;
   public int state;
   public long startTime;
   public long duration;
   public int retries;
}
