package javax.realtime;

/**
 * Times in nanoseconds: effectiveStart is absolute for an AbsoluteTime start, relative for a
 * RelativeTime one, 0 without a start; the deadline defaults to the period. The cost and the
 * overrun handler are not enforced here.
 */
public class PeriodicParameters extends ReleaseParameters {

	HighResolutionTime start;
	long effectiveStart;
	long effectivePeriod;
	long effectiveDeadline;
	boolean missHandlerAllocatedInHeap;

	public PeriodicParameters(HighResolutionTime start, RelativeTime period) {
		this(start, period, null, null, null, null);
	}

	public PeriodicParameters(HighResolutionTime start, RelativeTime period, RelativeTime cost, RelativeTime deadline,
			AsyncEventHandler overrunHandler, AsyncEventHandler missHandler) {
		super(missHandler);
		this.start = start;
		effectiveStart = start == null ? 0 : start._J9_convertToNanos();
		effectivePeriod = period._J9_convertToNanos();
		effectiveDeadline = deadline == null ? effectivePeriod : deadline._J9_convertToNanos();
		missHandlerAllocatedInHeap = missHandler != null && MemoryArea.getMemoryArea(missHandler) == HeapMemory.instance();
	}
}
