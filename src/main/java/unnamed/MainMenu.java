/*
 * Builds and drives the home screen: a list of BookItem rows plus a button menu of top-level
 * actions. buildMenu fills the list from AppConfig and the BookmarkStore history, and onInit on
 * its first call opens the last book or the first-launch page, and on later calls rebuilds the
 * list. Button presses arrive in onCommand(ActionSource, ...), the exit soft key in
 * onCommand(MenuCommand, ...), and row activation in onItemAction, which dispatches on each row's
 * path string. createSystemPath is also used by AutoSetupThread, which then calls reloadMenu and
 * layout.
 */
package unnamed;

import com.veltenia.anyview.Anyview;
import com.veltenia.anyview.FontLayout;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu extends BaseScreen {

  /**
   * 是否已完成首次初始化。
   */
  private static boolean initialized = false;

  /**
   * 系统菜单。
   */
  private ButtonAction[] menuActions;

  /**
   * 打开。
   */
  public static ButtonAction openCommand = new ButtonAction(LocalizedStrings.get("Open"));

  /**
   * 关闭。
   */
  public static ButtonAction closeCommand = new ButtonAction(LocalizedStrings.get("Close"));

  static {
    new ButtonAction(LocalizedStrings.get("Share"));
  }

  /**
   * 启用。
   */
  public static ButtonAction enableCommand = new ButtonAction(LocalizedStrings.get("Enable"));

  /**
   * 禁用。
   */
  public static ButtonAction disableCommand = new ButtonAction(LocalizedStrings.get("Disable"));

  /**
   * 菜单。
   */
  private static ButtonGroup menuGroup = null;

  /**
   * 格言。
   */
  public static String dictumText = null;

  public MainMenu() {

    new InputField("http://" + "wap." + "tianya.cn");

    setTitle(
      new StringBuffer()
        .append("Anyview " )
        .append(AppConfig.appVersion )
        .toString());

    // The motto is cleared on each construction and picked again from the stored record.
    dictumText = null;
    try {
      byte[] buf = RecordStoreHelper.readRecord("dictum");
      Vector dictum = new java.util.Vector();
      if (buf != null) {
        ByteArrayInputStream bi = new ByteArrayInputStream(buf);
        DataInputStream di = new DataInputStream(bi);
        try {
          // The loop has no exit test: readUTF throws once the record data runs out, and the catch
          // closes the streams and ends reading, keeping the strings read so far.
          while (true) {
            String d = di.readUTF();
            if (d != null ) {
              dictum.addElement(d);
            }
          }
        }
        catch (Exception e) {
          di.close();
          bi.close();
        }
      }
      if (dictum.size() > 0) {
        // The low 16 bits of the clock serve as a cheap random index, e.g. t = 1000 with three
        // mottos gives index 1.
        long t = System.currentTimeMillis() & 0xFFFF;
        int index = (int) (t % dictum.size());
        dictumText = (String) dictum.elementAt(index);
      }
      dictum.removeAllElements();
    }
    catch (Exception e) {
    }

    // These labels must match the strings tested in onCommand(ActionSource, MenuCommand,
    // Object[]); the first entry is the shared openCommand instance.
    menuActions = new ButtonAction[] {
            MainMenu.openCommand, new ButtonAction(LocalizedStrings.get("History")),
            new ButtonAction(LocalizedStrings.get("Setup")), new ButtonAction(LocalizedStrings.get("Online")),
            new ButtonAction(LocalizedStrings.get("About")), new ButtonAction(LocalizedStrings.get("Feedback")),
            new ButtonAction(LocalizedStrings.get("Exit")), };

    menuGroup = new ButtonGroup(this, menuActions);
    setMenu(menuGroup);
    setCommand(new MenuCommand(LocalizedStrings.get("Exit"), Command.EXIT, 1));

    buildMenu();
  }

  public final void onInit() {
    // initialized is static, so only the first onInit of any MainMenu takes this branch; it
    // returns early once the newest history entry (last in the array) opens, else shows the update
    // page on first launch.
    if (!initialized) {
      initialized = true;
      // 检测到上次打开的文件, 打开文件
      if (AppConfig.openLastFile) {
        BookInfo[] books = BookmarkStore.getInstance().getBooks();
        if (books != null && books.length > 0) {
          BookInfo book = books[books.length - 1];
          if (ReadingHistoryScreen.openHistoryEntry(book)) {
            return;
          }
        }
      }
      if (AppConfig.firstLaunch) {
        BrowserRequest browser = new BrowserRequest();
        Navigator.getInstance().openPopup(browser);
        browser.openUrl("jar:///html/update.html");
        return;
      }
    } else {
      // 再次调用时重建菜单, 并保留滚动位置与选中项
      int scroll = scrollY;
      int selection = selectedIndex;
      buildMenu();
      layout();
      scrollY = scroll;
      selectedIndex = selection;
    }
  }

  private void buildMenu() {
    clearItems();

    // The help and auto setup rows appear only while the last directory or the root path is empty
    // or just "/".
    if ("".equals(AppConfig.lastOpenDir) || "/".equals(AppConfig.lastOpenDir)) {
      BookItem helpItem = new BookItem(this, LocalizedStrings.get("First"),
          LocalizedStrings.get("get help"), null, LocalizedStrings.get("get help"),
          (byte) 0);
      addItem(helpItem);
    }

    if ("".equals(AppConfig.rootPath) || "/".equals(AppConfig.rootPath)) {
      BookItem autoSetupItem = new BookItem(this, LocalizedStrings.get("Auto Setup"),
          LocalizedStrings.get("create system path"), null,LocalizedStrings.get("Auto Setup"),
          (byte) 0);
      addItem(autoSetupItem);
    }

    BookInfo[] books = BookmarkStore.getInstance().getBooks();
    // With history enabled and present, history rows take the place of the Open row that the else
    // branch adds.
    if (AppConfig.showHistoryCount > 0 && books != null && books.length > 0) {
      ItemGroup hist = new ItemGroup();
      ButtonCommand histButton = new ButtonCommand(LocalizedStrings.get("History"), true);
      hist.addItem(histButton);

      if (books.length > 0) {
        // A non-selectable heading; with a null title it draws only the History text as its
        // summary.
        BookItem h = new BookItem(this, null, LocalizedStrings.get("History"), null, null,
            (byte) 0);
        h.selectable = false;
        addItem(h);
      }

      int delta = 0;
      // Walks from the end of the array so the newest entries come first; delta counts rows added
      // and the loop stops at showHistoryCount, e.g. 10 books with a count of 3 add books 9, 8 and
      // 7.
      for (int i = books.length - 1; i >= 0; i--) {
        int percent = 0;
        delta++;

        StringBuffer sb = new StringBuffer();

        // 显示百分比
        percent = (int) (books[i].getLastPage() * 100L / books[i].getFileSize());
        sb.append(percent).append("%");

        // Marked books get the lock icon whatever their type; otherwise the icon follows the
        // lower-cased extension, with unknown ones using the text icon, and UMD rows show "??%"
        // instead of the computed percent.
        if (books[i].isMarked()) {
          addItem(new BookItem(this, fileNameOf(books[i].getPath()),
              sb.toString(), FileBrowser.lockIcon, books[i]
                  .getPath(), (byte) 1));
        } else if (books[i].getPath().toLowerCase().endsWith(".txt")) {
          addItem(new BookItem(this, fileNameOf(books[i].getPath()),
              sb.toString(), FileBrowser.txtIcon, books[i]
                  .getPath(), (byte) 1));
        } else if (books[i].getPath().toLowerCase().endsWith(".umd")) {
          addItem(new BookItem(this, fileNameOf(books[i].getPath()), "??%",
              FileBrowser.umdIcon, books[i].getPath(), (byte) 1));
        } else if (books[i].getPath().toLowerCase().endsWith(".pdb")) {
          addItem(new BookItem(this, fileNameOf(books[i].getPath()),
              sb.toString(), FileBrowser.pdbIcon, books[i]
                  .getPath(), (byte) 1));
        } else if (books[i].getPath().toLowerCase().endsWith(".html")) {
          addItem(new BookItem(this, fileNameOf(books[i].getPath()),
              sb.toString(), FileBrowser.htmlIcon, books[i]
                  .getPath(), (byte) 1));
        } else {
          addItem(new BookItem(this, fileNameOf(books[i].getPath()),
              sb.toString(), FileBrowser.txtIcon, books[i]
                  .getPath(), (byte) 1));
        }

        if (delta == AppConfig.showHistoryCount) {
          break;
        }
      }

      // The More row is added only when history holds more books than were shown.
      if (books.length > AppConfig.showHistoryCount) {
        BookItem item = new BookItem(this, LocalizedStrings.get("More"), null,
            null, LocalizedStrings.get("More"), (byte) 0);
        addItem(item);
      }
    } else {
    	// 显示文件浏览项目
        Image openIcon = null;
        try {
          String path = "/res/icon.png";
          openIcon = Image.createImage(path);
        } catch (Exception e) {
        }

        // The path is the localized "Open" label, which onItemAction matches to show the file
        // browser.
        BookItem openItem = new BookItem(this, LocalizedStrings.get("Open"),
             LocalizedStrings.get("browser files in phone"), null, LocalizedStrings.get("Open"),
             (byte) 0);
        addItem(openItem);
    }

    if ("zh.rc".equals(AppConfig.language)) {
      // 在线小说入口
      BookItem item = new BookItem(this, LocalizedStrings.get("Online"), "海量在线小说", null,
          LocalizedStrings.get("Search"), (byte) 0);
      addItem(item);
    }

    BookItem changeTheme = new BookItem(this, LocalizedStrings.get("Change Theme"), null, null, LocalizedStrings.get("Change Theme"),
            (byte) 0);
      addItem(changeTheme);

    // Only when pageTurnMode is not 1 and the language is zh.rc: devices with chinaSmsc get a
    // Register row whose path "AnyviewID" opens FeedbackPage, the others get anyviewId set to the
    // current time in milliseconds.
    if (1 != AppConfig.pageTurnMode) {
      if ( "zh.rc".equals(AppConfig.language) ) {
        if (DeviceInfo.chinaSmsc) {
          BookItem register = new BookItem(this, LocalizedStrings.get("Register"),
              ">> 参与Anyview用户统计 <<", null, "AnyviewID", (byte) 0);
          addItem(register);
        } else {
          AppConfig.anyviewId = "" + System.currentTimeMillis();
        }
      }
    }

    if ("zh.rc".equals(AppConfig.language)) {
      // The motto row has no title; its text is the chosen motto, a line break and the time text,
      // and its path "dictum" opens MottoEditScreen.
      String txt = dictumText == null ? "" : dictumText + "\r\n";
      BookItem motto = new BookItem(this, null, txt + Anyview.timeText, null,
          "dictum", (byte) 0);
      addItem(motto);
    }

    // 致谢
    String thx = DeviceInfo.readAppProperty("thx");
    // A missing or blank thx application property falls back to the built-in hex text.
    if (thx == null || "".equals(thx.trim())) {
      thx = "0028006300290020007700770077002E00690073006D007900770061007900"
          + "2E0063006F006D";
    }

    StringBuffer sb = new StringBuffer(16);
    StringBuffer hex = new StringBuffer(16);
    int len = thx.length();

    // Each group of four hex digits becomes one UTF-16 character, e.g. "0041" gives 'A'; text
    // whose length is not a multiple of four adds no row at all.
    if (len % 4 == 0) {
      int offset = 0;
      while (offset < len) {
        // 读入四个十六进位制数字
        for (int i = 0; i < 4; i++) {
          char c = thx.charAt(offset);
          hex.append(c);
          offset++;
        }
        // 转换为一位Unicode字符
        int temp = Integer.parseInt(hex.toString(), 16);
        sb.append((char) temp);
        // 清除缓冲的字符
        hex.delete(0, 4);
      }
      // The acknowledgement row is display only and cannot be selected.
      BookItem thxItem = new BookItem(this, null, sb.toString(), null, null,
          (byte) 0);
      thxItem.selectable = false;
      addItem(thxItem);
    }
  }

  /**
   * 不显示滚动条。
   */
  protected final void paintScrollbar(Graphics g, int h) {
  }

  /**
   * 获取文件路径中的文件名并返回。
   */
  private static String fileNameOf(String path) {
    // The ".zip#" match ignores case. For an archive entry the name starts at the archive's file
    // name, e.g. "/books/a.zip#ch1.txt" gives "a.zip#ch1.txt"; otherwise it is the text after the
    // last '/', or the whole path when there is none.
    String p = path.toLowerCase();
    String pp;
    int pos = p.indexOf(".zip#");
    if (pos != -1) {
      pos = p.indexOf(".zip#");
      if (pos == -1) {
        return path;
      }
      pp = p.substring(0, pos);
      pos = pp.lastIndexOf('/');
      return path.substring(pos + 1);
    }
    pos = path.lastIndexOf('/');
    if (pos == -1) {
      return path;
    }
    return path.substring(pos + 1);
  }

  public final void onCommand(MenuCommand command, ActionSource src) {
    String label = command.getLabel();

    // The Exit soft key opens a confirmation dialog rather than exiting at once.
    if (label.equals(LocalizedStrings.get("Exit"))) {
      ConfirmDialog confirm = new ConfirmDialog(this, LocalizedStrings.get("quit anyview?"));
      getDisplay().openPopup(confirm);
      return;
    }
  }

  /**
   * 创建系统目录，并根据结果设置AppConfig的rootPath。
   * @return 成功返回true；失败返回false。
   */
  public static final boolean createSystemPath() {
    String root = null;

    // 取本地空间根目录，如C:/
    String disks[] = FileAccessor.listRoots();

    // The loop leaves root at the last listed root, or null when none are listed, in which case
    // nothing is created.
    for (int i = 0; i < disks.length; i++) {
      root = disks[i];
    }
    
    if (root == null) {
      return false;
    }
    
    root += "Anyview" + "/";

    // 目录不存在
    if (!FileAccessor.makeDirectory(root)) {
      return false;
    }

    // 字体目录不存在
    if (!FileAccessor.makeDirectory(root + "font" + "/")) {
      return false;
    }

    // 主题目录不存在
    if (!FileAccessor.makeDirectory(root + "theme" + "/")) {
      return false;
    }

    // 歌词目录不存在
    if (!FileAccessor.makeDirectory(root + "lrc" + "/")) {
      return false;
    }

    // 下载目录不存在
    if (!FileAccessor.makeDirectory(root + "download" + "/")) {
      return false;
    }
    
    // Downloads go to their own subdirectory, while the root and music paths share the top app
    // directory.
    AppConfig.downloadPath = root + "download" + "/";
    AppConfig.rootPath = root;
    AppConfig.musicPath = root;

    return true;
  }

  /**
   * 处理命令事件。
   * 
   * @see Command
   */
  public final void onCommand(ActionSource src, MenuCommand command, Object[] args) {
    // Dispatch compares the command label with localized strings, so each label here must match a
    // ButtonAction from the constructor; "Confirm" exits the same way as "Exit".
    String label = command.getLabel();

    if (label.equals(LocalizedStrings.get("Open"))) {
      // 显示文件选择
      FileBrowser.setViewMode((byte) 1);
      getDisplay().openPopup(
          FileBrowser.getInstance(null, null));
      FileBrowser.getInstance(null, null).navigateTo(AppConfig.lastOpenDir,
          (byte) 1);
      return;
    }
    
    if (label.equals(LocalizedStrings.get("Exit"))) {
      getDisplay().shutdown();
      Anyview.exit();
      return;
    } 
    
    if (label.equals(LocalizedStrings.get("Setup"))) {
      getDisplay().openPopup(new SetupMenu());
      return;
    } 
    
    if (label.equals(LocalizedStrings.get("About"))) {
      getDisplay().openPopup(new AboutScreen());
      return;
    }

    if (label.equals(LocalizedStrings.get("Feedback"))) {
      BrowserRequest browser = new BrowserRequest();
      Navigator.getInstance().openPopup(browser);
      browser.openUrl("jar:///html/feedback.html");
      return;
    } 
    
    if (label.equals(LocalizedStrings.get("History"))) {
      getDisplay().openPopup(new ReadingHistoryScreen());
      return;
    } 
    
    if (label.equals(LocalizedStrings.get("Online"))) {
      BrowserRequest browser = new BrowserRequest();
      Navigator.getInstance().openPopup(browser);
      browser.openUrl("rms://novel");
      return;
    }

    if (label.equals(LocalizedStrings.get("Confirm"))) {
      getDisplay().shutdown();
      Anyview.exit();
      return;
    }
  }

  protected final synchronized void paintItem(Graphics g, ListItem item, int i) {
    // A selected row that is selectable gets an opaque highlight bar (alpha forced to 0xFF) and no
    // separator. A row's screen y is its offset minus scrollY plus the title bar height.
    if (selectedIndex == i) {
      ListItem row = getItem(i);
      if (row.selectable == true) {
        ConfigLoader.drawHighlight(g, //
            ConfigLoader.highlightColor | 0xFF000000, //
            FontLayout.spacing, //
            item.offset + 2 - scrollY + getTitleBarHeight(), //
            getWidth() - (FontLayout.spacing << 1), //
            item.height - 2, //
            true);
        return;
      }
    }
    // Non-history rows get a dotted separator three pixels above their bottom edge, and the stroke
    // style is restored afterwards. The cast expects every row to be a BookItem.
    if (((BookItem) item).kind != 1) {
      int strokeStyle = g.getStrokeStyle();
      g.setStrokeStyle(Graphics.DOTTED);
      g.setColor(ConfigLoader.separatorColor);
      g.drawLine(FontLayout.spacing, item.offset + item.height - 3 - scrollY
          + getTitleBarHeight(), getWidth()
          - (FontLayout.spacing << 1), getTitleBarHeight()
          + item.offset + item.height - 3 - scrollY);
      g.setStrokeStyle(strokeStyle);
    }
  }

  public final void onItemAction(ListItem item) {
    // A null path becomes "" so the equals tests below cannot throw.
    String path = ((BookItem) item).path;
    if (path == null) {
      path = "";
    }
    
    System.out.println();

    // History rows are looked up by their stored path; a book no longer found, or one that fails
    // to open, shows Failed.
    if (((BookItem) item).kind == 1) {
      BookInfo book = BookmarkStore.getInstance().find(((BookItem) item).path);
      if (book == null) {
        // 清单里的文件不见了
        showMessage(LocalizedStrings.get("Failed"));
      } else {
        // 打开历史
        if (!ReadingHistoryScreen.openHistoryEntry(book)) {
          showMessage(LocalizedStrings.get("Failed"));
        }
      }
      return;
    } 
    
    if (path.equals(LocalizedStrings.get("test"))) {
        try {
      getDisplay().openPopup(new SetupMenu());
      }catch (Exception ex){
          ex.printStackTrace();
      }
    } 
    
    // A random theme is picked and resetBackgrounds runs. Then onInit, past its first call, rebuilds this
    // list while keeping scroll and selection.
    if (path.equals(LocalizedStrings.get("Change Theme"))) {
          // 生成新的主题
          AppConfig.themeName = ConfigLoader.randomTheme();
          System.out.println(AppConfig.themeName);
          // 重新加载
          getDisplay().resetBackgrounds();
          onInit();
          return;
    } 
    
    if (path.equals(LocalizedStrings.get("Open"))) {
      // 显示文件选择
      FileBrowser.setViewMode((byte) 1);
      getDisplay().openPopup(
          FileBrowser.getInstance(null, null));
      FileBrowser.getInstance(null, null).navigateTo(AppConfig.lastOpenDir,
          (byte) 1);
      return;
    }
    if (path.equals(LocalizedStrings.get("get help"))) {
      String file = "jar:///html/readme.htm";
      // Languages without "zh" in their name get the English readme.
      if (AppConfig.language.indexOf("zh") == -1) {
        file = "jar:///html/readme_en.htm";
      }
      BrowserRequest browser = new BrowserRequest();
      Navigator.getInstance().openPopup(browser);
      browser.openUrl(file);
      return;
    }

    if (path.equals(LocalizedStrings.get("System Path"))) {
      // 显示文件选择
      FileBrowser.setViewMode((byte) 2);
      getDisplay().openPopup(
          FileBrowser.getInstance(null, null));
      return;
    }

    if (path.equals(LocalizedStrings.get("More"))) {
      getDisplay().openPopup(new ReadingHistoryScreen());
      return;
    }

    if (path.equals(LocalizedStrings.get("Auto Setup"))) {
      new AutoSetupThread(this).start();
      return;
    }
    
    if ("AnyviewID".equals(path)) {
      getDisplay().openPopup(new FeedbackPage(this, null));
      return;
    }

    if (path.equals(LocalizedStrings.get("Exit"))){
      getDisplay().shutdown();
      Anyview.exit();
      return;
    }

    if (path.equals(LocalizedStrings.get("Search"))) {
      BrowserRequest browser = new BrowserRequest();
      Navigator.getInstance().openPopup(browser);
      browser.openUrl("rms://novel");
      return;
    }

    // The motto row clears all popups and replaces the whole screen with the editor instead of
    // opening a popup.
    if (path.equals("dictum")) {
      getDisplay().clearPopups();
      getDisplay().setScreen(new MottoEditScreen());
      return;
    }
  }

  static Navigator getDisplay() {
    return AppCore.canvas;
  }
  
  /**
   * Rebuilds the rows without laying them out; AutoSetupThread calls layout right after.
   */
  static void reloadMenu(MainMenu menu) {
    menu.buildMenu();
  }
}
