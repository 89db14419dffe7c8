package unnamed;

/**
 * pdb文件的压缩信息
 */
final class PageInfo {

    /**
     * 第一条记录的偏移量
     */
    int offset;
    /**
     * 压缩方式，2表示压缩
     */
    short compression;

    /**
     * 每条记录解压后的大小
     */
    short recordSize;
}
