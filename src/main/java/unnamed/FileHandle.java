/*
 * Wraps a Motorola FileConnection for one path, giving sequential reads with a tracked position
 * plus static helpers for listing directories and managing files. The constructor opens the
 * connection and, for an existing non-directory, a DataInputStream and the file size. readBytes,
 * skip and seek then move position through that stream; a backward move closes and reopens it and
 * skips forward from the start. Whether a handle is a directory is judged only from a trailing '/'
 * in the path. Each static helper opens and closes its own connection, while an instance keeps its
 * connection until close is called.
 */
package unnamed;

import com.motorola.io.FileConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * 用于访问文件系统中的文件或目录的句柄。
  */
public final class FileHandle  implements   FileApi {

	/** 文件连接句柄 */
    private FileConnection connection;

	/** 文件输入流 */
    private DataInputStream inputStream;

	/** 文件的完整路径，起始位置为路径根,以'/'结尾为目录 */
    private String path = null;

	/** 当前文件位置索引 */
    private int position = 0;

	/** 文件的连接地址 */
	private String url = "";

	/**
	 * Stays -1 unless an existing file was opened; readBytes and seek compare against it.
	 */
	private long size = -1;

	/**
	 * Blocks a second open on a live connection; close clears it so that skip can reopen.
	 */
	private boolean opened = false;

	public FileHandle(String filePath){
		this(filePath,false);
	}

    /**
     * 打开文件句柄
     * @param filePath 文件或目录路径
     * @param rw 是否以读写方式打开
     */
	public FileHandle(String filePath,boolean rw){
	    path = filePath;
	    position = 0;
		opened = false;
		if(rw){
			openConnection(Connector.READ_WRITE);
		}else{
			openConnection(Connector.READ);
		}
	}

    //打开文件连接
	private void openConnection(int mode){
		if(opened){
			return;
		}
		try{
		   url = "file://"+path;
		   connection = (FileConnection) Connector.open(url, mode);
           if(connection.exists() && !isDirectory()){
        	   inputStream =  connection.openDataInputStream();
			   size =  connection.fileSize();
           }
		  opened = true;
		}catch(Exception e){
			System.out.println("Open connection  to '" + path + "' failed: "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns null on any error, including after close has set connection to null.
	 */
	public final OutputStream openOutputStream(){
		try{
			return connection.openOutputStream();
		}catch(Exception e){
			return null;
		}
	}

	 /**
     * 从当前读取位置读出指定字节数.
     * 如果剩下的字节数不足指定字节数，则读取剩下的字节.
     * @param length 要读取的字节数
     * @return 读取到的字节数组. 如果发生异常则返回NULL.
     */
	public final byte[] readBytes(int length) {
		if (isDirectory()) {
			return null;
		}

		long size = this.getSize();
		// Clamps the request to the bytes left. At end of file length becomes 0 (below 0 for a
		// file that failed to open) and null is returned, so callers must check for null.
		if (position + length > (int) size) {
			length = ((int) size) - position;
		}

		if (length <= 0) {
			return null;
		}

		// 分配缓冲区
		byte[] buffer = null;
		try {
			buffer = new byte[length];
		} catch (OutOfMemoryError e) {
			return null;
		}

		// 读取，大块数据分段读取
		if (16384 > length) {
			// Requests under 16384 bytes are read with a single readFully.
			try {
				inputStream.readFully(buffer);
				position += length;
			} catch (IOException e) {
				return null;
			}
		} else {
			// Larger requests are read in 16384-byte chunks and copied into buffer; 40000 bytes
			// take two chunks followed by a 7232-byte rest.
			int offset = 0;
			// 读写次数
			int chunks = length / 16384;
			// 每次读写字节数
			int chunkSize = 16384;
			for (int i = 0; i < chunks; i++) {
				byte[] bigBuffer = new byte[chunkSize];
				try {
					inputStream.readFully(bigBuffer);
					System.arraycopy(bigBuffer, 0, buffer, offset, chunkSize);
					offset += chunkSize;
					position += 16384;
				} catch (IOException e) {
					return null;
				}
			}

			// 读取剩余部分
			chunkSize = length - (offset);
			byte[] bigBuffer = new byte[chunkSize];
			// An error on the rest is not reported. buffer is still returned with those bytes left
			// zero, and position is not advanced for them.
			try {
				inputStream.readFully(bigBuffer);
				System.arraycopy(bigBuffer, 0, buffer, offset, chunkSize);
				position += chunkSize;
			} catch (IOException e) {
			}
		}

		// 自动释放资源
		AppConfig.runGcIfEnabled();

		return buffer;
	}


    /**
     * 跳过指定字节. 右移指定字节跳过指定字节，左移则重新打开连接
     * @param count 要跳过的字节数
     */
	public final void skip(int count) {
		if (isDirectory()) {
			return;
		}

		// position is updated first so that, after a reopen, it is the absolute count to skip from
		// the start: at 100, skip(-40) reopens and discards 60 bytes.
		position += count;

		if (count < 0) {
			// 流不能逆向读取,只能先关闭当前流,再重新打开.再读取
			close();
			openConnection(Connector.READ);
			discardBytes(position);
		} else {
			discardBytes(count);
		}
	}

	//从输入流读取并丢弃特定个字节。输入流当前位置右移
    //@param count 要丢弃的字节数
	private void discardBytes(int count){
		// Zero or negative counts read nothing.
		if(count <= 0){
			return;
		}
		// Read errors in this method are not reported to the caller.
		if(16384 > count){
			byte[] buffer = new byte[count];
			try{
				inputStream.readFully(buffer);
		    } catch(IOException e){
            }
		}else{
			int chunks = count / 16384;
			for(int i=0;i<chunks;i++){
				byte[] bigBuffer = new byte[16384];
				try{
					inputStream.readFully(bigBuffer);
				}catch(IOException e){
				}
		    }
			// restLength can be 0, in which case readFully reads nothing.
			int restLength = count - chunks * 16384;
            byte[] bigBuffer = new byte[restLength];
			try{
				inputStream.readFully(bigBuffer);
			}catch(IOException e){
			}
		}
		// 自动释放资源
		AppConfig.runGcIfEnabled();
	}


    /**
     * 重定位偏移地址
     * @param pos 新的读取时的位置
     */
	public final void seek( int pos ){
		// Only positions from 0 to size − 1 are accepted, so a handle whose size is -1 ignores
		// every seek. Seeking to the current position calls skip(0), which reads nothing.
		if( pos < 0 || pos > getSize() - 1 ){
			return;
		}
		skip( pos - position );
	}

    /**
     * 文件大小
     */
    public final long getSize(){
		return size;
	}

    /**
     * 文件是否存在
     */
	public final boolean exists(){
		// False after close, because close sets connection to null.
		if(connection != null){
	          return connection.exists();
		} else {
             return false;
		}
	}

    /**
     * @return 文件句柄是否代表一个目录
     */
	public final boolean isDirectory() {
		// Decided only by the URL text, so it is true for any path ending in '/', whether or not
		// that path exists.
		return url.endsWith( "/" );
	}

    /**
     * 关闭InputStream，并释放相关资源
     */
	public final void close(){
        // The stream is closed only for file handles. An exception, such as on a second close with
        // connection already null, is printed, and any fields not yet reset keep their values.
        try{
           if (!isDirectory()) {
			   if (inputStream != null) {
					inputStream.close();
				}
		   }
           connection.close();
           inputStream = null;
           connection = null;
		   opened = false;
		}catch(Exception e){
            System.out.println("Close connection failed: "+e.getMessage());
            e.printStackTrace();
		}
	}

    /**
     * 获取目录下的文件列表，目录排在文件之前.
     * @param suffixs 后缀名集合
     * @param filter 过滤器：1 全部，2 仅目录，3 仅文件
     * @param includeHiddenFiles 是否显示隐藏文件
     * @return 符合过滤条件的文件列表的枚举
     */
	public final Enumeration list(String[] suffixs,
			byte filter, boolean includeHiddenFiles) {
        // Uses this handle's own connection, which must point at a directory.
        Vector fileList = new Vector();
		if (connection != null) {
			try {

				// 列出目录内容
				String[] sourceFiles = connection.list();
				for (int i = 0; i < sourceFiles.length; i++) {
					// Entry names that repeat the handle's path are cut to the part after it;
					// directory entries end with '/'.
					if (sourceFiles[i].startsWith(path)) {
						fileList.addElement(sourceFiles[i].substring(path.length()));
					} else {
						fileList.addElement(sourceFiles[i]);
					}
				}

				Enumeration files = fileList.elements();
				Vector dirVector = new Vector();
				Vector fileVector = new Vector();

				String fileName;
				while (files.hasMoreElements()) {
					// Filter 1 or 2 collects names ending in '/' as directories. Filter 3 or 1
					// sends the remaining names through the suffix test, where a null suffixs
					// accepts all. Any other filter value keeps nothing.
					fileName = (String) files.nextElement();

					// 处理隐藏文件
					if (!includeHiddenFiles
							&& isHidden(path + "/" + fileName)) {
						continue;
					}

					// 目录, 文件夹允许
					if (filter == 1
							|| filter == 2) {
						if (fileName.endsWith("/")) {
							dirVector.addElement(fileName);
							continue;
						}
					}

					// 文件
					if ((filter == 3 || filter == 1)) {

						// 后缀名过滤
						if (suffixs != null
								&& (!FileAccessor.matchesSuffix(suffixs, fileName)))
							continue;

					} else {
						continue;
					}
					// 文件/ 过滤通过
					fileVector.addElement(fileName);
				}
				// Files are appended after the directories, each group in listing order.
				files = fileVector.elements();
				while (files.hasMoreElements()) {
					dirVector.addElement(files.nextElement());
				}

				return dirVector.elements();
			} catch (IOException ioe) {
			}
        }
		// Reached when there is no connection (giving an empty result) or when listing throws, in
		// which case the unfiltered names gathered so far are returned.
		return fileList.elements();
	}

	/**
	 * Opens a separate read connection; any failure counts as not hidden.
	 */
	private static boolean isHidden(String url){
		boolean result = false;
		try{
			url = "file://"+url;
			FileConnection conn = (FileConnection) Connector.open(url , Connector.READ);
		    result = conn.isHidden();
		    conn.close();
		}catch(Exception e){
		}
		return result;
	}

	/**
     * 获取目录下的文件列表，目录排在文件之前.
     * 发生异常时返回null
     * @param dirPath 目录的路径
     * @param suffixs 后缀名集合
     * @param filter 过滤器：1 全部，2 仅目录，3 仅文件
     * @param includeHiddenFiles 是否显示隐藏文件
     * @return 符合过滤条件的文件列表的枚举
     */
    public static Enumeration listDirectory(String dirPath,String[] suffixs,
    		byte filter,boolean includeHiddenFiles) {
    	// Applies the same filtering as list, but on a fresh connection to dirPath, and returns
    	// null on any exception.
    	FileConnection connection;
    	try{
    	    connection = (FileConnection) Connector.open("file://"+dirPath,Connector.READ);
    		Vector fileList = new Vector();
    		// 列出目录内容
    		String[] sourceFiles = connection.list();
    		for (int i = 0; i < sourceFiles.length; i++) {
    			if (sourceFiles[i].startsWith(dirPath)) {
    				fileList.addElement(sourceFiles[i].substring(dirPath.length()));
    			} else {
    				fileList.addElement(sourceFiles[i]);
    			}
    		}
    		connection.close();

    		Enumeration files = fileList.elements();
    		Vector dirVector = new Vector();
    		Vector fileVector = new Vector();

    		String fileName;
    		while (files.hasMoreElements()) {
    			fileName = (String) files.nextElement();

    			// 处理隐藏文件
    			if (!includeHiddenFiles
    					&& isHidden(dirPath + "/" + fileName)) {
    				continue;
    			}

    			// 目录, 文件夹允许
    			if (filter == 1
    					|| filter == 2) {
    				if (fileName.endsWith("/")) {
    					dirVector.addElement(fileName);
    					continue;
    				}
    			}

    			// 文件
    			if ((filter == 3 || filter == 1)) {

    				// 后缀名过滤
    				if (suffixs != null
    						&& (!FileAccessor.matchesSuffix(suffixs, fileName)))
    					continue;

    			} else {
    				continue;
    			}
    			// 文件/ 过滤通过
    			fileVector.addElement(fileName);
    		}
    		files = fileVector.elements();
    		while (files.hasMoreElements()) {
    			dirVector.addElement(files.nextElement());
    		}

    		return dirVector.elements();
    	}catch(Exception e){
    	}
    	return null;
	}

	/**
	 * With no connection nothing is created and true is returned; an error from create gives
	 * false.
	 */
	public final boolean create(){
		if (connection!=null){
			try{
			   connection.create();
			   return true;
			}catch(Exception e){
			   return false;
			}
		}
		else
			return true;
	}

	/**
	 * Returns true when the path already exists, without calling mkdir. Returns false only if
	 * mkdir reports failure or an IOException occurs.
	 */
	public static boolean makeDirectory(String path){
		FileConnection conn;
		boolean success = true;
		try{
			conn = (FileConnection) Connector.open("file://"+path, Connector.READ_WRITE);
            if (!conn.exists()) {
				success = conn.mkdir();
			}
			conn.close();
		}catch(IOException ex){
		    success = false;
	    }
	    return success;
	}

	public static boolean rename(String path,String newName){
		FileConnection conn = null;
		boolean success = true;
		try{
			 String oldUrl = "file://"+path;
             int div = path.lastIndexOf('/'); // 分割
		     String newUrl = path.substring(0,div); // 存放路径名
			 String fileName = newName.substring(newName.lastIndexOf('/')+1);
			 conn = (FileConnection) Connector.open(oldUrl, Connector.READ_WRITE);
			 conn.rename("file://"+newUrl+"/"+fileName);
			 conn.close();
		}catch(IOException ex){
		    success = false;
	    }
		return success;
	}

	public static boolean createFile(String path){
		FileConnection conn;
		boolean success = true;
		try{
			conn = (FileConnection) Connector.open("file://"+path, Connector.READ_WRITE);
            if (!conn.exists()) {
				success = conn.create();
			}
			conn.close();
		}catch(IOException ex){
		    success = false;
	    }
	    return success;
	}

	public static boolean deleteFile(String path){
		FileConnection conn;
		boolean success = true;
		try{
			 // Connector.open without a mode opens read-write, which delete requires.
			 conn = (FileConnection) Connector.open("file://"+path);
			 conn.delete();
			 conn.close();
		}catch(IOException ex){
		     success = false;
	    }
		return success;
	}

	/**
	 * 写文件，数据追加在原有内容之后
	 * @param filePath 文件路径
	 * @param data 要写入的内容
	 */
	public static boolean writeFile(String filePath,byte[] data){
	  FileConnection fc = null;
	  FileConnection tempFile = null;
	  InputStream in = null;
	  OutputStream out = null;
	  try{
		 fc = (FileConnection) Connector.open("file://"+filePath,Connector.READ_WRITE);
		 // A missing file is created first, so appending to it also creates it.
		 if (!fc.exists()) {
			 fc.create();
		 }
		 String sourceDir = fc.getPath();

         long filesize = fc.fileSize();
         // A non-empty file is appended to in several steps. It is renamed to a temporary file
         // named by the current time in the same directory, the original name is recreated, the
         // old bytes are copied back, the temporary file is deleted, and then data is written
         // after them.
         if(filesize != 0){

        	 // 原文件改名为临时文件，再将其内容复制到新建的同名文件中
        	 String originalUrl = fc.getURL();
        	 String tempName = "" + System.currentTimeMillis();
             String tempUrl = "file://" + sourceDir + tempName;
             fc.rename(tempUrl);
             fc.close();

             tempFile =  (FileConnection) Connector.open(tempUrl,Connector.READ_WRITE);
	         fc = (FileConnection) Connector.open(originalUrl,Connector.READ_WRITE);
	         fc.create();

	         in = tempFile.openInputStream();
	         out = fc.openOutputStream();
	         byte[] line = new byte[2000];
	         int size=2000;
	         int total = 0;
	         // Copies until filesize bytes are done or the stream ends; the first pass writes
	         // nothing because count starts at 0.
	         for (int count = 0; count >= 0 && total != filesize; count = in.read(line)) {
	        	 if(count > 0 ){
	        		 total += count;
	        		 out.write(line, 0, count);
	        	 }

	        	 // Once fewer than 2000 bytes remain, the buffer drops to one byte so that no read
	        	 // goes past filesize: 4500 bytes take two 2000-byte reads and then 500 one-byte
	        	 // reads.
	        	 if(size > 1 && filesize-total < size){
	        		 size = 1;
	        		 line = new byte[size];
	        	 }
	         }

	         in.close();
	         tempFile.delete();
  	         out.flush();

         } else {
        	 // An empty file is written from its start through the original connection.
        	 out = fc.openOutputStream();
         }
		 out.write(data);
		 out.flush();
		 out.close();
	  } catch(IOException ex){
		  ex.printStackTrace();
	      // Only IOException gives false; other exceptions pass to the caller after the finally
	      // block has closed what it can.
	      return false;
		 } finally {
	         try {
	            if (fc != null) {
	               fc.close();
	            }
	            // the temporary file's connection, and on an error the streams, are still open
	            if (tempFile != null) {
	               tempFile.close();
	            }
	            if (in != null) {
	               in.close();
	            }
	            if (out != null) {
	               out.close();
	            }
			 } catch (IOException e) {
			   e.printStackTrace();
			 }
		   }
	    return true;
	 }


	public final int getPosition() {
		return position;
	}

	public final DataInputStream getInputStream() {
		return inputStream;
	}


	/**
	 * -1 signals that there is no open connection, not a size.
	 */
	public final long getAvailableSize(){
		if(connection!=null){
		   return connection.availableSize();
		}else{
		   return -1;
		}
	}

	public final String getPath() {
		return path;
	}
}
