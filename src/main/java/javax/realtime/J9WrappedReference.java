package javax.realtime;

/**
 * Holds a handler that lives in a scope shorter-lived than the list that refers to it.
 */
class J9WrappedReference {

	private AsyncEventHandler handler;

	private J9WrappedReference(AsyncEventHandler handler) {
		this.handler = handler;
	}

	/**
	 * Answers null when the list may refer to the handler directly: same area, or a handler area
	 * that lives at least as long (heap, immortal, or a scope below the list's on the stack).
	 */
	static J9WrappedReference getWrappedReference(MemoryArea listArea, AsyncEventHandler handler,
			MemoryArea handlerArea) {
		if (handlerArea == listArea || !(handlerArea instanceof ScopedMemory)) {
			return null;
		}
		J9ScopeStack stack = RealtimeThread.currentScopeStack();
		int handlerDepth = stack.findDepth(handlerArea);
		if (handlerDepth > 0 && handlerDepth < stack.findDepth(listArea)) {
			return null;
		}
		return new J9WrappedReference(handler);
	}

	AsyncEventHandler getHandler() {
		return handler;
	}

	void removeReference() {
		handler = null;
	}
}
