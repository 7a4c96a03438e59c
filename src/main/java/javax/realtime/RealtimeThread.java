package javax.realtime;

public class RealtimeThread extends Thread implements Schedulable {

	/**
	 * The stacks of threads that are not realtime threads: they start with the heap alone.
	 */
	private static final ThreadLocal<J9ScopeStack> javaThreadStacks = new ThreadLocal<J9ScopeStack>();

	J9ScopeStack scopeStack;
	J9PeriodicThreadTimer timer;
	boolean isAsyncEventHandlerThread;
	boolean blockedForReleaseEvent;
	int missCount;
	boolean descheduled;
	int pendingReleases;
	/**
	 * The daemon status that the host VM would give the running thread; recorded only.
	 */
	boolean daemonRealtime;
	private SchedulingParameters scheduling;
	private ReleaseParameters release;
	private final Runnable logic;
	private final J9Semaphore suspendSemaphore = new J9Semaphore(0);

	public RealtimeThread(SchedulingParameters scheduling, ReleaseParameters release, MemoryParameters memory,
			MemoryArea area, ProcessingGroupParameters group, Runnable logic) {
		this.scheduling = scheduling == null ? new PriorityParameters(PriorityScheduler.NORM_PRIORITY) : scheduling;
		this.release = release;
		this.logic = logic;
		MemoryArea.allocatedInCurrentArea(this);
		scopeStack = newScopeStack(area);
	}

	/**
	 * A copy of the current thread's stack, with the initial memory area (the current one by
	 * default) on top.
	 */
	static J9ScopeStack newScopeStack(MemoryArea area) {
		J9ScopeStack stack = new J9ScopeStack(currentScopeStack());
		stack.setInitialMemoryArea(area == null ? stack.getTop() : area);
		return stack;
	}

	/**
	 * Makes and starts the timer of a periodic thread before its logic runs, then runs the logic;
	 * the initial memory area counts until it ends.
	 */
	public void run() {
		try {
			if (release != null && release.isPeriodicParameters()) {
				startPeriodic();
			}
			if (logic != null) {
				logic.run();
			}
		} finally {
			scopeStack.removeContributionToInitialMemoryAreaCount();
		}
	}

	private void startPeriodic() {
		timer = J9PeriodicThreadTimer.allocate(this);
		timer.start(false);
	}

	public static RealtimeThread currentRealtimeThread() {
		return (RealtimeThread) Thread.currentThread();
	}

	static J9ScopeStack currentScopeStack() {
		Thread thread = Thread.currentThread();
		if (thread instanceof RealtimeThread) {
			return ((RealtimeThread) thread).scopeStack;
		}
		J9ScopeStack stack = javaThreadStacks.get();
		if (stack == null) {
			stack = new J9ScopeStack(HeapMemory.instance());
			javaThreadStacks.set(stack);
		}
		return stack;
	}

	public static MemoryArea getCurrentMemoryArea() {
		return MemoryArea.getMemoryAreaFromRef(getCurrentMemoryRef());
	}

	/**
	 * The heap while the current Java thread's stack is still being made.
	 */
	static long getCurrentMemoryRef() {
		Thread thread = Thread.currentThread();
		J9ScopeStack stack = thread instanceof RealtimeThread ? ((RealtimeThread) thread).scopeStack
				: javaThreadStacks.get();
		return stack == null ? HeapMemory.instance().memorySpaceRef : stack.getRefOfTop();
	}

	public static int getMemoryAreaStackDepth() {
		return currentScopeStack().getDepth();
	}

	public static MemoryArea getOuterMemoryArea(int index) {
		return currentScopeStack().getAreaAtIndex(index);
	}

	public SchedulingParameters getSchedulingParameters() {
		return scheduling;
	}

	public ReleaseParameters getReleaseParameters() {
		return release;
	}

	/**
	 * Returns at the thread's next release: at once for a release that came while it ran,
	 * otherwise at timer.nextRelease. A descheduled thread first waits for schedulePeriodic, then
	 * for the first release after it.
	 * Answers false for a release whose deadline was missed.
	 */
	public static boolean waitForNextPeriod() {
		RealtimeThread thread = currentRealtimeThread();
		if (thread.timer == null) {
			thread.startPeriodic();
		}
		J9PeriodicThreadTimer timer = thread.timer;
		boolean waitForRelease;
		synchronized (timer.lock) {
			if (thread.descheduled) {
				thread.blockedForReleaseEvent = true;
				while (thread.descheduled) {
					try {
						timer.lock.wait();
					} catch (InterruptedException e) {
					}
				}
				// the releases that passed while descheduled are skipped
				for (long now = J9RealtimeClock.getCurrentTimeNanos(); timer.nextRelease < now; thread.pendingReleases--) {
					timer.releaseThread();
				}
			}
			thread.blockedForReleaseEvent = thread.pendingReleases == 0;
			waitForRelease = thread.blockedForReleaseEvent;
		}
		if (waitForRelease) {
			HighResolutionTime.sleepOrWaitUntil(timer.nextRelease, false, timer);
			synchronized (timer.lock) {
				timer.releaseThread();
			}
		}
		synchronized (timer.lock) {
			thread.pendingReleases--;
			if (thread.missCount > 0) {
				thread.missCount--;
				return false;
			}
			return true;
		}
	}

	public void schedulePeriodic() {
		synchronized (timer.lock) {
			descheduled = false;
			timer.lock.notifyAll();
		}
	}

	/**
	 * Blocks the current realtime thread until _J9_resume; a resume that comes first is kept.
	 */
	static void _J9_suspend() throws InterruptedException {
		currentRealtimeThread().suspendSemaphore.waitSemaphore();
	}

	static boolean _J9_resume(RealtimeThread thread) {
		return thread.suspendSemaphore.postSemaphore() == 0;
	}

	void setDaemonRealtime(boolean on) {
		daemonRealtime = on;
	}

	void _J9_initializeState(SchedulingParameters scheduling) {
		this.scheduling = scheduling;
	}

	/**
	 * Empties the current frame, which pushStackAreas then fills with a handler's stack.
	 */
	void popStackAreas() {
		scopeStack.clear();
	}

	void pushStackAreas(J9ScopeStack stack, boolean skipBottom) {
		scopeStack.push(stack, skipBottom);
	}

	/**
	 * Runs the handler with its scheduling parameters until no fire is pending; an unbound
	 * handler then leaves its server.
	 */
	void _J9_runHandler(AsyncEventHandler handler) {
		_J9_initializeState(handler.getSchedulingParameters());
		for (;;) {
			handler.run();
			synchronized (handler.lock) {
				if (handler.fireCount == 0) {
					if (!handler.isBoundHandler()) {
						handler.associatedServerThread = null;
					}
					return;
				}
			}
		}
	}
}
