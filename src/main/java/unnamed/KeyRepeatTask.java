/*
 * Timer task that marks key repeat as active and passes the held key to its Navigator, discarding
 * any Exception or OutOfMemoryError.
 */
package unnamed;

import java.util.TimerTask;

final class KeyRepeatTask extends TimerTask {
	private final Navigator owner;
	KeyRepeatTask(Navigator owner) {
		this.owner = owner;
	}
	
	public final void run(){
		Navigator.keyRepeating = true;
		try {
			owner.handleKeyRepeat(Navigator.getRepeatKey(owner));
		} catch (Exception ignored) {
		} catch (OutOfMemoryError ignored) {
		}
	}
}
