/*
 * Holds one book's saved reading record, made up of path, size, format, title, author, mark, last
 * page, flags and a list of notes. It converts the record to and from a byte array with data
 * streams. toBytes and fromBytes must handle the fields in exactly the same order, with the notes
 * written as a count followed by start, end and text for each. Either direction returns null when
 * the stream raises an IOException.
 */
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

	public BookInfo(String path, long fileSize, int format)
	{
		this();
		this.path = path;
		this.fileSize = fileSize;
		this.format = format;
		lastTime = fileSize;
	}

	/**
	 * Two records match only by equal paths. A null path on this record never matches.
	 */
	public final boolean matches(BookInfo other)
	{
		return other != null && path != null && path.equals(other.path);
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

	public final void setMarked(boolean marked)
	{
		this.marked = marked;
	}

	public final void setLastPage(int lastPage)
	{
		this.lastPage = lastPage;
	}

	public final byte[] toBytes()
	{
		byte record[] = null;
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			// writeUTF accepts at most 65535 encoded bytes per string. A longer title, path or
			// note throws UTFDataFormatException, which is an IOException, so the method returns
			// null.
			out.writeUTF(path);
			out.writeLong(fileSize);
			out.writeLong(lastTime);
			// Written as a single byte, so a format above 127 reads back negative. For example,
			// 200 returns as -56.
			out.writeByte(format);
			out.writeUTF(title);
			out.writeUTF(author);
			out.writeBoolean(marked);
			out.writeInt(lastPage);
			out.writeInt(flags);
			int count = notes.size();
			out.writeInt(count);
			for(int j = 0; j < count; j++)
			{
				BookmarkEntry note = (BookmarkEntry)notes.elementAt(j);
				out.writeInt(note.start);
				out.writeInt(note.end);
				out.writeUTF(note.text);
			}

			// The array is taken before the streams are closed.
			record = buffer.toByteArray();
			out.close();
			buffer.close();
		}
		catch(IOException e)
		{
			record = null;
		}
		return record;
	}

	public static final BookInfo fromBytes(byte record[])
	{
		BookInfo book = new BookInfo();
		try
		{
			ByteArrayInputStream buffer = new ByteArrayInputStream(record);
			DataInputStream in = new DataInputStream(buffer);
			book.path = in.readUTF();
			book.fileSize = in.readLong();
			book.lastTime = in.readLong();
			book.format = in.readByte();
			book.title = in.readUTF();
			book.author = in.readUTF();
			if(book.author == null)
				book.author = "";
			book.marked = in.readBoolean();
			book.lastPage = in.readInt();
			book.flags = in.readInt();
			// A record shorter than the count promises throws EOFException, and the whole partly
			// filled book is discarded as null.
			int count = in.readInt();
			for(int j = 0; j < count; j++)
			{
				int start = in.readInt();
				int end = in.readInt();
				String text = in.readUTF();
				book.notes.addElement(new BookmarkEntry(start, end, text));
			}

			in.close();
			buffer.close();
		}
		catch(IOException e)
		{
			return null;
		}
		return book;
	}

	public final synchronized void addNote(BookmarkEntry note)
	{
		notes.addElement(note);
	}

	public final void removeNote(int index)
	{
		// An index outside 0 to size-1 is ignored.
		if(notes == null || index < 0 || index > notes.size() - 1)
		{
			return;
		} else
		{
			notes.removeElementAt(index);
			return;
		}
	}

	public final BookmarkEntry[] getNotes()
	{
		// Returns null rather than an empty array when there are no notes. Otherwise it returns a
		// new array holding the same note objects.
		if(notes.size() <= 0)
			return null;
		BookmarkEntry entries[] = new BookmarkEntry[notes.size()];
		for(int i = 0; i < entries.length; i++)
			entries[i] = (BookmarkEntry)notes.elementAt(i);

		return entries;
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

	/**
	 * flags holds the byte order mark length of a text book, so a reopened book starts after it.
	 */
	public final int getBomLength()
	{
		return flags;
	}

	public final void setBomLength(int bomLength)
	{
		flags = bomLength;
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
