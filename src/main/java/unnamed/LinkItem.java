package unnamed;

/**
 * 链接项。
 */
public final class LinkItem extends ListEntry {
    /**
     * 新建链接项。
     */
    public LinkItem(String text) {
        setLabel(text);
    }

    /**
     * Leaves bounds unchanged, so no layout space is reserved for a link item.
     */
    public final void computeBounds(int[] bounds, int maxWidth) {
        return;
    }
}
