/*
 * Timer task that moves its owner one step per run, copying the scroller value into scrollY and
 * repainting when that value is in range and has changed. Once the scroller is gone or finished,
 * it stops the fling and calls onEnter.
 */
package unnamed;

import java.util.TimerTask;

final class ScrollStepTask extends TimerTask
{
	private final AppCore owner;
	ScrollStepTask(AppCore owner)
	{
		this.owner = owner;
	}

	public final void run(){
		if ((AppCore.getScroller(this.owner) == null) ||
				(AppCore.getScroller(this.owner).isFinished())) {
			AppCore.stopFling(this.owner);
			this.owner.onEnter();
			return;
		}
		int y = AppCore.getScroller(this.owner).currentValue();
		if ((y >= 0) && (y <= this.owner.contentHeight - this.owner.viewHeight) && (y != this.owner.scrollY)) {
			this.owner.scrollY = y;
			AppCore.repaintCanvas();
		}
	}
}
