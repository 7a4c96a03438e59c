/*
 * Abstract scheduler; the default is whatever PriorityScheduler.instance() returns.
 */
package javax.realtime;

public abstract class Scheduler {

	/**
	 * The tests expect the same object each call, allocated in immortal memory.
	 */
	public static Scheduler getDefaultScheduler() {
		return PriorityScheduler.instance();
	}

	public abstract void fireSchedulable(Schedulable schedulable);
}
