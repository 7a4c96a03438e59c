package javax.realtime;

/** The J9HandlerList class is thread safe and designed to be created in the
 * heap or a scope area. Cleanup runs from a J9ScopeShutdownWrapper when the
 * list lives in scoped memory, otherwise from the finalizer of a helper object.
 */
class J9HandlerList {

	
	static final int handlerListDefaultSize = 8;

	/**
	 * One list entry per attached handler. Exactly one of theHandler or ref is set, and entries
	 * are recycled through handlerPool rather than reallocated.
	 */
	static final class J9HandlerNode {
		J9HandlerNode nextHandler; // next object in list
		long fromRef; // id of the memory area of the handler
		int priority; // priority cached
		AsyncEventHandler theHandler; // a reference to an AsyncEventHandler instance
		J9WrappedReference ref; // used to avoid conflicting references between
								// memory scopes
	}

	/**
	 * Guards handlers, the counters and handlerPool. Every method that walks or edits these runs
	 * under this lock or is called by code that holds it.
	 */
	private Object listLock = new Object();
	private J9HandlerNode handlers; // current list
	private J9HandlerNode finList; // extra list used in cleanup (transferred from handlers)
	private J9HandlerNode handlerPool; // keep unused handlers
	private int numHandlers; // keeps count of how many handlers are in the list
	/**
	 * Counts handlers that live in heap or are polluted. Together with possiblePollutionCase it
	 * decides whether a no-heap thread must hand the work to its heap helper.
	 */
	private int numHeapHandlers = 0; // used to determine if heap can be avoided
	private boolean possiblePollutionCase = false; // used to determine if heap can be avoided
	boolean contributingToFireability = false;
	private long fromRef; // memory area this object resides in
	/**
	 * Holding this reference keeps the helper alive exactly as long as this list, so its finalizer
	 * runs only once the list itself is unreachable.
	 */
	private Object objectWithFinalizer = null;  // outside scoped memory, an object whose finalizer runs the shutdown
	
	J9HandlerList() {
		addShutdownHooks();
	}

	/**
	 * The choice depends on the memory area current while the constructor runs.
	 */
	private void addShutdownHooks() {
		MemoryArea memoryArea = MemoryArea.getCurrentMemoryArea();
		if (memoryArea instanceof ScopedMemory) {
			J9ScopeShutdownWrapper shutdownWrapper = new J9ScopeShutdownWrapper() {
				protected boolean shutdown() {
					return J9HandlerList.this.finalShutdown();
				}
			};

			((ScopedMemory) memoryArea).addToShutdownList(shutdownWrapper);
		} else {
			objectWithFinalizer = new Object() {
				protected void finalize() throws Throwable {
					J9HandlerList.this.finalShutdown();
				}
			};
		}
	}

	boolean finalShutdown() {
		return clean();
	}

	// Allocate in the memory area of the given object.
	static J9HandlerList allocate(Object inThisArea) {
		try {
			J9HandlerList handlerList = (J9HandlerList) MemoryArea.getMemoryArea(inThisArea)
					.newInstance(J9HandlerList.class);
			handlerList.fromRef = MemoryArea.getMemoryArea(inThisArea).memorySpaceRef;
			handlerList.possiblePollutionCase = handlerList.fromRef != HeapMemory.instance().memorySpaceRef;
			return handlerList;
		} catch (InstantiationException e) {
			throw (RuntimeException) new RuntimeException().initCause(e);
		} catch (java.lang.IllegalAccessException e) {
			throw (RuntimeException) new RuntimeException().initCause(e);
		}
	}

	/**
	 * Puts the handler into the list according to the handler's priority. This
	 * method is thread safe - it synchronizes on the list lock.
	 * 
	 * @param handler reference to the handler
	 */
	boolean addHandler(AsyncEventHandler handler) {
		// Stays 0 when a no-heap thread has no heap helper.
		int priority = 0;
		if (handler == null) {
			return false;
		}
		// get the priority first
		Thread currentThread = RealtimeThread.currentThread();
		boolean iAmNHRT = currentThread instanceof NoHeapRealtimeThread;
		if (iAmNHRT) {
			// the helper thread will do the priority computation for us from
			// within heap
			if (((NoHeapRealtimeThread) currentThread).heapHelper != null) {
				priority = ((NoHeapRealtimeThread) currentThread).heapHelper.getPriority(handler);
			}
		} else {
			// Assumes the handler's scheduling parameters are PriorityParameters.
			priority = ((PriorityParameters) handler.getSchedulingParameters()).getPriority();
		}

		// Now really add the handler
		synchronized (listLock) {
			// put it in, but first, let's make sure that handler isn't already
			// there and find the correct insertion point too
			J9HandlerNode node = null;
			J9HandlerNode insertAfter = null;
			// The list is kept highest priority first. insertAfter ends as the last node with
			// strictly higher priority, so the new handler goes ahead of equal ones. For example,
			// adding 5 to 9,5,2 gives 9,5(new),5,2. A duplicate (same fromRef and handler) returns
			// false before any node is taken.
			for (node = handlers; node != null; node = node.nextHandler) {
				// We must check if the fromRef is the same as the handler so we
				// know if
				// the
				// ref is actually valid. If the wrappedRef is invalid, its
				// because the
				// handler was looking at the private memory of the AEH pointed
				// at by ref.
				if ((node.fromRef == handler.fromRef)
						&& (node.ref == null ? node.theHandler == handler : node.ref.getHandler() == handler)) {
					// already in the list
					return false;
				} else if (priority < node.priority) {
					insertAfter = node;
				}
			}
			// It's safe to create one now
			node = createJ9HandlerNode();
			// Create the wrapped reference. If we are in the same MemoryArea,
			// it will
			// return null.
			J9WrappedReference ref = J9WrappedReference.getWrappedReference(MemoryArea.getMemoryArea(this), handler,
					MemoryArea.getMemoryArea(handler));
			// getWrappedReference returns null when no wrapper is needed, and the handler is then
			// held directly.
			if (ref == null) {
				node.theHandler = handler;
			} else {
				node.ref = ref;
			}
			node.fromRef = handler.fromRef;
			node.priority = priority;

			// Formally add it to the list
			if (insertAfter != null) {
				node.nextHandler = insertAfter.nextHandler;
				insertAfter.nextHandler = node;
			} else {
				node.nextHandler = handlers;
				handlers = node;
			}

			// Heap and polluted handlers are counted so fire, set and clean know whether heap
			// access is needed.
			if ((MemoryArea.getMemoryArea(handler) == HeapMemory.instance()) || handler.isPolluted) {
				numHeapHandlers++; // used to optimize by avoiding heap if
									// possible later
			}
			// Each increment here is matched by a decrement in removeHandler or during cleanup.
			if (contributingToFireability) {
				handler.incFireable();
			}
			numHandlers++;
			handler.hasBeenAttached = true;
		}
		return true;
	}

	/**
	 * Removes the specified handler from the list.
	 * 
	 * @param handler reference to the handler
	 */
	boolean removeHandler(AsyncEventHandler handler) {
		synchronized (listLock) {
			J9HandlerNode node = null;
			J9HandlerNode priorNode = null;
			boolean foundIt = false;

			if (handler != null) {
				for (node = handlers; (node != null); node = node.nextHandler) {
					if ((node.fromRef == handler.fromRef) &&
							(node.ref == null ? node.theHandler == handler : node.ref.getHandler() == handler)) {
						// found it
						foundIt = true;
						break;
					}
					priorNode = node;
				}
				if (node != null) {
					// remove it from the list
					if (priorNode != null) {
						priorNode.nextHandler = node.nextHandler;
					} else {
						handlers = node.nextHandler;
					}
					if ((node.fromRef == HeapMemory.instance().memorySpaceRef) || handler.isPolluted) {
						numHeapHandlers--;
					}
					if (node.ref != null) {
						node.ref.removeReference();
						node.ref = null;
					}
					// clean things up for next usage
					node.theHandler = null;
					node.fromRef = 0;
					node.nextHandler = null;

					numHandlers--;
					addHandlerToPool(node);
				}
				// Decrements only for a handler actually removed, mirroring the increment made on
				// add.
				if (contributingToFireability && foundIt) {
					handler.decFireable();
				}
			}
			return foundIt;
		}
	}

	/**
	 * Indicates if the handler is currently in this handler list or not.
	 * @param handler reference to the handler
	 * @return true if already in the list
	 */
	boolean handledBy(AsyncEventHandler handler) {
		if (handler == null)
			return false;

		synchronized (listLock) {
			J9HandlerNode node = null;
			boolean result = false;

			for (node = handlers; (node != null); node = node.nextHandler) {
				if ((handler.fromRef == node.fromRef)
						&& (node.ref == null ? node.theHandler == handler : node.ref.getHandler() == handler)) {
					// found it
					result = true;
					break;
				}
			}
			return result;
		}
	}

	/**
	 * Sets the handler in the list. Any handlers previously in the list are
	 * removed (thus, they do not have pendingFireCount incremented).
	 * 
	 * @param handler reference to the handler
	 */
	boolean setHandler(AsyncEventHandler handler) {
		synchronized (listLock) {
			Thread currentThread = RealtimeThread.currentThread();
			boolean iAmNHRT = currentThread instanceof NoHeapRealtimeThread;

			// The helper is used only when the list is outside heap, the caller is a no-heap
			// thread and heap handlers are present.
			if (numHandlers > 0) {
				// remove the existing handlers first
				if (possiblePollutionCase && iAmNHRT && (numHeapHandlers > 0)) {
					// use the helper thread to do the removal to avoid heap
					// interaction
					if (((NoHeapRealtimeThread) currentThread).heapHelper != null) {
						((NoHeapRealtimeThread) currentThread).heapHelper.removeAllHandlers(this);
					} else {
						// There's no helper thread, oh well...
						removeAllHandlersImpl();
					}
				} else {
					// remove the existing handlers first
					removeAllHandlersImpl();
				}
			}
			// A null handler just empties the list. addHandler takes listLock again, which works
			// because Java monitors are reentrant.
			if (handler != null) {
				// and add the next one in
				addHandler(handler);
			}
		}
		return true;
	}

	/**
	 * Manages the handler pool
	 * @param node reference to the handler node
	 */
	private void addHandlerToPool(J9HandlerNode node) {
		// Pushes onto the pool, so the most recently freed node is reused first.
		if (node == null) {
			return;
		}
		// manage the handlerPool list
		node.nextHandler = handlerPool;
		handlerPool = node;
	}

	/**
	 * Manages the handler pool. Obtains fresh supplies from the same memory area the 
	 * handler list is from.
	 */
	private J9HandlerNode createJ9HandlerNode() {
		// Callers hold listLock. Fresh nodes come from the list's own memory area so they live as
		// long as the list does.
		J9HandlerNode node = null;
		if (handlerPool != null) {
			// reuse one first
			node = handlerPool;
			handlerPool = node.nextHandler;
			node.nextHandler = null;
			return node;
		}
		// get a fresh one to hold data
		try {
			node = (J9HandlerNode) MemoryArea.getMemoryArea(this).newInstance(J9HandlerNode.class);
		} catch (InstantiationException e) {
			throw (RuntimeException) new RuntimeException().initCause(e);
		} catch (java.lang.IllegalAccessException e) {
			throw (RuntimeException) new RuntimeException().initCause(e);
		}
		return node;
	}

	/**
	 * Decrements every handler's fireable count if the list contributes, and returns all nodes to
	 * the pool. The caller holds listLock.
	 */
	void removeAllHandlersImpl() {
		J9HandlerNode node = handlers;
		J9HandlerNode prevNode = null;
		while (node != null) {
			numHandlers--;
			if (node.ref == null) {
				if (contributingToFireability) {
					node.theHandler.decFireable();
				}
			} else {
				if (contributingToFireability) {
					node.ref.getHandler().decFireable();
				}
				node.ref.removeReference();
				node.ref = null;
			}
			node.theHandler = null;
			node.fromRef = 0;
			prevNode = node;
			// next is read before pooling because addHandlerToPool may overwrite nextHandler.
			node = node.nextHandler;
			addHandlerToPool(prevNode);
		}
		numHeapHandlers = 0;
		handlers = null;
	}

	/**
	 * Returns the number of handlers in the list. Its just an approximation
	 * because it could be incorrect by the time the caller looks at it. Its
	 * still useful though.
	 * 
	 * @return the number of handlers in the list
	 */
	int getNumberOfHandlers() {
		return numHandlers;
	}

	/**
	 * Fires handlers. That is, it looks at the list of handlers and hands them
	 * off to the schedulables in a thread safe manner.
	 * 
	 * @param timer the timer to provide fire time information if needed
	 */
	void fireHandlers(Timer timer) {
		if (J9Debug.traceDispatchTimes) {
			J9Debug.checkpoint("Handler dispatch");
		}

		synchronized (listLock) {
			Thread currentThread = RealtimeThread.currentThread();
			boolean iAmNHRT = currentThread instanceof NoHeapRealtimeThread;
			
			if (numHandlers > 0) {
				// use a different thread to do this
				if (possiblePollutionCase && iAmNHRT && (numHeapHandlers > 0)) {
					if (((NoHeapRealtimeThread) currentThread).heapHelper != null) {
						((NoHeapRealtimeThread) currentThread).heapHelper.fireHandlers(this, timer);
					} else {
						// There's no helper thread, oh well...
						fireHandlersImpl(timer);
					}
				} else {
					fireHandlersImpl(timer);
				}
			}
		}
	}

	/**
	 * Every handler is scheduled even if one throws. Only the last exception of each kind is
	 * rethrown afterwards, and an MIT violation takes precedence.
	 */
	void fireHandlersImpl(Timer timer) {
		MITViolationException mitViolationException = null;
		ArrivalTimeQueueOverflowException arrivalTimeQueueOverflowException = null;
		// first, check for any pending priority changes
		handlers = sort(handlers, numHandlers);

		J9HandlerNode node = handlers;
		while (node != null) {
			// Notify the scheduler
			AsyncEventHandler handler = (node.ref == null ? node.theHandler : node.ref.getHandler());
			Scheduler scheduler = handler.getScheduler();
			try {
				if (scheduler instanceof PriorityScheduler) {
					if (timer == null) {
						PriorityScheduler.schedule(handler);
					} else {
						PriorityScheduler.schedule(handler, timer.fireTime);
					}
				} else {
					scheduler.fireSchedulable(handler);
				}
			} catch (MITViolationException e) {
				mitViolationException = e;
			} catch (ArrivalTimeQueueOverflowException e) {
				arrivalTimeQueueOverflowException = e;
			}
			node = node.nextHandler;
		}
		
		if(mitViolationException != null) {
			throw mitViolationException;
		} else if(arrivalTimeQueueOverflowException != null) {
			throw arrivalTimeQueueOverflowException;
		}
	}

	/**
	 * Re-sorts only when some cached priority changed. numHandlers must equal the list length.
	 */
	private J9HandlerNode sort(J9HandlerNode theList, int numHandlers) {
		boolean sortNeeded = false;
		J9HandlerNode node = theList;
		while (node != null) {
			int newPriority = node.ref == null ? ((PriorityParameters) node.theHandler.getSchedulingParameters())
					.getPriority() : ((PriorityParameters) node.ref.getHandler().getSchedulingParameters())
					.getPriority();
			if (newPriority != node.priority) {
				sortNeeded = true;
				node.priority = newPriority; // now update the cached priority
			}
			node = node.nextHandler;
		}
		if (sortNeeded) {
			theList = quickSort(theList, numHandlers);
		}

		return theList;
	}

	/**
	 * Sort the list, highest priority first.
	 */
	private static J9HandlerNode quickSort(J9HandlerNode start, int listLen) {

		if (listLen <= 1) {
			// no changes needed
			return start;
		}

		// get a handle to the center-ish of the list
		int middle = listLen / 2;

		int centerValue = 0;
		int sameAsCenterValue = 0;
		int leftCount = 0;
		int rightCount = 0;
		J9HandlerNode left = null;
		J9HandlerNode same = null;
		J9HandlerNode right = null;
		J9HandlerNode next = start;
		J9HandlerNode tmp = null;

		// Get to the "center"
		while (middle > 0) {
			next = next.nextHandler;
			middle--;
		}

		// get the priority at that position
		centerValue = next.priority;

		next = start; // we don't know what we passed yet, reset to the
						// beginning

		// Partition each element to its respective list: Left gets higher
		// priority values, Right lower ones, equal ones are kept apart.
		while (next != null) {
			if (next.priority > centerValue) {
				// store in the left
				tmp = next;
				next = next.nextHandler;
				tmp.nextHandler = left;
				left = tmp;
				leftCount++;
			} else if (next.priority == centerValue) {
				// equal, store with the others of the same priority
				tmp = next;
				next = next.nextHandler;
				tmp.nextHandler = same;
				same = tmp;
				sameAsCenterValue++;
			} else {
				// store in the right
				tmp = next;
				next = next.nextHandler;
				tmp.nextHandler = right;
				right = tmp;
				rightCount++;
			}
		}

		// our stopping point - we are sorted
		if ((sameAsCenterValue == listLen)) {
			return same;
		}

		// sort the left and right
		left = quickSort(left, leftCount);
		right = quickSort(right, rightCount);

		// append the equal and right lists after the left, putting it all together
		next = same;
		// same is never empty because it holds the pivot node.
		while (next.nextHandler != null) {
			next = next.nextHandler;
		}
		next.nextHandler = right;
		if (left == null) {
			return same;
		}
		next = left;
		while (next.nextHandler != null) {
			next = next.nextHandler;
		}
		next.nextHandler = same;

		return left;
	}

	/**
	 * Clears the list - handlers are removed and, if the list contributes, their fireable
	 * counts are decremented. Returns true if one of the handlers went from fireable to
	 * non-fireable during the call.
	 */
	boolean clean() {
		// Runs in two phases. Phase one detaches the list under the lock. Phase two then adjusts
		// fireable counts outside the lock, through the heap helper if phase one used it.
		boolean useHeapHelper = false;
		synchronized (listLock) {
			if ((fromRef != HeapMemory.instance().memorySpaceRef) && (numHeapHandlers > 0)) {
				// use a different thread to do this
				Thread currentThread = RealtimeThread.currentThread();
				if ((!(currentThread instanceof NoHeapRealtimeThread))
						|| (((NoHeapRealtimeThread) currentThread).heapHelper == null)) {
					// There's no helper thread, perform the cleanup ourselves
					detachHandlersImpl();
				} else {
					((NoHeapRealtimeThread) currentThread).heapHelper.detachHandlers(this);
					useHeapHelper = true;
				}
			} else {
				// We'll do the work here - don't have to send it out
				detachHandlersImpl();
			}
		}
		if (useHeapHelper) {
			Thread currentThread = RealtimeThread.currentThread();
			return ((NoHeapRealtimeThread) currentThread).heapHelper.releaseDetachedHandlers(this);
		} else {
			return releaseDetachedHandlersImpl();
		}
	}

	void detachHandlersImpl() {
		// With numHandlers zeroed, a concurrent fireHandlers does nothing.
		finList = handlers;
		handlers = null;
		numHeapHandlers = 0;
		numHandlers = 0;
	}

	/**
	 * Returns true if any decFireable call reported true.
	 */
	boolean releaseDetachedHandlersImpl() {
		boolean wentNonFireable = false;

		J9HandlerNode node = finList;
		J9HandlerNode prevNode = null;
		while (node != null) {
			if ((node.theHandler != null) || (node.ref.getHandler() != null)) {
				if (node.ref == null) {
					if (contributingToFireability && node.theHandler.decFireable()) {
						// the ones we remove out of the list could now be
						// latched
						wentNonFireable = true;
					}
				} else {
					if (contributingToFireability && node.ref.getHandler().decFireable()) {
						// the ones we remove out of the list could now be
						// latched
						wentNonFireable = true;
					}
					node.ref.removeReference();
					node.ref = null;
				}
				node.theHandler = null;
				node.fromRef = 0;
				prevNode = node;
				node = node.nextHandler;
				prevNode.nextHandler = null;
				addHandlerToPool(prevNode);
			} else {
				// the handler is gone: nothing to decrement, go on to the next node
				node = node.nextHandler;
			}
		}
		return wentNonFireable;
	}

	/**
	 * Acts only on a change, so handlers are never incremented twice for the same state.
	 */
	void setContributionToFireability(boolean contribute) {
		synchronized (listLock) {
			if (contribute != contributingToFireability) {
				if ((fromRef != HeapMemory.instance().memorySpaceRef) && (numHeapHandlers > 0)) {
					// use a different thread to do this
					Thread currentThread = RealtimeThread.currentThread();
					if (((currentThread instanceof NoHeapRealtimeThread))
							&& (((NoHeapRealtimeThread) currentThread).heapHelper != null)) {
						((NoHeapRealtimeThread) currentThread).heapHelper.setContributionToFireability(this, contribute);
					} else {
						// There's no helper thread, oh well...
						setContributionToFireabilityImpl(contribute);
					}
				} else {
					setContributionToFireabilityImpl(contribute);
				}
			}
		}
	}

	/**
	 * Each handler's count moves by exactly one. The flag is updated after the walk.
	 */
	void setContributionToFireabilityImpl(boolean contribute) {
		// adjust each handler's fireable count
		J9HandlerNode node = handlers;
		while (node != null) {
			if (contribute) {
				if (node.ref == null) {
					node.theHandler.incFireable();
				} else {
					node.ref.getHandler().incFireable();
				}
			} else {
				if (node.ref == null) {
					node.theHandler.decFireable();
				} else {
					node.ref.getHandler().decFireable();
				}
			}
			node = node.nextHandler;
		}
		contributingToFireability = contribute;
	}
}
