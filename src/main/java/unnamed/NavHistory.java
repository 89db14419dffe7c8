/*
 * Keeps one shared back/forward list of up to 20 pages, each slot holding a URL, its data bytes
 * and a wmlc flag. index marks the current page and count the number of valid slots. push drops
 * any forward pages, and the getters return null or false for indexes outside 0 to count - 1.
 */
package unnamed;

/**
 * 历史纪录管理器。
 *
 */
public final class NavHistory {
    private String[] urls = new String[20];
    private byte[][] dataItems = new byte[20][];
    private boolean[] wmlcFlags = new boolean[20];
    private int index = -1;
    private int count = 0;

    private static NavHistory instance = null;

    public static final NavHistory getInstance() {
        if (instance == null) {
            instance = new NavHistory();
        }

        return instance;
    }

    /**
     * 重置历史纪录，第一条之后的纪录都被清除。
     */
    public final void reset(boolean all) {
        // Slots 1 to 19 are always cleared and slot 0 is kept. With all, a non-empty history ends
        // with index -1 and count 0; otherwise it keeps the first page with index 0 and count 1. A
        // history still at index -1 and count 0 stays as it is.
        int i = all ? 0 : 1;

        for (int j = 1; j < 20; j++) {
            urls[j] = null;
            dataItems[j] = null;
            wmlcFlags[j] = false;
        }

        index = index >= 0 ? i - 1 : index;
        count = count > 0 ? i : count;
    }

    /**
     * 在历史纪录尾部添加历史纪录。
     */
    public final void push(String url, byte[] data, boolean wmlc) {
        // With the last slot in use, slots 2 to 19 shift down by one, so slot 0 stays, slot 1 is
        // dropped and shifted data arrays are copied. Example: at index 19 the shift leaves index
        // 18, and the new page lands in slot 19 with count 20.
        if (index >= 20 - 1) {
            // 移动所有数据
            for (int i = 2; i < 20; i++) {
                int j = i - 1;

                urls[j] = urls[i];

                byte[] dat = dataItems[i];

                if (dat == null) {
                    dataItems[j] = null;
                } else {
                    dataItems[j] = new byte[dat.length];
                    System.arraycopy(dat, 0, dataItems[j], 0, dat.length);
                }

                wmlcFlags[j] = wmlcFlags[i];
            }

            index--;
            count--;
        }

        index++;
        // Entries after the current one (left by going back) are dropped.
        count = index + 1;
        urls[index] = url;
        dataItems[index] = data;
        wmlcFlags[index] = wmlc;
    }

    /**
     * 检查是否可以向后导航。
     */
    public final boolean canGoBack() {
        if (count <= 0 || index <= 0) {
            return false;
        }

        return true;
    }

    /**
     * 检查是否可以向前导航。
     */
    public final boolean canGoForward() {
        // Forward is possible only when the current page is not the last valid one.
        if (count <= 1 || index < 0 || index >= count - 1) {
            return false;
        }

        return true;
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int idx) {
        if (idx < 0 || idx >= count) {
            return;
        }

        this.index = idx;
    }

    public final String getUrl(int idx) {
        // 超出界限
        if (idx < 0 || idx >= count) {
            return null;
        }

        return urls[idx];
    }

    public final byte[] getData(int idx) {
        // 超出界限
        if (idx < 0 || idx >= count) {
            return null;
        }

        return dataItems[idx];
    }

    public final boolean isWmlc(int idx) {
        // 超出界限
        if (idx < 0 || idx >= count) {
            return false;
        }

        return wmlcFlags[idx];
    }
}
