package unnamed;

/**
 * One bookmark of a book: the text range it marks and the text shown for it.
 */
public final class BookmarkEntry {
    /**
     * start and end are stored as given, and no order between them is checked.
     */
    public int start;
    public int end;
    public String text;

    public BookmarkEntry(int start, int end, String text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }
}
