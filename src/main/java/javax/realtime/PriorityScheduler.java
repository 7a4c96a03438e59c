package javax.realtime;

/**
 * The default scheduler, made in immortal memory. The host VM's OS realtime priorities are not
 * rebuilt: priorities order the handlers of an event and travel with the schedulables.
 */
public class PriorityScheduler extends Scheduler {

	static final int MIN_PRIORITY = 11;
	static final int MAX_PRIORITY = 38;
	static final int NORM_PRIORITY = (MAX_PRIORITY - MIN_PRIORITY) / 3 + MIN_PRIORITY;

	private static final PriorityScheduler instance = makeInstance();

	protected PriorityScheduler() {
	}

	private static PriorityScheduler makeInstance() {
		try {
			return (PriorityScheduler) ImmortalMemory.instance().newInstance(PriorityScheduler.class);
		} catch (InstantiationException | IllegalAccessException e) {
			throw (RuntimeException) new RuntimeException().initCause(e);
		}
	}

	public static PriorityScheduler instance() {
		return instance;
	}

	public void fireSchedulable(Schedulable schedulable) {
		schedule((AsyncEventHandler) schedulable);
	}

	static void schedule(AsyncEventHandler handler) {
		handler.getAndIncrementPendingFireCount();
	}

	/**
	 * The fire time is not kept: handlers here have no deadlines to watch.
	 */
	static void schedule(AsyncEventHandler handler, long fireTime) {
		schedule(handler);
	}
}
