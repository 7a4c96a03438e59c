/*
 * Checks the realtime clock: it is the J9RealtimeClock instance, its time is close to system time
 * and never goes back, millisecond and nanosecond parts are normalised, null and setResolution are
 * handled as shown, and remaining nanoseconds are measured against the clock a time belongs to.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RealtimeClockTest {

	@Test
	void realtimeClockTellsNow() {
		Clock c = Clock.getRealtimeClock();
		assertSame(J9RealtimeClock.instance(), c);
		AbsoluteTime a = c.getTime();
		AbsoluteTime b = c.getTime();
		assertSame(c, a.getClock());
		// Within one second of the system's wall-clock milliseconds.
		assertTrue(Math.abs(a.getMilliseconds() - System.currentTimeMillis()) < 1000);
		assertTrue(a.getNanoseconds() >= 0 && a.getNanoseconds() <= 999999);
		assertTrue(b._J9_convertToNanos() >= a._J9_convertToNanos());
		AbsoluteTime t = new AbsoluteTime();
		assertSame(t, c.getTime(t));
		assertTrue(t._J9_convertToNanos() >= b._J9_convertToNanos());
		RelativeTime res = c.getResolution();
		assertEquals(0, res.getMilliseconds());
		assertTrue(res.getNanoseconds() > 0);
		// The epoch offset is zero.
		assertEquals(0, c.getEpochOffset()._J9_convertToNanos());
	}

	@Test
	void millisAndNanosAreNormalised() {
		// The nanosecond part takes the sign of the whole value: 1 ms minus 1 ns is 0 ms 999999
		// ns, and -1 ms plus 1 ns is 0 ms -999999 ns.
		assertTime(0, 999999, new RelativeTime(1, -1));
		assertTime(0, -999999, new RelativeTime(-1, 1));
		// 2500000 ns carries into 2 ms with 500000 ns left.
		assertTime(2, 500000, new RelativeTime(0, 2_500_000));
	}

	@Test
	void nullTimeAndSetResolution() {
		Clock c = Clock.getRealtimeClock();
		assertNull(c.getTime(null));
		assertThrows(UnsupportedOperationException.class,
				() -> c.setResolution(new RelativeTime(0, 1)));
	}

	@Test
	void remainingNanos() {
		Clock c = Clock.getRealtimeClock();
		AbsoluteTime past = new AbsoluteTime();
		past._J9_set(J9RealtimeClock.getCurrentTimeNanos() - 1_000_000, c);
		assertTrue(J9RealtimeClock.getRemainingNanos(past) < 0);
		AbsoluteTime future = new AbsoluteTime();
		future._J9_set(J9RealtimeClock.getFutureTimeNanos(1_000_000_000), c);
		assertTrue(J9RealtimeClock.getRemainingNanos(future) > 0);

		Clock fixed = new Clock() {
			public RelativeTime getEpochOffset() { return null; }
			public RelativeTime getResolution() { return null; }
			public AbsoluteTime getTime() { return new AbsoluteTime(5, 500); }
			public AbsoluteTime getTime(AbsoluteTime t) { return t; }
			public void setResolution(RelativeTime r) { }
		};
		AbsoluteTime other = new AbsoluteTime();
		other._J9_set(7_000_250, fixed);
		// Measured against the time's own clock, which always reads 5 ms 500 ns = 5000500 ns:
		// 7000250 - 5000500 = 1999750.
		assertEquals(1_999_750, J9RealtimeClock.getRemainingNanos(other));
	}

	private static void assertTime(long ms, int ns, HighResolutionTime t) {
		assertEquals(ms, t.getMilliseconds());
		assertEquals(ns, t.getNanoseconds());
	}
}
