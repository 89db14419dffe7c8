/*
 * Lets the user edit values from AppConfig as a list of SettingItem rows built from the current
 * configuration. Nothing is written while editing. Return copies each row's text or value back
 * into AppConfig, converting and clamping numbers, then saves on a SettingsSaveThread and closes
 * the popup. Reset calls restoreState.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * System settings screen with configurable options
 */
public final class SettingsScreen extends BaseScreen {
    private SettingItem timeDiffItem;
    private SettingItem showHistoryItem;
    private SettingItem autoExitItem;
    private SettingItem showHiddenItem;
    private SettingItem animateItem;
    private SettingItem wapItem;
    private SettingItem languageItem;
    private SettingItem passwordItem;
    private SettingItem autoOpenItem;
    /**
     * Rows of display name and resource file name; the language row shows the name, and Return
     * maps the chosen name back to its file.
     */
    private String[][] languageCodes;

    public SettingsScreen() {
        setTitle(LocalizedStrings.get("System Setup"));

        // Language options
        languageCodes = new String[][]{
                {LocalizedStrings.get("Chinese"), "zh.rc"}, {LocalizedStrings.get("Chinese_TW"), "tw.rc"},
                {LocalizedStrings.get("English"), "en.rc"}, {LocalizedStrings.get("Russian"), "ru.rc"},
                {LocalizedStrings.get("Spanish"), "sp.rc"}
        };
        // If AppConfig.language matches no row, the row at index 0 is shown.
        int currentLanguageIndex = 0;
        for (int i = 0; i < languageCodes.length; i++) {
            if (AppConfig.language.equals(languageCodes[i][1])) {
                currentLanguageIndex = i;
                break;
            }
        }

        languageItem = new SettingItem(
                this, null,
                LocalizedStrings.get("Language"), languageCodes[currentLanguageIndex][0],
                LocalizedStrings.get("please reboot anyview!"),
                (byte) 4, languageCodes);
        addItem(languageItem);

        passwordItem = new SettingItem(
                this, null,
                LocalizedStrings.get("Access Password"), AppConfig.accessPassword,
                null,
                (byte) 7, new Integer(65536));
        addItem(passwordItem);

        timeDiffItem = new SettingItem(
                this, null,
                LocalizedStrings.get("Time Difference"), String.valueOf(AppConfig.timezone),
                null,
                (byte) 2, new Integer(2));
        addItem(timeDiffItem);

        showHistoryItem = new SettingItem(
                this, null,
                LocalizedStrings.get("Show History"), String.valueOf(AppConfig.showHistoryCount),
                LocalizedStrings.get("display on startpage, 0 menas none"),
                (byte) 2, new Integer(2));
        addItem(showHistoryItem);

        autoOpenItem = new SettingItem(
                this, null,
                LocalizedStrings.get("Auto Open Last Reader"), null, null,
                (byte) 3, new Boolean(AppConfig.openLastFile));
        addItem(autoOpenItem);

        autoExitItem = new SettingItem(
                this, null,
                LocalizedStrings.get("Auto Exit"), String.valueOf(AppConfig.shutDownTime / 60000L),
                LocalizedStrings.get("exit anyview when no action, 0 ignore"),
                (byte) 2, new Integer(2));
        addItem(autoExitItem);

        showHiddenItem = new SettingItem(
                this, null,
                LocalizedStrings.get("Show Hidden File"), null, null,
                (byte) 3, new Boolean(AppConfig.showHiddenFile));
        addItem(showHiddenItem);

        animateItem = new SettingItem(
                this, null,
                LocalizedStrings.get("Animate"), null, null,
                (byte) 3, new Boolean(AppConfig.enableAnimate));
        addItem(animateItem);

        wapItem = new SettingItem(
                this, null,
                LocalizedStrings.get("Use wap connection"), null, null,
                (byte) 3, new Boolean(AppConfig.enableNetwork));
        addItem(wapItem);

        setCommand(new MenuCommand(LocalizedStrings.get("Reset"), Command.OK, 1));
        setCommand(new MenuCommand(LocalizedStrings.get("Return"), Command.EXIT, 1));
    }

    public final void onCommand(MenuCommand cmd, ActionSource src) {
        String label = cmd.getLabel();

        if (label.equals(LocalizedStrings.get("Return"))) {
            // Save and apply settings
            AppConfig.accessPassword = passwordItem.text;

            // A text matching no language name leaves AppConfig.language unchanged.
            for (int i = 0; i < languageCodes.length; i++) {
                if (languageItem.text.equals(languageCodes[i][0])) {
                    AppConfig.language = languageCodes[i][1];
                    break;
                }
            }

            try {
                AppConfig.timezone = (byte) Integer.parseInt(timeDiffItem.text);
            } catch (Exception e) {
                // keep the previous value
            }

            // A negative count clamps to 0 and unparsable text resets it to 3, unlike the timezone
            // above, which keeps its old value.
            try {
                int history = Integer.parseInt(showHistoryItem.text);
                AppConfig.showHistoryCount = (byte) ((history < 0) ? 0 : history);
            } catch (Exception e) {
                AppConfig.showHistoryCount = 3;
            }

            // Converts minutes back to milliseconds, so 5 becomes 300000. A negative entry becomes
            // 0, and unparsable text also sets 0.
            try {
                int exitTime = Integer.parseInt(autoExitItem.text);
                AppConfig.shutDownTime = ((exitTime < 0) ? 0 : exitTime) * 60000;
            } catch (Exception e) {
                AppConfig.shutDownTime = 0L;
            }

            // Toggle rows are read from value rather than text, as the Boolean objects their
            // constructors were given.
            AppConfig.openLastFile = ((Boolean) autoOpenItem.value).booleanValue();
            AppConfig.showHiddenFile = ((Boolean) showHiddenItem.value).booleanValue();
            AppConfig.enableAnimate = ((Boolean) animateItem.value).booleanValue();
            AppConfig.enableNetwork = ((Boolean) wapItem.value).booleanValue();

            // AppConfig already holds the new values, so the thread writes them while the popup
            // closes at once.
            new SettingsSaveThread(this).start();
            AppCore.canvas.popPopup();

        } else if (label.equals(LocalizedStrings.get("Reset"))) {
            // Reset leaves AppConfig untouched here and only calls restoreState.
            restoreState();
        }
    }
}
