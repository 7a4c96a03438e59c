/*
 * A time span; the two-argument form passes a null clock, which becomes the realtime clock.
 */
package javax.realtime;

public class RelativeTime extends HighResolutionTime {

	public RelativeTime(long millis, int nanos) {
		this(millis, nanos, null);
	}

	public RelativeTime(long millis, int nanos, Clock clock) {
		super(millis, nanos, clock);
	}
}
