/*
 * Shows a single file-browser screen that lists the phone's roots, a directory, or the entries
 * inside a zip archive, with an icon chosen by file extension. It opens the selected file in a
 * matching viewer and runs file commands: copy, cut, paste, delete, new, rename, extract, info,
 * share, and setting the system, music and download paths. Navigation state is held in rootPath
 * (what to list next) and currentPath (what is listed now). The static zipFile is non-null while
 * an archive is shown, and entry URLs are then built with "#". Menu and dialog actions come back
 * through the onCommand overloads, which dispatch by comparing the command label with localized
 * strings.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import com.veltenia.anyview.FontLayout;

public final class FileBrowser extends BaseScreen {
    /**
     * Keys and view changes do not list directories directly: a FileTask with code 2 is queued on
     * the fire keys, and one with code 4 after navigateTo or setViewMode. FileTask decides what
     * each code runs.
     */
    private FileTaskQueue taskQueue;

    /**
     * Path of the directory or archive to list next, or null to mean the list of phone roots.
     * listDirectory reads it and copies it into currentPath, so it must be set before that call.
     * Directory paths end in "/", such as "E:/books/".
     */
    private String rootPath = null;

    /**
     * Path of the listing on screen, or null while the roots are shown. handleKey and handleBack
     * check for null to decide whether going up is possible. Item paths are built as currentPath
     * plus the item's name.
     */
    private String currentPath = null;

    /**
     * The icons are loaded once by the static block below; if any load throws, that icon and every
     * one after it stays null.
     */
    private static Image folderIcon;

    public static Image htmlIcon;

    private static Image imageIcon;

    public static Image txtIcon;

    public static Image umdIcon;

    public static Image pdbIcon;

    private static Image zipIcon;

    private static Image unknownIcon;

    public static Image lockIcon;

    private static Image musicIcon;

    public static Image lrcIcon;

    /**
     * Filled by addEntry with the full path of each listed non-folder entry, in listing order. It
     * is cleared on every listDirectory and handed to the viewers that openFile creates.
     */
    private ItemCache cache = new ItemCache(16);

    /**
     * Shared across the class and non-null only while an archive's contents are listed.
     * listDirectory opens it, and closeZip closes and clears it. Its non-null state switches entry
     * URLs to the "archive#entry" form and changes what Edit, Extract and File Info do.
     */
    public static ZipArchive zipFile;

    /**
     * Set from the result of zipFile.extract when a zip is extracted, and read back through
     * getExtractDir.
     */
    private String extractDir = "";

    /**
     * Reset to false before the ExportThread starts, and read back through isOverwrite.
     */
    private boolean overwrite = false;

    /**
     * 1 means the button-group menu; 2 means soft-key Close and Setup commands. setViewMode(4)
     * installs Close and Select commands but stores 1. The value is also passed to
     * FileAccessor.listFilesIn when a directory is listed.
     */
    private static byte viewMode = 1;

    /**
     * Top-level buttons whose submenus are rebuilt in the constructor and in setViewMode. showRoot
     * disables them and listDirectory enables them again.
     */
    private static ButtonAction openMenu;

    private static ButtonAction management;

    private static ButtonAction setup;

    /**
     * Open-submenu entries; their labels map to the encodings 4, 3 and 2 passed to openSelected.
     */
    private static ButtonAction txtCommand = new ButtonAction(LocalizedStrings
            .get("TXT"));

    private static ButtonAction utf8Command = new ButtonAction(LocalizedStrings
            .get("UTF-8"));

    private static ButtonAction unicodeCommand = new ButtonAction(
            LocalizedStrings.get("UNICODE"));

    private static ButtonAction copyCommand;

    private static ButtonAction cutCommand;

    private static ButtonAction pasteCommand = null;

    private static ButtonAction deleteCommand = null;

    private static ButtonAction newCommand = null;

    private static ButtonAction renameCommand = null;

    private static ButtonAction extractCommand = null;

    private static ButtonAction compressCommand = null;

    private static ButtonAction infoCommand = null;

    private static ButtonAction systemPathCommand = null;

    private static ButtonAction musicPathCommand = null;

    private static ButtonAction downloadPathCommand = null;

    private static ButtonAction editCommand;

    /**
     * Full path of the file marked by Copy or Cut, consumed by Paste. pendingMode is 0 for copy
     * and 1 for cut; with 1, the source is deleted after a complete copy.
     */
    private String pendingPath = null;

    private byte pendingMode = 0;

    private static ButtonAction shareCommand;

    /**
     * The only instance, created lazily by getInstance and used by the static setViewMode.
     */
    private static FileBrowser instance = null;

    static {
        // Loads each bundled icon from the jar resources; the catch below keeps a missing image
        // from failing class initialisation.
        try {
            folderIcon = Image.createImage("/res/folder.png");
            htmlIcon = Image.createImage("/res/html.png");
            imageIcon = Image.createImage("/res/image.png");
            txtIcon = Image.createImage("/res/txt.png");
            umdIcon = Image.createImage("/res/umd.png");
            pdbIcon = Image.createImage("/res/pdb.png");
            zipIcon = Image.createImage("/res/zip.png");
            unknownIcon = Image.createImage("/res/unknow.png");
            lockIcon = Image.createImage("/res/lock.png");
            musicIcon = Image.createImage("/res/music.png");
            lrcIcon = Image.createImage("/res/lrc.png");
        } catch (Exception e) {
            // icons that fail to load stay null
        }
    }

    /**
     * Creates the singleton on first call; the arguments are ignored, which lets setViewMode pass
     * nulls. The first call runs the constructor, which already lists a directory or the roots.
     */
    public static FileBrowser getInstance(DisplayHost display, AppCore midlet) {
        if (instance == null) {
            instance = new FileBrowser();
        }
        return instance;
    }

    /**
     * Every action is assigned to a static field here, so these must be built before reload or
     * showRoot runs below, because both enable or disable openMenu and management.
     */
    private FileBrowser() {
        pasteCommand = new ButtonAction(LocalizedStrings.get("Paste"));
        deleteCommand = new ButtonAction(LocalizedStrings.get("Delete"));
        newCommand = new ButtonAction(LocalizedStrings.get("New"));
        copyCommand = new ButtonAction(LocalizedStrings.get("Copy"));
        cutCommand = new ButtonAction(LocalizedStrings.get(""));
        renameCommand = new ButtonAction(LocalizedStrings.get("Rename"));
        extractCommand = new ButtonAction(LocalizedStrings.get("Extract"));
        compressCommand = new ButtonAction(LocalizedStrings.get("Compress"));
        infoCommand = new ButtonAction(LocalizedStrings.get("File Info"));
        systemPathCommand = new ButtonAction(
                LocalizedStrings.get("System Path"));
        musicPathCommand = new ButtonAction(LocalizedStrings.get("Music Path"));
        downloadPathCommand = new ButtonAction(
                LocalizedStrings.get("Download Path"));
        setCommand(new MenuCommand(LocalizedStrings.get("Close"),
                Command.EXIT, 1));

        // Row 0 is the Open submenu of encodings, row 1 is Management and row 2 is Setup. Each row
        // is attached to its top-level button just below.
        ButtonAction[][] menuActions = {
                { txtCommand, utf8Command, unicodeCommand },
                { newCommand, deleteCommand, renameCommand, extractCommand,
                        compressCommand, copyCommand, cutCommand, pasteCommand,
                        infoCommand },
                { systemPathCommand, musicPathCommand, downloadPathCommand } };

        openMenu = new ButtonAction(LocalizedStrings.get("Open"),
                menuActions[0]);
        management = new ButtonAction(LocalizedStrings.get("Management"),
                menuActions[1]);
        setup = new ButtonAction(LocalizedStrings.get("Setup"), menuActions[2]);

        editCommand = new ButtonAction(LocalizedStrings.get("Edit"));

        shareCommand = new ButtonAction(LocalizedStrings
                .get("Share to Twitter"));

        ButtonAction[] mainActions = {openMenu, management, setup, editCommand,
                shareCommand, MainMenu.closeCommand };

        final ButtonGroup buttonGroup = new ButtonGroup(this, mainActions);
        // With viewMode 1 the whole button group is shown. With 2 only a soft-key Setup command is
        // added next to Close. Any other value leaves just the Close command set above.
        if (viewMode == 1) {
            setMenu(buttonGroup);
        } else if (viewMode == 2) {
            setCommand(new MenuCommand(LocalizedStrings.get("Setup"),
                    Command.OK, 1));
        }

        // Whether focus wraps from the last list item to the first follows the user's config.
        setWrapFocus(AppConfig.listRecycle);

        taskQueue = FileTaskQueue.getInstance();

        // Reopens the directory used last; an empty value or "/" means there is none, so the roots
        // are shown. If the saved directory fails to list, reload falls back to the roots as well.
        if (!"".equals(AppConfig.lastOpenDir)
                && !"/".equals(AppConfig.lastOpenDir)) {
            this.rootPath = AppConfig.lastOpenDir;
            reload();
        } else {
            rootPath = null;
            showRoot();
        }

        // Extract and Paste start disabled. updateCommandState re-enables Extract for an archive
        // or umd selection, and Copy or Cut re-enables Paste.
        extractCommand.setEnabled(false);

        pasteCommand.setEnabled(false);
    }

    /**
     * Does nothing when no item is selected (index below zero). Extract is enabled for names
     * ending in .zip, .jar or .umd, compared in lower case so "Book.ZIP" counts, and for any item
     * while an archive is open. For anything else it is disabled.
     */
    protected final void updateCommandState() {
        if (getSelectedIndex() < 0) {
            return;
        }

        String name = getSelectedName();
        if ((name.toLowerCase().endsWith(".zip"))
                || (name.toLowerCase().endsWith(".jar")) || zipFile != null) {
            extractCommand.setEnabled(true);
        }
        else if (name.toLowerCase().endsWith(".umd")) {
            extractCommand.setEnabled(true);
        }
        else {
            extractCommand.setEnabled(false);
        }
    }

    // runs before a popup (the menu) covers the browser, so Extract matches the selection
    protected final void onDestroy() {
        updateCommandState();
    }

    public final boolean handleKey(int keyCode) {
        // Key codes are remapped for screen rotation before comparing them with the configured
        // keys. The fire key, 5 and the user's fifth key all queue task 2, while 0 goes up one
        // level unless the roots are shown.
        int remap = FontLayout.remapKeyRotated(keyCode, true);
        if (remap == AppConfig.keyFire || remap == AppConfig.keyNum5
                || remap == AppConfig.keyUser5) {
            taskQueue.submit(new FileTask(this, (byte) 2));
            return true;
        } else if (remap == AppConfig.keyNum0 && currentPath != null) {
            goUp();
            return true;
        } else {
            return super.handleKey(keyCode);
        }
    }

    /**
     * Returns null for folders (names ending "/") and for "..", which is how Rename refuses them.
     * Otherwise it joins currentPath and the name, for example "E:/books/" + "a.txt" gives
     * "E:/books/a.txt".
     */
    private String getSelectedFilePath() {
        String name = getSelectedName();
        if (name == null) {
            return null;
        }

        return ((name.endsWith("/")) || (name.equals("..")) ? null
                : new StringBuffer().append(currentPath).append(name)
                        .toString());
    }

    /**
     * Does nothing if the same path is already listed in mode 1 with items. Otherwise it stores
     * the path, forces mode 1, closes any archive being shown and queues task 4 to do the listing.
     */
    public final void navigateTo(String path, byte mode) {
        if (path != null && path.equals(rootPath)
                && viewMode == 1 && itemCount > 0) {
            return;
        }
        rootPath = path;
        viewMode = 1;
        // leaving an archive the browser shows closes it, as going up out of it does
        if (currentPath != null && currentPath.toLowerCase().endsWith(".zip")) {
            closeZip();
        }
        taskQueue.submit(new FileTask(this, (byte) 4));
    }

    /**
     * Any failure, for example a directory that no longer exists, drops back to the list of roots.
     */
    public final void reload() {
        try {
            listDirectory();
        } catch (Exception e) {
            showRoot();
        }
    }

    /**
     * Clears both paths so the browser knows it is at the top, and disables Open and Management
     * because no directory is open. Each root from FileAccessor.listRoots becomes a folder item.
     * On failure the message shows a numeric prefix followed by the exception text.
     */
    public final void showRoot() {
        setTitle(LocalizedStrings.get("Phone Root"));
        setIcon((Image) null);
        rootPath = null;
        currentPath = null;
        openMenu.setEnabled(false);
        management.setEnabled(false);
        try {
            clearItems();
            String[] roots = FileAccessor.listRoots();

            for (int i = 0; i < roots.length; i++) {
                String root = roots[i];

                addItem(new FileListItem(this, folderIcon, root));
            }

            selectedIndex = 0;
            AppCore.repaintCanvas();

        } catch (Exception e) {
            showMessage("1082:" + e.toString());
        }

    }

    /**
     * Needs a non-null rootPath; callers wrap it in a try and show the roots if it throws. The
     * ".." item is always added first at index 0 and selected, which Edit relies on when it skips
     * index 0. A rootPath ending in .zip lists the archive's entries; anything else lists the
     * directory with the current view mode and hidden-file setting.
     */
    public final void listDirectory() {
        setTitle(rootPath);
        currentPath = rootPath;
        openMenu.setEnabled(true);
        management.setEnabled(true);
        clearItems();

        cache.clear();

        addItem(new FileListItem(this, folderIcon, ".."));
        selectedIndex = 0;

        // An archive path ends in ".zip", not "/", so entry URLs are built as rootPath + "#" +
        // name rather than by plain joining.
        if (rootPath.toLowerCase().endsWith(".zip")) {
            setIcon(zipIcon);
            zipFile = new ZipArchive(currentPath);

            // The loop body is empty: the update clause adds each entry name as it is read from
            // the enumeration.
            for (Enumeration e = zipFile.entries(); e.hasMoreElements(); addEntry(((ArchiveEntry) e
                    .nextElement()).name)) {
            }

        } else {
            setIcon(folderIcon);
            Enumeration e = FileAccessor.listFilesIn(currentPath, null,
                    viewMode, AppConfig.showHiddenFile);

            // Same empty-body pattern: each name from the directory listing is added in the update
            // clause.
            for (; e.hasMoreElements(); addEntry((String) e.nextElement())) {
            }

        }

        AppCore.repaintCanvas();
    }

    /**
     * Strips the currentPath prefix when a name comes back as a full path, so items show relative
     * names. The lower-cased copy is taken first, but that only affects the suffix tests, which
     * the strip does not change. Folders get the folder icon and are not cached. Other entries are
     * cached under their full URL, for example "E:/a.zip" + "#" + "ch1.txt" gives
     * "E:/a.zip#ch1.txt". The extension tests run in order, and the first match picks the icon.
     */
    private void addEntry(String name) {
        String lowerCase = name.toLowerCase();
        if (name.startsWith(currentPath)) {
            name = name.substring(currentPath.length());
        }
        String insideZip = "";
        if (zipFile != null) {
            insideZip = "#";
        }
        if (lowerCase.endsWith("/")) {
            addItem(new FileListItem(this, folderIcon, name));
            return;
        } else if (lowerCase.endsWith(".txt")) {
            cache.add(rootPath + insideZip + name);
            addItem(new FileListItem(this, txtIcon, name));
            return;
        } else if (lowerCase.endsWith(".jpg") || lowerCase.endsWith(".jpeg")
                || lowerCase.endsWith(".png") || lowerCase.endsWith(".gif")) {
            cache.add(rootPath + insideZip + name);
            addItem(new FileListItem(this, imageIcon, name));
            return;
        } else if (lowerCase.endsWith(".htm") || lowerCase.endsWith(".html")) {
            cache.add(rootPath + insideZip + name);
            addItem(new FileListItem(this, htmlIcon, name));
            return;
        } else if (lowerCase.endsWith(".umd")) {
            cache.add(rootPath + insideZip + name);
            addItem(new FileListItem(this, umdIcon, name));
            return;
        } else if (lowerCase.endsWith(".pdb")) {
            cache.add(rootPath + insideZip + name);
            addItem(new FileListItem(this, pdbIcon, name));
            return;
        } else if (lowerCase.endsWith(".lrc")) {
            cache.add(rootPath + insideZip + name);
            addItem(new FileListItem(this, lrcIcon, name));
            return;
        } else if (lowerCase.endsWith("") || lowerCase.endsWith("")
                || lowerCase.endsWith("")) {
            cache.add(rootPath + insideZip + name);
            addItem(new FileListItem(this, musicIcon, name));
            return;
        } else if (lowerCase.endsWith(".zip")) {
            if (zipFile != null) {
                return;
            }
            cache.add(rootPath + insideZip + name);
            addItem(new FileListItem(this, zipIcon, name));
            return;
        }
        cache.add(rootPath + insideZip + name);
        addItem(new FileListItem(this, unknownIcon, name));

    }

    /**
     * Folders and .zip files are entered by appending the name to rootPath. At the roots rootPath
     * is null, so a root name such as "E:/" becomes the path itself. ".." goes up. Any other file
     * saves the current directory as the last one opened, then opens it by URL, with "#" between
     * the archive and the entry while inside an archive.
     */
    public final void openSelected(byte encoding) {
        if (getSelectedIndex() >= 0) {
            String name = getSelectedName();
            if (name.endsWith("/") || name.toLowerCase().endsWith(".zip")) {

                if (rootPath == null) {
                    rootPath = name;
                } else {
                    rootPath = rootPath + name;
                }

                try {
                    listDirectory();
                } catch (Exception e) {
                    showRoot();
                }
                return;
            } else if (name.equals("..")) {
                goUp();
                return;
            }

            AppConfig.lastOpenDir = currentPath;

            String url = currentPath + name;
            if (zipFile != null) {
                url = new StringBuffer().append(currentPath).append("#")
                        .append(name).toString();
            }
            openFile(encoding, url, cache);
        }
    }

    /**
     * Releases whatever state is currently open before a new viewer replaces it. Encoding 0 picks
     * a viewer by extension, and unknown extensions fall through to the text reader. Encoding 4
     * opens the text reader with encoding 0 and no cache. Any other encoding first removes the
     * file's stored bookmark entry, then opens the text reader with that encoding.
     */
    public final void openFile(byte encoding, String url, ItemCache cache) {
        String ext = StringUtils.getExtension(url);

        if (AppState.current != null) {
            AppState.current.release();
        }

        if (encoding == 0) {
            if (ext.equals(".txt")) {
                AppCore.canvas.setScreen(new TextReaderScreen(cache, url,
                        encoding));

            } else if (ext.equals(".png")) {
                AppCore.canvas
                        .setScreen(new ImageRequest(cache, url, encoding));
            } else if (ext.equals(".jpg") || ext.equals(".jpeg")) {
                AppCore.canvas.setScreen(new ImageRequest(cache, url, encoding));
            } else if (ext.equals(".gif")) {
                AppCore.canvas.setScreen(new ImageRequest(cache, url, encoding));
            } else if (ext.equals(".htm") || ext.equals(".html")) {
                AppCore.canvas.popPopup();
                BrowserRequest browser = new BrowserRequest();
                Navigator.getInstance().openPopup(browser);
                browser.openUrl("file:///" + url);
            } else if (ext.equals(".umd")) {

                // Reads the first 10 header bytes and closes the file again. The byte at index 9
                // decides the viewer: 2 opens UmdImageViewer and 1 opens UmdReader. A short header
                // or any other value shows an error instead.
                FileAccessor umd = new FileAccessor(url);
                byte[] header = umd.readBytes(10);
                umd.close();
                if (header == null || header.length != 10) {
                    showMessage("invalid umd file!");
                    return;
                }
                if (header[9] == 2) {
                    UmdImageViewer viewer = new UmdImageViewer(cache, url,
                            encoding);
                    AppCore.canvas.setScreen(viewer);
                } else if (header[9] == 1) {
                    UmdReader viewer = new UmdReader(cache, url, encoding);
                    AppCore.canvas.setScreen(viewer);
                    viewer.showPendingMessage();
                } else {
                    showMessage("unknow umd file!");
                    return;
                }
            } else if (ext.equals(".pdb")) {
                PdbViewer viewer = new PdbViewer(cache, url, encoding);
                AppCore.canvas.setScreen(viewer);
            } else if (ext.equals(".zip")) {
                // A .zip URL opened directly is passed to a ZipRequest popup instead of being
                // listed.
                ZipRequest urlRequest = new ZipRequest(url);
                AppCore.canvas.openPopup(urlRequest);
            } else {
                TextReaderScreen editor = new TextReaderScreen(cache, url,
                        encoding);
                AppCore.canvas.setScreen(editor);
            }
        } else if (encoding == 4) {
            System.out.println(url);

            AppCore.canvas.setScreen(new TextReaderScreen(null, url, (byte) 0));
        } else {
            BookInfo info = BookmarkStore.getInstance().find(url);
            if (info != null) {
                BookmarkStore.getInstance().remove(info);
            }
            AppCore.canvas.setScreen(new TextReaderScreen(null, url, encoding));

        }

    }

    private void goUp() {
        if (zipFile != null) {
            if (AppState.current != null) {
                AppState.current.release();
            }
            closeZip();
        }
        int end, start;
        String temp = currentPath;
        if (temp.startsWith("file://")) {
            temp = temp.substring(7);
        }

        String parent = temp.substring(0, temp.length() - 1);
        // The index must be above 0: a path whose only remaining "/" is the first character also
        // leads to the roots.
        if ((end = parent.lastIndexOf('/')) > 0) {
            start = 0;
            parent = parent.substring(start, end + 1);
        } else {
            parent = "";
        }

        if (parent != null && !"".equals(parent)) {
            rootPath = parent;
            try {
                listDirectory();
            } catch (Exception e) {
                showRoot();
            }
        } else {
            showRoot();
        }
    }

    /**
     * Back is consumed while a directory is listed, and goes up one level. At the roots it returns
     * false so the caller handles Back itself.
     */
    public final boolean handleBack() {
        if (currentPath != null) {
            goUp();
            return true;
        }
        return false;
    }

    public final void onEnter() {

    }

    /**
     * Saves the scroll offset and the selection, then restores them after super.layout, so
     * re-laying out the list keeps the user's place whatever the base layout does to these fields.
     */
    public final synchronized void layout() {
        int scrollY = this.scrollY;
        int selectedIndex = this.selectedIndex;
        super.layout();
        this.scrollY = scrollY;
        this.selectedIndex = selectedIndex;
    }

    /**
     * Returns at once if the mode is unchanged. Mode 4 stores 1, so a later setViewMode(1) is
     * skipped. The getInstance call makes sure instance exists, and may list a directory. Open and
     * Management are rebuilt with shorter menus that have no Compress, and the main row has only
     * Open, Management and Close. The listing is refreshed by queuing task 4.
     */
    public static void setViewMode(byte mode) {
        if (viewMode == mode) {
            return;
        }
        getInstance((DisplayHost) null, (AppCore) null);
        viewMode = mode;
        ButtonAction[][] menuActions = {
                { txtCommand, unicodeCommand, utf8Command },
                { newCommand, deleteCommand, renameCommand, extractCommand,
                        copyCommand, cutCommand, pasteCommand, infoCommand } };

        openMenu = new ButtonAction(LocalizedStrings.get("Open"),
                menuActions[0]);
        management = new ButtonAction(LocalizedStrings.get("Management"),
                menuActions[1]);

        final ButtonAction[] mainActions = { openMenu, management,
                MainMenu.closeCommand };
        final ButtonGroup buttonGroup = new ButtonGroup(instance, mainActions);
        // Mode 2 adds soft-key Close and Setup. Mode 4 adds Close and Select, whose handling is in
        // onCommand(MenuCommand, ActionSource).
        if (mode == 1) {
            instance.setMenu(buttonGroup);
        } else if (mode == 2) {
            instance.setCommand(new MenuCommand(LocalizedStrings.get("Close"),
                    Command.EXIT, 1));
            instance.setCommand(new MenuCommand(LocalizedStrings.get("Setup"),
                    Command.OK, 1));
        } else if (mode == 4) {
            viewMode = 1;
            instance.setCommand(new MenuCommand(LocalizedStrings.get("Close"),
                    Command.EXIT, 1));
            instance.setCommand(new MenuCommand(LocalizedStrings.get("Select"),
                    Command.OK, 1));
        }

        if (instance != null) {
            instance.taskQueue.submit(new FileTask(instance,
                    (byte) 4));
        }

    }

    /**
     * Returns the selected item's display text: a name relative to currentPath, a root name, "..",
     * or a folder name ending in "/". It returns null when there is no item at the selected index.
     */
    private String getSelectedName() {

        FileListItem item = (FileListItem) getItem(getSelectedIndex());
        if (item != null) {
            return item.text;
        }
        return null;
    }

    /**
     * Handles soft-key commands. Setup stores the selected item's full path as the system path, or
     * the current directory itself when ".." is selected, and it needs a listed directory. Close
     * and Select both close the top popup.
     */
    public final void onCommand(MenuCommand cmd, ActionSource source) {
        String label = cmd.getLabel();
        if (label.equals(LocalizedStrings.get("Close"))) {
            AppCore.canvas.popPopup();
        } else if (label.equals(LocalizedStrings.get("Setup"))) {
            if (getSelectedIndex() >= 0 && rootPath != null) {
                String name = getSelectedName();
                if (name.equals("..")) {
                    AppConfig.rootPath = rootPath;
                } else {
                    AppConfig.rootPath = rootPath + getSelectedName();
                }
                showMessage(new StringBuffer()
                        .append(LocalizedStrings.get("System Path"))
                        .append(": ").append(AppConfig.rootPath).toString());
            }
        } else if (label.equals(LocalizedStrings.get("Select"))) {
            AppCore.canvas.popPopup();
            if (getSelectedIndex() >= 0 && rootPath != null) {
                String path = getSelectedName();
                if (!path.equals("..")) {
                    path = rootPath + getSelectedName();
                }

            }
        }
    }

    /**
     * Handles button-menu actions and dialog callbacks by label. Dialogs answer with "Confirm" for
     * Delete, "Input" for Rename and "New" with arguments. args is read only by New and Input.
     */
    public final void onCommand(ActionSource source, MenuCommand cmd,
            Object[] args) {
        final String label = cmd.getLabel();
        if (label.equals(LocalizedStrings.get("Close"))) {
            AppCore.canvas.clearAll();
        } else if (label.equals(LocalizedStrings.get("Delete"))) {
            String name = getSelectedName();
            if (name != null && !"..".equals(name)) {
                String path = new StringBuffer().append(currentPath).append(
                        name).toString();

                ConfirmDialog dialog = new ConfirmDialog(this,
                        new StringBuffer().append(
                                LocalizedStrings.get("Delete")).append(path)
                                .toString());
                AppCore.canvas.openPopup(dialog);
            }
        } else if (label.equals(LocalizedStrings.get("Open"))) {
            // The Open button and the TXT entry both open with encoding 4.
            openSelected((byte) 4);
        } else if (label.equals(LocalizedStrings.get("Edit"))) {
            // Editing is refused inside an archive. Index 0 is always "..", so requiring an index
            // above 0 skips it before the name check.
            if (zipFile == null) {
                if (getSelectedIndex() > 0) {

                    String name = getSelectedName();
                    if (name == null || "..".equals(name)) {
                        return;
                    }

                    String path = new StringBuffer().append(currentPath)
                            .append(name).toString();

                    AppCore.canvas.setScreen(new TextEditor(path,
                            (byte) 0));

                }
            } else {
                showMessage(LocalizedStrings.get("can't edit in zip!"));
            }

        } else if (label.equals(copyCommand.getLabel())) {

            // Copy marks a file, not a folder: selecting a folder disables Paste and keeps the old
            // mark. A file is remembered by full path in copy mode 0.
            String name = getSelectedName();

            if (name != null && !"..".equals(name)) {

                if (name.endsWith("/")) {
                    pasteCommand.setEnabled(false);
                    return;
                }

                this.pendingPath = new StringBuffer().append(currentPath)
                        .append(name).toString();

                // prepare to copy the current file
                pasteCommand.setEnabled(true);
                pendingMode = 0;
            }

        } else if (label.equals(cutCommand.getLabel())) {

            String name = getSelectedName();

            if (name != null && !"..".equals(name)) {

                // folders cannot be moved
                if (name.endsWith("/")) {
                    pasteCommand.setEnabled(false);
                    return;
                }

                this.pendingPath = new StringBuffer().append(currentPath)
                        .append(name).toString();

                // prepare to move the current file
                pasteCommand.setEnabled(true);

                pendingMode = 1;
            }

        } else if (label.equals(pasteCommand.getLabel())) {

            // Splits the marked path at its last "/": "E:/books/a.txt" gives the directory
            // "E:/books" and the name "a.txt". The copy keeps that name in currentPath.
            if (this.pendingPath == null) {
                return;
            }

            int last = this.pendingPath.lastIndexOf('/');
            if (last == -1) {
                return;
            }

            String path = this.pendingPath.substring(0, last);
            String name = this.pendingPath.substring(last + 1);

            if (path.equals(currentPath)) {
                return;
            }

            FileAccessor src = new FileAccessor(pendingPath);
            // The source must still exist and report a size; -1 from getSize means the size is
            // unknown.
            if (!src.exists() || src.getSize() == -1) {
                src.close();
                return;
            }

            // check if enough disk space
            long availableDiskSpace = src.getAvailableSize();
            // Free space must be at least 120% of the file size. For a 1000-byte file, 1100 bytes
            // free gives 110 and is refused, while 1200 gives 120 and goes ahead. The check is
            // skipped when free space is unknown (-1) or the file is empty.
            if (availableDiskSpace != -1 && src.getSize() > 0
                    && (availableDiskSpace * 100 / src.getSize() < 120)) {
                src.close();
                showMessage(LocalizedStrings.get("not enough disk space"));
                return;
            }

            String dstPath = new StringBuffer().append(currentPath).append(name)
                    .toString();
            FileAccessor dst = new FileAccessor(dstPath, true);

            // an existing destination file is not overwritten
            boolean created = false;
            if (!dst.exists()) {
                created = dst.create();
            }
            if (!created) {
                dst.close();
                src.close();
                showMessage(LocalizedStrings.format("can't create file %1",
                        new String[] { dstPath }));
                return;
            }

            // open the streams
            final DataInputStream is = src.getInputStream();
            // The destination is opened for writing, but the bytes are read through src.readBytes
            // rather than the input stream.
            final OutputStream os = dst.openOutputStream();
            final DataOutputStream dos = new DataOutputStream(os);
            long copied = 0;
            try {
                byte[] b;

                // Copies in blocks of up to 8192 bytes until a read returns null or an empty
                // array. copied counts the bytes written, so a cut can check it against the source
                // size.
                while ((b = src.readBytes(8192)) != null && b.length != 0) {
                    dos.write(b);
                    copied += b.length;
                }

                dos.close();
                os.close();
                is.close();

            } catch (Exception ex) {
                // Marks the copy as failed, so the cut check below never deletes the source after
                // an error.
                copied = -1;
                showMessage(new StringBuffer().append(1080).append(
                        ex.toString()).toString());
            }

            dst.close();
            src.close();

            // a cut file is deleted only once all of it was copied
            if (pendingMode == 1 && copied == src.getSize()) {
                FileAccessor.delete(this.pendingPath);
                this.pendingPath = null;
                pasteCommand.setEnabled(false);
            }

            try {
                // Lists the directory again so the pasted file shows up.
                listDirectory();
            } catch (Exception e) {
                showRoot();
                return;
            }
        } else if (label.equals(LocalizedStrings.get("UTF-8"))) {
            // UTF-8 opens with encoding 3 and UNICODE with encoding 2.
            openSelected((byte) 3);
        } else if (label.equals(LocalizedStrings.get("UNICODE"))) {
            openSelected((byte) 2);
        } else if (label.equals(LocalizedStrings.get("TXT"))) {
            openSelected((byte) 4);
        } else if (label.equals(LocalizedStrings.get("New"))) {
            // From the menu button, New only opens the dialog. The dialog calls back with args
            // holding the name, a Boolean folder flag and an Integer encoding mode.
            if (source instanceof ButtonGroup) {
                AppCore.canvas.openPopup(new NewFileDialog(this));
                return;
            }
            try {
                String name = (String) args[0];
                boolean isFolder = ((Boolean) args[1]).booleanValue();
                final int mode = ((Integer) args[2]).intValue();
                boolean succeed = false;
                if (isFolder) {
                    // A folder path gets a trailing "/", the same form the listing uses for
                    // folders.
                    final String dirPath = new StringBuffer().append(
                            currentPath).append(name).append("/").toString();
                    succeed = FileAccessor.makeDirectory(dirPath);
                } else {
                    final String fullPath = new StringBuffer().append(
                            currentPath).append(name).toString();
                    succeed = FileAccessor.create(fullPath);
                    // For modes 1 and 2 an empty byte array is also written, and its result is
                    // ANDed into succeed, so either step failing skips the editor.
                    if (mode == 1) {
                        succeed &= FileAccessor.writeFile(fullPath,
                                new byte[] {});
                    } else if (mode == 2) {
                        succeed &= FileAccessor.writeFile(fullPath,
                                new byte[] {});
                    }
                }
                // On success the listing is refreshed. A new file also closes the popups and opens
                // in the editor.
                if (succeed) {
                    listDirectory();
                    if (!isFolder) {
                        AppCore.canvas.clearPopups();
                        // The dialog's UTF-8 (1) is the editor's 3; GB2312 (0, GB for an empty file) and UNICODE (2) stay.
                        AppCore.canvas.setScreen(new TextEditor(new StringBuffer()
                                .append(currentPath).append(name).toString(),
                                (byte) (mode == 1 ? 3 : mode)));
                    }
                }
                return;
            } catch (Exception e) {
                showRoot();
            }
        } else if (label.equals(LocalizedStrings.get("Confirm"))) {
            // The Delete dialog's confirmation. Folders are refused. After a successful delete,
            // any bookmark for that path is unmarked and removed before the listing is refreshed.
            String name = getSelectedName();
            if (name == null || "..".equals(name)) {
                return;
            }

            if (name.endsWith("/")) {
                showMessage(LocalizedStrings.get("can't delete folder"));
                return;
            }
            String path = new StringBuffer().append(currentPath).append(name)
                    .toString();

            boolean result = FileAccessor.delete(path);
            if (result) {
                BookInfo info = BookmarkStore.getInstance().find(path);
                if (info != null) {
                    info.setMarked(false);
                    BookmarkStore.getInstance().remove(info);
                }
                try {
                    listDirectory();
                } catch (Exception e) {
                    showRoot();
                }

            }
        } else if (label.equals(LocalizedStrings.get("Rename"))) {
            // getSelectedFilePath is null for folders and "..", so both get this message. The
            // input page starts with the file's full path, and its answer comes back labelled
            // "Input".
            String name = getSelectedFilePath();
            if (name == null) {
                showMessage(LocalizedStrings.get("can't rename folder!"));
                return;
            }

            InputPage page = new InputPage(this, name);
            AppCore.canvas.openPopup(page);
        } else if (label.equals(LocalizedStrings.get("Input"))) {
            // Renames the currently selected file to the text the user entered. This assumes the
            // selection has not changed since Rename opened the page. The listing is refreshed
            // only when the rename succeeds.
            boolean result = FileAccessor.rename(getSelectedFilePath(),
                    (String) args[0]);
            if (result) {
                try {
                    listDirectory();
                } catch (Exception e) {
                    showRoot();
                }
            }
        } else if (label.equals(LocalizedStrings.get("Extract"))) {
            String name = getSelectedName();

            if (name == null || "..".equals(name)) {
                return;
            }
            String path = new StringBuffer().append(currentPath)
                    .append(name).toString();
            // Zip handling covers both an entry inside an open archive and a .zip file on disk.
            // Other names only get the umd branch below.
            if (zipFile != null || path.toLowerCase().endsWith(".zip")) {

                String filename = getSelectedName();
                if (filename == null || "..".equals(filename)) {
                    return;
                }
                String fullZipPath = new StringBuffer().append(currentPath)
                        .append(filename).toString();
                if (zipFile != null) {
                    String outputPath;
                    boolean overwrite;
                    // Inside an archive, currentPath is the archive path, so cutting after its
                    // last "/" gives the folder that holds the archive. "E:/books/a.zip" gives
                    // "E:/books/", and the entry is written there without overwriting.
                    outputPath = currentPath.substring(0, currentPath
                            .lastIndexOf('/') + 1);
                    overwrite = false;

                    try {
                        ArchiveEntry entry = zipFile
                                .findEntry(filename);
                        if (entry != null) {
                            zipFile.extractEntry(entry, outputPath,
                                    overwrite);
                        }
                        showMessage(LocalizedStrings.get("Success"));
                    } catch (Exception e) {
                        showMessage("1081:" + e.toString());
                    }
                }

                else {
                    // Opens the archive into the shared zipFile and applies the same 120%
                    // free-space rule to the archive's total size. The check is skipped when free
                    // space is -1 or the total size is not positive.
                    final long availableDisk = (zipFile = new ZipArchive(
                            fullZipPath)).getAvailableSpace();
                    if (availableDisk == -1 || zipFile.getTotalSize() <= 0
                            || (availableDisk * 100 / zipFile.getTotalSize() >= 120)) {
                        try {
                            // The returned folder is kept in extractDir for the export thread
                            // started below; any exception closes the archive and reports the
                            // disk-space message.
                            extractDir = zipFile.extract(currentPath,
                                    false, false);
                        } catch (Exception ex) {
                            closeZip();

                            showMessage(LocalizedStrings
                                    .get("not enough disk space"));
                            return;
                        }
                        overwrite = false;
                        new ExportThread(this).start();
                    }

                    else {
                        closeZip();

                        showMessage(LocalizedStrings
                                .get("not enough disk space"));
                    }
                }
            }

            else if (path.toLowerCase().endsWith(".umd")) {

                // Header byte 9 equal to 2 is the kind openFile sends to the image viewer, so it
                // is refused here; only other kinds are turned into text.
                String umdName = getSelectedName();
                if (umdName == null || "..".equals(umdName)) {
                    return;
                }

                String umdPath = new StringBuffer().append(currentPath)
                        .append(umdName).toString();

                FileAccessor umd = new FileAccessor(umdPath);
                byte[] header = umd.readBytes(10);
                umd.close();
                if (header == null || header.length != 10) {
                    showMessage("invalid umd file!");
                    return;
                }
                if (header[9] == 2) {
                    showMessage("need txt-format umd file!");
                    return;
                }

                // The output replaces the last four characters with ".txt", so "E:/b.umd" becomes
                // "E:/b.txt". An existing file with that name is never overwritten; the user must
                // delete it first.
                String txt = umdPath.substring(0, umdPath.length()
                        - 4)
                        + ".txt";
                FileAccessor txtFile = new FileAccessor(txt, true);
                if (txtFile.exists()) {
                    txtFile.close();
                    showMessage("please delete " + txt + " first!");
                    return;
                }
                boolean created = txtFile.create();
                txtFile.close();
                if (!created) {
                    showMessage("create txt failed!");
                    return;
                }

                try {
                    ResourceExtractor extractor = new ResourceExtractor();

                    // The extractor returns -1 on failure, or else the length that is shown
                    // formatted in the success message. Exceptions are swallowed, and the listing
                    // is refreshed either way.
                    int length = extractor.extract(umdPath, txt);
                    if (length == -1) {
                        showMessage("extract umd failed!");
                    } else {
                        showMessage(LocalizedStrings.format("extract %1!",
                                new String[] { StringUtils.formatSize(length) }));
                    }

                } catch (Exception ex) {
                }
                try {
                    listDirectory();
                } catch (Exception e) {
                    showRoot();
                }
            }
        } else if (label.equals(LocalizedStrings.get("Compress"))) {
            String name = getSelectedName();
            if (name == null || "..".equals(name)) {
                return;
            }
            String nativePath = new StringBuffer().append(currentPath).append(
                    name).toString();

        } else if (label.equals(infoCommand.getLabel())) {
            // Inside an archive, the entry's compressed size is shown as "Size" and its size under
            // the Extract label; an entry that is not found shows Failed.
            String name = getSelectedName();
            if (name == null || "..".equals(name)) {
                return;
            }
            StringBuffer buffer = new StringBuffer();
            if (zipFile != null) {
                buffer.append("Zip: ").append(currentPath);
                buffer.append("\n").append(name);
                ArchiveEntry entry = zipFile.findEntry(name);
                if (entry != null) {
                    buffer.append("\n").append("Size: ").append(
                            entry.compressedSize);
                    buffer.append("\n").append(
                            new StringBuffer().append(
                                    LocalizedStrings.get("Extract")).append(
                                    ": ").toString())
                            .append(entry.size);
                } else {
                    buffer.append("\n").append(LocalizedStrings.get("Failed"));
                }

                showMessage(buffer.toString());
                buffer.delete(0, buffer.length());
                return;
            }
            FileAccessor openFile = null;
            // A file that the current state has open is refused rather than opened a second time
            // just to read its size.
            if (AppState.current != null) {
                openFile = AppState.current.getFile();
                if (openFile != null) {
                    String scan = new StringBuffer().append(currentPath)
                            .append(name).toString();
                    if (scan.equals(openFile.getPath())) {
                        showMessage(LocalizedStrings.get("file in use!"));
                        return;
                    }

                }
            }

            // Folders show only their path; files also show their size formatted by StringUtils.
            FileAccessor file = new FileAccessor(new StringBuffer().append(
                    currentPath).append(name).toString());
            buffer.append(file.getPath());
            if (!file.isDirectory()) {
                buffer.append("\n").append(
                        "Size: "
                                + StringUtils.formatSize(file.getSize()));
            }
            file.close();
            showMessage(buffer.toString());
            buffer.delete(0, buffer.length());
        } else if (label.equals(LocalizedStrings.get("System Path"))) {
            // The three path settings store the selected item's full path in AppConfig and echo it
            // back. ".." is refused here, unlike the soft-key Setup.
            String name = getSelectedName();
            if (name == null || "..".equals(name)) {
                return;
            }
            AppConfig.rootPath = new StringBuffer().append(currentPath).append(
                    name).toString();
            showMessage(new StringBuffer()
                    .append(LocalizedStrings.get("System Path")).append(": ")
                    .append(AppConfig.rootPath).toString());
        } else if (label.equals(LocalizedStrings.get("Music Path"))) {
            String name = getSelectedName();
            if (name == null || "..".equals(name)) {
                return;
            }
            AppConfig.musicPath = new StringBuffer().append(currentPath)
                    .append(name).toString();
            showMessage(new StringBuffer().append(
                    LocalizedStrings.get("Music Path")).append(": ").append(
                    AppConfig.musicPath).toString());
        } else if (label.equals(LocalizedStrings.get("Download Path"))) {
            String name = getSelectedName();
            if (name == null || "..".equals(name)) {
                return;
            }
            AppConfig.downloadPath = new StringBuffer()
                    .append(currentPath).append(name).toString();
            showMessage(new StringBuffer().append(
                    LocalizedStrings.get("Download Path")).append(": ")
                    .append(AppConfig.downloadPath).toString());
        } else if (label.equals(LocalizedStrings.get("Share to Twitter"))) {
            // The text depends on whether a bookmark exists. With one, the percent read is
            // lastPage * 100 / fileSize, so page 250 of 1000 gives 25 and the text ends "25%".
            String name = getSelectedName();
            if (name == null || "..".equals(name)) {
                return;
            }
            BookInfo info = BookmarkStore.getInstance().find(
                    new StringBuffer().append(currentPath).append(name)
                            .toString());
            String message = null;
            if (info == null) {
                message = new StringBuffer().append(
                        LocalizedStrings.get("I'm ready to read"))
                        .append(" ").append(name).toString();
            } else {
                message = new StringBuffer().append(
                        LocalizedStrings.get("I'm reading"))
                        .append(" ").append(name).append("")
                        .append(
                                info.getLastPage() * 100 / info.getFileSize())
                        .append("%").toString();
            }
            AppCore.canvas.openPopup(new ShareMessage(message));
        }
    }

    // closes the shared archive, if any, and clears it
    static void closeZip() {
        if (zipFile != null) {
            zipFile.close();
            zipFile = null;
        }
    }

    /**
     * These static accessors take an instance so other code in the package can read the private
     * extract folder and overwrite flag.
     */
    static String getExtractDir(FileBrowser fileBrowser) {
        return fileBrowser.extractDir;
    }

    static boolean isOverwrite(FileBrowser fileBrowser) {
        return fileBrowser.overwrite;
    }

    /**
     * Returns the application's canvas, which acts as the Navigator for popups and screens.
     */
    static Navigator getNavigator() {
        return AppCore.canvas;
    }

}
