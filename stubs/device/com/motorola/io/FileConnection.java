/*
 * Compile-only stand-in for Motorola's com.motorola.io.FileConnection (file access on Motorola
 * phones without JSR-75). Only the members FileHandle calls. Never on the run classpath:
 * FileAccessor probes for this class to pick its file back-end.
 */
package com.motorola.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {
    boolean exists();

    boolean isHidden();

    long fileSize();

    long availableSize();

    String[] list() throws IOException;

    boolean create();

    boolean mkdir();

    void delete() throws IOException;

    void rename(String newUrl) throws IOException;

    InputStream openInputStream() throws IOException;

    DataInputStream openDataInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    String getPath();

    String getURL();
}
