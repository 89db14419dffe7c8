/*
 * Loads a ZipRequest's entries on its own thread, printing any exception's stack trace.
 */
package unnamed;

final class ContentsLoaderThread extends Thread {
  
  private final ZipRequest zip;
  
  ContentsLoaderThread(ZipRequest zip) {
    this.zip = zip;
  }

  public final void run() {
    try {
      zip.loadEntries();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
