/*
 * Shows a search dialog in the lower part of the canvas with a keyword field and two check
 * options. Search passes the keyword and the options to the host. Under the zh.rc language an
 * extra button sends the keyword to a web search page in a browser popup. The option items and the
 * last keyword are static, so their state carries over to the next dialog.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * 搜索界面
 */
public final class SearchPage extends Alert {

    private InputField searchField = new InputField();
    private ChoiceItem matchOptions = new ChoiceItem();
    /**
     * Created once and shared by every SearchPage, so checked states persist; case sensitivity
     * starts checked and from-start unchecked.
     */
    private static ScrollingItem fromStartOption = null;
    private static ScrollingItem caseSensitiveOption = null;
    /**
     * Copied into the field whenever a dialog is built, and updated only when a search is fired.
     */
    private static String lastKeyword = "";
    /**
     * When false, Search does nothing and the dialog stays open.
     */
    private boolean searchEnabled = true;// 是否允许搜索


    public SearchPage(DisplayHost parent) {

        super(parent);
        setTitle(LocalizedStrings.get("Search"));

        if (fromStartOption == null) {
            fromStartOption = new ScrollingItem(LocalizedStrings.get("From Start"), false);
        }

        if (caseSensitiveOption == null) {
            caseSensitiveOption = new ScrollingItem(LocalizedStrings.get("Case Sensitive"), true);
        }

        ItemGroup body = new ItemGroup();
        // Inset the input field
        body.addItem(new RuleItem());
        // 搜索框
        searchField.setText(lastKeyword);
        body.addItem(searchField);
        addItem(body);

        // Finally, the match options
        // 在界面中添加从头搜索和大小写敏感选项
        matchOptions.addItem(fromStartOption);
        matchOptions.addItem(caseSensitiveOption);
        addItem(matchOptions);

        // Only the zh.rc language gets the extra button; its action label is "Baidu", which
        // onCommand matches.
        if ("zh.rc".equals(AppConfig.language)) {
            ItemGroup baiduGroup = new ItemGroup();
            ButtonCommand cmd = new ButtonCommand(LocalizedStrings.get("百度一下"), "Baidu");
            baiduGroup.addItem(cmd);
            addItem(baiduGroup);
        }
        // set search page layout properly
        limitHeight((AppCore.canvas.getLogicalHeight() << 1) / 3);
        layout(); // Position items properly
        setY(AppCore.canvas.getLogicalHeight() - getHeight()); // Set cancel buttons in right place

        // --------设置按钮功能
        setCommand(new MenuCommand(LocalizedStrings.get("Search"), Command.OK, 1));
        setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
    }

    public void setSearchEnabled(boolean enabled) {
        this.searchEnabled = enabled;
    }

    /**
     * 事件响应。
     */
    public void onCommand(MenuCommand action, ActionSource source) {

        String label = action.getLabel();

        if (label.equals(LocalizedStrings.get("Close"))) {
            AppCore.canvas.popPopup();
            return;
        }

        if (label.equals(LocalizedStrings.get("Search"))) {
            // Fire find command
            if (host != null && this.searchEnabled) {

                lastKeyword = searchField.getText();
                // The command label is the keyword itself; the parameters are the keyword, the
                // from-start flag and the case flag as Boolean objects, in that order. The dialog
                // is not popped here, so closing it is left to the host.
                host.onCommand(this,
                        new MenuCommand(searchField.getText(), Command.OK, 1),
                        new Object[]{searchField.getText(), new Boolean(fromStartOption.isChecked()),
                            new Boolean(caseSensitiveOption.isChecked())});
            }
            return;
        }
        if (label.equals("Baidu")) {
            AppCore.canvas.popPopup();
            // The keyword is URL-encoded into the query, and the dialog is popped before the
            // browser popup opens.
            String url = "http://wap.baidu.com/s?word="
                    + UrlUtil.urlEncode(searchField.getText(), true)
                    + "&ssid=0&bd_page_type=0&st=111040&uid=YOUR_UID&vit=tj&wtn=wswml&from=YOUR_PARTNER_ID";
            BrowserRequest request = new BrowserRequest();
            Navigator.getInstance().openPopup(request);
            request.openUrl(url);
        }


    }
}
