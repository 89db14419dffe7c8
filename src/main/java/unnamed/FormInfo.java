package unnamed;

import java.util.Vector;

/** 表单/请求信息 */
public final class FormInfo {
    public String name = null;
    public String method = "GET";
    public String url = "";
    public String body = "";
    public String[][] headers = null;
    public Vector cookies = null;

    private byte headerCount = 0;

    /** 添加 header，最多 40 个 */
    public final void addHeader(String key, String value) {
        if (headers == null) {
            // The header table is created on first use with a fixed 40 slots, each holding a key
            // and a value.
            headers = new String[40][2];
        }

        // After the 40th header, further headers are silently dropped.
        if (headerCount > 39) {
            return;
        }

        // A null key is ignored and uses no slot.
        if (key != null) {
            headers[headerCount][0] = key;
            headers[headerCount][1] = value;
            headerCount++;
        }
    }

    /** 添加 header */
    public final void addHeader(String keyValue) {
        addHeader(keyValue, null);
    }

    /** 获取 header */
    public final String getHeader(String key) {
        if (key == null || "".equals(key) || headers == null) {
            return null;
        }

        // Unused slots have a null key and never match. With duplicate keys the first one added
        // wins.
        for (int i = 0; i < headers.length; i++) {
            if (key.equals(headers[i][0])) {
                return headers[i][1];
            }
        }

        return null;
    }
}
