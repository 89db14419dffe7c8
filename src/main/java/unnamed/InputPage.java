/*
 * Pops up a dialog at the bottom of the canvas with one text field, prefilled with the file-name
 * part of a path; OK closes it and hands the typed text to the host.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * 用户输入界面
 */
public final class InputPage extends Alert {

    private InputField inputField = new InputField();

    public InputPage(DisplayHost host, String path) {

        super(host);
        setTitle(LocalizedStrings.get("Input"));

        if (path == null) { // 新文件还没有路径：文件名为空
            path = "/";
        }
        path.substring(0, path.lastIndexOf('/') // 取出当前路径的文件夹路径
        );
        // For "/books/a.txt" the name is "a.txt"; a null path became "/" above, so the field then
        // starts empty.
        String name = path.substring(path.lastIndexOf('/') + 1); // 取出当前路径的文件名称

        ItemGroup body = new ItemGroup();
        body.addItem(new RuleItem());

        inputField.setText(name);
        body.addItem(inputField);


        addItem(body);
        // The height is capped at half the canvas before layout, and setY then uses the resulting
        // height to put the dialog's bottom edge on the canvas bottom.
        limitHeight(AppCore.canvas.getLogicalHeight() / 2);
        layout(); // Position items properly

        // --------设置底端按钮位置
        setY(AppCore.canvas.getLogicalHeight() - getHeight()); // Set cancel buttons in right place


// --------设置按钮功能
        setCommand(new MenuCommand(LocalizedStrings.get("OK"), Command.OK, 1));
        setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
    }

    public void onCommand(MenuCommand action, ActionSource source) {
        String label = action.getLabel();

        if (label.equals(LocalizedStrings.get("Close"))) {
            AppCore.canvas.popPopup();
            return;
        }

        if (label.equals(LocalizedStrings.get("OK"))) {
            AppCore.canvas.popPopup();
            // The popup is closed first; the host then gets an Input command with the text as the
            // only element of the parameter array.
            host.onCommand(this, new MenuCommand(LocalizedStrings.get("Input"), Command.OK, 1), new Object[]{inputField.getText()});
            return;
        }

    }
}
