/*
 * Writes the transcript of a TextSource as UTF-8 to a file on a background thread and reports the
 * outcome in an Alert. Without rootPath it stops at once. The first save names a new .txt file
 * under rootPath and keeps it in AppState.savePath for later saves.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

final class SaveFileThread extends Thread {
  private final TextSource source;

  SaveFileThread(TextSource source) {
    this.source = source;
  }

  public final void run() {
    FileAccessor target;

    try {
      if(AppConfig.rootPath == null || "".equals(AppConfig.rootPath)) {
        DeviceInfo.getDisplay().setCurrent(new Alert("Error", LocalizedStrings.get("Require System Path!"), null, AlertType.ERROR));
        return;
      }

      if(AppState.savePath == null && !"".equals(AppConfig.rootPath)) {
        AppState.savePath = AppConfig.rootPath+StringUtils.generateName()+".txt";        
      }

      boolean created = true;

      target = new FileAccessor(AppState.savePath, true);

      // The file is created, and given the mark, only when missing; if creating fails the save
      // stops with an error Alert.
      if (!target.exists()) {
        created = target.create();
        // UTF-8 byte order mark
        target.openOutputStream().write(new byte[]{-17, -69, -65});
      }

      target.close();

      if(!created) {
        Alert alert = new Alert("Error", "create file error!", null, AlertType.ERROR);
        DeviceInfo.getDisplay().setCurrent(alert);
        return;
      }

      byte[] data = TextSource.getTranscript(source).getBytes("UTF-8");
      System.out.println(TextSource.getTranscript(source));
      FileAccessor.writeFile(AppState.savePath, data);
      Alert successAlert = new Alert("Success", "save to: "+AppState.savePath, null, AlertType.INFO);
      DeviceInfo.getDisplay().setCurrent(successAlert);
    } catch (Exception ex) {
      // Any exception becomes an error Alert showing its text.
      DeviceInfo.getDisplay().setCurrent(new Alert("Error", ex.toString(), null, AlertType.ERROR));
    }
  }
}
