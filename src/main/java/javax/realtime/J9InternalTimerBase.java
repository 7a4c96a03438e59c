/*
 * Base of the internal timers. Each ties a realtime thread to its timer and takes its deadline
 * miss handler from the thread's periodic parameters.
 */
package javax.realtime;

abstract class J9InternalTimerBase extends Timer {

	RealtimeThread thread;
	boolean active;
	boolean enabled;
	AsyncEventHandler missHandler;
	boolean missHandlerCompatibleWithNoHeapTimerQueue;

	abstract boolean isPeriodicThreadTimer();

	abstract boolean _J9_useDispatchLatency();

	void setAssociatedDeadlineMissHandler(PeriodicParameters parameters) {
		missHandler = parameters.missHandler;
	}
}
