/*
 * Edits advanced options as a list of SettingItems whose starting texts and values are read from
 * AppConfig. The Return command parses the item texts back into AppConfig fields, starts
 * SettingsSaveThread and closes the popup, while Reset calls restoreState. Selecting an action row
 * opens the profile or key map screen, starts the auto setup thread, or writes or reads the
 * anyview.config file under AppConfig.rootPath; other rows go to BaseScreen. The hex color texts
 * and the debug option labels are a format shared by the constructor and onCommand, so a change to
 * one side needs the same change on the other.
 */
package unnamed;

import java.io.OutputStream;

import javax.microedition.lcdui.Command;

public final class AdvancedSetupScreen extends BaseScreen {

  private SettingItem foregroundColor;
  private SettingItem backgroundColor;
  private SettingItem underlineColor;
  private SettingItem indicatorColor;
  private SettingItem readerBuffer;
  private SettingItem slipMenu;
  private SettingItem showMemory;
  private SettingItem debugOn;
  private SettingItem autoSetup;
  private SettingItem backup;
  private SettingItem restore;
  private SettingItem profile;
  private SettingItem keyMap;

  private String[][] debugOptions;

  public AdvancedSetupScreen() {

    // 高级设置
    setTitle(LocalizedStrings.get("Advanced Setup"));

    // Colors are shown as uppercase hex digits with no prefix, e.g. 0xFF8800 becomes "FF8800", and
    // onCommand parses them back with radix 16.
    String color = Integer.toHexString(AppConfig.fontColor1).toUpperCase();
    foregroundColor = new SettingItem(this, null, LocalizedStrings.get("Foreground Color"),
        color, LocalizedStrings.get("in HEX mode"), (byte) 2, new Integer(0));
    addItem(foregroundColor);

    color = Integer.toHexString(AppConfig.backgroundColor).toUpperCase();
    backgroundColor = new SettingItem(this, null, LocalizedStrings.get("Background Color"),
        color, LocalizedStrings.get("in HEX mode"), (byte) 2, new Integer(0));
    addItem(backgroundColor);

    color = Integer.toHexString(AppConfig.underlineColor).toUpperCase();
    underlineColor = new SettingItem(this, null, LocalizedStrings.get("Underline Color"),
        color, LocalizedStrings.get("in HEX mode"), (byte) 2, new Integer(0));
    addItem(underlineColor);

    color = Integer.toHexString(AppConfig.indicatorColor).toUpperCase();
    indicatorColor = new SettingItem(this, null, LocalizedStrings.get("Indicator Color"),
        color, LocalizedStrings.get("in HEX mode"), (byte) 2, new Integer(0));
    addItem(indicatorColor);

    readerBuffer = new SettingItem(this, null, LocalizedStrings.get("Reader Buffer"),
        "" + AppConfig.bufferLength, LocalizedStrings.get("buffer size when read file"),
        (byte) 2, new Integer(2));
    addItem(readerBuffer);
    
    slipMenu = new SettingItem(this, null, LocalizedStrings.get("Slip Menu"),
        "" + AppConfig.slipDistance, LocalizedStrings.get("popup menu when slip on screen"),
        (byte) 2, new Integer(2));

    showMemory = new SettingItem(this, null, LocalizedStrings.get("Show Memory"),
        null, LocalizedStrings.get("display memory info"), (byte) 3, new Boolean(
            AppConfig.showMemory));
    addItem(showMemory);

    // Each row pairs a shown label with the debug mode code it stands for; the item displays only
    // labels, and onCommand maps the chosen label back to its code.
    debugOptions = new String[][] { { LocalizedStrings.get("None"), "0" },
        { LocalizedStrings.get("Info"), "1" }, { LocalizedStrings.get("Network"), "2" },
        { LocalizedStrings.get("File"), "9" }, };
    
    // Compares the current debugMode as a string against the codes; a mode with no matching row
    // leaves select at 0, so the first label is shown. For example debugMode 9 matches the fourth
    // row and the item shows File.
    int select = 0;

    String sDebugMode = "" + AppConfig.debugMode;

    for (int i = 0; i < debugOptions.length; i++) {
      if (sDebugMode.equals(debugOptions[i][1])) {
        select = i;
        break;
      }
    }

    debugOn = new SettingItem(this, null, LocalizedStrings.get("Debug On"),
        debugOptions[select][0], LocalizedStrings
            .get("write log file on sdcard"), (byte) 4,
        debugOptions);
    addItem(debugOn);

    autoSetup = new SettingItem(this, null, LocalizedStrings.get("Auto Setup"),
        null, LocalizedStrings.get("create system path"), (byte) 9,
        null);
    backup = new SettingItem(this, null, LocalizedStrings.get("Backup"),
        null, LocalizedStrings.get("backup config to local"), (byte) 9,
        null);
    restore = new SettingItem(this, null, LocalizedStrings.get("Restore"),
        null, LocalizedStrings.get("restore config from local"), (byte) 9,
        null);

    addItem(autoSetup);
    addItem(backup);
    addItem(restore);

    profile = new SettingItem(this, null, LocalizedStrings.get("Profile"),
            null, LocalizedStrings.get("load, create or delete profile"), (byte) 9, null);

    keyMap = new SettingItem(this, null, LocalizedStrings.get("Key Map"),
            null, LocalizedStrings.get("custom key action"), (byte) 9, null);

    addItem(profile);
    addItem(keyMap);

    setCommand(new MenuCommand(LocalizedStrings.get("Reset"), Command.OK, 1));
    setCommand(new MenuCommand(LocalizedStrings.get("Return"), Command.EXIT, 1));

  }

  public final void onCommand(MenuCommand command, ActionSource src) {
    String label = command.getLabel();

    if (label.equals(LocalizedStrings.get("Return"))) {
      // save all
      int value = 0;

      // The four colors share one try: the first text that is not valid hex or does not fit an int
      // ends the block, so colors before it are saved while it and the ones after it keep their
      // old values.
      try {
        value = Integer.parseInt(foregroundColor.text, 16);
        AppConfig.fontColor1 = value;
        value = Integer.parseInt(backgroundColor.text, 16);
        AppConfig.backgroundColor = value;
        value = Integer.parseInt(underlineColor.text, 16);
        AppConfig.underlineColor = value;
        value = Integer.parseInt(indicatorColor.text, 16);
        AppConfig.indicatorColor = value;
      } catch (Exception ex) {
      }

      // Each numeric setting has its own try, so an unparsable text leaves only that one field at
      // its previous value.
      try {
        value = Integer.parseInt(readerBuffer.text);
        AppConfig.bufferLength = value;
      } catch (Exception ex) {
      }

      try {
        value = Integer.parseInt(slipMenu.text);
        AppConfig.slipDistance = value;
      } catch (Exception ex) {
      }

      // The cast needs value to be a Boolean, as it was built with one; any other type would throw
      // ClassCastException here.
      AppConfig.showMemory = ((Boolean) showMemory.value).booleanValue();

      // Finds the row whose label equals the item text; when none matches, index 0 is used and
      // debugMode becomes that row's code, 0.
      int i = 0;
      for (int j = 0; j < debugOptions.length; j++) {
        if (debugOn.text.equals(debugOptions[j][0])) {
          i = j;
          break;
        }
      }
      value = Integer.parseInt(debugOptions[i][1]);
      AppConfig.debugMode = value;
      // All settings are written before the save thread starts and this popup closes.
      new SettingsSaveThread(this).start();
      AppCore.canvas.popPopup();
      return;
    }

    if (label.equals(LocalizedStrings.get("Reset"))) {
      restoreState();
      return;
    }
  }

  public final void onItemAction(ListItem item) {
    // Rows are told apart by identity against the items created in the constructor.
    if (item == profile) {
        AppCore.canvas.openPopup(new ProfileScreen());
        return;
    }

    if (item == keyMap) {
        AppCore.canvas.openPopup(new KeyMapScreen());
        return;
    }

    // Directory creation runs on a separate thread so this handler returns at once.
    if (item == autoSetup) {
      new AdvancedAutoSetupThread(this).start();
      return;
    }

    if (item == backup) {
      // Backup and restore both build the file name by appending to rootPath; when it is empty
      // only an alert is shown and no file is touched.
      if ("".equals(AppConfig.rootPath)) {
        showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("Require System Path!"));
      } else {
        // Any old file is deleted first and the file is created when missing, so the export goes
        // into a newly made file; a failed create shows an alert and nothing is written.
        FileAccessor.delete(AppConfig.rootPath + "anyview.config");
        FileAccessor f = new FileAccessor(AppConfig.rootPath + "anyview.config", true);
        boolean failure = false;
        if (!f.exists()) {
          failure = !f.create();
        }
        if (failure) {
          f.close();
          showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("can't make file anyview.config!"));
        } else {
          // The whole exported configuration is written in one call; any exception while opening
          // or writing the stream shows the failure alert.
          byte[] c = AppConfig.exportBytes();
          try {
            OutputStream os = f.openOutputStream();
            os.write(c);
            os.flush();
            showAlert(LocalizedStrings.get("Info"), LocalizedStrings.get("Backup Success!"));
          } catch (Exception ex) {
            f.close();
            showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("Backup Failed!"));
          } finally {
            f.close();
          }
        }
      }
      return;
    } else if (item == restore) {
      if ("".equals(AppConfig.rootPath)) {
        showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("Require System Path!"));
      } else {
    	  
        FileAccessor f = new FileAccessor(AppConfig.rootPath
            + "anyview.config");
        if (!f.exists()) {
          f.close();
          showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("can't read file anyview.config!"));
        } else {
          // The whole file is read using its reported size; a null result is treated as an invalid
          // file and nothing is restored.
          byte[] c = f.readBytes((int) f.getSize());
          if (c == null) {
            f.close();
            showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("invalid file: anyview.config!"));
          } else {
            // Any exception thrown by restoreFromBytes or loadProfile shows the failure alert
            // instead of the success message.
            try {
              AppConfig.restoreFromBytes(c);
              // The profile index read back from the file is the one loaded; the fields the import
              // left (its last profile) are not stored over it.
              AppConfig.loadProfile(AppConfig.configureIndex, false);
              showMessage(LocalizedStrings.get("Restore Success!"));
            } catch (Exception ex) {
              showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("Restore Failed!"));
            }
          }
        }
      }
      return;
    } else {
      // Rows not handled above, the editable settings, get BaseScreen's default action.
      super.onItemAction(item);
    }
  }

}
