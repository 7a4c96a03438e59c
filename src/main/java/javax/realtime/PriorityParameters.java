package javax.realtime;

public class PriorityParameters extends SchedulingParameters {

	private int priority;

	public PriorityParameters(int priority) {
		this.priority = priority;
	}

	/**
	 * Parameters private to the package's server threads; shared by nobody else.
	 */
	PriorityParameters(int priority, boolean isPrivate) {
		this(priority);
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
