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

    private FileConnection connection;
    private DataInputStream input;
    private String path;
    private int position;
    private String url;
    private long size;
    private boolean opened;

    public LocalFile(String s, boolean flag)
    {
        path = null;
        position = 0;
        url = "";
        size = -1L;
        opened = false;
        path = s;
        position = 0;
        opened = false;
        if(flag)
            open(3);
        else
            open(1);
    }

    public LocalFile(String s)
    {
        this(s, false);
    }

    private void open(int i)
    {
        if(opened)
            return;
        try
        {
            long l = System.currentTimeMillis();
            url = (new StringBuffer()).append("file:///").append(path).toString();
            connection = (FileConnection)Connector.open(url, i);
            if(connection.exists() && !isDirectory())
            {
                input = connection.openDataInputStream();
                size = connection.fileSize();
            }
            opened = true;
            if(System.currentTimeMillis() - l > 100L)
                FileAccessor.slowOpenCount++;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("Open connection  to '").append(path).append("' failed: ").append(exception.getMessage()).toString());
            exception.printStackTrace();
        }
    }
    
    public final OutputStream openOutputStream() {
        try {
            return this.connection.openOutputStream();
        } catch (Exception e) {
            return null;
        }
    }


    public final byte[] readBytes(int i)
    {
        if(isDirectory())
            return null;
        if(position + (int)i > (int)size)
            i = (int)(size - (long)position);
        if(i <= 0)
            return null;
        byte bytes[];
        try
        {
            bytes = new byte[i];
        }
        catch(OutOfMemoryError e)
        {
            return null;
        }
        if(16384 > i)
            try
            {
                input.readFully(bytes);
                position += i;
            }
            catch(IOException e)
            {
                return null;
            }
        else
        {
            int offset = 0;
            int chunks = i / 16384;
            for(int l = 0; l < chunks; l++)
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

            int restLength = i - offset;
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

    public final void skip(int i)
    {
        if(isDirectory())
            return;
        position += i;
        if(i < 0)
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
            discardBytes(i);
    }

    private void discardBytes(int i)
    {
        if(i <= 0)
            return;
        if(16384 > i)
        {
            byte bytes[] = new byte[i];
            try
            {
                input.readFully(bytes);
            }
            catch(IOException e) { }
        } else
        {
            int chunks = i / 16384;
            for(int k = 0; k < chunks; k++)
            {
                byte chunk[] = new byte[16384];
                try
                {
                    input.readFully(chunk);
                }
                catch(IOException e) { }
            }

            int restLength = i - chunks * 16384;
            byte rest[] = new byte[restLength];
            try
            {
                input.readFully(rest);
            }
            catch(IOException e) { }
        }
        AppConfig.runGcIfEnabled();
    }

    public final void seek(int i)
    {
        if(i < 0 || (long)i > size - 1L)
        {
            return;
        } else
        {
            skip(i - position);
            return;
        }
    }

    public final long getSize()
    {
        return size;
    }

    public final boolean exists()
    {
        boolean flag = false;
        if(connection != null)
            flag = connection.exists();
        return flag;
    }

    public final boolean isDirectory()
    {
        return url.endsWith("/");
    }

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

    public final Enumeration list(String suffixes[], byte type, boolean includeHidden)
    {
        Enumeration enumeration = null;
        if(connection == null)
            return enumeration;
        try
        {
            Enumeration enumeration1 = connection.list("*", includeHidden);
            Vector dirs = new Vector();
            Vector files = new Vector();
            while(enumeration1.hasMoreElements())
            {
                String s = (String)enumeration1.nextElement();
                if((type == 1 || type == 2) && s.endsWith("/"))
                    dirs.addElement(s);
                else
                if((type == 1 || type == 3) && (suffixes == null || FileAccessor.matchesSuffix(suffixes, s)))
                    files.addElement(s);
            }

            enumeration1 = files.elements();
            for(; enumeration1.hasMoreElements(); dirs.addElement(enumeration1.nextElement())) { }
            enumeration = dirs.elements();
        }
        catch(IOException e)
        {
            return enumeration;
        }
        return enumeration;
    }

    public static Enumeration listDirectory(String s, String suffixes[], byte type, boolean includeHidden)
    {
        try
        {
            long l = System.currentTimeMillis();
            FileConnection fileconnection = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(s).toString(), 1);
            if(System.currentTimeMillis() - l > 100L)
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

    public final boolean create()
    {
        boolean flag = true;
        if(connection != null)
            try
            {
                connection.create();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                flag = false;
            }
        return flag;
    }

    public static boolean createDirectory(String s)
    {
        boolean flag = true;
        try
        {
            FileConnection fileconnection = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(s).toString(), 3);
            if(!fileconnection.exists())
                fileconnection.mkdir();
            fileconnection.close();
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
            flag = false;
        }
        return flag;
    }

    public static boolean rename(String s, String s1)
    {
        boolean flag = true;
        try
        {
            String fileUrl = (new StringBuffer()).append("file:///").append(s).toString();
            String newName = s1.substring(s1.lastIndexOf('/') + 1);
            FileConnection fileconnection = (FileConnection)Connector.open(fileUrl, 3);
            fileconnection.rename(newName);
            fileconnection.close();
        }
        catch(IOException e)
        {
            flag = false;
        }
        return flag;
    }

    public static boolean createFile(String s)
    {
        boolean flag = true;
        try
        {
            FileConnection fileconnection = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(s).toString(), 3);
            if(!fileconnection.exists())
                fileconnection.create();
            fileconnection.close();
        }
        catch(IOException e)
        {
            flag = false;
        }
        return flag;
    }

    public static boolean deleteFile(String s)
    {
        boolean flag;
        try
        {
            FileConnection fileconnection = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(s).toString());
            fileconnection.delete();
            fileconnection.close();
            flag = true;
        }
        catch(IOException e)
        {
            flag = false;
        }
        return flag;
    }

    public static boolean writeFile(String s, byte bytes[])
    {
        FileConnection fileconnection = null;
        boolean flag = true;
        try
        {
            fileconnection = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(s).toString(), 3);
            if(!fileconnection.exists())
                fileconnection.create();
            OutputStream outputstream = fileconnection.openOutputStream(fileconnection.fileSize());
            outputstream.write(bytes);
            outputstream.flush();
            outputstream.close();
        }
        catch(IOException ioexception)
        {
            flag = false;
            ioexception.printStackTrace();
        }
        finally
        {
            try
            {
                if(fileconnection != null)
                    fileconnection.close();
            }
            catch(IOException ioexception1)
            {
                ioexception1.printStackTrace();
            }
        }
        return flag;
    }

    public final int getPosition()
    {
        return position;
    }

    public final DataInputStream getInputStream()
    {
        return input;
    }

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
