package javax.realtime;

/**
 * How a clock's timers reach their timer thread.
 */
abstract class J9TimerState {

	abstract void _J9_addToQueue(Timer timer);

	abstract boolean _J9_removeFromQueue(Timer timer);

	abstract void stopTimerThread();

	abstract void switchQueues(Timer timer);

	abstract void setHasNonDaemonHandlers(Timer timer, boolean hasThem);
}
