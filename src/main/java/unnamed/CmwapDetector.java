package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class CmwapDetector extends Thread {
   private final Object lock;

   CmwapDetector(Object lock) {
      this.lock = lock;
   }

   public final void run() {
      try {
         System.out.println("cmwap detect...");
         // true asks for timeout exceptions, so a dead gateway throws
         // instead of hanging the probe.
         HttpConnection connection = (HttpConnection)Connector.open("http://10.0.0.172/", Connector.READ_WRITE, true);
         // The request is addressed to the gateway, while this header names the host actually
         // wanted.
         connection.setRequestProperty("X-Online-Host", "m.baidu.com");
         connection.setRequestProperty("Accept", "*/*");
         connection.setRequestProperty("Accept-Charset", "*");
         connection.setRequestProperty("User-Agent", ResponseLoader.userAgent);
         connection.setRequestProperty("Connection", "Close");
         connection.openDataInputStream();
         connection.close();
         // Reaching this line means the gateway answered without an exception.
         ResponseLoader.connectionMode = 1;
         if (AppConfig.debugMode >= 2) {
            LogWriter.log("use cmwap");
         }
      } catch (Exception ignored) {
         ;
      }

      synchronized(this.lock) {
         this.lock.notify();
      }
   }
}
