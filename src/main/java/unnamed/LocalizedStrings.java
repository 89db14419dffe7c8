package unnamed;

/**
 * The user-interface strings of the chosen language. The table "/" + AppConfig.language is read
 * on first use, so AppConfig.load must run before; a language change takes effect on restart.
 * A key missing from the table stands for itself, so English needs no table.
 */
public final class LocalizedStrings {
    private static StringResources table = null;

    private LocalizedStrings() {
    }

    /**
     * Synchronized so that threads racing on first use build only one table.
     */
    private static synchronized StringResources getTable() {
        if (table == null) {
            table = new StringResources("/" + AppConfig.language);
        }
        return table;
    }

    public static String get(String key) {
        return getTable().get(key);
    }

    /**
     * The text of key with %1, %2, ... replaced by args[0], args[1], ...
     */
    public static String format(String key, String[] args) {
        // Placeholders are replaced in turn, so a %2 inside the text put in for %1 is itself
        // replaced later.
        String text = get(key);
        // A null args returns the text unchanged.
        for (int i = 1; args != null && i <= args.length; i++) {
            text = StringUtils.replace(text, "%" + i, args[i - 1]);
        }
        return text;
    }
}
