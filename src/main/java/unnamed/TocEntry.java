package unnamed;

/**
 * One entry of an archive's table of contents, as TocReader lists it.
 */
public final class TocEntry {

    private final ArchiveEntry info;

    TocEntry(ArchiveEntry info) {
        this.info = info;
    }

    /** The entry's name inside the archive; folders end with '/'. */
    public final String getName() {
        return info.name;
    }
}
