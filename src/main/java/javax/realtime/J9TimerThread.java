package javax.realtime;

import java.util.ArrayList;

/**
 * Keeps timers in order of fireTime and fires each, under its lock, when the realtime clock
 * reaches it. Its thread starts with the first timer added after it was stopped.
 */
class J9TimerThread implements Runnable {

	static final J9TimerThread instance = new J9TimerThread();

	private final ArrayList<Timer> queue = new ArrayList<Timer>();
	private RealtimeThread thread;
	/**
	 * Whether the program must live for these timers is the host VM's part; recorded only.
	 */
	boolean hasNonDaemonHandlers;

	synchronized void addTimer(Timer timer) {
		queue.remove(timer);
		int index = 0;
		while (index < queue.size() && queue.get(index).fireTime <= timer.fireTime) {
			index++;
		}
		queue.add(index, timer);
		if (thread == null) {
			ImmortalMemory.instance().executeInArea(() -> thread = new RealtimeThread(null, null, null, null, null, this));
			thread.setDaemon(true);
			thread.setName("J9TimerThread");
			thread.start();
		}
		notifyAll();
	}

	synchronized boolean removeTimer(Timer timer) {
		return queue.remove(timer);
	}

	synchronized void stopTimerThread() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	void setHasNonDaemonHandlers(Timer timer, boolean hasThem) {
		hasNonDaemonHandlers = hasThem;
	}

	public void run() {
		Thread me = Thread.currentThread();
		try {
			for (;;) {
				Timer timer;
				synchronized (this) {
					long left = 0;
					while (thread == me && (queue.isEmpty()
							|| (left = queue.get(0).fireTime - J9RealtimeClock.getCurrentTimeNanos()) > 0)) {
						wait(left / 1000000, (int) (left % 1000000));
					}
					if (thread != me) {
						return;
					}
					timer = queue.get(0);
				}
				synchronized (timer.lock) {
					// a timer moved while this thread waited for its lock is left in the queue
					synchronized (this) {
						if (queue.isEmpty() || queue.get(0) != timer
								|| timer.fireTime > J9RealtimeClock.getCurrentTimeNanos()) {
							continue;
						}
						queue.remove(0);
					}
					timer._J9_fireTimerInternal();
				}
			}
		} catch (InterruptedException e) {
		}
	}
}
