/*
 * Produces an int that changes with wall-clock time. createEased builds travel from start to end
 * over a fixed duration, and createFling builds motion from start at an initial speed that slows
 * at a constant deceleration. restart stamps the start time; until it is called startTime is 0, so
 * isFinished already returns true. Callers poll currentValue and isFinished.
 */
package unnamed;

public final class Tween {
	
	private int mode;
	private int start;
	private int end;
	private int duration;
	private long startTime;
	private float speed;
	private float deceleration;

	private Tween(int start, int end, int duration) {
		this.duration = 0;

		this.startTime = 0L;

		this.speed = 0.0F;

		this.deceleration = 0.0F;
		this.start = start;
		this.end = end;
		this.duration = duration;
	}
	private Tween(int start, float speed, float deceleration) {
		this.duration = 0;

		this.startTime = 0L;

		this.speed = 0.0F;

		this.deceleration = 0.0F;
		this.start = start;
		this.speed = speed;
		this.deceleration = deceleration;
		// The fling lasts until its speed reaches zero: a speed of 2.0 per ms at a deceleration of
		// 0.004 gives 500 ms.
		this.duration = ((int) (Math.abs(speed) / deceleration));
	}

	public static Tween createEased(int start, int end, int duration) {
		Tween tween = new Tween(start, end, duration);
		tween.mode = 1;
		return tween;
	}

	public static Tween createFling(int start, float speed, float deceleration) {
		Tween tween = new Tween(start, speed, deceleration);
		tween.mode = 2;
		return tween;
	}

	public final void restart() {
		this.startTime = System.currentTimeMillis();
	}

	public final boolean isFinished(){
		if (System.currentTimeMillis() > this.startTime + this.duration) {
			return true;
		}
		return false;
	}

	public final int currentValue() {
		// mode 1: accelerate over the first half, decelerate over the second
		if (this.mode == 1) {
			if (isFinished()) {
				return this.end;
			}
			float total = this.duration;
			float elapsed = Math.min((int) (System.currentTimeMillis() - this.startTime), total);
			int distance = Math.abs(this.end - this.start);
			float half = total / 2.0F;
			// The acceleration covers half the distance in each half of the duration: distance 100
			// over 200 ms gives 0.01, reaching 50 at 100 ms and 100 at 200 ms.
			float accel = distance / (half * half);
			if (this.start < this.end) {
				if (elapsed > half) {
					return this.start + (int) (accel * (-half * half + 2.0F * half * elapsed - elapsed * elapsed / 2.0F));
				}
				return this.start + (int) (accel * elapsed * elapsed / 2.0F);
			}

			elapsed = total - elapsed;
			if (elapsed > half) {
				return this.end + (int) (accel * (-half * half + 2.0F * half * elapsed - elapsed * elapsed / 2.0F));
			}
			return this.end + (int) (accel * elapsed * elapsed / 2.0F);
		}
		// mode 2: constant deceleration from the initial speed
		if (this.mode == 2) {
			int elapsedMs = (int) (System.currentTimeMillis() - this.startTime);
			// The distance is |speed| * t - deceleration * t * t / 2, given the sign of speed:
			// speed -2, deceleration 0.004 and t = 500 give start - 500.
			int travelled = (int) (Math.abs(this.speed) * elapsedMs - this.deceleration * ((float) elapsedMs * elapsedMs / 2.0F));
			if (this.speed < 0.0F) {
				travelled = -travelled;
			}
			return travelled + this.start;
		}
		if (isFinished())
			return this.end;
		float total = this.duration;
		float elapsed = (int) (System.currentTimeMillis() - this.startTime);
		int distance = this.end - this.start;
		int value = (int) (this.start + elapsed / total * distance);
		if (this.end < this.start) {
			return Math.max(this.end, value);
		}
		return Math.min(this.end, value);
	}
}
