/*
 * Setup menu with three rows that each open their own setup screen as a popup; Close pops the
 * menu. Any command other than Close and OK is remembered in pendingCommand. It then opens a color
 * picker that is given this menu, and the picker's replies arrive through the three-argument
 * onCommand.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class SetupMenu extends BaseScreen
{
    /**
     * Set when a command opens the color picker, and read when the picker replies.
     */
    private Command pendingCommand = null;

    public SetupMenu()
    {
        setTitle(LocalizedStrings.get("Setup"));

        // All three rows use the same type code and differ only in title and hint; onItemAction
        // tells them apart by reference.
        readerSetup = new SettingItem(this, null, LocalizedStrings.get("Reader Setup"), null, LocalizedStrings.get("such as font, color etc."),
                (byte) 9, null);

        systemSetup = new SettingItem(this, null, LocalizedStrings.get("System Setup"), null, LocalizedStrings.get("such as language, animate etc."),
                (byte) 9, null);

        advancedSetup = new SettingItem(this, null, LocalizedStrings.get("Advanced Setup"), null, LocalizedStrings.get("more options..."),
                (byte) 9, null);

        addItem(readerSetup);
        addItem(systemSetup);
        addItem(advancedSetup);

        setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
    }

    /**
     * A selected, selectable row gets a filled highlight. Every other row gets a separator on its
     * bottom edge. Rows start below the title bar and are shifted up by scrollY.
     */
    protected final void paintItem(Graphics g, ListItem item, int index)
    {
        if ((selectedIndex == index) && getItem(index).selectable)
        {
            g.setColor(ConfigLoader.selectionColor);
            g.fillRect(0, getTitleBarHeight() + item.offset - scrollY, getWidth(), item.height);
        }
        else
        {
            // The stroke style is saved and restored, so forcing SOLID for the separator does not
            // change later drawing on g.
            int strokeStyle = g.getStrokeStyle();
            g.setStrokeStyle(Graphics.SOLID);
            g.setColor(ConfigLoader.separatorColor);
            g.drawLine(0, getTitleBarHeight() + item.offset + item.height - scrollY, getWidth(), getTitleBarHeight() + item.offset + item.height - scrollY);
            g.setStrokeStyle(strokeStyle);
        }
    }

    public final void onItemAction(ListItem item)
    {
        // Items are matched by reference to the constructor's fields; any other item does nothing.
        if (item == systemSetup)
        {
            AppCore.canvas.openPopup(new SettingsScreen());
        }
        else if (item == readerSetup)
        {
            AppCore.canvas.openPopup(new ReaderSetupScreen());
        }
        else if (item == advancedSetup)
        {
            AppCore.canvas.openPopup(new AdvancedSetupScreen());
        }
    }

    public final void onCommand(ActionSource source, MenuCommand command, Object[] args)
    {
        // Only replies from a ColorPicker are handled, and one labelled Exit returns at once.
        if (source instanceof ColorPicker)
        {
            final String label = command.getLabel();
            if (label.equals(LocalizedStrings.get("Exit")))
                return;

            if (pendingCommand != null)
            {
                String setting = pendingCommand.getLabel();
            }
        }
    }

    public final void onCommand(MenuCommand command, ActionSource source)
    {
        final String label = command.getLabel();

        // Labels are compared with localized strings, so they match in whatever language is
        // active. OK does nothing.
        if (label.equals(LocalizedStrings.get("Close")))
        {
            AppCore.canvas.popPopup();
        }
        else if (label.equals(LocalizedStrings.get("OK")))
        {
        }
        else
        {
            pendingCommand = command;
            AppCore.canvas.openPopup(new ColorPicker(this, true, false));
        }
    }

    private SettingItem readerSetup;
    private SettingItem systemSetup;
    private SettingItem advancedSetup;
}
