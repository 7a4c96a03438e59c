package javax.realtime;

public abstract class Timer extends AsyncEvent {

	long fireTime;
	final Object lock = new Object();
	final Clock clock = Clock.getRealtimeClock();

	public abstract void start(boolean disabled);

	/**
	 * Called by the timer thread, under lock, once the clock reaches fireTime.
	 */
	abstract void _J9_fireTimerInternal();

	void _J9_addToQueue() {
		clock.timerState._J9_addToQueue(this);
	}
}
