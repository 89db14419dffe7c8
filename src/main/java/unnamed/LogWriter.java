/*
 * Keeps log lines in memory and writes them as UTF-8 text files to device storage through the
 * FileConnection API. log() numbers and buffers each message and spills the buffer to a file once
 * it passes 1000 lines. flush() encodes the whole buffer and passes the bytes to writeFile(),
 * which picks the storage root on first use. getLog() returns the same buffered lines as one
 * string.
 */
package unnamed;

import com.veltenia.anyview.Anyview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class LogWriter {
   /**
    * Storage root picked by findLogRoot(); null until the first write.
    */
   private static String logDir = null;
   /**
    * Pending lines, each already prefixed with counter and time; created by the first log() call.
    */
   private static Vector logBuffer = null;
   /**
    * Number for the next line; it is never reset, so numbering continues from one file to the
    * next.
    */
   private static int logCounter = 1;

   // Writes the data to a new time-stamped log file on the chosen storage root.
   public static final void writeFile(byte[] data) {
      FileConnection connection = null;
      if (logDir == null) {
         findLogRoot();
      }

      String path;
      // Only the last ten digits of the millisecond clock name the file: 12345678901234 becomes
      // "5678901234", giving the root followed by "5678901234.avlog.txt".
      if ((path = new StringBuffer().append("").append(System.currentTimeMillis()).toString()).length() > 10) {
         path = path.substring(path.length() - 10);
      }

      path = new StringBuffer().append(logDir).append(path).append(".avlog.txt").toString();
      System.out.println(new StringBuffer().append("LogWritter->write to: ").append(path).append(", ").append(data.length).toString());
      if (logDir == null) {
         findLogRoot();
      }

      try {
         try {
            connection = (FileConnection) Connector.open(new StringBuffer().append("file:///").append(path).toString(), Connector.READ_WRITE);
            if (!connection.exists()) {
               connection.create();
            }

            OutputStream stream;
            (stream = connection.openOutputStream(connection.fileSize())).write(data);
            stream.flush();
            stream.close();
         } catch (Throwable e) {
            e.printStackTrace();
            return;
         }
      } finally {
         try {
            if (connection != null) {
               connection.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }

      }

   }

   // Takes the first root, but prefers a memory card root.
   private static void findLogRoot() {
      logDir = null;
      Enumeration roots = FileSystemRegistry.listRoots();

      while (roots.hasMoreElements()) {
         String root;
         String lowerRoot = (root = (String) roots.nextElement()).toLowerCase();
         // Every root is scanned. The first root is kept until one containing "mmc", "sdcard" or
         // "e:" (in any case) appears, and the last such match wins.
         if (logDir == null || lowerRoot.indexOf("mmc") >= 0 || lowerRoot.indexOf("sdcard") >= 0 || lowerRoot.indexOf("e:") >= 0) {
            logDir = root;
         }
      }

   }

   public static synchronized void log(String message) {
      if (message == null) {
         message = "null object";
      }

      if ("".equals(message)) {
         message = "empty object";
      }

      if (logBuffer == null) {
         logBuffer = new Vector();
      }

      // At 1001 buffered lines the buffer is written out and emptied before the new line goes in,
      // which bounds memory.
      if (logBuffer.size() > 1000) {
         flush();
         logBuffer.removeAllElements();
      }

      // Lines read "<counter>, <time>: <message>", for example "7, <time>: empty object" for an
      // empty message.
      logBuffer.addElement(new StringBuffer().append(logCounter++).append(", ").append(Anyview.formatTime(true)).append(": ").append(message).toString());
   }

   public static final synchronized void flush() {
      if (logBuffer != null && logBuffer.size() != 0) {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();

         try {
            for (int i = 0; i < logBuffer.size(); ++i) {
               stream.write(new StringBuffer().append((String) logBuffer.elementAt(i)).append("\r\n").toString().getBytes("UTF-8"));
            }

            stream.close();
         } catch (Exception e) {
         } catch (OutOfMemoryError e) {
         }

         // An encoding error or running out of memory stops the loop, but the bytes gathered so
         // far are still written. flush() leaves the buffer as it is; only log() empties it after
         // a spill.
         writeFile(stream.toByteArray());
      }
   }

   public static final synchronized String getLog() {
      StringBuffer buffer = new StringBuffer();

      // The null check is part of the loop test, so a log that was never used yields an empty
      // string.
      for (int i = 0; logBuffer != null && i < logBuffer.size(); ++i) {
         buffer.append(logBuffer.elementAt(i)).append("\r\n");
      }

      return buffer.toString();
   }
}
