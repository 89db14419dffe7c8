/*
 * Shows a phone number field and the message split into numbered parts. OK hands the number and
 * the parts to an SmsSender, and every command then returns the display to the screen passed in.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * 实际发短信的界面
 */
public final class SmsPage extends AppCore {

    private MenuCommand okCommand = null;
    private MenuCommand cancelCommand = null;

    private InputField phoneField;

    private Vector messageParts = new Vector(); // vector of strings

    /**
     * 发送完短信后的返回界面
     */
    private Displayable returnDisplay = null;

    /**
     * 创建短信界面
     *
     * @param returnDisplay 取消或者发送后的返回界面
     * @param message       要发送的短信
     */
    public SmsPage(Displayable returnDisplay, String message) {

        setTitle("SMS");

        this.returnDisplay = returnDisplay;


// --------- 绘制短信界面
        // Create form body
        ItemGroup body = new ItemGroup();
        // 首先显示的是电话号码输入框
        body.addItem(new ButtonCommand("Phone:"));
        // Accepts up to 100 characters with the phone number input constraint.
        phoneField = new InputField(100, "", TextField.PHONENUMBER);
        phoneField.setVisibleLines(1);

        body.addItem(phoneField);

        // 下面，把要发送的短信分割成一个个短小的字符串，然后，存放到Vector中，准备发送
        char[] chars = message.toCharArray();
        StringBuffer buffer = new StringBuffer();
        int size = 0;
        // Length is counted with each character above 0x7F as 2 units and others as 1; a part
        // closes after the character that takes the count past 152. Example: 77 Chinese characters
        // reach 154 and close a part, and 153 ASCII characters close one.
        for (int i = 0; i < chars.length; i++) {
            char one = chars[i];
            buffer.append(one);

            if (one > 0x007F) {
                size += 2;
            } else {
                size++;
            }

            if (size > 152) {
                messageParts.addElement(buffer.toString());
                buffer.delete(0, buffer.length());
                size = 0; // wrap next block
            }

        }
        // The remainder after the last split is always added as the final part.
        messageParts.addElement(buffer.toString());


        // 把短信界面显示出来
        for (int i = 0; i < messageParts.size(); i++) {

            ButtonCommand nameField = new ButtonCommand("---- " + (i + 1) + " ----");

            body.addItem(nameField);
            ButtonCommand valueField = new ButtonCommand((String) messageParts.elementAt(i));
            body.addItem(valueField);
        }

// --------
        // Attach form elements
        addItem(body);

// --------
        // And commands
        okCommand = new MenuCommand(LocalizedStrings.get("OK"), Command.OK, 1);
        cancelCommand = new MenuCommand(LocalizedStrings.get("Cancel"), Command.EXIT, 1);

        setCommand(okCommand);
        setCommand(cancelCommand);
    }

    /**
     * Command event handler
     */
    public void onCommand(MenuCommand action, ActionSource source) {
        // Commands are told apart by label. Any command other than OK skips sending, and after
        // either path the display goes back to returnDisplay, with no wait for a result here.
        String label = action.getLabel();

        if (label.equals(okCommand.getLabel())) {
            SmsSender sender = new SmsSender();
            sender.phone = phoneField.getText();
            sender.messages = messageParts;
            // The sender is given this page's Vector of parts itself.
            sender.start();
        }

        // --------
        // Finally, return to previous screen
        DeviceInfo.getDisplay().setCurrent(returnDisplay);
    }
}
