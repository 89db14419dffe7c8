/*
 * Checks for direct internet access on behalf of ResponseLoader.checkNetwork. It opens a raw TCP
 * socket to port 80 of a fixed web host, writes a minimal HTTP GET, and sets
 * ResponseLoader.connectionMode to 2 if the writes and flush succeed. No response is read.
 * Whatever the outcome, it then notifies the given lock, so the waiting thread can read the mode.
 */
package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Check for CMNET: immediately by TCP/IP
 */
final class ConnectivityProbe extends Thread {
	private final Object lock;

	ConnectivityProbe(Object lock) {
		this.lock = lock;
	}

	/**
	 * 通过Socket发送请求探测CMNET，结束后通知等待的线程.
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		OutputStream output = null;
		SocketConnection socketConnection = null;
		try {
			System.out.println("assume cmnet, by socket...");
			String host = "www.baidu.com";
			socketConnection = (SocketConnection) Connector.open("socket://" + host + ":80", Connector.READ_WRITE, true);
			socketConnection.setSocketOption(SocketConnection.LINGER, 0); // LINGER = 0
			output = socketConnection.openOutputStream();
			output.write(("GET / HTTP/1.1\r\n").getBytes());
			output.write(("Accept: */*\r\n").getBytes());
			output.write(("Host: " + host + ":80" + "\r\n\r\n").getBytes());
			output.flush();
			// Reached only when the socket opened and the request was flushed; any failure above
			// jumps to the catch and leaves the mode at 0.
			ResponseLoader.connectionMode = 2;
			if (AppConfig.debugMode >= 2) {
				LogWriter.log("socket test, cmnet");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				socketConnection.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		synchronized (lock) {
			lock.notify();
		}
	}
}
