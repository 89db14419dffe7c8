/*
 * Lets the user edit the saved motto, stored as record "dictum". The field starts with
 * MainMenu.dictumText. Save trims the text and writes it as one writeUTF string, or deletes the
 * record when the trimmed text is blank. The restore button calls MainScreen.cacheDictum. Close
 * releases the screen and returns to MainMenu.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;

public final class MottoEditScreen extends BrowserRequest {

	// 名言输入框
	private InputField mottoField = new InputField();

	public MottoEditScreen() {
		setTitle(LocalizedStrings.get("修改名言"));

		ItemGroup group = new ItemGroup();
		mottoField.setVisibleLines(5);
		// 显示当前名言
		if (MainMenu.dictumText != null)
			mottoField.setText(MainMenu.dictumText);
		group.addItem(mottoField);
		group.addItem(new ButtonCommand("恢复默认名言", "restore", true));
		// 项目
		addItem(group);
		// 命令
		setCommand(new MenuCommand(LocalizedStrings.get("Save"), Command.OK, 1));
		setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
	}

	// 命令处理
	public final void onCommand(MenuCommand command, ActionSource source) {
		// 获取命令字符串
		final String label = command.getLabel();
		// 判断是否为关闭命令
		if (label.equals(LocalizedStrings.get("Close"))) {
			// 释放对象
			release();
			// 返回主菜单
			AppCore.canvas.setScreen(new MainMenu());
		}
		// 保存
		else if (label.equals(LocalizedStrings.get("Save"))) {
			// 判断
			if (null != mottoField.getText()) {
				// 获取字符串
				String motto = (mottoField.getText()).trim();
				// 为空时删除已保存的名言
				if ("".equals(motto)) {
					// Blank input after trimming removes the record instead of saving an empty
					// string. The early return skips the write.
					RecordStoreHelper.delete("dictum");
					// 显示处理信息
					showMessage("Success!");
					return;
				}
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(bytes);
					// writeUTF writes a two-byte length before the encoded text, so the record
					// must be read back with readUTF. Text whose encoding exceeds 65535 bytes
					// throws here.
					out.writeUTF(motto);
					out.close();
					bytes.close();
					// 写入记录
					RecordStoreHelper.saveRecord("dictum", bytes.toByteArray());
					// 显示处理信息
					showMessage("Success!");
				} catch (Exception e) {
					// A failed write is only printed. No message is shown, and any existing record
					// is left as it was.
					e.printStackTrace();
					return;
				}
			}
		}
		// 恢复
		else if (label.equals("restore")) {
			// 重置用户名言
			MainScreen.cacheDictum();
			// 显示处理信息
			showMessage("Success!");
		}
	}

}
