/*
 * Shows a consent notice and, once the user confirms, sends device details to a stats service on a
 * background thread, then renders the server's reply inside the same page. The OK branch of
 * onCommand starts run(). run() stores a fetched phone number in AppConfig, builds the request
 * query and queues a ResponseLoader whose events come back through accept(). statusField is the
 * text item that run() and accept() both update as the exchange goes on. Close pops the page,
 * notifies the host with a Register command and queues the caller's loader.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * 用户体验反馈计划界面
 */
public final class FeedbackPage extends AppCore implements ResponseListener, Runnable {

    /**
     * 状态文字
     */
    private ButtonCommand statusField =
            new ButtonCommand("");
    private ButtonCommand privacyNotice =
            new ButtonCommand("为了更好的了解Anyview的使用情况，该操作会收集用户当前的手机型号及版本信息，但不会涉及到您的隐私。移动用户请选择CMWAP接入点！\n该功能将在操作成功后自动关闭，你也可以从“关于”中再次参与统计。\n请按确认键继续!\n--------");

    private ResponseLoader callback = null;

    public FeedbackPage(DisplayHost display, ResponseLoader callback) {
        super(display);
        this.callback = callback;

        setTitle("用户体验反馈计划");


        ItemGroup body = new ItemGroup();

        body.addItem(privacyNotice);
        body.addItem(new RuleItem(2));

        body.addItem(statusField);

        addItem(body);

        setCommand(new MenuCommand(LocalizedStrings.get("OK"), Command.OK, 1));
        setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
    }

    public void onCommand(MenuCommand action, ActionSource source) {
        String label = action.getLabel();
        if (label.equals(LocalizedStrings.get("OK"))) {
            // Removing the commands before the thread starts stops a second OK from launching
            // another request; run() puts Close back in its finally block.
            this.statusField.setText("正在通讯，请稍候…");
            this.clearCommands();
            this.rightLabel = "";
            layout();
            new Thread(this).start();

        } else if (label.equals(LocalizedStrings.get("Close"))) {
            // Closing pops this page first, then notifies the host with a Register command if
            // there is one, then queues the loader passed to the constructor if it is not null.
            AppCore.canvas.popPopup();
            if (host != null) {
                host.onCommand(this, new MenuCommand(LocalizedStrings.get("Register"), Command.OK, 1), null);
            }
            if (callback != null) {
                TaskQueue.getInstance().add(callback);
            }
        }
    }

    public void run() {
        AppCore.showProgress(true, "正在注册……");
        try {
            // If the lookup throws, the catch block resets the stored id to empty and no loader is
            // queued.
            AppConfig.anyviewId = NumberFetcher.fetchPhoneNumber();
            AppConfig.pageTurnMode = 1;

            this.statusField.setText("注册成功，正在检查版本...！");

            ResponseLoader loader = new ResponseLoader(this);
            // Only the key map goes through UrlUtil.urlEncode; the other values are appended as
            // they are.
            loader.url = "http://stats.example/service/clientinfo.jsp" + "?idtype=" + AppConfig.pageTurnMode + "&from=" + AppConfig.configVersion + "&aid=" + AppConfig.anyviewId + "&ver=" + AppConfig.appVersion + "&keymap=" + UrlUtil.urlEncode(DeviceInfo.keyMap, true) + "";
            TaskQueue.getInstance().add(loader);
        } catch (Exception e) {
            AppConfig.anyviewId = "";

            this.statusField.setText("通讯故障，请稍后再试！");
        } finally {
            // This block runs after both success and failure, so the busy flag is cleared and
            // Close comes back even when the request could not be queued.
            AppCore.setBusy(false);
            setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
            layout();
            AppCore.repaintCanvas();
        }
    }

    /**
     * Only states 20, 17 and 21 change anything here, and every path returns false.
     */
    public boolean accept(ResponseLoader responseLoader, int state, String message) {
        if (state == 20) {
            if (AppConfig.debugMode >= 2) {
                LogWriter.writeFile(responseLoader.responseBody);
            }
            clearCommands();
            setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));

            WmlPageParser parser = new WmlPageParser();
            try {
                clearItems();
                // The last argument selects the binary parser when the lowercased content type
                // contains vnd.wap.wmlc; a missing content type means text. clearItems() ran just
                // before, so the parsed page replaces the notice.
                parser.onData(
                        this, "http://stats.example/service/clientinfo.jsp",
                        responseLoader.responseBody,
                        responseLoader.contentType == null ? false
                        : responseLoader.contentType.toLowerCase().indexOf("vnd.wap.wmlc") >= 0);
                layout();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (state == 17) {
            // On state 17 the id stored by run() is cleared again and the failure text replaces
            // the status.
            AppConfig.anyviewId = "";
            statusField.setText("通讯故障，请稍后再试！");
            setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
            layout();
        } else if (state == 21) {
            AppCore.setBusy(false);
            AppCore.repaintCanvas();
        }
        return false;
    }
}
