/*
 * Reads the fields of a fixed-layout header from raw bytes. Two-byte values are read high byte
 * first, at offsets 32 and 76. The four-character type and creator codes are read one byte per
 * char. The name bytes are copied and passed to DotFontRenderer.decodeText.
 */
package unnamed;

final class FileHeader {
  // 偏移32-33的两字节值
  int    attributes;
  // 偏移60-63的四字符标识
  String type;
  // 偏移64-67的四字符标识
  String creator;
  // 偏移76-77的两字节值
  int    recordCount;

  private FileHeader() {
  }

  public FileHeader(byte[] data) {
    // 复制以0结尾的名称字节（最多32字节）并解码
    int length;
    // The count includes the terminating zero: for "AB" followed by 0, length ends at 3. The loop
    // also stops once length reaches 32.
    for (length = 0; data[length++] != 0 && length < 32; ) {
    }
    byte[] name = new byte[length];
    System.arraycopy(data, 0, name, 0, length);
    DotFontRenderer.decodeText(name);

    attributes = ((data[32] & 0xFF) << 8) | (data[33] & 0xFF);
    type = "" + (char) data[60] + (char) data[61] + (char) data[62] +
        (char) data[63];
    creator = "" + (char) data[64] + (char) data[65] + (char) data[66] +
        (char) data[67];
    recordCount = ((data[76] & 0xFF) << 8) | (data[77] & 0xFF);
  } // End FileHeader()

} // End class FileHeader
