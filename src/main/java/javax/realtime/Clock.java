/*
 * An abstract time source. getRealtimeClock answers J9RealtimeClock.instance(). Each clock owns a
 * timer state that puts its timers on their timer thread.
 */
package javax.realtime;

public abstract class Clock {

	/**
	 * Puts this clock's timers on their timer thread.
	 */
	final J9TimerState timerState = new J9RealtimeClockTimerState();

	public static Clock getRealtimeClock() {
		return J9RealtimeClock.instance();
	}

	public abstract RelativeTime getEpochOffset();

	public abstract RelativeTime getResolution();

	public abstract AbsoluteTime getTime();

	public abstract AbsoluteTime getTime(AbsoluteTime time);

	public abstract void setResolution(RelativeTime resolution);
}
