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
     * Leaves bounds unchanged, so no layout space is reserved for a link item. A "#name" anchor
     * stores, under name, the scroll offset that brings its row to the top of the view.
     */
    public final void computeBounds(int[] bounds, int maxWidth) {
        setOffsetY(bounds[1]);
        AppCore root = getRoot();
        if (root != null && label != null && label.startsWith("#")) {
            root.putAttribute(label.substring(1), getY() - root.getY() - root.getTitleBarHeight());
        }
    }
}
