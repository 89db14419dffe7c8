package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class LocalFile implements FileApi
{

    /**
     * input is opened only for an existing non-directory file; position counts the bytes consumed
     * through readBytes and skip, not bytes read straight from the stream.
     */
    private FileConnection connection;
    private DataInputStream input;
    private String path;
    private int position;
    private String url;
    /**
     * Stays -1 unless an existing file was opened, so readBytes finds no length to read.
     */
    private long size;
    /**
     * Set once open succeeds, so a second open call does nothing.
     */
    private boolean opened;

    /**
     * Opens the connection at once, read-write or read-only; a failure is logged and not thrown.
     */
    public LocalFile(String filePath, boolean readWrite)
    {
        path = null;
        position = 0;
        url = "";
        size = -1L;
        opened = false;
        path = filePath;
        position = 0;
        opened = false;
        if(readWrite)
            open(Connector.READ_WRITE);
        else
            open(Connector.READ);
    }

    public LocalFile(String filePath)
    {
        this(filePath, false);
    }

    private void open(int mode)
    {
        if(opened)
            return;
        try
        {
            long start = System.currentTimeMillis();
            // url has to be set before isDirectory is called below, because that method tests url.
            url = (new StringBuffer()).append("file:///").append(path).toString();
            connection = (FileConnection)Connector.open(url, mode);
            if(connection.exists() && !isDirectory())
            {
                input = connection.openDataInputStream();
                size = connection.fileSize();
            }
            opened = true;
            // Opens that take longer than 100 ms are counted in the shared counter
            // FileAccessor.slowOpenCount.
            if(System.currentTimeMillis() - start > 100L)
                FileAccessor.slowOpenCount++;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("Open connection  to '").append(path).append("' failed: ").append(exception.getMessage()).toString());
            exception.printStackTrace();
        }
    }
    
    /**
     * Any exception, including one from a missing connection, yields null.
     */
    public final OutputStream openOutputStream() {
        try {
            return this.connection.openOutputStream();
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Reads up to length bytes from the current position and advances position by the bytes read;
     * it returns null for directories, at the end of the file, when allocation fails or when an
     * IOException occurs before the last part.
     */
    public final byte[] readBytes(int length)
    {
        if(isDirectory())
            return null;
        // Clamps the read to what is left: with size 100 and position 90, a request for 20 reads
        // 10.
        if(position + length > (int)size)
            length = (int)(size - position);
        if(length <= 0)
            return null;
        byte bytes[];
        try
        {
            bytes = new byte[length];
        }
        catch(OutOfMemoryError e)
        {
            return null;
        }
        // Example: a 40000-byte read is done as two 16384-byte chunks and then a 7232-byte
        // remainder.
        if(16384 > length)
            try
            {
                input.readFully(bytes);
                position += length;
            }
            catch(IOException e)
            {
                return null;
            }
        else
        {
            int offset = 0;
            int chunks = length / 16384;
            for(int k = 0; k < chunks; k++)
            {
                byte chunk[] = new byte[16384];
                try
                {
                    input.readFully(chunk);
                    System.arraycopy(chunk, 0, bytes, offset, 16384);
                    offset += 16384;
                    position += 16384;
                }
                catch(IOException e)
                {
                    return null;
                }
            }

            int restLength = length - offset;
            byte rest[] = new byte[restLength];
            try
            {
                input.readFully(rest);
                System.arraycopy(rest, 0, bytes, offset, restLength);
                position += restLength;
            }
            catch(IOException e) { }
        }
        AppConfig.runGcIfEnabled();
        return bytes;
    }

    /**
     * Moves the cursor by count bytes. position is updated first, then the stream catches up by
     * reading and discarding bytes.
     */
    public final void skip(int count)
    {
        if(isDirectory())
            return;
        position += count;
        // A DataInputStream cannot go backwards, so the stream is reopened and read forward to the
        // new position: from 500, skip(-200) reopens it and discards 300 bytes.
        if(count < 0)
            try
            {
                input.close();
                input = connection.openDataInputStream();
                discardBytes(position);
            }
            catch(Exception e)
            {
                return;
            }
        else
            discardBytes(count);
    }

    /**
     * Reads and drops count bytes in 16384-byte chunks, ignoring read errors; a count of zero or
     * less does nothing.
     */
    private void discardBytes(int count)
    {
        if(count <= 0)
            return;
        if(16384 > count)
        {
            byte bytes[] = new byte[count];
            try
            {
                input.readFully(bytes);
            }
            catch(IOException e) { }
        } else
        {
            int chunks = count / 16384;
            for(int k = 0; k < chunks; k++)
            {
                byte chunk[] = new byte[16384];
                try
                {
                    input.readFully(chunk);
                }
                catch(IOException e) { }
            }

            int restLength = count - chunks * 16384;
            byte rest[] = new byte[restLength];
            try
            {
                input.readFully(rest);
            }
            catch(IOException e) { }
        }
        AppConfig.runGcIfEnabled();
    }

    /**
     * Turns an absolute offset into a relative skip; offsets outside 0 to size - 1 are ignored.
     * From position 300, seek(100) calls skip(-200).
     */
    public final void seek(int pos)
    {
        if(pos < 0 || pos > size - 1L)
        {
            return;
        } else
        {
            skip(pos - position);
            return;
        }
    }

    public final long getSize()
    {
        return size;
    }

    public final boolean exists()
    {
        boolean exists = false;
        if(connection != null)
            exists = connection.exists();
        return exists;
    }

    /**
     * Decided by the url alone, meaning a path given with a trailing "/".
     */
    public final boolean isDirectory()
    {
        return url.endsWith("/");
    }

    /**
     * Closes the stream, then the connection, and clears both references.
     */
    public final void close()
    {
        try
        {
            if(!isDirectory() && input != null)
                input.close();
            opened = false;
            connection.close();
            input = null;
            connection = null;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("Close connection failed: ").append(exception.getMessage()).toString());
            exception.printStackTrace();
        }
    }

    /**
     * Returns matching names with directories first, then files, each in listing order; it returns
     * null without a connection or on an IOException.
     */
    public final Enumeration list(String suffixes[], byte type, boolean includeHidden)
    {
        Enumeration result = null;
        if(connection == null)
            return result;
        try
        {
            Enumeration names = connection.list("*", includeHidden);
            Vector dirs = new Vector();
            Vector files = new Vector();
            while(names.hasMoreElements())
            {
                String name = (String)names.nextElement();
                // Type 1 keeps directories and matching files, type 2 only names ending in "/",
                // type 3 only names that pass FileAccessor.matchesSuffix (all names when suffixes
                // is null); any other type keeps nothing.
                if((type == 1 || type == 2) && name.endsWith("/"))
                    dirs.addElement(name);
                else
                if((type == 1 || type == 3) && (suffixes == null || FileAccessor.matchesSuffix(suffixes, name)))
                    files.addElement(name);
            }

            // Appends the files after the directories so the one enumeration returns both groups
            // in order.
            names = files.elements();
            for(; names.hasMoreElements(); dirs.addElement(names.nextElement())) { }
            result = dirs.elements();
        }
        catch(IOException e)
        {
            return result;
        }
        return result;
    }

    /**
     * Same filtering and ordering as list, but on a separate read-only connection to dirPath; any
     * exception gives null.
     */
    public static Enumeration listDirectory(String dirPath, String suffixes[], byte type, boolean includeHidden)
    {
        try
        {
            long start = System.currentTimeMillis();
            FileConnection fileconnection = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(dirPath).toString(), Connector.READ);
            if(System.currentTimeMillis() - start > 100L)
                FileAccessor.slowOpenCount++;
            Enumeration enumeration = fileconnection.list("*", includeHidden);
            fileconnection.close();
            Vector dirs = new Vector();
            Vector files = new Vector();
            while(enumeration.hasMoreElements())
            {
                String name = (String)enumeration.nextElement();
                if((type == 1 || type == 2) && name.endsWith("/"))
                    dirs.addElement(name);
                else
                if((type == 1 || type == 3) && (suffixes == null || FileAccessor.matchesSuffix(suffixes, name)))
                    files.addElement(name);
            }

            enumeration = files.elements();
            for(; enumeration.hasMoreElements(); dirs.addElement(enumeration.nextElement())) { }
            return dirs.elements();
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Reports failure only when create throws; with no connection nothing is attempted and true is
     * returned.
     */
    public final boolean create()
    {
        boolean success = true;
        if(connection != null)
            try
            {
                connection.create();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                success = false;
            }
        return success;
    }

    /**
     * Creates the directory only if it is missing, so an existing directory still gives true; any
     * Throwable gives false.
     */
    public static boolean createDirectory(String dirPath)
    {
        boolean success = true;
        try
        {
            FileConnection fileconnection = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(dirPath).toString(), Connector.READ_WRITE);
            if(!fileconnection.exists())
                fileconnection.mkdir();
            fileconnection.close();
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
            success = false;
        }
        return success;
    }

    public static boolean rename(String filePath, String newPath)
    {
        boolean success = true;
        try
        {
            String fileUrl = (new StringBuffer()).append("file:///").append(filePath).toString();
            // FileConnection.rename takes a bare name, so only the part after the last "/" is
            // used: "a/b/c.txt" becomes "c.txt" in the file's own directory.
            String newName = newPath.substring(newPath.lastIndexOf('/') + 1);
            FileConnection fileconnection = (FileConnection)Connector.open(fileUrl, Connector.READ_WRITE);
            fileconnection.rename(newName);
            fileconnection.close();
        }
        catch(IOException e)
        {
            success = false;
        }
        return success;
    }

    /**
     * Leaves an existing file untouched and still returns true; only an IOException gives false.
     */
    public static boolean createFile(String filePath)
    {
        boolean success = true;
        try
        {
            FileConnection fileconnection = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(filePath).toString(), Connector.READ_WRITE);
            if(!fileconnection.exists())
                fileconnection.create();
            fileconnection.close();
        }
        catch(IOException e)
        {
            success = false;
        }
        return success;
    }

    /**
     * Opens with Connector's default read-write mode and deletes; an IOException gives false.
     */
    public static boolean deleteFile(String filePath)
    {
        boolean success;
        try
        {
            FileConnection fileconnection = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(filePath).toString());
            fileconnection.delete();
            fileconnection.close();
            success = true;
        }
        catch(IOException e)
        {
            success = false;
        }
        return success;
    }

    /**
     * Creates the file if needed and writes bytes; the connection is closed in finally whether or
     * not the write succeeded.
     */
    public static boolean writeFile(String filePath, byte bytes[])
    {
        FileConnection fileconnection = null;
        boolean success = true;
        try
        {
            fileconnection = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(filePath).toString(), Connector.READ_WRITE);
            if(!fileconnection.exists())
                fileconnection.create();
            // The stream opens at the current file size, so bytes are appended after any existing
            // content.
            OutputStream outputstream = fileconnection.openOutputStream(fileconnection.fileSize());
            outputstream.write(bytes);
            outputstream.flush();
            outputstream.close();
        }
        catch(IOException ioexception)
        {
            success = false;
            ioexception.printStackTrace();
        }
        finally
        {
            try
            {
                if(fileconnection != null)
                    fileconnection.close();
            }
            catch(IOException closeException)
            {
                closeException.printStackTrace();
            }
        }
        return success;
    }

    /**
     * The tracked cursor, not a value queried from the stream.
     */
    public final int getPosition()
    {
        return position;
    }

    /**
     * Reading from this stream directly does not update position, so later readBytes, skip or seek
     * calls work from a stale offset.
     */
    public final DataInputStream getInputStream()
    {
        return input;
    }

    /**
     * Free space reported by the connection, or -1 when there is none.
     */
    public final long getAvailableSize()
    {
        if(connection != null)
            return connection.availableSize();
        else
            return -1L;
    }

    public final String getPath()
    {
        return path;
    }
}
