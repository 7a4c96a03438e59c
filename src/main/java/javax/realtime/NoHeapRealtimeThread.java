/*
 * A realtime thread that has no initial area or group. Its helper runs handler list operations,
 * and the read of a handler's priority, with the heap as the current area.
 */
package javax.realtime;

public class NoHeapRealtimeThread extends RealtimeThread {

	/**
	 * Performs the handler list operations that the list hands it from the heap, and answers
	 * their results.
	 */
	final J9HeapHelper heapHelper = new J9HeapHelper();

	public NoHeapRealtimeThread(SchedulingParameters scheduling, ReleaseParameters release, MemoryParameters memory,
			Runnable logic) {
		super(scheduling, release, memory, null, null, logic);
	}

	/**
	 * Each method wraps its work in the heap's executeInArea. That pushes the heap and restores
	 * the caller's stack in a finally, even if the work throws.
	 */
	static final class J9HeapHelper {

		int getPriority(AsyncEventHandler handler) {
			// A one-element array carries the result out of the lambda, which cannot assign a
			// local variable.
			int[] priority = new int[1];
			// Scheduling parameters that are not PriorityParameters fail this cast with
			// ClassCastException.
			HeapMemory.instance().executeInArea(
					() -> priority[0] = ((PriorityParameters) handler.getSchedulingParameters()).getPriority());
			return priority[0];
		}

		void removeAllHandlers(J9HandlerList list) {
			HeapMemory.instance().executeInArea(list::removeAllHandlersImpl);
		}

		void fireHandlers(J9HandlerList list, Timer timer) {
			HeapMemory.instance().executeInArea(() -> list.fireHandlersImpl(timer));
		}

		void detachHandlers(J9HandlerList list) {
			HeapMemory.instance().executeInArea(list::detachHandlersImpl);
		}

		boolean releaseDetachedHandlers(J9HandlerList list) {
			boolean[] wentNonFireable = new boolean[1];
			HeapMemory.instance().executeInArea(() -> wentNonFireable[0] = list.releaseDetachedHandlersImpl());
			return wentNonFireable[0];
		}

		void setContributionToFireability(J9HandlerList list, boolean contribute) {
			HeapMemory.instance().executeInArea(() -> list.setContributionToFireabilityImpl(contribute));
		}
	}
}
