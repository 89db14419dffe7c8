/*
 * Thread that probes for a direct connection by requesting a fixed host with no proxy. If no
 * exception occurs it sets ResponseLoader.connectionMode to 2; any exception is swallowed and
 * leaves the mode as it was.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class CmnetDetector extends Thread {
   private final Object lock;

   CmnetDetector(Object lock) {
      this.lock = lock;
   }

   public final void run() {
      try {
         System.out.println("cmnet detect...");
         HttpConnection connection = (HttpConnection)Connector.open("http://" + "m.baidu.com", Connector.READ_WRITE, true);
         connection.setRequestProperty("Accept", "*/*");
         connection.setRequestProperty("Accept-Charset", "*");
         connection.setRequestProperty("User-Agent", ResponseLoader.userAgent);
         connection.setRequestProperty("Connection", "Close");
         // Opening the stream sends the request, and reaching the next line counts as success;
         // nothing is read.
         connection.openDataInputStream();
         connection.close();
         ResponseLoader.connectionMode = 2;
         if (AppConfig.debugMode >= 2) {
            LogWriter.log("use cmnet");
         }
      } catch (Exception ignored) {
         ;
      }

      // Runs after success or a caught exception, so a thread waiting on the shared lock wakes
      // either way.
      synchronized(this.lock) {
         this.lock.notify();
      }
   }
}
