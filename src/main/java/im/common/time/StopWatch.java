/*
 * Measures elapsed time from Clock.utcTimeInMillis, so fake clock settings apply: the test freezes
 * time, starts, jumps five minutes ahead and reads five minutes. A stop time of zero means the
 * watch is still running.
 */
package im.common.time;

import im.common.testing.TestBase;

import org.junit.Test;

public final class StopWatch {
	
	public static class Tests extends TestBase {
		
		@Test
		public void testFakeTime() {
			Clock.setFakeTimeFreeze();
			StopWatch sw = StopWatch.start();
			Clock.setFakeTimeAhead(TimeSpan.fromMinutes(5));
			TimeSpan elapsed = sw.stop();
			assertTrue(elapsed.isGreaterThan(TimeSpan.fromMinutes(4.5)));
			assertTrue(elapsed.isLessThan(TimeSpan.fromMinutes(5.5)));
		}
	}
	
	//
	// Static Methods
	//
	
	/**
	 * Create and start a new StopWatch. Use restart() to clear and reuse a
	 * StopWatch.
	 */
	public static StopWatch start() {
		return new StopWatch();
	}
	
	//
	// State
	//
	
	private long _startTime = 0L;
	private long _stopTime = 0L;
		
	//
	// Constructor
	//
	
	private StopWatch() {
		restart();
	}
	
	//
	// API
	//
	
	public TimeSpan elapsed() {
		// Once stopped the result is fixed; calling stop again overwrites the stop time, and
		// restart clears it.
		if (_stopTime > 0L) {
			return TimeSpan.fromMilliseconds(_stopTime - _startTime);
		}
		else {
			return TimeSpan.fromMilliseconds(Clock.utcTimeInMillis() - _startTime);
		}
	}
	
	public void restart() {
		_startTime = Clock.utcTimeInMillis();
		_stopTime = 0L;
	}
	
	public TimeSpan stop() {
		_stopTime = Clock.utcTimeInMillis();
		return elapsed();
	}
	
}
