/*
 * Timing tests for periodic realtime threads and the shared timer queue: regular releases,
 * absolute start times in the future and past, deadline misses with and without a miss handler,
 * refusal of handlers by the periodic timer, and firing order of queued timers. Times are read in
 * nanoseconds from the realtime clock; busy spins so a thread keeps running past its deadline, and
 * run starts a thread and fails if it has not ended within 5 s.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class PeriodicThreadTest {

	/**
	 * Nanoseconds per millisecond.
	 */
	static final long MS = 1000000;

	static long now() {
		return J9RealtimeClock.getCurrentTimeNanos();
	}

	static void busy(long ms) {
		long end = System.nanoTime() + ms * MS;
		while (System.nanoTime() < end) {
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	static void run(Thread t) throws InterruptedException {
		t.start();
		t.join(5000);
		assertFalse(t.isAlive(), "thread did not end");
	}

	static PeriodicParameters missing(long periodMs, AsyncEventHandler miss) {
		// The given period with a 50 ms deadline and the given miss handler.
		return new PeriodicParameters(null, new RelativeTime(periodMs, 0), null, new RelativeTime(50, 0), null, miss);
	}

	static <T> List<T> list() {
		return Collections.synchronizedList(new ArrayList<>());
	}

	@Test
	void releasesFivePeriodsInOrder() throws Exception {
		long[] at = new long[6];
		boolean[] met = new boolean[5];
		run(new RealtimeThread(null, new PeriodicParameters(null, new RelativeTime(50, 0)), null, null, null, () -> {
			at[0] = now();
			for (int i = 0; i < 5; i++) {
				met[i] = RealtimeThread.waitForNextPeriod();
				at[i + 1] = now();
			}
		}));
		for (int i = 0; i < 5; i++) {
			assertTrue(met[i], "release " + i + " missed");
			// Each gap must exceed 25 ms, half the 50 ms period, allowing for jitter.
			assertTrue(at[i + 1] - at[i] > 25 * MS, "release " + i + " came early");
		}
		assertTrue(at[5] - at[0] < 5000 * MS);
	}

	@Test
	void absoluteStartDelaysUntilThenUnlessPast() throws Exception {
		long[] at = new long[2];
		// A start 200 ms after now, counted in whole milliseconds.
		AbsoluteTime future = new AbsoluteTime(now() / MS + 200, 0);
		run(new RealtimeThread(null, new PeriodicParameters(future, new RelativeTime(100, 0)), null, null, null,
				() -> at[0] = now()));
		assertTrue(at[0] >= future._J9_convertToNanos(), "logic ran before its start");
		long t0 = now();
		// A start 1 s in the past does not delay the logic, and the next release is counted from
		// the actual start: more than 50 ms, half the 100 ms period.
		AbsoluteTime past = new AbsoluteTime(t0 / MS - 1000, 0);
		run(new RealtimeThread(null, new PeriodicParameters(past, new RelativeTime(100, 0)), null, null, null, () -> {
			at[0] = now();
			RealtimeThread.waitForNextPeriod();
			at[1] = now();
		}));
		assertTrue(at[0] - t0 < 1000 * MS, "a past start delayed the logic");
		assertTrue(at[1] - at[0] > 50 * MS, "the period was not counted from the actual start");
	}

	@Test
	void missHandlerDeschedulesUntilSchedulePeriodic() throws Exception {
		List<String> events = list();
		RealtimeThread[] t = new RealtimeThread[1];
		// The thread spins 100 ms against a 50 ms deadline; the handler waits 300 ms before
		// calling schedulePeriodic, and the expected order shows the wait returns only after that
		// call, answering true.
		t[0] = new RealtimeThread(null, missing(200, new AsyncEventHandler(() -> {
			events.add("miss");
			sleep(300);
			events.add("schedule");
			t[0].schedulePeriodic();
		})), null, null, null, () -> {
			busy(100);
			events.add("wait " + RealtimeThread.waitForNextPeriod());
			busy(20); // a release replayed from before the late schedulePeriodic would miss here
		});
		run(t[0]);
		assertEquals(List.of("miss", "schedule", "wait true"), events);
	}

	@Test
	void withoutMissHandlerWaitAnswersFalseForEachMissedRelease() throws Exception {
		List<Boolean> met = list();
		long[] at = new long[2];
		run(new RealtimeThread(null, missing(300, null), null, null, null, () -> {
			busy(450); // misses the deadlines of the first release and of the one at 300 ms
			// Read after the spin; the first wait must come back before this release time.
			at[0] = RealtimeThread.currentRealtimeThread().timer.nextRelease;
			for (int i = 0; i < 3; i++) {
				met.add(RealtimeThread.waitForNextPeriod());
				at[1] = i == 0 ? now() : at[1];
			}
		}));
		// Two missed releases give false twice, then the next release is met.
		assertEquals(List.of(false, false, true), met);
		assertTrue(at[1] < at[0], "the release made at 300 ms was not taken at once");
	}

	@Test
	void periodicTimerRefusesHandlers() {
		J9PeriodicThreadTimer timer = new J9PeriodicThreadTimer();
		AsyncEventHandler h = new AsyncEventHandler();
		assertThrows(IllegalAssignmentError.class, () -> timer.addHandler(h));
		assertThrows(IllegalAssignmentError.class, () -> timer.setHandler(h));
		timer.setHandler(null);
		assertThrows(UnsupportedOperationException.class, () -> timer.bindTo("x"));
		assertFalse(timer.handledBy(h));
	}

	/**
	 * Timer that logs its name when fired, marked early if the clock has not reached fireTime.
	 */
	static class QueueTimer extends J9InternalTimerBase {
		final String name;
		final List<String> fired;

		QueueTimer(String name, List<String> fired) {
			this.name = name;
			this.fired = fired;
		}

		boolean isPeriodicThreadTimer() {
			return false;
		}

		boolean _J9_useDispatchLatency() {
			return false;
		}

		public void start(boolean disabled) {
		}

		void _J9_fireTimerInternal() {
			fired.add(now() >= fireTime ? name : name + " early");
		}
	}

	@Test
	void timerQueueFiresInFireTimeOrderOnceEach() throws Exception {
		List<String> fired = list();
		QueueTimer a = new QueueTimer("a", fired), b = new QueueTimer("b", fired), c = new QueueTimer("c", fired),
				d = new QueueTimer("d", fired);
		long base = now();
		// a is queued at 600 ms and then moved to 300 ms, and d is removed, so the expected order
		// is b (200), a (300), c (400).
		long[] offsets = { 600, 200, 400, 500 };
		QueueTimer[] timers = { a, b, c, d };
		for (int i = 0; i < 4; i++) {
			timers[i].fireTime = base + offsets[i] * MS;
			timers[i]._J9_addToQueue();
		}
		a.fireTime = base + 300 * MS;
		a._J9_addToQueue(); // moves a between b and c
		assertTrue(J9TimerThread.instance.removeTimer(d));
		// A second removal finds d gone and answers false.
		assertFalse(J9TimerThread.instance.removeTimer(d));
		// Waiting past 800 ms lets every remaining timer fire, including any left at 600 ms.
		while (now() < base + 800 * MS) {
			Thread.sleep(20);
		}
		assertEquals(List.of("b", "a", "c"), fired);
	}

	@Test
	void noHeapThreadWithHeapMissHandlerHasDeadlineWatched() throws Exception {
		List<String> events = list();
		NoHeapRealtimeThread[] t = new NoHeapRealtimeThread[1];
		// The miss handler is on the heap while the thread is no-heap; the miss must still be
		// caught, and the rescheduled wait answers true.
		t[0] = new NoHeapRealtimeThread(null, missing(200, new AsyncEventHandler(() -> {
			events.add("miss");
			t[0].schedulePeriodic();
		})), null, () -> {
			busy(100);
			events.add("wait " + RealtimeThread.waitForNextPeriod());
		});
		run(t[0]);
		assertEquals(List.of("miss", "wait true"), events);
	}
}
