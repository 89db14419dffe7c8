/*
 * Declares the file access LocalFile provides: a read cursor moved by readBytes, skip and seek,
 * size and existence queries, filtered directory listing, creation and an output stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public interface FileApi
{

    OutputStream openOutputStream();
    
    byte[] readBytes(int length);

    void skip(int len);

    void seek(int position);

    long getSize();

    boolean exists();

    boolean isDirectory();

    void close();

    Enumeration list(String[] suffixes, byte type, boolean includeHidden);

    boolean create();

    int getPosition();

    DataInputStream getInputStream();

    long getAvailableSize();
    
    String getPath();
}
