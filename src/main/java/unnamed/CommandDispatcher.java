package unnamed;

/**
 * Runs a "script://name" value found on a browser page. Stand-in: no page in the tree defines a
 * script, so the vocabulary here is small. A form field (input, postfield, onevent) whose value is
 * script://aid, version, from, platform, ua, keymap or language gets that value of this client
 * as its text, so pages can send it with the form; any other script, and any script on the page
 * or its menu, is ignored.
 */
public final class CommandDispatcher {

    private CommandDispatcher() {
    }

    public static void dispatch(ActionSource source, String scriptUrl) {
        if (source == null || scriptUrl == null || !scriptUrl.toLowerCase().startsWith("script://")) {
            return;
        }
        String name = scriptUrl.substring("script://".length()).trim().toLowerCase();
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        String value = null;
        if (name.equals("aid")) {
            value = AppConfig.anyviewId;
        } else if (name.equals("version")) {
            value = AppConfig.appVersion;
        } else if (name.equals("from")) {
            // The config version is given as decimal text.
            value = String.valueOf(AppConfig.configVersion);
        } else if (name.equals("platform")) {
            value = DeviceInfo.platform;
        } else if (name.equals("ua")) {
            value = DeviceInfo.userAgent;
        } else if (name.equals("keymap")) {
            value = DeviceInfo.keyMap;
        } else if (name.equals("language")) {
            value = AppConfig.language;
        }
        if (value != null && !(source instanceof AppCore)) {
            source.setText(value);
        }
    }
}
