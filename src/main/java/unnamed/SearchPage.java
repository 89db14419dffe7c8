package unnamed;

import javax.microedition.lcdui.Command;

/**
 * 搜索界面
 */
public final class SearchPage extends Alert {

    private InputField searchField = new InputField();
    private OptionGroup matchOptions = new OptionGroup();
    private static OptionItem fromStartOption = null;
    private static OptionItem caseSensitiveOption = null;
    private static String lastKeyword = "";
    private boolean searchEnabled = true;// 是否允许搜索


    public SearchPage(DisplayHost parent) {

        super(parent);
        setTitle(LocalizedStrings.get("Search"));

        if (fromStartOption == null) {
            fromStartOption = new OptionItem(LocalizedStrings.get("From Start"), false);
        }

        if (caseSensitiveOption == null) {
            caseSensitiveOption = new OptionItem(LocalizedStrings.get("Case Sensitive"), true);
        }

        ItemGroup body = new ItemGroup();
        // Inset the input field
        body.add(new RuleItem());
        // 搜索框
        searchField.setText(lastKeyword);
        body.add(searchField);
        setBody(body);

        // Finally, the match options
        // 在界面中添加从头搜索和大小写敏感选项
        matchOptions.add(fromStartOption);
        matchOptions.add(caseSensitiveOption);
        setOptions(matchOptions);

        if ("zh.rc".equals(AppConfig.language)) {
            ItemGroup body2 = new ItemGroup();
            ButtonCommand cmd = new ButtonCommand(LocalizedStrings.get("百度一下"), "Baidu");
            body2.add(cmd);
            setBody(body2);
        }
        // set search page layout properly
        setBodyY((AppCore.display.getHeight() << 1) / 3);
        layoutItems(); // Position items properly
        setFooterY(AppCore.display.getHeight() - getScreenHeight()); // Set cancel buttons in right place

        // --------设置按钮功能
        addCommand(new MenuCommand(LocalizedStrings.get("Search"), Command.OK, 1));
        addCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
    }

    public void setSearchEnabled(boolean firstParam) {
        this.searchEnabled = firstParam;
    }

    /**
     * 事件响应。
     */
    public void commandAction(MenuCommand action, ActionSource source) {

        String label = ((Command) action).getLabel();

        if (label.equals(LocalizedStrings.get("Close"))) {
            display.goBack();
            return;
        }

        if (label.equals(LocalizedStrings.get("Search"))) {
            // Fire find command
            if (listener != null && this.searchEnabled) {

                lastKeyword = searchField.getText();
                listener.dispatch(this,
                        new MenuCommand(searchField.getText(), Command.OK, 1),
                        new Object[]{searchField.getText(), new Boolean(fromStartOption.isChecked()),
                            new Boolean(caseSensitiveOption.isChecked())});
            }
            return;
        }
        if (label.equals("Baidu")) {
            display.goBack();
            String url = "http://wap.baidu.com/s?word="
                    + StringUtils.urlEncode(searchField.getText(), true)
                    + "&ssid=0&bd_page_type=0&st=111040&uid=YOUR_UID&vit=tj&wtn=wswml&from=YOUR_PARTNER_ID";
            BrowserRequest request = new BrowserRequest();
            Navigator.getInstance().open(request);
            request.setUrl(url);
        }


    }
}
