/*
 * Popup form that posts a short text to the Sina Weibo status-update service with HTTP Basic
 * authentication. The constructor fills the user and password fields from the sourceTable row
 * whose second column is "sina". Post writes the typed credentials back to those rows, checks the
 * length, optionally appends a signature, and starts the request through the base class. accept
 * handles replies only for the current request. Status 20 parses the body and reports success or
 * the returned error; status 21 lets the base class act and then restores Post and Close.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

public final class ShareMessage extends BrowserRequest
{
    public ShareMessage(String text)
    {
        super();
        setTitle("Sina微博");
        ItemGroup form = new ItemGroup();
        form.addItem(new ButtonCommand("分享到新浪微博", true));
        form.addItem(new ButtonCommand(LocalizedStrings.get("Username"), true));
        form.addItem(usernameField);
        form.addItem(new ButtonCommand(LocalizedStrings.get("Password"), true));
        form.addItem(passwordField);
        form.addItem(new ButtonCommand(LocalizedStrings.get("Text"), true));
        contentField.setVisibleLines(3);
        contentField.setText(text);
        form.addItem(contentField);
        addItem(form);
        appendToggle.addItem(appendSignature);
        addItem(appendToggle);

        final String source = "sina";
        int i;
        // The default of four empty strings leaves both fields empty when no row matches; columns
        // 2 and 3 hold the saved user name and password.
        String[] account = new String[]{"","","",""};

        for (i = 0; i < AppConfig.sourceTable.length; i++)
        {
            if (source.equals(AppConfig.sourceTable[i][1]))
            {
                // The first matching row wins.
                account = AppConfig.sourceTable[i];
                break;
            }
        }

        usernameField.setText(account[2]);
        passwordField.setText(account[3]);

        setCommand(new MenuCommand(LocalizedStrings.get("Post"), Command.OK, 1));
        setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
    }

    public final void onCommand(MenuCommand command, ActionSource source)
    {
        final String label = command.getLabel();

        if (label.equals(LocalizedStrings.get("Post")))
        {
            final String username = usernameField.getText();
            final String password = passwordField.getText();

            final String sourceName = "sina";

            // Every row tagged "sina" gets the typed credentials, not only the first. This happens
            // before the length check, so the credentials are kept even when the post is refused.
            for (int i = 0; i < AppConfig.sourceTable.length; i++)
            {
                if (sourceName.equals(AppConfig.sourceTable[i][1]))
                {
                    AppConfig.sourceTable[i][2] = username;
                    AppConfig.sourceTable[i][3] = password;
                }
            }
            // More than 139 characters is refused with a message giving the current length, and
            // the request is not sent.
            if (contentField.getText().length() > 139)
            {
                this.showMessage("消息太长了，只能发表140个字，你写了" + contentField.getText().length() + "个字");
                return;
            }
            String url = "https://api.t.sina.com.cn/statuses/update.json";

            String[] headers = new String[]{"Authorization"};
            String[] headerValues = new String[1];
            // The header value is Basic followed by the Base64 of user:password, as HTTP Basic
            // authentication expects.
            headerValues[0] = "Basic " + Base64.encode(usernameField.getText() + ":" + passwordField.getText());


            String[] params = {"status", "source"};
            String[] paramValues = new String[2];
            paramValues[1] = "YOUR_APP_KEY";
            // The signature adds 13 characters, so it is appended only below 126: a 125-character
            // text becomes 138, within the limit checked above.
            if (appendSignature.isChecked() && contentField.getText().length() < 126)
            {
                paramValues[0] = contentField.getText() + " by #Anyview#";
            }
            else
            {
                paramValues[0] = contentField.getText();
            }
            startRequest(new ResponseLoader(url, null, 2, headers, headerValues, params, paramValues, null, this, true));
        }
        else if (label.equals(LocalizedStrings.get("Close")))
        {
            AppCore.canvas.popPopup();
        }
        else
        {
            super.onCommand(command, source);
        }
    }

    public final boolean accept(ResponseLoader loader, int status, String message)
    {
        System.out.println("status = " + status + ", msg = " + message);
        // Replies for any request other than currentRequest are ignored and return true; every
        // handled status returns false.
        if (loader != currentRequest)
            return true;

        switch (status)
        {
            case 20:
                System.out.println(loader.contentEncoding + "/" + loader.contentType);
                String body;
                try
                {
                    body = new String(loader.responseBody, "UTF-8");
                    TextParser parser = new TextParser(body);
                    ParsedResult reply = new ParsedResult(parser);
                    // An empty error value counts as success; any other value is shown after the
                    // failure text. A parse or other exception shows its message instead.
                    if (!"".equals(reply.get("error")))
                    {
                        showMessage("发表失败：" + reply.get("error"));
                    }
                    else
                    showMessage("发表成功！");
                }
                catch (ParseException e)
                {
                    showMessage(e.getMessage());
                }
                catch (Exception e)
                {
                    showMessage(e.getMessage());
                }
                break;

            // Status 21 goes to the base class, which puts the browser's menu on the soft keys:
            // this screen's own commands are set again. Other statuses are dropped silently.
            case 21:
                super.accept(loader, status, message);
                setCommand(new MenuCommand(LocalizedStrings.get("Post"), Command.OK, 1));
                setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
                break;

            default:
                break;
        }

        return false;
    }

    private InputField usernameField = new InputField();
    private InputField passwordField = new InputField(-100, "", TextField.PASSWORD);
    private InputField contentField = new InputField();
    private ChoiceItem appendToggle = new ChoiceItem(false);
    private ScrollingItem appendSignature = new ScrollingItem(LocalizedStrings.get("by #Anyview#"), true);
}
