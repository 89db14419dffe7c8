package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class BookInfo
{

	private boolean marked;
	private String title;
	private int lastPage;
	private String path;
	private long fileSize;
	private long lastTime;
	private String author;
	private Vector notes;
	private int format;
	private int flags;

	public final long getFileSize()
	{
		return fileSize;
	}

	public BookInfo()
	{
		marked = false;
		title = "";
		lastPage = 0;
		path = null;
		fileSize = 0L;
		lastTime = 0L;
		author = "";
		notes = new Vector();
		format = 1;
		flags = 0;
	}

	/**
	 * lastTime starts equal to the size argument.
	 */
	public BookInfo(String s, long l, int i)
	{
		this();
		path = s;
		fileSize = l;
		format = i;
		lastTime = l;
	}

	/**
	 * Identity is by path only. A null path on either side never matches.
	 */
	public final boolean matches(BookInfo bookinfo)
	{
		return bookinfo != null && path != null && path.equals(bookinfo.path);
	}

	public final boolean isMarked()
	{
		return marked;
	}

	public final String getTitle()
	{
		return title;
	}

	public final int getLastPage()
	{
		return lastPage;
	}

	public final void setMarked(boolean flag)
	{
		marked = flag;
	}

	public final void setLastPage(int i)
	{
		lastPage = i;
	}

	/**
	 * The field order here is the record format and must mirror fromBytes. The format is stored as
	 * one byte, and readByte sign-extends, so values above 127 read back negative.
	 */
	public final byte[] toBytes()
	{
		byte abyte0[] = null;
		try
		{
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			dataoutputstream.writeUTF(path);
			dataoutputstream.writeLong(fileSize);
			dataoutputstream.writeLong(lastTime);
			dataoutputstream.writeByte(format);
			dataoutputstream.writeUTF(title);
			dataoutputstream.writeUTF(author);
			dataoutputstream.writeBoolean(marked);
			dataoutputstream.writeInt(lastPage);
			dataoutputstream.writeInt(flags);
			int i = notes.size();
			dataoutputstream.writeInt(i);
			for(int j = 0; j < i; j++)
			{
				BookmarkEntry bookmarkentry = (BookmarkEntry)notes.elementAt(j);
				dataoutputstream.writeInt(bookmarkentry.start);
				dataoutputstream.writeInt(bookmarkentry.end);
				dataoutputstream.writeUTF(bookmarkentry.text);
			}

			abyte0 = bytearrayoutputstream.toByteArray();
			dataoutputstream.close();
			bytearrayoutputstream.close();
		}
		catch(IOException _ex)
		{
			// An IOException, such as a string too long for writeUTF, returns null instead of
			// partial bytes.
			abyte0 = null;
		}
		return abyte0;
	}

	/**
	 * Truncated or malformed records return null, since end of stream surfaces as an IOException.
	 */
	public static final BookInfo fromBytes(byte abyte0[])
	{
		BookInfo bookinfo = new BookInfo();
		try
		{
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
			DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
			bookinfo.path = datainputstream.readUTF();
			bookinfo.fileSize = datainputstream.readLong();
			bookinfo.lastTime = datainputstream.readLong();
			bookinfo.format = datainputstream.readByte();
			bookinfo.title = datainputstream.readUTF();
			bookinfo.author = datainputstream.readUTF();
			if(bookinfo.author == null)
				bookinfo.author = "";
			bookinfo.marked = datainputstream.readBoolean();
			bookinfo.lastPage = datainputstream.readInt();
			bookinfo.flags = datainputstream.readInt();
			int i = datainputstream.readInt();
			for(int j = 0; j < i; j++)
			{
				int k = datainputstream.readInt();
				int l = datainputstream.readInt();
				String s = datainputstream.readUTF();
				bookinfo.notes.addElement(new BookmarkEntry(k, l, s));
			}

			datainputstream.close();
			bytearrayinputstream.close();
		}
		catch(IOException _ex)
		{
			return null;
		}
		return bookinfo;
	}

	public final synchronized void addNote(BookmarkEntry bookmarkentry)
	{
		notes.addElement(bookmarkentry);
	}

	/**
	 * Indices out of range are ignored.
	 */
	public final void removeNote(int i)
	{
		if(notes == null || i < 0 || i > notes.size() - 1)
		{
			return;
		} else
		{
			notes.removeElementAt(i);
			return;
		}
	}

	/**
	 * Returns null, not an empty array, when there are no notes.
	 */
	public final BookmarkEntry[] getNotes()
	{
		if(notes.size() <= 0)
			return null;
		BookmarkEntry abookmarkentry[] = new BookmarkEntry[notes.size()];
		for(int i = 0; i < abookmarkentry.length; i++)
			abookmarkentry[i] = (BookmarkEntry)notes.elementAt(i);

		return abookmarkentry;
	}

	public final synchronized void clearNotes()
	{
		if(notes.size() <= 0)
		{
			return;
		} else
		{
			notes.removeAllElements();
			return;
		}
	}

	public final String getPath()
	{
		return path;
	}

	public final int getFormat()
	{
		return format;
	}

	public final int getFlags()
	{
		return flags;
	}

	/**
	 * flags holds the byte order mark length of a text book, so a reopened book starts after it.
	 */
	public final int getBomLength()
	{
		return flags;
	}

	public final void setBomLength(int i)
	{
		flags = i;
	}

	/**
	 * The record keeps no password and nothing sets one, so no book reports a password.
	 */
	public final boolean hasPassword()
	{
		return false;
	}

	public final String getPassword()
	{
		return "";
	}
}
