/*
 * Shows one book's notes as a popup list, read from BookmarkStore by the path given at
 * construction, newest first, with Open, Delete, Empty and Close commands. reloadBookmarks
 * rebuilds the list from the store after each change, so the book and items fields always reflect
 * the last reload. Each note adds three entries: a number label, a text button whose link is the
 * note's array index as a string, and a rule. Open parses that link from the focused button, sends
 * items[index].end to host as a command label, then closes the popup.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class BookmarkScreen extends AppCore {

	// 当前书籍书签
	private BookInfo book = null;

	// 书签项
	private BookmarkEntry[] items = null;

	// 书签列表
	private ItemGroup list = new ItemGroup();

	/**
	 * Key passed to BookmarkStore.find on every reload, so deletions and clears are re-read
	 * from the store.
	 */
	private String bookPath;

	/**
	 * reloadBookmarks runs last so the list group is already added to the screen when it is
	 * filled.
	 */
	public BookmarkScreen(DisplayHost display, String bookPath) {
		super(display);
		// 自动回收
		setWrapFocus(AppConfig.listRecycle);
		// 存储名称
		this.bookPath = bookPath;
		// 设置标题
		setTitle(LocalizedStrings.get("Bookmark Management"));
		// 注册命令
		setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
		ButtonAction buttons[] = { new ButtonAction(LocalizedStrings.get("Open")),
				new ButtonAction(LocalizedStrings.get("Delete")),
				new ButtonAction(LocalizedStrings.get("Empty")),
				new ButtonAction(LocalizedStrings.get("Close")) };
		setMenu(new ButtonGroup(this, buttons));
		// 列表
		addItem(list);
		// 重载内容
		reloadBookmarks();
	}

	// 重新加载书签列表
	private void reloadBookmarks() {
		// 清空数据
		list.clear();
		// 获取书签
		book = BookmarkStore.getInstance().find(bookPath);
		// 判断
		if (book != null) {
			// 获取所有书签
			items = book.getNotes();
			// The loop runs from the last note to the first, so with three notes, i=2 gets label
			// "1" and i=0 gets "3". The link keeps the real index i for Open and Delete.
			if (items != null) {
				// 倒序添加书签
				for (int i = items.length - 1; i >= 0; i--) {
					// 添加数字
					list.addItem(new ButtonCommand("" + (items.length - i)));
					// 判断第一个字符
					if (items[i].text.charAt(0) == '\010') {
						// 去掉开头的标记字符后添加
						list.addItem(new ButtonCommand(items[i].text.substring(1), "" + i));
					} else {
						// 添加书签项目
						list.addItem(new ButtonCommand(items[i].text, "" + i));
					}
					// 添加分割线
					list.addItem(new RuleItem(1, ConfigLoader.ruleColor, 1));
				}
			}
		}
	}

	// 命令处理
	public final void onCommand(ActionSource source, MenuCommand command, Object[] parameters) {
		// 获取命令字符串
		final String label = command.getLabel();
		// 判断是否为关闭命令
		if (label.equals(LocalizedStrings.get("Close"))) {
			// 关闭窗口
			AppCore.canvas.popPopup();
		}
		// 删除当前书签
		else if (label.equals(LocalizedStrings.get("Delete"))) {
			// 判断
			if (book != null && items != null) {
				// 获取当前项目号
				int index = Integer.parseInt(((ButtonCommand) getFocusedItem()).getLink());
				// 删除
				book.removeNote(index);
				// 重新加载书签
				reloadBookmarks();
				// 刷新
				layout();
				// 判断是否超出了
				if (index > hotspots.size() - 1) {
					// 设置到最后一项
					index = hotspots.size();
				}
				// 跳转到指定位置的项目
				setFocusIndex(index);
				// 刷新
				AppCore.repaintCanvas();
			}
		}
		// 打开
		else if (label.equals(LocalizedStrings.get("Open"))) {
			// 判断
			if (book != null && items != null && host != null) {
				// If parsing the link, indexing items or the host call throws, popPopup is
				// skipped, so the popup stays open and shows the error with prefix 1070.
				try {
					// 获取当前选定项
					int index = Integer.parseInt(((ButtonCommand) getFocusedItem()).getLink());
					// 继续进行处理
					host.onCommand(this, new MenuCommand("" + items[index].end, Command.OK, 1), null);
					// 返回上一界面
					AppCore.canvas.popPopup();
				} catch (Exception e) {
					showMessage("1070:" + e.toString());
				}
			}
		}
		// 清空
		else if (label.equals(LocalizedStrings.get("Empty"))) {
			// 判断
			if (book != null && items != null && host != null) {
				// A failure while clearing is shown with prefix 1071, and the list is not
				// reloaded.
				try {
					// 清空书签
					book.clearNotes();
					// 重载数据
					reloadBookmarks();
					// 刷新界面
					layout();
					// 刷新屏幕
					AppCore.repaintCanvas();
				} catch (Exception e) {
					showMessage("1071:" + e.toString());
				}
			}
		}
	}

	/**
	 * The ButtonCommand check is separate from the Close check. Activating any list button opens
	 * the focused note the same way as Open.
	 */
	public final void onCommand(MenuCommand command, ActionSource source) {
		// 获取命令字符串
		final String label = command.getLabel();
		// 判断是否为关闭命令
		if (label.equals(LocalizedStrings.get("Close"))) {
			// 关闭窗口
			AppCore.canvas.popPopup();
		}
		// 判断是否为一个命令
		if (source instanceof ButtonCommand) {
			// 判断
			if (book != null && items != null && host != null) {
				try {
					// 获取当前选定项
					int index = Integer.parseInt(((ButtonCommand) getFocusedItem()).getLink());
					// 继续进行处理
					host.onCommand(this, new MenuCommand("" + items[index].end, Command.OK, 1), null);
					// 返回上一界面
					AppCore.canvas.popPopup();
				} catch (Exception e) {
					showMessage("1070:" + e.toString());
				}
			}
		}
	}

}
