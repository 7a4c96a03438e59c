/*
 * A point in time as millis and nanos from the clock's epoch, normalised by HighResolutionTime.
 * relative subtracts the clock's current time and answers the difference as a span.
 */
package javax.realtime;

public class AbsoluteTime extends HighResolutionTime {

	public AbsoluteTime() {
		this(0, 0);
	}

	public AbsoluteTime(long millis, int nanos) {
		super(millis, nanos, null);
	}

	void _J9_set(long nanos, Clock clock) {
		set(0, nanos);
		this.clock = clock;
	}

	/**
	 * This time less the given clock's now.
	 */
	public RelativeTime relative(Clock clock) {
		AbsoluteTime now = clock.getTime();
		return new RelativeTime(millis - now.millis, nanos - now.nanos, clock);
	}
}
