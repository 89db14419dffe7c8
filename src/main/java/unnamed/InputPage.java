package unnamed;

import javax.microedition.lcdui.Command;

/**
 * 用户输入界面
 */
public final class InputPage extends Alert {

    private InputField inputField = new InputField();

    public InputPage(DisplayHost display, String string) {

        super(display);
        setTitle(LocalizedStrings.get("Input"));


        string.substring(0, string.lastIndexOf('/') // 取出当前路径的文件夹路径
        );
        String name = string.substring(string.lastIndexOf('/') + 1); // 取出当前路径的文件名称

        ItemGroup body = new ItemGroup();
        body.add(new RuleItem());

        inputField.setText(name);
        body.add(inputField);


        setBody(body);
        setBodyY(AppCore.display.getHeight() / 2);
        layoutItems(); // Position items properly

        // --------设置底端按钮位置
        setFooterY(AppCore.display.getHeight() - getScreenHeight()); // Set cancel buttons in right place


// --------设置按钮功能
        addCommand(new MenuCommand(LocalizedStrings.get("OK"), Command.OK, 1));
        addCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
    }

    public void commandAction(MenuCommand action, ActionSource source) {
        String label = ((Command) action).getLabel();

        if (label.equals(LocalizedStrings.get("Close"))) {
            display.goBack();
            return;
        }

        if (label.equals(LocalizedStrings.get("OK"))) {
            display.goBack();
            listener.dispatch(this, new MenuCommand(LocalizedStrings.get("Input"), Command.OK, 1), new Object[]{inputField.getText()});
            return;
        }

    }
}
