/*
 * Periodic check scheduled by ResponseLoader.run; once more than 45 s have passed since startTime,
 * it stops retries, reports 19 and 21, cancels the timer and sets timedOut.
 */
package unnamed;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask {
	private final ResponseLoader responseLoader;

	TimeoutTask(ResponseLoader responseLoader) {
		this.responseLoader = responseLoader;
	}

	public final void run() {
		if (System.currentTimeMillis() - responseLoader.startTime > 45 * 1000) {
			responseLoader.retryCount = 3;
			responseLoader.notifyListener(19, "timeout");
			// 取消超时检查
			responseLoader.stopTimer();
			responseLoader.timedOut = true;
			responseLoader.notifyListener(21, null);
		}
	}
}
