/*
 * Runs the package once in each of its jobs, step by step from main. It reads the realtime clock
 * and fires an event with two handlers twice. It runs a periodic thread for three releases. It
 * runs a thread whose 80 ms of work exceeds its 50 ms deadline, with a miss handler that calls
 * schedulePeriodic. It enters a scoped area and prints the memory area stack depth. Each step
 * sleeps or joins before the next one starts.
 */
import javax.realtime.*;

/**
 * Shows each job of the package once. Run it from the project's root after `mvn compile`:
 * java -agentpath:target/libj9rtvm.so -cp target/classes examples/Demo.java
 */
public class Demo {

	public static void main(String[] args) throws Exception {
		Clock clock = Clock.getRealtimeClock();
		AbsoluteTime now = clock.getTime();
		RelativeTime resolution = clock.getResolution();
		System.out.println("clock: " + now.getMilliseconds() + " ms " + now.getNanoseconds() + " ns since 1970, resolution "
				+ resolution.getMilliseconds() + " ms " + resolution.getNanoseconds() + " ns");

		AsyncEvent event = new AsyncEvent();
		for (int priority : new int[] { 20, 30 }) {
			event.addHandler(new AsyncEventHandler(new PriorityParameters(priority), null, null, null, null, false,
					() -> System.out.println("handler of priority " + priority + " runs on "
							+ Thread.currentThread().getName())));
		}
		event.fire();
		// fire only hands the handlers to server threads and returns. The pause gives those
		// servers time to print before the next fire or step.
		Thread.sleep(200);
		event.fire();
		Thread.sleep(200);

		RealtimeThread periodic = new RealtimeThread(null,
				new PeriodicParameters(null, new RelativeTime(100, 0)), null, null, null, () -> {
					long start = clock.getTime().getMilliseconds();
					for (int i = 1; i <= 3; i++) {
						RealtimeThread.waitForNextPeriod();
						System.out.println("period " + i + " released after " + (clock.getTime().getMilliseconds() - start) + " ms");
					}
				});
		periodic.start();
		periodic.join();

		// A one-element array lets the miss handler's lambda reach the thread it reschedules,
		// because that thread is built after the handler.
		RealtimeThread[] overrunning = new RealtimeThread[1];
		AsyncEventHandler missHandler = new AsyncEventHandler(() -> {
			System.out.println("deadline missed; rescheduling");
			// Clears descheduled and notifies waiters on the timer lock. A waitForNextPeriod
			// blocked on the descheduled thread can then go on.
			overrunning[0].schedulePeriodic();
		});
		overrunning[0] = new RealtimeThread(null, new PeriodicParameters(null, new RelativeTime(100, 0), null,
				new RelativeTime(50, 0), null, missHandler), null, null, null, () -> {
					// 80 ms of work against the 50 ms deadline given above.
					busy(80);
					RealtimeThread.waitForNextPeriod();
					System.out.println("overrunning thread released again");
				});
		overrunning[0].start();
		overrunning[0].join();

		RealtimeThread scoped = new RealtimeThread(null, null, null, null, null, () -> {
			new LTMemory(16 * 1024).enter(() -> System.out.println(
					"stack depth inside the scope: " + RealtimeThread.getMemoryAreaStackDepth()));
			System.out.println("stack depth after the scope: " + RealtimeThread.getMemoryAreaStackDepth());
		});
		scoped.start();
		scoped.join();
	}

	/**
	 * Spins instead of sleeping, so the thread keeps running for the whole time. For 80 ms the end
	 * is nanoTime plus 80,000,000 ns.
	 */
	private static void busy(long millis) {
		long end = System.nanoTime() + millis * 1000000;
		while (System.nanoTime() < end) {
		}
	}
}
