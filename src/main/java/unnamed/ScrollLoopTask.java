/*
 * Timer task that, in a single run, keeps copying its owner's scroller value into scrollY and
 * repainting until the scroller is gone, finishes or leaves 0 to contentHeight - viewHeight. It
 * then stops the fling and calls onEnter.
 */
package unnamed;

import java.util.TimerTask;

final class ScrollLoopTask extends TimerTask {
	private final AppCore owner;
	ScrollLoopTask(AppCore owner) {
		this.owner = owner;
	}

	public final void run(){
		int y;
		// runs until the scroller finishes or leaves the scrollable range
		while ((AppCore.getScroller(owner) != null) && (!AppCore.getScroller(owner).isFinished())
				&& ((y = AppCore.getScroller(owner).currentValue()) >= 0)
				&& (y <= owner.contentHeight - owner.viewHeight)) {
			owner.scrollY = y;
			AppCore.repaintCanvas();
		}
		AppCore.stopFling(owner);
		owner.onEnter();
	}
}
