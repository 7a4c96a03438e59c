package javax.realtime;

public abstract class HighResolutionTime {

	long millis;
	int nanos;
	Clock clock;

	HighResolutionTime(long millis, long nanos, Clock clock) {
		set(millis, nanos);
		this.clock = clock == null ? Clock.getRealtimeClock() : clock;
	}

	/**
	 * Normalises: nanos ends within a millisecond, with the sign of millis (or any sign when millis
	 * is 0). For example (1, -1) gives (0, 999999) and (-1, 1) gives (0, -999999).
	 */
	void set(long millis, long nanos) {
		millis += nanos / 1000000;
		nanos %= 1000000;
		if (millis > 0 && nanos < 0) {
			millis--;
			nanos += 1000000;
		} else if (millis < 0 && nanos > 0) {
			millis++;
			nanos -= 1000000;
		}
		this.millis = millis;
		this.nanos = (int) nanos;
	}

	public final long getMilliseconds() {
		return millis;
	}

	public final int getNanoseconds() {
		return nanos;
	}

	public Clock getClock() {
		return clock;
	}

	long _J9_convertToNanos() {
		return millis * 1000000 + nanos;
	}

	static long addNanoTime(long nanos1, long nanos2) {
		return nanos1 + nanos2;
	}

	/**
	 * Returns once the realtime clock reaches the given nanoseconds: sleeps, or with wait set
	 * waits on lock, whose monitor the caller holds. Interrupts do not end it early.
	 */
	static void sleepOrWaitUntil(long nanos, boolean wait, Object lock) {
		long left;
		while ((left = nanos - J9RealtimeClock.getCurrentTimeNanos()) > 0) {
			try {
				if (wait) {
					lock.wait(left / 1000000, (int) (left % 1000000));
				} else {
					Thread.sleep(left / 1000000, (int) (left % 1000000));
				}
			} catch (InterruptedException e) {
			}
		}
	}
}
