/*
 * Fetches a page in the background when created and, on a response with code 20, shows it as a
 * popup with a Close command. accept first tries the body as a WBXML record list; when its header
 * does not read, it parses the body as a WML page instead.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class NoticeScreen extends AppCore implements ResponseListener {
  // constructor
  public NoticeScreen() {
    AppConfig.lastSyncTime = System.currentTimeMillis();
    setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
    ResponseLoader loader = new ResponseLoader("http://news.example/Today", this);
    loader.start();
  }

  // on loading response
  public final boolean accept(ResponseLoader loader, int code, String message) {
    // Any other code leaves the screen unshown.
    if (code == 20) {
      try {
        WbxmlReader reader = new WbxmlReader(loader.responseBody);

        try {
          // A readable header means a record list: each entry is read and skipped and the screen
          // is not shown; the finally still closes the reader.
          if (reader.readHeader()) {
            int entryCount = reader.readCount();
            Object params = null;

            try {
              for (int i = 0; i < entryCount; ++i) {
                reader.skipEntry(reader.readEntry(reader.readToken()));
              }

              return false;
            } catch (Exception ex) {
              return true;
            } catch (Throwable ex) {
            }

            return true;
          }
        } finally {
          reader.close();
        }

        boolean isWmlc = false;

        // A content type naming wmlc tells the parser the body is compiled WML.
        if (loader.contentType != null && loader.contentType.toLowerCase().indexOf("vnd.wap.wmlc") >= 0) {
          isWmlc = true;
        }

        WmlPageParser parser = new WmlPageParser();
        parser.onData(this, loader.url, loader.responseBody, isWmlc);
        layout();
        AppCore.canvas.openPopup(this);
        return false;
      } catch (Exception ex) {
        ex.printStackTrace();
        return false;
      }
    } else {
      return false;
    }
  }

  // on command action
  public final void onCommand(MenuCommand command, ActionSource source) {
    String label = command.getLabel();

    if (label.equals(LocalizedStrings.get("Close"))) {
      AppCore.canvas.popPopup();
    }
  }
}
