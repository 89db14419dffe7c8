package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;

/**
 * Dispatches file access to the JSR-75 or the Motorola file API,
 * or to an entry inside an open zip archive.
 */
public final class FileAccessor implements FileApi {

    private FileApi delegate;
    public static byte apiMode = 1;
    private ZipArchive zipArchive = null;
    private ArchiveEntry entry = null;

    /** Number of slow calls to the FileSystemRegistry.listRoots() method. */
    public static int slowListCount = 0;

    /** Number of file connections that took more than 100 ms to open. */
    public static int slowOpenCount = 0;

    static {
        // Decide which API to use based on availability
        try {
            // Probing by class name lets one build run on devices with either API or neither.
            Class.forName("javax.microedition.io.file.FileConnection");
            System.out.println("JSR75.........");
            apiMode = 1; // JSR-75 FileConnection (if available)
        } catch (Exception ex) {
            try {
                Class.forName("com.motorola.io.FileConnection");
                apiMode = 2; // Motorola FileConnection (if available)
            } catch (Exception noMotorolaApi) {
                // With -1, listRoots and the static helpers fall to their defaults and the
                // instance constructors leave delegate null.
                apiMode = -1;
            }
        }
    }

    public FileAccessor(String name, byte ignored) {
        // The zip content handling...
        if (name.toLowerCase().indexOf(".zip#") > 0) {
            // Entries are read from the archive already open in FileBrowser; if none is open,
            // delegate stays null.
            zipArchive = FileBrowser.zipFile;
            if (zipArchive != null) {
                // For "a.zip#f.txt" the entry name is "f.txt"; only the search is lowercased, so
                // the entry name keeps its case.
                String zipName = name.substring(name.toLowerCase().indexOf(".zip#") + ".zip#".length());
                entry = zipArchive.findEntry(zipName);
                zipArchive.openEntry(entry);
            }
            // Zip entries never get a delegate, so exists, isDirectory, getInputStream and the
            // like must not be called on them.
            return;
        } else {
            zipArchive = null;
        }

        switch (FileAccessor.apiMode) {
        case 1:
            // Use JSR-75 FileConnection
            delegate = new LocalFile(name);
            break;

        case 2:
            // Use Motorola FileConnection
            delegate = new FileHandle(name);
            break;
        }
    }

    public FileAccessor(String name) {
        this(name, (byte) 0);
    }

    /**
     * Skips the zip check, so a name containing ".zip#" is passed straight to the file API.
     */
    public FileAccessor(String name, boolean readWrite) {
        zipArchive = null;
        switch (FileAccessor.apiMode) {
        case 1:
            // Use JSR-75 FileConnection
            delegate = new LocalFile(name, true);
            break;

        case 2:
            // Use Motorola FileConnection
            delegate = new FileHandle(name, true);
            break;
        }
    }

    public final OutputStream openOutputStream() {
        return delegate.openOutputStream();
    }

    // If call (read) has not enough bytes to fill the return array
    // (the amount of bytes left are less than the requested amount)
    // sorry, but we cant say from this function...
    public final byte[] readBytes(int amount) {
        // A failed zip read falls through to delegate, which is null for zip entries.
        if (zipArchive != null) {
            try {
                return zipArchive.read(amount);
            } catch (Exception e) {}
        }
        // Forward to implementation delegate
        return delegate.readBytes(amount);
    }

    public final void skip(int amount) {
        if (zipArchive != null) {
            try {
                zipArchive.skip(amount);
            } catch (Exception e) {}
            return;
        }
        // Forward to implementation delegate
        delegate.skip(amount);
    }

    public final void seek(int amount) {
        if (zipArchive != null) {
            try {
                zipArchive.seek(amount);
            } catch (Exception e) {}
            return;
        }
        // Forward to implementation delegate
        delegate.seek(amount);
    }

    public final long getSize() {
        // For a zip entry, size comes from the archive's directory.
        if (zipArchive != null && entry != null) {
            return entry.size;
        }
        // Forward to implementation delegate
        return delegate.getSize();
    }

    public final boolean exists() {
        // Forward to implementation delegate
        return delegate.exists();
    }

    public final boolean isDirectory() {
        // Forward to implementation delegate
        return delegate.isDirectory();
    }


    public final void close() {
        // The shared archive is left open; closing it here would break other entries.
        if (zipArchive != null) {
            return;
        }

        // Forward to implementation delegate
        delegate.close();
    }

    // ================= STATICS =================

    public static String[] listRoots() {
        switch (FileAccessor.apiMode) {
        case 1:
            // Use JSR-75 FileConnection
            Vector result = new Vector();
            long tsStart = System.currentTimeMillis();
            Enumeration en = FileSystemRegistry.listRoots();
            // A listRoots() call taking more than 100 ms counts as slow.
            if (System.currentTimeMillis() - tsStart > 100) {
                slowListCount++;
            }
            while (en.hasMoreElements()) {
                result.addElement((String) en.nextElement());
            }
            // Copied into an array so both APIs return the same type.
            String[] roots = new String[result.size()];
            for (int i = 0; i < roots.length; i++) {
                roots[i] = (String) result.elementAt(i);
            }
            return roots;

        case 2:
            // Use Motorola FileConnection
            return com.motorola.io.FileSystemRegistry.listRoots();

        default:
            // With no file API, callers get a single empty root instead of an empty array.
            return new String[] {
                    ""
                };
        }
    }

    public final Enumeration list(String[] suffixes, byte type, boolean includeHidden) {
        // Returns null, not an empty enumeration, for a non-directory.
        if (!isDirectory()) {
            return null;
        }
        // Forward to implementation delegate
        return delegate.list(suffixes, type, includeHidden);
    }

    protected static boolean matchesSuffix(String[] acceptSuffix, String fn) {
        boolean match = false;
        // if zero suffixes (nulls) accept all (by the spec)
        if (acceptSuffix == null) {
            match = true;
        }
        // The loop guard needs !match first, or a null acceptSuffix would throw
        // NullPointerException. Suffixes are compared with the lowercased name, so they must be
        // lowercase.
        for (int i = 0; !match && i < acceptSuffix.length; i++) {
            if (fn.toLowerCase().endsWith(acceptSuffix[i])) {
                match = true;
            }
        }
        return match;
    }

    public static Enumeration listFilesIn(String name, String[] suffixes, byte type, boolean includeHidden) {
        // The suffixes are ignored; null is passed to the delegate

        // Use filesystem browsing delegate
        switch (FileAccessor.apiMode) {
        case 1:
            return LocalFile.listDirectory(name, null, type, includeHidden);

        case 2:
            return FileHandle.listDirectory(name, null, type, includeHidden);

        default:
            // Without a file API, listing yields nothing instead of failing.
            return new Vector().elements(); // empty
        }

    }

    public final boolean create() {
        // Forward to implementation delegate
        return delegate.create();
    }

    public static boolean makeDirectory(String name) {
        // Use delegate
        switch (FileAccessor.apiMode) {
        case 1:
            return LocalFile.createDirectory(name);

        case 2:
            return FileHandle.makeDirectory(name);

        default:
            return false;
        }
    }

    public static boolean rename(String srcName, String dstName) {
        // Use delegate
        switch (FileAccessor.apiMode) {
        case 1:
            return LocalFile.rename(srcName, dstName);

        case 2:
            return FileHandle.rename(srcName, dstName);

        default:
            return false;
        }
    }

    public static boolean create(String name) {
        // Use delegate
        switch (FileAccessor.apiMode) {
        case 1:
            return LocalFile.createFile(name);

        case 2:
            return FileHandle.createFile(name);

        default:
            return false;
        }
    }


    public static boolean delete(String name) {
        // Use delegate
        switch (FileAccessor.apiMode) {
        case 1:
            return LocalFile.deleteFile(name);

        case 2:
            return FileHandle.deleteFile(name);

        default:
            return false;
        }
    }

    public static boolean writeFile(String path, byte[] data) {
        switch (FileAccessor.apiMode) {
        case 1:
            return LocalFile.writeFile(path, data);

        case 2:
            return FileHandle.writeFile(path, data);

        default:
            return false;
        }
    }

    public final int getPosition() {
        // Zip position is used only when an entry was found; otherwise this goes to delegate.
        if (zipArchive != null && entry != null) {
            return zipArchive.getPosition();
        }
        return delegate.getPosition();
    }

    public final DataInputStream getInputStream() {
        return delegate.getInputStream();
    }

    public final long getAvailableSize() {
        return delegate.getAvailableSize();
    }

    public final String getPath() {
        return delegate.getPath();
    }
}
