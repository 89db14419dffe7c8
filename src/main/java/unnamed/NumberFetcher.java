package unnamed;

/**
 * Stand-in for the phone-number fetch of the user statistics (FeedbackPage), not the program's own
 * logic. A MIDlet has no API that gives the phone's own number, and where the program asked for it
 * is not known, so no number is fetched and nothing is contacted: the id the program already has
 * is returned (AppConfig.anyviewId, made from the clock when the settings are first created), or a
 * new one made the same way when it is empty.
 */
final class NumberFetcher {

    /**
     * Nothing is contacted here, and this body throws nothing even though Exception is declared.
     */
    static String fetchPhoneNumber() throws Exception {
        if (AppConfig.anyviewId == null || "".equals(AppConfig.anyviewId)) {
            // A missing or empty id gives the current clock in milliseconds as text; it is not
            // stored back into AppConfig.anyviewId.
            return "" + System.currentTimeMillis();
        }
        return AppConfig.anyviewId;
    }
}
