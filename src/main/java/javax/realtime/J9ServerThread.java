package javax.realtime;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Server thread that runs AsyncEventHandlers. When started with waitAtStart it
 * suspends until a handler is dispatched to it.
 */

final class J9ServerThread implements Runnable {
	
	/**
	 * Shared by all server threads, so each thread name gets a distinct numeric suffix.
	 */
	private static final J9SynchronizedCounter count = new J9SynchronizedCounter(0);

	J9ServerThread next;
	
	private boolean waitAtStart;
	private boolean addToFreeListAtStart;
	private boolean terminateThread;
	boolean isNonHeapServer;
	RealtimeThread thread;
	AsyncEventHandler handler;
	PriorityParameters originalSchedulingParameters;
	J9ServerThreadPoolCounter poolCounter;
	MemoryArea poolMemoryArea;
	long poolMemoryRef;
	boolean poolFromScope;
	boolean returnToNHRTPool;
	AsyncEventHandler dispatchHandlerRef;
	
	private static native int getAsyncEventDispatchPriority(boolean nhrt);
	
	public J9ServerThread() {
		this(false);
	}
	
	public J9ServerThread(boolean nhrt) {
		if (nhrt) {
			Scheduler scheduler = Scheduler.getDefaultScheduler();
			// A no-heap server needs a default scheduler outside heap memory.
			if (MemoryArea.getMemoryArea(scheduler) == HeapMemory.instance()) {
				throw new IllegalArgumentException(
						"Default scheduler is heap based, error creating internal no-heap server thread");
			}
		}
		originalSchedulingParameters = new PriorityParameters(getAsyncEventDispatchPriority(nhrt), true);
		thread = nhrt ? new NoHeapRealtimeThread(originalSchedulingParameters, null, null, this) :
			new RealtimeThread(originalSchedulingParameters, null, null, null, null, this);
		isNonHeapServer = nhrt;
		init();
	}
	
	public J9ServerThread(final AsyncEventHandler handler) {
		// Assignment in the condition: records the handler's no-heap flag and branches on it.
		if (isNonHeapServer = handler.nonHeapHandler) {
			int priority = getAsyncEventDispatchPriority(true);
			originalSchedulingParameters = new PriorityParameters(priority, true /*private*/);
			thread = new NoHeapRealtimeThread(originalSchedulingParameters, handler.getReleaseParameters(), handler.getMemoryParameters(), this);
		} else {
			int priority = getAsyncEventDispatchPriority(false);
			originalSchedulingParameters = new PriorityParameters(priority, true /*private*/);
			thread = new RealtimeThread(originalSchedulingParameters, handler.getReleaseParameters(), handler.getMemoryParameters(), null, null, this);
		}
		init();
	}
	
	private void init() {
		thread.isAsyncEventHandlerThread = true;
		thread.setDaemon(true);
		thread.setName((isNonHeapServer ? "NHRTAEHServer-" : "RTAEHServer-") + count.increment());
		// the server pools in the memory area it is made in
		poolMemoryArea = MemoryArea.getCurrentMemoryArea();
		poolMemoryRef = poolMemoryArea.memorySpaceRef;
		poolFromScope = poolMemoryArea instanceof ScopedMemory;
		returnToNHRTPool = isNonHeapServer;
	}

	/**
	 * Allocates an unbound server thread in the given memory area.
	 * 
	 * @param area memory area in which thread is allocated.
	 * @param nhrt whether a no-heap server thread is created.
	 */
	static J9ServerThread allocate(MemoryArea area, boolean nhrt) {
		try {
			// Built reflectively so that area.newInstance allocates the server in the given memory
			// area. Checked failures are rethrown as RuntimeException with the cause attached.
			Constructor constructor = J9ServerThread.class.getConstructor(new Class[] {Boolean.TYPE});
			return (J9ServerThread)area.newInstance(constructor, new Object[]{nhrt? Boolean.TRUE: Boolean.FALSE});
		} catch (InstantiationException e) {
			throw (RuntimeException)new RuntimeException().initCause(e);
		} catch (IllegalAccessException e) {
			throw (RuntimeException)new RuntimeException().initCause(e);
		} catch (InvocationTargetException e) {
			throw (RuntimeException)new RuntimeException().initCause(e);
		} catch (NoSuchMethodException e) {
			throw (RuntimeException)new RuntimeException().initCause(e);
		}
	}
	
	static J9ServerThread allocate(MemoryArea area, AsyncEventHandler handler) {
		// area is not used; the handler's allocator chooses the memory context.
		return handler.allocator.alloc();
	}

	public void run() {
		// A pre-started thread builds its pool and resets its scope stack before it idles. A
		// thread started for one handler instead takes that handler from dispatchHandlerRef.
		if (waitAtStart) {
			createServerPool();
			thread.popStackAreas();
			// A true result from waitForWork means this thread ends.
			if (waitForWork(addToFreeListAtStart)) {
				return;
			}
			thread.pushStackAreas(handler.scopeStack, false);
		} else {
			handler = dispatchHandlerRef;
			dispatchHandlerRef = null;
			//push new scope only when handler was bound with non-default IMA
			if (!handler.scopeStack.hasDefaultInitialMemoryArea()) {
				MemoryArea nonDefaultIMA = handler.scopeStack.getTop();
				if (nonDefaultIMA instanceof ScopedMemory) {
					thread.scopeStack.pushScope((ScopedMemory)nonDefaultIMA);
				} else {
					thread.scopeStack.pushNonScope(nonDefaultIMA);
				}
			}
		}
		for(;;) {
			if (J9Debug.traceDispatchTimes) {
				J9Debug.checkpoint("wake server thread");
			}
			thread.setDaemonRealtime(handler.isDaemon());
			handler.calledByServerThread = true;
			
			thread._J9_runHandler(handler);
			// reset the thread's state after running the handler
			createServerPool();
			thread.popStackAreas();  // ensure this thread scope stack to base
			handler.notifyIMAWaiters();
			if (!handler.isBoundHandler()) {
				// Unbound servers revert to the dispatch priority; bound ones take the handler's
				// parameters.
				thread._J9_initializeState(originalSchedulingParameters);
			} else {
				/* bound handler: restore the handler's scheduling parameters */
				thread._J9_initializeState(handler.getSchedulingParameters());
			}
			// Marked daemon while idle, whatever the handler's daemon setting was.
			thread.setDaemonRealtime(true);
			handler.notifyWaiters();
			// Only servers of unbound handlers go back to the free list.
			if (waitForWork(!handler.isBoundHandler())) {
				return;
			}
			thread.pushStackAreas(handler.scopeStack, false);
		}
	}
	
	void start(boolean waitAtStart, boolean addToFreeList, J9ServerThreadPoolCounter poolCounter) {
		// Set before thread.start() so that run() observes these values.
		this.waitAtStart = waitAtStart;
		this.addToFreeListAtStart = addToFreeList;
		this.poolCounter = poolCounter;
		thread.start();
	}
	
	private boolean doWait() throws InterruptedException {
		// A true return from doWait ends the thread.
		boolean bound = handler != null && handler.isBoundHandler();
		if (!terminateThread) {
			/* another handler may have already started */
			if (bound) {
				synchronized (handler.lock) {
					// A bound handler that is now served by another thread is dropped.
					if (handler.associatedServerThread != this) {
						handler = null;
					}
				}
			} else {
				handler = null;
			}
			try {
				for(;;) {
					thread.blockedForReleaseEvent = true;
					RealtimeThread._J9_suspend();
					// A termination request is checked after every resume.
					if (terminateThread) {
						break;
					}
					handler = dispatchHandlerRef;
					dispatchHandlerRef = null;
					// A resume with no dispatched handler loops back to suspend.
					if (handler != null) {
						return handler.associatedServerThread == null;
					}
				}
				// Termination proceeds only if no handler is held or the held handler has no
				// associated server.
				return terminateThread && (handler == null || handler.associatedServerThread == null);
			} finally {
				// Cleared on every exit, including an interrupt.
				thread.blockedForReleaseEvent = false;
			}
		}
		// Already asked to terminate: returns without suspending.
		return true;
	}
	
	private boolean waitForWork(boolean addToFree) {
		try {
			if (addToFree) {
				// A thread that cannot rejoin its pool ends.
				if (returnToPool()) {
					return doWait();
				}
				return true;
			}
			return doWait();
		} catch (InterruptedException e) {
			// An interrupt ends the thread.
			return true;
		}
	}
	
	void wakeUp(boolean andTerminate) {
		// Set before resuming so that the woken thread sees the request. Resume is retried until
		// it succeeds.
		terminateThread = andTerminate;
		while(!RealtimeThread._J9_resume(thread)) {
		}
	}
	
	/**
	 * Returns this server thread to its pool.
	 * @return true if the thread was added to the pool, false otherwise, and thread should be terminated.
	 */
	
	boolean returnToPool() {
		// 0 means no pool area was recorded.
		if (poolMemoryRef == 0) {
			return false;
		}
		J9ServerThreadPool pool;
		if (poolFromScope) {
			pool = ScopedMemory.getServerPool(poolMemoryRef);
		} else {
			pool = poolMemoryArea.getServerPool();
		}
		if (pool == null) {
			return false;
		}
		synchronized (pool.getAddLock(returnToNHRTPool)) {
			if (!pool.returnToPool(this, returnToNHRTPool)) {
				return false;
			}
			// The counter is credited only on the first successful return and then dropped.
			if (poolCounter != null) {
				poolCounter.increment();
				poolCounter = null;
			}
			return true;
		}
	}
	
	/*
	 * Create a J9ServerThreadPool ahead of time for the thread if it is
	 * not bound to a handler and the memory area has no pool yet.
	 */
	private void createServerPool() {
		// Bound servers never rejoin a pool, so none is made for them.
		if (handler == null || !handler.isBoundHandler()) {
			if (poolFromScope) {
				J9ServerThreadPool pool = ScopedMemory.getServerPool(poolMemoryRef);
				if (pool == null) {
					pool = ScopedMemory.createServerPool(poolMemoryRef);
				}
			} else {
				J9ServerThreadPool pool = poolMemoryArea.getServerPool();
				if (pool == null) {
					pool = poolMemoryArea.createServerPool();
				}
			}
		}
	}
}
