package unnamed;

/**
 * 自动设置系统目录的工作线程。
 */
final class AutoSetupThread extends Thread {
  private final MainMenu m;

  AutoSetupThread(MainMenu game) {
    m = game;
  }

  /**
   * On success the rebuild drops the Auto Setup item, since rootPath is no longer "" or "/".
   */
  public final void run() {

    if (m.detectSystemPath()) {
      m.showMessage(LocalizedStrings.format("create success: %1",
          new String[]{AppConfig.rootPath}));
      m.reloadMenu(m);
      m.layout();
    } else {
      m.showMessage(LocalizedStrings.get("failed!"));
    }
  }
}
