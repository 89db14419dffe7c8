package unnamed;

import java.util.TimerTask;

final class ScrollLoopTask extends TimerTask {
	private final AppCore owner;
	ScrollLoopTask(AppCore owner) {
		this.owner = owner;
	}

	public final void run(){
		int i;
		// runs until the scroller finishes or leaves the scrollable range
		while ((AppCore.getScroller(owner) != null) && (!AppCore.getScroller(owner).isFinished())
				&& ((i = AppCore.getScroller(owner).currentValue()) >= 0)
				&& (i <= owner.contentHeight - owner.viewHeight)) {
			owner.scrollY = i;
			AppCore.repaintCanvas();
		}
		AppCore.stopFling(owner);
		owner.onEnter();
	}
}
