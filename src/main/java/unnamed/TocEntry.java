package unnamed;

/**
 * One entry of an archive's table of contents, as TocReader lists it.
 */
public final class TocEntry {

    private final SessionInfo info;

    TocEntry(SessionInfo info) {
        this.info = info;
    }

    /** The entry's name inside the archive; folders end with '/'. */
    public final String getName() {
        return info.text;
    }
}
