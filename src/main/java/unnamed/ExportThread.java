package unnamed;

import java.util.Enumeration;

final class ExportThread extends Thread {
    private final FileBrowser browser;

    ExportThread(FileBrowser browser) {
        this.browser = browser;
    }

    public void run() {
        // Writes every entry of the shared archive, extracting or compressing as chosen in the
        // browser.
        Enumeration e = FileBrowser.zipFile.entries();
        AppCore.setBusy(true);

        while (e.hasMoreElements()) {
            ArchiveEntry entry = (ArchiveEntry) e.nextElement();
            try {
                FileBrowser.zipFile.extractEntry(entry, FileBrowser.getExtractDir(browser), FileBrowser.isOverwrite(browser));
            } catch (Exception ex) {
                // On any entry failure the archive is closed, busy cleared and the failure shown.
                FileBrowser.closeZip();
                AppCore.setBusy(false);
                browser.showMessage("1081:" + ex.toString());
                return;
            }
        }
        // 收尾
        // Closed and cleared so the finished archive is not used again.
        FileBrowser.closeZip();

        // 忙碌状态解除
        AppCore.setBusy(false);
        // 压缩或解压成功后，自动显示刚刚的路径。
        try {
            // Lists the directory that was worked in, falling back to the root on failure.
            browser.listDirectory();
        } catch (Exception ex) {
            // 如果打开刚刚的路径时出错，就显示根目录。
            browser.showRoot();
        }

        browser.showMessage(LocalizedStrings.get("Success"));
    }
}
