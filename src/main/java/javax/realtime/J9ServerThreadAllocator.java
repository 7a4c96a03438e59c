/*
 * Builds J9ServerThread objects for an AsyncEventHandler inside the memory area current when this
 * allocator was constructed. The constructor records that area's scope chain as an array of refs.
 * alloc constructs directly when already in that area; otherwise it runs from immortal memory,
 * rebuilds the chain on the thread's scope stack and enters the top scope to construct there.
 */
package javax.realtime;

/**
 * This class is used to allocate a J9ServerThread in its specific memory context
 * 
 *
 */
class J9ServerThreadAllocator {

	private final long requiredScopeStack[];
	private Allocator allocator;
	private StackPreparer preparer;
	
	public J9ServerThreadAllocator(AsyncEventHandler aeh) {
		final MemoryArea memoryArea = RealtimeThread.getCurrentMemoryArea();
		final long topRef = memoryArea.memorySpaceRef;
		allocator =  new Allocator(aeh);
		if (!(memoryArea instanceof ScopedMemory)) {
			preparer = new StackPreparer(memoryArea);
			this.requiredScopeStack = new long[] {topRef};
		} else {
			preparer = new StackPreparer((ScopedMemory)memoryArea);
			int count = 1;
			long ref = topRef;
			// Counts the parent walk; a lone scope whose parent is SCOPE_BASE_REF ends with count
			// 2.
			do {
				ref = ScopedMemory.getParent(ref);
				++count;
			} while (ref != ScopedMemory.SCOPE_BASE_REF);
			//reserve an extra entry for immortal memory when scopes are nested
			if (count > 2) {
				++count;
			}
			// For scope B nested in A this gives length 4, filled as {SCOPE_BASE_REF, A, immortal,
			// B}; a lone scope gives {immortal, top}.
			this.requiredScopeStack = new long[count];
			//top scope last, immortal memory directly below it
			requiredScopeStack[--count] = topRef;
			requiredScopeStack[--count] = ImmortalMemory.instance().memorySpaceRef;
			if (count > 0) {
				ref = topRef;
				do {
					ref = ScopedMemory.getParent(ref);
					requiredScopeStack[--count] = ref;
				} while(count > 0);
			}
		}
    }
	
	private class StackPreparer implements Runnable {
		MemoryArea memArea;
		
		StackPreparer(MemoryArea area) {
			memArea = area;
		}
		
		public void run() {
			if (!(memArea instanceof ScopedMemory)) {
				memArea.executeInArea(allocator);
				return;
			}
			
			RealtimeThread thread = RealtimeThread.currentRealtimeThread();
			J9ScopeStack stack = thread.scopeStack;
			
			//create new stack without re-entering parent scopes.
			int requiredLength = requiredScopeStack.length;
			ScopedMemory topScope = (ScopedMemory)memArea;
			// Pushes entries 1 through length-2 (A and immortal in the example) and records the
			// top scope's parent as top scope before the top scope is entered.
			if (requiredLength > 2) {
				long parentOfTopScope = requiredScopeStack[requiredLength - 3];
				stack.push(requiredScopeStack, 1, requiredLength - 2, parentOfTopScope);
			}
			topScope.enterPrivate(allocator, false);
			// Resets the scope stack to its base entry once the allocation inside the scope
			// returns.
			stack.popToBase();
		}
	}		

	private class Allocator implements Runnable {
		private J9ServerThread server = null;
		private final AsyncEventHandler handler;
		
		Allocator(AsyncEventHandler handler) {
			this.handler = handler;
		}
		
		public void run() {
			server = new J9ServerThread(handler);
		}
	}
	
	public J9ServerThread alloc() {
		long ref = RealtimeThread.getCurrentMemoryRef();
		// Already running in the top area, so the server can be constructed directly.
		if (requiredScopeStack[requiredScopeStack.length - 1] == ref) {
			allocator.run();
		} else {
			ImmortalMemory.instance().executeInArea(preparer);
		}
		J9ServerThread res = allocator.server;
		// Clears the field so the allocator keeps no reference to the returned server between
		// calls.
		allocator.server = null;
		return res;
	} 
}
