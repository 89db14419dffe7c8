/*
 * Shows the entry names of an archive file as a popup list. The constructor sets the title, adds
 * an empty group and starts ContentsLoaderThread, which calls loadEntries on a separate thread;
 * loadEntries fills the group, appends a separator and the load time, then lays out and repaints.
 * Close pops the popup.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;

public final class ZipRequest extends AppCore {
  
  private String path;
  
  private long startTime = System.currentTimeMillis();
  private ItemGroup entries;
  
  public ZipRequest(String path) {
    this.entries = new ItemGroup();
    
    this.path = path;
    this.setTitle(path);
    this.addItem(entries);
    this.setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));

    new ContentsLoaderThread(this).start();
  }
  
  protected final void loadEntries() throws ArchiveException {
    // Restarted here so the reported time, in milliseconds, covers opening the file and reading
    // the entry list.
    startTime = System.currentTimeMillis();
    SeekableFileReader reader = new SeekableFileReader(path);
    TocReader toc = new TocReader(reader);
    
    Enumeration e = toc.entries();
    while (e.hasMoreElements()) {
      TocEntry entry = (TocEntry) e.nextElement();
      entries.addItem(new ButtonCommand(entry.getName(), true));
    }
    
    entries.addItem(new ButtonCommand("----------", true));
    
    long cost = System.currentTimeMillis() - startTime;
    entries.addItem(new ButtonCommand("time = " + cost, true));
    
    layout();
    AppCore.repaintCanvas();
    reader.close();
  }

  public final void onCommand(MenuCommand command, ActionSource src) {
    String label = command.getLabel();

    if (label.equals(LocalizedStrings.get("Close"))) {
      AppCore.canvas.popPopup();
      return;
    }
  }
}
