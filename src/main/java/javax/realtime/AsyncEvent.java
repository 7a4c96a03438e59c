package javax.realtime;

public class AsyncEvent {

	/**
	 * Made in this event's memory area. An event's list contributes to its handlers' fireability
	 * from the start, a timer's while the timer is started.
	 */
	J9HandlerList handlerList;

	public AsyncEvent() {
		MemoryArea.allocatedInCurrentArea(this);
		handlerList = J9HandlerList.allocate(this);
		handlerList.contributingToFireability = !(this instanceof Timer);
	}

	public void addHandler(AsyncEventHandler handler) {
		handlerList.addHandler(handler);
	}

	public void removeHandler(AsyncEventHandler handler) {
		handlerList.removeHandler(handler);
	}

	public boolean handledBy(AsyncEventHandler handler) {
		return handlerList.handledBy(handler);
	}

	public void setHandler(AsyncEventHandler handler) {
		handlerList.setHandler(handler);
	}

	/**
	 * This host offers no happenings.
	 */
	public void bindTo(String happening) {
		throw new UnknownHappeningException();
	}

	public void fire() {
		handlerList.fireHandlers(null);
	}
}
