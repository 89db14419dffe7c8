/*
 * Runs MainMenu.createSystemPath on a separate thread, then either shows the new root path and
 * rebuilds and lays out the menu, or reports failure.
 */
package unnamed;

/**
 * 自动设置系统目录的工作线程。
 */
final class AutoSetupThread extends Thread {
  private final MainMenu menu;

  AutoSetupThread(MainMenu menu) {
    this.menu = menu;
  }

  public final void run() {

    if (menu.createSystemPath()) {
      menu.showMessage(LocalizedStrings.format("create success: %1",
          new String[]{AppConfig.rootPath}));
      menu.reloadMenu(menu);
      menu.layout();
    } else {
      menu.showMessage(LocalizedStrings.get("failed!"));
    }
  }
}
