/*
 * Shows the reading history held by BookmarkStore as a list, with the last stored entry first, and
 * acts on it through a menu. The menu can open, lock or unlock, delete and empty entries, back up
 * to or restore from a file under the configured root path, and upload or download through a
 * ResponseLoader whose reply comes back to accept. The historyItems array is the snapshot from the
 * last loadHistory, and each HistoryItem carries its BookInfo in data; delete, empty, restore and
 * download rebuild the list from the store afterwards. Backup, restore and sync share one binary
 * form, built by serializeHistory and read by deserializeHistory.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import com.veltenia.anyview.FontLayout;

public final class ReadingHistoryScreen extends BaseScreen implements ResponseListener {
    /**
     * Snapshot of the stored books from the last load; while it is null, open, lock, unlock,
     * delete and empty do nothing.
     */
    private BookInfo[] historyItems = null;
    /**
     * Kept so its label can be switched between Lock and Unlock for the selected row.
     */
    private ButtonAction lockCommand;

    public ReadingHistoryScreen() {
        
        setTitle(LocalizedStrings.get("History"));
        setWrapFocus(AppConfig.listRecycle);
        
        setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
        ButtonAction buttons[] = new ButtonAction[7];
        lockCommand = new ButtonAction(LocalizedStrings.get("Lock"));
        buttons[0] = new ButtonAction(LocalizedStrings.get("Open"));
        buttons[1] = lockCommand;
        buttons[2] = new ButtonAction(LocalizedStrings.get("Backup"));
        buttons[3] = new ButtonAction(LocalizedStrings.get("Restore"));
        buttons[4] = new ButtonAction(LocalizedStrings.get("Delete"));
        buttons[5] = new ButtonAction(LocalizedStrings.get("Empty"));
        buttons[6] = new ButtonAction(LocalizedStrings.get("Close"));        
        setMenu(new ButtonGroup(this, buttons));

        loadHistory();
    }
    public final boolean handleKey(int keyCode) {
        // The delete key removes the selected entry directly and returns false without passing the
        // key on to the base class.
        if (keyCode == AppConfig.keyDelete) {
            deleteSelected();
            return false;
        }

        return super.handleKey(keyCode);
    }

    private void loadHistory() {
        clearItems();
        HistoryItem item;

        // With a history count of zero or less, the list is left empty and historyItems is not
        // refreshed.
        if (AppConfig.showHistoryCount > 0) {
            historyItems = BookmarkStore.getInstance().getBooks();
            if (historyItems != null) {
                // Walks the array backwards so the entry stored last is shown at the top.
                for (int i = historyItems.length - 1; i >= 0 ; --i) {
                    // A marked entry always shows the lock icon; otherwise the icon follows the
                    // extension, compared case-insensitively, with the text icon as the fallback.
                    if (historyItems[i].isMarked()) {
                        item = new HistoryItem(this, fileNameOf(historyItems[i].getPath()), FileBrowser.lockIcon);
                    } else if (historyItems[i].getPath().toLowerCase().endsWith(".txt")) {
                        item = new HistoryItem(this, fileNameOf(historyItems[i].getPath()), FileBrowser.txtIcon);
                    } else if (historyItems[i].getPath().toLowerCase().endsWith(".umd")) {
                        item = new HistoryItem(this, fileNameOf(historyItems[i].getPath()), FileBrowser.umdIcon);
                    } else if (historyItems[i].getPath().toLowerCase().endsWith(".lrc")) {
                        item = new HistoryItem(this, fileNameOf(historyItems[i].getPath()), FileBrowser.lrcIcon);
                    } else if (historyItems[i].getPath().toLowerCase().endsWith(".pdb")) {
                        item = new HistoryItem(this, fileNameOf(historyItems[i].getPath()), FileBrowser.pdbIcon);
                    } else if (historyItems[i].getPath().toLowerCase().endsWith(".html")) {
                        item = new HistoryItem(this, fileNameOf(historyItems[i].getPath()), FileBrowser.htmlIcon);
                    } else {
                        item = new HistoryItem(this, fileNameOf(historyItems[i].getPath()), FileBrowser.txtIcon);
                    }
                    // The row keeps its BookInfo so commands can act on the store entry behind the
                    // selection.
                    item.data = historyItems[i];
                    addItem(item);
                }    
            }
        }
    }
    // For entries inside a zip archive, the name starts at the archive's file name.
    private static String fileNameOf(String path) {
        // Example: "/e/books/novel.txt" gives "novel.txt", while "/e/books/set.zip#ch1/a.txt"
        // gives "set.zip#ch1/a.txt"; a plain path with no slash is returned whole.
        String lowerPath = path.toLowerCase();
        if (lowerPath.indexOf(".zip#") == -1) {
            int p = path.lastIndexOf('/');
            if (p == -1) {
                return path;
            } else {
                return path.substring(p + 1);
            }
        } else {
            int p = lowerPath.indexOf(".zip#");
            if (p == -1) return path;
            else {
                // Looks for the last slash only before the archive marker, so slashes inside the
                // entry name stay in the result.
                int dirEnd = lowerPath.substring(0, p).lastIndexOf('/');
                return path.substring(dirEnd + 1);
            }
        }
    }
    protected final void onDestroy() {
        // Sets the lock button's label from the selected row's icon: Unlock for a locked row and
        // Lock otherwise, so the label matches the onCommand branch that applies.
        if (historyItems == null) return;
        HistoryItem item = (HistoryItem)getItem(getSelectedIndex());
        if (item == null) return;
        if (item.icon == FileBrowser.lockIcon) {
            lockCommand.setLabel(LocalizedStrings.get("Unlock"));
        } else {
            lockCommand.setLabel(LocalizedStrings.get("Lock"));
        }        
    }
    public final void onCommand(ActionSource action, MenuCommand command, Object[] menu) {
        String label = command.getLabel();
        // Commands are told apart by comparing the label with localized strings, so the labels set
        // in the constructor and the ones tested here must come from the same keys.
        if (label.equals(LocalizedStrings.get("Close"))) {
            AppCore.canvas.popPopup();
            return;
        }
        if (label.equals(LocalizedStrings.get("Delete"))) {
            deleteSelected();

            return;
        }
        if (label.equals(LocalizedStrings.get("Open"))) {
            if (historyItems == null) return;
            HistoryItem item = (HistoryItem)getItem(getSelectedIndex());
            if (item != null) {
                BookInfo bookInfo = (BookInfo)item.data;
                // A false result covers a missing file, a folder that cannot be listed and an
                // archive that fails to open.
                if (!openHistoryEntry(bookInfo)) {
                    showMessage(LocalizedStrings.get("Failed"));
                    return;
                }
            }            
            return;
        }
        if (label.equals(LocalizedStrings.get("Lock"))) {
            if (historyItems == null) return;
            HistoryItem item = (HistoryItem)getItem(getSelectedIndex());
            if (item == null) return;
            BookInfo bookInfo = (BookInfo)item.data;
            // Changes only the row's icon and the entry's marked flag; deserializeHistory leaves
            // stored entries that are marked untouched.
            item.icon = FileBrowser.lockIcon;
            bookInfo.setMarked(true);
            return;
        }
        if (label.equals(LocalizedStrings.get("Unlock"))) {
            if (historyItems == null) return;
            HistoryItem item = (HistoryItem)getItem(getSelectedIndex());
            if (item == null) return;
            BookInfo bookInfo = (BookInfo)item.data;
            item.icon = FileBrowser.txtIcon;
            bookInfo.setMarked(false);
            return;
        }
        if (label.equals(LocalizedStrings.get("Empty"))) {
            if (historyItems == null) return;
            // Clears the store through removeAll, then rebuilds the list and repaints.
            BookmarkStore.getInstance().removeAll(false);
            
            loadHistory();
            layout();
            AppCore.repaintCanvas();
            return;
        }

        if (label.equals(LocalizedStrings.get("Backup"))) {
            // Backup and restore both need the root path, since the history file sits directly
            // under it.
            if ("".equals(AppConfig.rootPath)) {
                showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("Require System Path!"));
                return;
            }
            if (historyItems == null || historyItems.length == 0) {
                showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("no history to backup!"));
                return;
            }
            
            // Any old backup is deleted first so the new file holds only this write.
            FileAccessor.delete(AppConfig.rootPath + "anyview.history");
            FileAccessor historyFile = new FileAccessor(AppConfig.rootPath + "anyview.history", true);
            boolean success = true;
            if (!historyFile.exists()) {
                success = historyFile.create();
            }
            if (!success) {
                historyFile.close();
                showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("can't make file anyview.history!"));
                return;
            }
            // If serialization throws before any record is written it returns null, the write then
            // throws, and the catch closes the file and reports the failure.
            byte[] bytes = serializeHistory();
            try {
                OutputStream out = historyFile.openOutputStream();
                out.write(bytes);
                out.flush();
                historyFile.close();

                showAlert(LocalizedStrings.get("Info"), LocalizedStrings.get("Backup Success!"));
            } catch (Exception err) {
                historyFile.close();
                showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("Backup Failed!"));
            }
            return;
        }
        if (label.equals(LocalizedStrings.get("Restore"))) {
            if ("".equals(AppConfig.rootPath)) {
                showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("Require System Path!"));
                return;
            }
            FileAccessor historyFile = new FileAccessor(AppConfig.rootPath + "anyview.history");
            if (!historyFile.exists()) {
                historyFile.close();
                showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("can't read file anyview.history!"));
                return;
            }
            // Reads the whole file in one call, with its size cast to int.
            byte[] bytes = historyFile.readBytes((int)historyFile.getSize());
            if (bytes == null) {
                historyFile.close();
                showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("invalid file: anyview.history!"));
                return;
            }
            historyFile.close();
            int count = deserializeHistory(bytes);
            // Zero imported entries counts as a failure here, as does invalid data reported as -1.
            if (count <= 0) {
                showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("Restore history failed!"));
                return;
            }
            loadHistory();
            layout();
            showMessage(LocalizedStrings.format("Restore %1 history success!", new String[] {"" + count}));
            return;
        }
        if (label.equals(LocalizedStrings.get("Upload"))) {
            TaskQueue tasks = TaskQueue.getInstance();
            ResponseLoader loader = new ResponseLoader(this);
            // Sends the user id and the serialized history as hex text; the reply is handled in
            // accept.
            loader.setUrlWithParams("http://sync-server.example/History", new String[] {"userid", "history"}, new String[] {AppConfig.anyviewId, StringUtils.toHex(serializeHistory())});
            
            tasks.add(loader);
            
            return;
        }
        if (label.equals(LocalizedStrings.get("Download"))) {
            TaskQueue tasks = TaskQueue.getInstance();
            ResponseLoader loader = new ResponseLoader(this);
            // Fetches this user's history; the reply body is handled in accept.
            loader.url = "http://sync-server.example/History?userid=" + AppConfig.anyviewId;
            
            tasks.add(loader);
            
            return;
        }        
    }
    // Format: record count, then each record as its length followed by its bytes.
    private byte[] serializeHistory() {
        byte[] result = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        try {
            // Example: two records of 40 and 55 bytes give 4 + (4 + 40) + (4 + 55) = 107 bytes,
            // each int written big-endian by DataOutputStream.
            out.writeInt(historyItems.length);
            for (int i = 0; i < historyItems.length; ++i) {
                result = historyItems[i].toBytes();
                out.writeInt(result.length);
                out.write(result);
            }
            result = baos.toByteArray();
        } catch (Throwable err) {
            
        }
        // The streams are closed whatever happened above, and a failure to close is ignored.
        try {
            out.close();
            baos.close();
        } catch (IOException err) {
            
        }            
        return result;
    }
    // Returns the number of imported entries, or -1 if the data is invalid.
    private static int deserializeHistory(byte[] bytes) {
        int result = 0;
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream in = new DataInputStream(bais);
        try {
            // A negative count runs no iterations and yields 0.
            int count = in.readInt();
            for (int i = 0; i < count; ++i) {
                int bytesLen = in.readInt();
                // Rejects a negative length or one longer than the bytes left, which turns a
                // truncated or corrupt file into the -1 result.
                if (bytesLen < 0 || bytesLen > in.available()) {
                    throw new IOException("invalid record length");
                }
                byte[] record = new byte[bytesLen];
                in.read(record);
                // Records that BookInfo cannot parse are skipped and not counted.
                BookInfo book = BookInfo.fromBytes(record);
                if (book != null) {
                    BookInfo stored;
                    // A new path, or one whose stored entry is unmarked, is saved and counted; a
                    // stored entry that is marked is left as it is.
                    if ((stored = BookmarkStore.getInstance().find(book.getPath())) == null || !stored.isMarked()) {
                        BookmarkStore.getInstance().save(book);
                        result++;    
                    }
                }
            }
        } catch (Throwable err) {
            // Any exception, including the length check above, makes the whole import report -1,
            // though entries saved before it stay in the store.
            result = -1;
        }
        try {
            in.close();
            bais.close();
        } catch (Exception err) {
            
        }            
        return result;
    }
    private void deleteSelected() {
        if (historyItems == null) return;
        // The index is read before reloading, because loadHistory rebuilds every row.
        int currentIndex = getSelectedIndex();
        HistoryItem item = (HistoryItem)getItem(getSelectedIndex());
        if (item == null) return;
        BookInfo bookInfo = (BookInfo)item.data;
        BookmarkStore.getInstance().remove(bookInfo);
        loadHistory();
        layout();
        // Keeps the selection in range: deleting the last of five rows moves it from 4 to 3, and
        // emptying the list leaves it at -1.
        if (currentIndex > itemCount - 1) {
            currentIndex = itemCount - 1;
        }
        selectedIndex = currentIndex;
        AppCore.repaintCanvas();        
    }
    public final void onCommand(MenuCommand cmd, ActionSource src) {

        // This overload handles only Close; other labels are ignored.
        String label = cmd.getLabel();
        if (label.equals(LocalizedStrings.get("Close"))) {
            AppCore.canvas.popPopup();
            return;
        }

    }
    public final void onItemAction(ListItem item) {
        // Activating a row opens its entry, the same as the Open command.
        HistoryItem historyItem = (HistoryItem)item;
        BookInfo bookInfo = (BookInfo)historyItem.data;
        if (!openHistoryEntry(bookInfo)) {
            showMessage(LocalizedStrings.get("Failed"));
            return ;
        }        
    }
    protected final synchronized void paintItem(Graphics g, ListItem item, int index) {
        // The selected row, when selectable, is painted by the base class; every other row gets
        // only a dotted separator 3 pixels above its bottom edge, shifted by the title bar and the
        // scroll position.
        if (index == selectedIndex && getItem(index).selectable) {
            super.paintItem(g, item, index);
        } else {

            // The stroke style is saved and restored so the dotted setting does not carry into
            // later drawing.
            int strokeStyle = g.getStrokeStyle();
            g.setStrokeStyle(Graphics.DOTTED);
            g.setColor(ConfigLoader.separatorColor);
            g.drawLine(FontLayout.spacing, getTitleBarHeight() + item.offset + item.height - 3 - scrollY,
                    getWidth() - (FontLayout.spacing << 1), getTitleBarHeight() + item.offset + item.height - 3 - scrollY);
            g.setStrokeStyle(strokeStyle);            
        }
    }
    /**
     * Opens the file of a history entry in the matching reader.
     *
     * @param bookInfo BookInfo
     * @return false if the file no longer exists
     */
    public static boolean openHistoryEntry(BookInfo bookInfo) {
        String path = bookInfo.getPath();
        
        // The extension runs from the last dot and is lower-cased; with no dot, or one at index 0,
        // it stays empty and falls through to the text reader below.
        String ext = "";
        int p = path.lastIndexOf('.');
        if (p > 0) ext = path.substring(p).toLowerCase();
        
        // Collects the book's siblings, either files in its folder or entries in its archive, and
        // is handed to the reader that opens it.
        ItemCache items = new ItemCache();
        boolean pathExist = false;
        int zipMark = path.toLowerCase().indexOf(".zip#");
        // A marker at index 0 is treated like no marker, so such a path goes through the folder
        // branch.
        if (zipMark <= 0) {
            // The prefix is everything up to and including the last slash; for example,
            // "/e/books/a.txt" gives "/e/books/".
            String prefix = path.substring(0, path.lastIndexOf('/') + 1);
            try {
                FileAccessor file = new FileAccessor(prefix);
                if (!file.exists()) {
                    file.close();
                    return false;
                }
                // Names ending in a slash are folders and are skipped, so only files are collected
                // and matched against the path.
                Enumeration enu = file.list(null, (byte) 1, AppConfig.showHiddenFile);
                file.close();
                while (enu.hasMoreElements()) {
                    String nextFile = (String)enu.nextElement();
                    if (!nextFile.endsWith("/")) {
                        items.add(prefix + nextFile);
                        if (path.equals(prefix + nextFile)) pathExist = true;
                    }
                }
            } catch (Exception err) {
                return false;
            }
        } else {
            // Closes any archive left open in FileBrowser before replacing the shared zipFile.
            FileBrowser.closeZip();

            // The prefix ends just after ".zip"; for "/e/a.zip#ch1.txt" it is "/e/a.zip", and each
            // entry rejoins it with '#'.
            String prefix = path.substring(0, path.toLowerCase().indexOf(".zip#") + 4);

            FileBrowser.zipFile = new ZipArchive(prefix);
            if (!FileBrowser.zipFile.open()) {
                FileBrowser.closeZip();
                return false;
            }
            Enumeration enu = FileBrowser.zipFile.entries();
            while (enu.hasMoreElements()) {
                ArchiveEntry nextFile = (ArchiveEntry)enu.nextElement();
                items.add(prefix + '#' + nextFile.name);
                if (path.equals(prefix + '#' + nextFile.name)) pathExist = true;
            }
        }
        // Returns false when the book's path is not among the listed files or entries.
        if (!pathExist) return false;

        // Text and lyric files, and any extension not listed here, open in the text reader; the
        // popup is removed before the new screen is set.
        if (ext.equals(".txt") || ext.equals(".lrc")) {
            AppCore.canvas.popPopup();
            AppCore.canvas.setScreen(new TextReaderScreen(items, bookInfo.getPath(), (byte) 0));
        } else if (ext.equals(".jpg") || ext.equals(".jpeg") || ext.equals(".png") || ext.equals(".gif") || ext.equals(
            ".htm") || ext.equals(".html")) {
            // images and web pages are not reopened from the history list
        } else if (ext.equals(".umd")) {
            AppCore.canvas.popPopup();
            AppCore.canvas.setScreen(new UmdReader(items, path, (byte) 0));
        } else if (ext.equals(".pdb")) {
            AppCore.canvas.popPopup();
            AppCore.canvas.setScreen(new PdbViewer(items, path, (byte) 0));
        } else {
            AppCore.canvas.popPopup();
            AppCore.canvas.setScreen(new TextReaderScreen(items, bookInfo.getPath(), (byte) 0));
        }
        // Also true for images and web pages, even though no screen is opened for them.
        return true;
    }

    public final boolean accept(ResponseLoader loader, int statusCode, String msg) {
        System.out.println("status: " + statusCode);
        // Only status 20 goes on to read the reply; 21 also clears the busy state and repaints,
        // and other codes just return.
        if (statusCode != 20) {
            if (statusCode == 17) {

            } else if (statusCode == 21) {
                AppCore.setBusy(false);
                AppCore.repaintCanvas();
            }
            return false;
        }
        String contentType = loader.contentType;
        System.out.println(loader.contentType);
        // An HTML reply is shown as a page in this screen: the items are cleared, the commands are
        // cut back to Close, and the body is parsed into it, with parse errors ignored.
        if (contentType != null && contentType.indexOf("html") >= 0) {
            clearCommands();
            setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
            WmlPageParser parser = new WmlPageParser();
            try {
                clearItems();
                parser.onData(this, "http://sync-server.example/History", loader.responseBody, false);
            } catch (Exception err) {
            }
            layout();
        } else {
            int count;
            // Any other reply is read as serialized history; unlike a file restore, zero imported
            // entries is still reported as success.
            if ((count = deserializeHistory(loader.responseBody)) >= 0) {
                loadHistory();
                layout();
                showMessage(LocalizedStrings.format("import %1 history success!", new String[] {"" + count}));
            } else showAlert(LocalizedStrings.get("Error"), LocalizedStrings.get("import history failed!"));
        }
        // Always returns false, whatever the status or content.
        return false;
    }

    static Navigator getNavigator() {
        // List rows call this to reset the clip to the full screen after painting.
        return AppCore.canvas;
    }

}
