package unnamed;

import java.util.Vector;

/** 表单/请求信息 */
public final class FormInfo {
    public String name = null;
    public String method = "GET";
    public String url = "";
    public String body = "";
    public String[][] fields = null;
    public Vector submitItems = null;

    private byte fieldCount = 0;

    /** 添加字段，最多 40 个 */
    public final void addField(String key, String value) {
        if (fields == null) {
            // The field table is created on first use with a fixed 40 slots, each holding a key
            // and a value.
            fields = new String[40][2];
        }

        // After the 40th field, further fields are silently dropped.
        if (fieldCount > 39) {
            return;
        }

        // A null key is ignored and uses no slot.
        if (key != null) {
            fields[fieldCount][0] = key;
            fields[fieldCount][1] = value;
            fieldCount++;
        }
    }

    /** 添加字段 */
    public final void addField(String key) {
        addField(key, null);
    }

    /** 获取字段值 */
    public final String getFieldValue(String key) {
        if (key == null || "".equals(key) || fields == null) {
            return null;
        }

        // Unused slots have a null key and never match. With duplicate keys the first one added
        // wins.
        for (int i = 0; i < fields.length; i++) {
            if (key.equals(fields[i][0])) {
                return fields[i][1];
            }
        }

        return null;
    }
}
