/*
 * Lists browser history entries from the BrowserHistory singleton and manages them through a
 * five-button menu; onCommand matches each action by its localized label. loadHistory rebuilds the
 * items from BrowserHistory after each change, so the list always mirrors that singleton. Backup
 * writes BrowserHistory's serialised bytes to url.history under AppConfig.rootPath, and Restore
 * parses that file back and replaces the current entries. Choosing an entry, or Close, saves the
 * history and closes the popup. Choosing an entry also opens its URL through the owning
 * BrowserRequest.
 */
package unnamed;

import java.io.OutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import com.veltenia.anyview.FontLayout;

/**
 * 历史记录对话框。
 */
public final class HistoryScreen extends BaseScreen {
    private BrowserRequest owner = null;

    /**
     * Builds the title, close command and menu before loadHistory fills the list; the owner is
     * used only to open the chosen URL.
     */
    public HistoryScreen(BrowserRequest owner) {
        this.owner = owner;
        setTitle(LocalizedStrings.get("History"));
        // Focus wraps round the list when AppConfig.listRecycle is set.
        setWrapFocus(AppConfig.listRecycle);

        setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));

        ButtonAction[] groups = new ButtonAction[]{
                new ButtonAction(LocalizedStrings.get("Backup")),
                new ButtonAction(LocalizedStrings.get("Restore")),
                new ButtonAction(LocalizedStrings.get("Delete")),
                new ButtonAction(LocalizedStrings.get("Empty")),
                new ButtonAction(LocalizedStrings.get("Close")),
        };
        setMenu(new ButtonGroup(this, groups));

        loadHistory();
    }

    public final boolean handleKey(int keyCode) {
        // The Delete key removes the selected entry directly and returns false instead of reaching
        // the base class.
        if (keyCode == AppConfig.keyDelete) {
            deleteSelected();
            return false;
        }

        return super.handleKey(keyCode);
    }

    /**
     * Drops all current items and re-adds one SettingItem per entry, built from the entry's two
     * columns. When AppConfig.showHistoryCount is 0 or less the list stays empty, even if
     * BrowserHistory holds entries.
     */
    private void loadHistory() {
        clearItems();

        if (AppConfig.showHistoryCount > 0) {
            String[][] histories = BrowserHistory.getInstance().getEntries();
            if (histories != null) {
                for (int i = 0; i < histories.length; i++) {
                    addItem(new SettingItem(this, null, histories[i][0],
                            null, histories[i][1], (byte) 1, null));
                }
            }
        }
    }

    public final void onCommand(ActionSource item, MenuCommand command, Object[] data) {
        String label = command.getLabel();
        if (label.equals(LocalizedStrings.get("Close"))) {
            // Saves before closing so that deletions, clears and restores made in this screen are
            // written out.
            BrowserHistory.getInstance().save();
            AppCore.canvas.popPopup();

        } else if (label.equals(LocalizedStrings.get("Delete"))) {
            deleteSelected();

        } else if (label.equals(LocalizedStrings.get("Empty"))) {
            // Nothing to clear when the list is empty; otherwise the stored history is cleared,
            // the list is rebuilt and laid out, and the canvas is repainted.
            if (items == null || items.size() == 0) {
                return;
            }

            BrowserHistory.getInstance().clear();
            loadHistory();
            layout();
            AppCore.repaintCanvas();

        } else if (label.equals(LocalizedStrings.get("Backup"))) {
            // 未设置系统根目录时无法备份
            if ("".equals(AppConfig.rootPath)) {
                showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("Require System Path!"));
                return;
            }

            // This check comes before the delete below, so an empty list never replaces an
            // existing url.history.
            if (items == null || items.size() == 0) {
                showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("no history to backup!"));
                return;
            }

            // 备份到根目录中的 url.history
            FileAccessor.delete(AppConfig.rootPath + "url.history");
            // Any old backup is deleted first and the file is created if it does not exist; the
            // FileAccessor is closed on every exit path below.
            FileAccessor historyFile = new FileAccessor(AppConfig.rootPath + "url.history", true);
            boolean result = true;
            if (!historyFile.exists()) {
                result = historyFile.create();
            }

            if (!result) {
                historyFile.close();
                showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("can't make file url.history!"));
                return;
            }

            OutputStream out = null;
            try {
                // The whole history is serialised into one array and written in one call; any
                // exception from serialising or writing shows Backup Failed instead of escaping.
                byte[] bytes = BrowserHistory.getInstance().toBytes();
                out = historyFile.openOutputStream();
                out.write(bytes);
                out.flush();

                showAlert(LocalizedStrings.get("Info"), LocalizedStrings.get("Backup Success!"));
            } catch (Exception e) {
                showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("Backup Failed!"));
            } finally {
                historyFile.close();
            }
        } else if (label.equals(LocalizedStrings.get("Restore"))) {
            // 未设置系统根目录时无法恢复
            if ("".equals(AppConfig.rootPath)) {
                showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("Require System Path!"));
                return;
            }

            // 从根目录中的 url.history 恢复
            FileAccessor historyFile = new FileAccessor(AppConfig.rootPath + "url.history");
            // A missing file stops the restore before anything is read or cleared.
            if (!historyFile.exists()) {
                historyFile.close();

                showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("can't read file url.history!"));
                return;
            }
            // Reads the whole file in one call sized by getSize(); a null result is reported as an
            // invalid file.
            byte[] bytes = historyFile.readBytes((int) historyFile.getSize());
            if (bytes == null) {
                historyFile.close();

                showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("invalid file: url.history!"));
                return;
            }

            // Closed before parsing, so the file is released even if parsing throws.
            historyFile.close();

            String[][] histories = null;
            try {
                // 解析数据
                histories = BrowserHistory.getInstance().parseEntries(bytes);

                // 使用解析出来的数据还原历史纪录
                BrowserHistory.getInstance().clear();

                // Parsing happens before clear(), so a parse exception leaves the existing history
                // untouched; parsed pairs are re-added in file order. The restored history is not
                // saved here but on Close or when an entry is opened.
                for (int i = 0; i < histories.length; i++) {
                    BrowserHistory.getInstance().addEntry(histories[i][0], histories[i][1]);
                }

                loadHistory();
                layout();
                // The count shown is the number of parsed entries.
                showMessage(LocalizedStrings.format("Restore %1 history success!", new String[]{"" + histories.length}));
            } catch (Exception e) {
                showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("Restore history failed!"));
            }
        }
    }

    /**
     * Removes the entry at the selected index from BrowserHistory, rebuilds and lays out the list,
     * then keeps the selection at the same position or clamps it to itemCount - 1. Example: if
     * itemCount is 4 after removing index 4, the selection moves to 3.
     */
    private void deleteSelected() {
        if (items == null || items.size() == 0) {
            return;
        }

        int index = getSelectedIndex();
        BrowserHistory.getInstance().removeEntry(index);
        loadHistory();
        layout();

        if (index > itemCount - 1) {
            index = itemCount - 1;
        }

        selectedIndex = index;

        AppCore.repaintCanvas();
    }

    /**
     * This two-argument form handles only Close, with the same save-then-close steps as above.
     */
    public final void onCommand(MenuCommand command, ActionSource item) {
        String label = command.getLabel();
        if (label.equals(LocalizedStrings.get("Close"))) {
            BrowserHistory.getInstance().save();
            AppCore.canvas.popPopup();
        }
    }

    /**
     * Saves and closes the popup before opening the page; the item must be a SettingItem, whose
     * detail is used as the URL.
     */
    public final void onItemAction(ListItem item) {
        BrowserHistory.getInstance().save();
        AppCore.canvas.popPopup();

        // 打开网页
        owner.openUrl(((SettingItem) item).detail);
    }

    protected final synchronized void paintItem(Graphics g, ListItem item, int index) {
        if (selectedIndex == index && getItem(index).selectable) {
            super.paintItem(g, item, index);
        } else {
            // 未选中的项只画一条虚线分隔
            int style = g.getStrokeStyle();
            g.setStrokeStyle(Graphics.DOTTED);
            g.setColor(ConfigLoader.separatorColor);
            g.drawLine(FontLayout.marginWidth, getTitleBarHeight() + item.offset + item.height - 3 - scrollY,
                    getWidth() - (FontLayout.marginWidth << 1), getTitleBarHeight() + item.offset + item.height - 3 - scrollY);
            g.setStrokeStyle(style);
        }
    }
}
