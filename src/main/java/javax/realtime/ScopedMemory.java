package javax.realtime;

/**
 * Keeps a scope's parent, depth, reference count and initial-area count. When the last user
 * leaves, the scope runs its shutdown wrappers (every FIRST_PRECEDENCE one before any
 * SECOND_PRECEDENCE one), then its final-cleanup wrappers, ends its idle servers and starts
 * afresh.
 */
public abstract class ScopedMemory extends MemoryArea {

	/**
	 * The parent of an outermost scope.
	 */
	static final long SCOPE_BASE_REF = -1;

	private long parent;
	private int depth;
	private int referenceCount;
	private int initialMemoryAreaCount;

	public void enter(Runnable logic) {
		enterPrivate(logic, true);
	}

	/**
	 * Runs logic with this scope on top of the current stack. Only a counted entry takes a
	 * reference (and with the first one, the parent); the package's own entries borrow the scope.
	 */
	void enterPrivate(Runnable logic, boolean counted) {
		J9ScopeStack stack = RealtimeThread.currentScopeStack();
		long scopeUnderneath = stack.getRefOfTopScope();
		if (counted) {
			synchronized (this) {
				referenceCount++;
				adopt(scopeUnderneath);
			}
		}
		stack.pushScope(this);
		try {
			logic.run();
		} finally {
			stack.popScope(scopeUnderneath);
			if (counted) {
				synchronized (this) {
					referenceCount--;
				}
				tearDownIfUnused();
			}
		}
	}

	private void adopt(long scopeUnderneath) {
		if (parent == 0) {
			parent = scopeUnderneath == 0 ? SCOPE_BASE_REF : scopeUnderneath;
			depth = scopeUnderneath == 0 ? 1 : getDepth(scopeUnderneath) + 1;
		}
	}

	boolean setAsInitialFor(J9ScopeStack stack) {
		if (stack.getRefOfTop() == memorySpaceRef) {
			return false;
		}
		synchronized (this) {
			adopt(stack.getRefOfTopScope());
		}
		stack.pushScope(this);
		return true;
	}

	/**
	 * None for a scope that is not in use, so that a server that outlived its scope ends.
	 */
	synchronized J9ServerThreadPool createServerPool() {
		return parent == 0 ? null : super.createServerPool();
	}

	private void tearDownIfUnused() {
		J9InternalMemoryPortal oldPortal;
		synchronized (this) {
			if (referenceCount > 0 || initialMemoryAreaCount > 0 || parent == 0) {
				return;
			}
			oldPortal = portal;
			portal = new J9InternalMemoryPortal();
			parent = 0;
		}
		for (J9ScopeShutdownWrapper list : new J9ScopeShutdownWrapper[] { oldPortal.firstPrecedenceShutdownList,
				oldPortal.secondPrecedenceShutdownList }) {
			for (J9ScopeShutdownWrapper wrapper = list; wrapper != null; wrapper = wrapper.next) {
				wrapper.shutdown();
			}
		}
		for (J9ScopeFinalCleanupWrapper wrapper = oldPortal.finalCleanupList; wrapper != null; wrapper = wrapper.next) {
			wrapper.cleanup();
		}
		if (oldPortal.pool != null) {
			oldPortal.pool.close();
		}
	}

	void addToShutdownList(J9ScopeShutdownWrapper wrapper) {
		synchronized (portal.shutdownListLock) {
			if (wrapper.getPrecedence() == J9ScopeShutdownWrapper.FIRST_PRECEDENCE) {
				wrapper.next = portal.firstPrecedenceShutdownList;
				portal.firstPrecedenceShutdownList = wrapper;
			} else {
				wrapper.next = portal.secondPrecedenceShutdownList;
				portal.secondPrecedenceShutdownList = wrapper;
			}
			portal.shutdownListModified = true;
		}
	}

	void addToFinalCleanupList(J9ScopeFinalCleanupWrapper wrapper) {
		synchronized (portal.finalCleanupListLock) {
			wrapper.next = portal.finalCleanupList;
			portal.finalCleanupList = wrapper;
		}
	}

	private static ScopedMemory scope(long ref) {
		return (ScopedMemory) getMemoryAreaFromRef(ref);
	}

	static long[] newLongArray(long ref, int size) {
		return new long[size];
	}

	static int getReferenceCount(long ref) {
		return scope(ref).referenceCount;
	}

	static int getDepth(long ref) {
		return scope(ref).depth;
	}

	static long getParent(long ref) {
		return scope(ref).parent;
	}

	static void incrementInitialMemoryAreaCount(long ref) {
		ScopedMemory scope = scope(ref);
		synchronized (scope) {
			scope.initialMemoryAreaCount++;
		}
	}

	static void decrementInitialMemoryAreaCount(long ref) {
		ScopedMemory scope = scope(ref);
		synchronized (scope) {
			scope.initialMemoryAreaCount--;
		}
		scope.tearDownIfUnused();
	}

	static J9ServerThreadPool getServerPool(long ref) {
		return scope(ref).getServerPool();
	}

	static J9ServerThreadPool createServerPool(long ref) {
		return scope(ref).createServerPool();
	}
}
