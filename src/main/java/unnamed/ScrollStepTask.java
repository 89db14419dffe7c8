package unnamed;

import java.util.TimerTask;

final class ScrollStepTask extends TimerTask
{
	private final AppCore owner;
	ScrollStepTask(AppCore owner)
	{
		this.owner = owner;
	}

	/**
	 * Advances one step per timer tick and repaints only when the offset changes. Out-of-range
	 * values are skipped, not clamped.
	 */
	public final void run(){
		if ((AppCore.getScroller(this.owner) == null) ||
				(AppCore.getScroller(this.owner).isFinished())) {
			AppCore.stopFling(this.owner);
			this.owner.onEnter();
			return;
		}
		int i = AppCore.getScroller(this.owner).currentValue();
		if ((i >= 0) && (i <= this.owner.contentHeight - this.owner.viewHeight) && (i != this.owner.scrollY)) {
			this.owner.scrollY = i;
			AppCore.repaintCanvas();
		}
	}
}
