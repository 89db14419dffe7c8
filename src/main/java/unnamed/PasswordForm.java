/*
 * Guards startup with the stored access password. A correct entry replaces this form with the main
 * screen. Each wrong entry uses up one of three attempts, shows how many remain and clears the
 * field. After the last attempt only the Exit command is left.
 */
package unnamed;

import com.veltenia.anyview.Anyview;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class PasswordForm extends Form implements CommandListener {
    private TextField pwdField = new TextField("", "", 16, TextField.PASSWORD);
    /**
     * Number of attempts left; it reaches 0 after three wrong entries.
     */
    private int count = 3;
    private StringItem resultString = new StringItem("", "");

    private Command okCommand = new Command(LocalizedStrings.get("OK"),
                                            Command.OK, 1);
    private Command exitCommand = new Command(LocalizedStrings.get("Exit"),
                                              Command.BACK, 1);

    public PasswordForm() {
        super(LocalizedStrings.get("Input Password"));

        // 设置命令监听器
        setCommandListener(this);

        // 创建用于输入密码的表单
        append(pwdField);
        append(resultString);

        // 添加菜单
        addCommand(okCommand);
        addCommand(exitCommand);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // 如果密码输入正确，显示主界面
            if (pwdField.getString().equals(AppConfig.accessPassword)) {
                DeviceInfo.getDisplay().setCurrent(new MainScreen());
            } else {
                // 提示密码不正确
                count--;
                // After the first wrong entry, for example, the message ends with "(2)".
                resultString.setText(LocalizedStrings.get("invalid password!") +
                                     "(" + count + ")");
                pwdField.setString("");
                // 次数用完后移除确定命令
                if (count <= 0) {
                    removeCommand(okCommand);
                }
            }
        } else if (c == exitCommand) {
            // 关闭阅读器
            Anyview.exit();
        }
    }
}
