/*
 * A popup that collects the settings for a new item: a name, an "As Folder" check and one of three
 * encodings. Choosing New closes the popup and sends the host a command with an argument array
 * holding the name String, a Boolean for the folder check and an Integer with the encoding index.
 * Close only closes the popup.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class NewFileDialog extends Alert {

    private InputField nameInput = new InputField();

    private ChoiceItem folderChoice = new ChoiceItem();

    private ScrollingItem asFolder = null;

    private SelectElement encodingChoice = new SelectElement();

    public NewFileDialog(DisplayHost canvas) {

        super(canvas);

        setTitle(LocalizedStrings.get("New"));

        asFolder = new ScrollingItem(LocalizedStrings.get("As Folder"), false);

        ItemGroup detail = new ItemGroup();

        detail.addItem(new RuleItem());

        nameInput.setText("");

        detail.addItem(nameInput);

        addItem(detail);

        folderChoice.addItem(asFolder);

        addItem(folderChoice);

        ItemGroup encoding = new ItemGroup();

        encoding.addItem(new ButtonCommand(LocalizedStrings.get("Encoding")));

        encodingChoice.setWidthMode(20);

        // The host receives the index, so this order fixes the meaning: 0 GB2312, 1 UTF-8, 2
        // UNICODE. The first entry is preselected.
        encodingChoice.addItem("GB2312");
        encodingChoice.addItem("UTF-8");
        encodingChoice.addItem("UNICODE");

        encodingChoice.select(0);

        encoding.addItem(encodingChoice);

        encoding.addItem(new RuleItem());

        addItem(encoding);

        // Limited to half the screen height, laid out, then aligned to the bottom edge.
        limitHeight(AppCore.canvas.getLogicalHeight() / 2);

        layout();

        setY(AppCore.canvas.getLogicalHeight() - getHeight());

        setCommand(new MenuCommand(LocalizedStrings.get("New"), Command.OK, 1));
        setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));

    }

    /**
     * 处理所有相关事件
     */
    public final void onCommand(MenuCommand menuCommand, ActionSource source) {
        String label = menuCommand.getLabel();
        if (label.equals(LocalizedStrings.get("Close"))) {

            AppCore.canvas.popPopup();

        } else if (label.equals(LocalizedStrings.get("New"))) {

            // The popup is closed before the host handles the request.
            AppCore.canvas.popPopup();

            host.onCommand(this, new MenuCommand(LocalizedStrings.get("New"), Command.OK, 1), new Object[]{
                        nameInput.getText(),
                        new Boolean(asFolder.isChecked()),
                        new Integer(encodingChoice.getSelectedIndex())
                    });

        }

    }

}
