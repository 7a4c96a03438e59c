/*
 * Runs a handler's logic on a server thread once per fire. getAndIncrementPendingFireCount counts
 * each fire, and the first pending one gets a server for the handler.
 * RealtimeThread._J9_runHandler then calls run until fireCount is 0, and afterwards clears
 * associatedServerThread for unbound handlers. All counters are guarded by lock.
 */
package javax.realtime;

public class AsyncEventHandler implements Schedulable {

	long fromRef = RealtimeThread.getCurrentMemoryRef(); // memory area this handler resides in
	boolean isPolluted;
	boolean hasBeenAttached;
	boolean nonHeapHandler;
	J9ServerThreadAllocator allocator;
	J9ScopeStack scopeStack;
	boolean calledByServerThread;
	final Object lock = new Object();
	J9ServerThread associatedServerThread;
	/**
	 * Fires that handleAsyncEvent has not yet taken; guarded by lock.
	 */
	int fireCount;
	/**
	 * Raised and lowered by incFireable and decFireable under lock; decFireable reports when it
	 * reaches zero.
	 */
	private int fireableCount;
	private SchedulingParameters scheduling;
	private ReleaseParameters release;
	private MemoryParameters memory;
	private Scheduler scheduler = Scheduler.getDefaultScheduler();
	private final Runnable logic;

	public AsyncEventHandler() {
		this(null, null, null, null, null, false, null);
	}

	public AsyncEventHandler(Runnable logic) {
		this(null, null, null, null, null, false, logic);
	}

	public AsyncEventHandler(SchedulingParameters scheduling, ReleaseParameters release, MemoryParameters memory,
			MemoryArea area, ProcessingGroupParameters group, boolean noheap, Runnable logic) {
		// Without scheduling parameters the priority is NORM_PRIORITY, that is (38 - 11) / 3 + 11
		// = 20.
		this.scheduling = scheduling == null ? new PriorityParameters(PriorityScheduler.NORM_PRIORITY) : scheduling;
		this.release = release;
		this.memory = memory;
		this.logic = logic;
		nonHeapHandler = noheap;
		MemoryArea.allocatedInCurrentArea(this);
		// The handler's own stack is a copy of the creating thread's, with area (or the current
		// area) on top.
		scopeStack = RealtimeThread.newScopeStack(area);
		allocator = new J9ServerThreadAllocator(this);
	}

	public SchedulingParameters getSchedulingParameters() {
		return scheduling;
	}

	public void setSchedulingParameters(SchedulingParameters scheduling) {
		this.scheduling = scheduling;
	}

	public ReleaseParameters getReleaseParameters() {
		return release;
	}

	public MemoryParameters getMemoryParameters() {
		return memory;
	}

	public Scheduler getScheduler() {
		return scheduler;
	}

	public void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	/**
	 * Handlers here are not daemons.
	 */
	public final boolean isDaemon() {
		return false;
	}

	boolean isBoundHandler() {
		return false;
	}

	void incFireable() {
		synchronized (lock) {
			fireableCount++;
		}
	}

	boolean decFireable() {
		synchronized (lock) {
			return --fireableCount == 0;
		}
	}

	void notifyIMAWaiters() {
		notifyWaiters();
	}

	void notifyWaiters() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Counts a fire. The first one pending hands the handler to a server: its bound server, an idle
	 * server of its area's pool, or a new one.
	 */
	protected final int getAndIncrementPendingFireCount() {
		J9ServerThread server;
		boolean serverWaits;
		synchronized (lock) {
			// A repeat fire returns here, because the server that is already dispatched drains
			// fireCount. For example, the first fire takes fireCount from 0 to 1 and dispatches; a
			// second fire before run takes it to 2 and returns 1. An unbound handler that still
			// has a server also returns here.
			if (fireCount++ > 0 || (associatedServerThread != null && !isBoundHandler())) {
				return fireCount - 1;
			}
			server = associatedServerThread;
			if (server == null) {
				MemoryArea area = MemoryArea.getMemoryAreaFromRef(fromRef);
				J9ServerThreadPool pool = area.getServerPool();
				// A null pool (never created for this area) and an empty pool both leave server
				// null. Both then fall back to allocating a new server.
				server = pool == null ? null : pool.take(nonHeapHandler);
				serverWaits = server != null;
				if (server == null) {
					server = J9ServerThread.allocate(area, this);
				}
				associatedServerThread = server;
			} else {
				serverWaits = true;
			}
			server.dispatchHandlerRef = this;
		}
		// The server is woken or started outside lock, after dispatchHandlerRef was set under it.
		if (serverWaits) {
			server.wakeUp(false);
		} else {
			server.start(false, false, null);
		}
		return 0;
	}

	protected final int getAndDecrementPendingFireCount() {
		synchronized (lock) {
			// fireCount never goes below 0. The count is answered before the decrement, so 2
			// answers 2 and then 1 answers 1; 0 answers 0 and ends run's loop.
			return fireCount > 0 ? fireCount-- : 0;
		}
	}

	public void handleAsyncEvent() {
		if (logic != null) {
			logic.run();
		}
	}

	/**
	 * Runs handleAsyncEvent once per pending fire.
	 */
	public final void run() {
		while (getAndDecrementPendingFireCount() > 0) {
			handleAsyncEvent();
		}
	}
}
