package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Pop-up in the lower half of the screen for stepping through sibling files that match the filter
 * and opening one.
 */
public final class FileViewForm extends Alert {
    // 文件名
    private FileLabel nameItem = new FileLabel("");
    // 当前文件索引号
    private int index = -1;
    // 文件夹路径
    private String folderPath = null;
    // 当前状态下的文件名
    private String fileName = "";
    // 过滤后的文件清单
    private ItemCache fileList = null;
    // 文件过滤名清单
    private String[] filterExts = null;

    public FileViewForm(DisplayHost display, ItemCache files, int currentIndex,
                        String[] filter) {
        super(display);

        // 设置文件过滤名
        filterExts = filter;
        // 创建用于显示文件列表的组
        ItemGroup group = new ItemGroup();
        group.addItem(nameItem);
        group.addItem(new RuleItem());

        // 找到当前文件名 (currentIndex is -1 when the open file is not in the list)
        fileName = (currentIndex < 0) ? "" : (String) files.get(currentIndex);
        // For a listed file, files is dereferenced here before the null check below, so a null list fails
        // at this point.
        int pathIdx = fileName.lastIndexOf('/');
        if (pathIdx >= 0) {
            fileName = fileName.substring(pathIdx + 1);
        }
        // 只有文件个数大于1才显示导航控件
        if (files != null && files.size() > 1) {
            // 显示文件列表
            fileList = new ItemCache();
            for (int i = 0; i < files.size(); i++) {
                String name = (String) files.get(i);
                // 检查文件名是否符合过滤要求
                if (match(name)) {
                    fileList.add(name);
                }
                // 重设当前显示的文件: the one after the current file among the filtered ones
                if (i == currentIndex) {
                    index = fileList.size();
                }
            }
        }
        // Navigation needs at least one file of the filter's types.
        if (fileList != null && fileList.size() > 0) {
            // 添加使用的命令按钮
            group.addItem(new ButtonCommand(LocalizedStrings.get("Next"), "next"));
            group.addItem(new ButtonCommand(LocalizedStrings.get("Previous"),
                                        "previous"));
            // Wraps to the first file, which also follows a file that is not in the list.
            if (index < 0 || index > fileList.size() - 1) {
                index = 0;
            }
            // 获得文件名及路径
            String canFileName = (String) fileList.get(index);
            // 计算路径
            folderPath = canFileName.substring(0, canFileName.lastIndexOf('/'));
            // 添加文件路径显示
            setTitle(folderPath);
            // 文件名
            nameItem.setText(canFileName.substring(canFileName
                                                     .lastIndexOf('/') + 1));
            setCommand(new MenuCommand(LocalizedStrings.get("Open"), Command.OK, 1));
        } else {
            // 修改ＵＩ显示
            nameItem.setEnabled(false);
            // 显示没有更多文件的提示
            group.addItem(new ButtonCommand(LocalizedStrings.get("no more files!")));

            setTitle(LocalizedStrings.get("no more files!"));
        }

        // The group must be added before layout() so its height counts toward the form height used
        // for placement.
        addItem(group); // 添加显示组
        // 高度为屏幕的一半
        limitHeight(AppCore.canvas.getLogicalHeight() / 2);
        layout();
        // 放置在屏幕底部
        setY(AppCore.canvas.getLogicalHeight() - getHeight());

        // 添加关闭命令
        setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
    } // End FileViewForm()

    /** 检查文件扩展名是否在过滤清单中 */
    private boolean match(String name) {
        String ext = StringUtils.getExtension(name);
        for (int i = 0; filterExts != null && i < filterExts.length; i++) {
            if (filterExts[i].equals(ext)) {
                return true;
            }
        }
        return false;
    }

    public void onCommand(MenuCommand cmd, ActionSource comp) {
        String label = cmd.getLabel();
        // Commands are told apart by their localized labels; next and previous use fixed keys
        // instead.
        if (label.equals(LocalizedStrings.get("Close"))) {
            AppCore.canvas.popPopup();
        } else if (label.equals(LocalizedStrings.get("Open"))) {
            // Closes the form before passing the chosen path to the browser, which then handles
            // opening.
            if (host != null) {
                AppCore.canvas.popPopup();
                host.onCommand(
                        this,
                        new MenuCommand(LocalizedStrings.get("Open"),
                                        Command.OK, 1),
                        new Object[] {folderPath + "/" + nameItem.getText()
                        });
            }
        } else if (label.equals("next")) {
            index++;
            // Navigation wraps in both directions, e.g. with 3 files, next from index 2 goes to 0
            // and previous from 0 goes to 2.
            if (index > fileList.size() - 1) {
                index = 0;
            }
            String fileName = (String) fileList.get(index);
            nameItem.setText(fileName.substring(fileName.lastIndexOf('/') + 1));
            AppCore.repaintCanvas();
            return;
        } else if (label.equals("previous")) {
            index--;
            if (index < 0) {
                index = fileList.size() - 1;
            }
            String fileName = (String) fileList.get(index);
            nameItem.setText(fileName.substring(fileName.lastIndexOf('/') + 1));
            AppCore.repaintCanvas();
            return;
        }
        // 如果按下ok，则直接打开相应的文件
        if (comp instanceof FileLabel) {
            FileLabel fileLabel = (FileLabel) comp;
            if (!"".equals(fileLabel.getText()) && host != null) {
                AppCore.canvas.popPopup();
                host.onCommand(this, new MenuCommand(LocalizedStrings
                        .get("Open"), Command.OK, 1), new Object[] {
                                          folderPath + "/" + nameItem.getText()
                        });
            }
        }
    } // End onCommand

} // End class FileViewForm
