/*
 * Every queue operation for a timer goes to the single J9TimerThread.instance; switchQueues
 * removes the timer and then adds it again, ignoring whether the removal found it.
 */
package javax.realtime;

class J9RealtimeClockTimerState extends J9TimerState {
	
	@Override
	void _J9_addToQueue(Timer timer) {
		J9TimerThread.instance.addTimer(timer);
	}

	@Override
	boolean _J9_removeFromQueue(Timer timer) {
		return J9TimerThread.instance.removeTimer(timer);
	}

	@Override
	void stopTimerThread() {
		J9TimerThread.instance.stopTimerThread();
	}

	@Override
	void switchQueues(Timer timer) {
		J9TimerThread.instance.removeTimer(timer);
		J9TimerThread.instance.addTimer(timer);
	}

	@Override
	void setHasNonDaemonHandlers(Timer timer, boolean hasThem) {
		J9TimerThread.instance.setHasNonDaemonHandlers(timer, hasThem);
	}

}
