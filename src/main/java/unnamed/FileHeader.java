package unnamed;

/**
 * Fields read from fixed offsets of a header of at least 78 bytes; multi-byte values are
 * big-endian.
 */
final class FileHeader {
  // 偏移32-33的两字节值
  int    headerType;
  // 偏移60-63的四字符标识
  String codecId;
  // 偏移64-67的四字符标识
  String brandId;
  // 偏移76-77的两字节值
  int    trackCount;

  private FileHeader() {
  }

  public FileHeader(byte[] data) {
    // 复制以0结尾的名称字节（最多32字节）并解码
    int cpos;
    // Stops after the 0 byte or once 32 bytes are read, so the copy keeps the terminator if one is
    // found.
    for (cpos = 0; data[cpos++] != 0 && cpos < 32; ) {
    }
    byte[] currentcpa = new byte[cpos];
    System.arraycopy(data, 0, currentcpa, 0, cpos);
    DotFontRenderer.decodeText(currentcpa);

    headerType = ((data[32] & 0xFF) << 8) | (data[33] & 0xFF);
    // Each byte is widened to char on its own, so only ASCII identifiers come out intact.
    codecId = "" + (char) data[60] + (char) data[61] + (char) data[62] +
        (char) data[63];
    brandId = "" + (char) data[64] + (char) data[65] + (char) data[66] +
        (char) data[67];
    trackCount = ((data[76] & 0xFF) << 8) | (data[77] & 0xFF);
  } // End FileHeader()

} // End class FileHeader
