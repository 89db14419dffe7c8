package unnamed;

import com.veltenia.anyview.Anyview;

import javax.microedition.lcdui.Command;

/**
 * Asks whether to download a file, which closes the application.
 */
public final class DownloadConfirmScreen extends Alert {
    private String url;

    public DownloadConfirmScreen(final DisplayHost displayHost, final String fileName, final String url) {
        super(displayHost);
        this.url = null;
        this.setTitle(LocalizedStrings.get("Download"));
        this.url = url;
        final ItemGroup itemGroup;
        (itemGroup = new ItemGroup()).addItem(new RuleItem());
        itemGroup.addItem(new ButtonCommand(LocalizedStrings.format("Download %1, this will exit Anyview", new String[]{fileName})));
        itemGroup.addItem(new RuleItem());
        this.addItem(itemGroup);
        this.setCommand(new MenuCommand(LocalizedStrings.get("Yes"), Command.OK, 1));
        this.setCommand(new MenuCommand(LocalizedStrings.get("No"), Command.EXIT, 1));
        this.limitHeight(AppCore.canvas.getLogicalHeight() / 2);
        this.layout();
        // Set after layout so getHeight is final; the popup's bottom edge then meets the bottom of
        // the canvas.
        this.setY(AppCore.canvas.getLogicalHeight() - this.getHeight());
    }

    @Override
    public final void onCommand(final MenuCommand menuCommand, final ActionSource actionSource) {
        final String label;
        if ((label = menuCommand.getLabel()).equals(LocalizedStrings.get("No"))) {
            AppCore.canvas.popPopup();
        } else if (label.equals(LocalizedStrings.get("Yes")) && this.url != null && this.url.toLowerCase().startsWith("http://")) {
            DeviceInfo.openPlatformUrl(this.url);
            Anyview.exit();
        }
    }
}
