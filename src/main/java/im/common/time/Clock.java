/*
 * Supplies the current time, with a switchable fake for tests. All readers share one static mode
 * and millisecond value: Real ignores the value, Offset adds it to the system clock so time keeps
 * running, and Fixed returns it as the instant itself.
 */
package im.common.time;

import java.util.GregorianCalendar;
import java.util.Locale;

public class Clock {
	
	//
	// Constants
	//
		
	private enum FakeTimeMode {
		Fixed,
		Offset,
		Real
	}
	
	//
	// State
	//
	
	private static long _fakeTimeMillis = 0;
	
	private static FakeTimeMode _fakeTimeMode = FakeTimeMode.Real;
	
	//
	// API
	//
	
	public static DateTime now() {
		return nowAdjust(new GregorianCalendar(TimeZones.UTC, Locale.US));
	}
	
	private static DateTime nowAdjust(GregorianCalendar calendar) {
		if (_fakeTimeMode != FakeTimeMode.Real) {
			if (_fakeTimeMode == FakeTimeMode.Offset) {
				calendar.setTimeInMillis(calendar.getTimeInMillis() + _fakeTimeMillis);
			}
			else {
				calendar.setTimeInMillis(_fakeTimeMillis);
			}
		}
		return DateTime.create(calendar);
	}

	public static DateTime nowLocal() {
		// Applies the same adjustment as now(), but the calendar takes the JVM default time zone.
		return nowAdjust(new GregorianCalendar(Locale.US));
	}
	
	public static DateTime secondsAgo(int number) {
		return now().subtract(TimeSpan.fromSeconds(number));
	}
	
	public static void setFakeTime(DateTime fakeNow) {
		// Stores the gap to the system clock rather than the instant, so faked time keeps
		// advancing from fakeNow.
		_fakeTimeMillis = fakeNow.timeInMillis() - System.currentTimeMillis();
		_fakeTimeMode = FakeTimeMode.Offset;
	}
	
	public static void setFakeTimeAhead(TimeSpan future) {
		// In Fixed mode the jump is added to the frozen instant, which stays frozen.
		if (_fakeTimeMode == FakeTimeMode.Real) {
			_fakeTimeMode = FakeTimeMode.Offset;
			_fakeTimeMillis = future.totalMilliseconds();
		}
		else {
			_fakeTimeMillis = _fakeTimeMillis + future.totalMilliseconds();
		}
	}
	
	public static void setFakeTimeFixed(DateTime fakeNow) {
		setFakeTimeFixed(fakeNow.timeInMillis());
	}
	
	private static void setFakeTimeFixed(long utcTimeInMillis) {
		_fakeTimeMillis = utcTimeInMillis;
		_fakeTimeMode = FakeTimeMode.Fixed;
	}

	public static void setFakeTimeFreeze() {
		// Reads the current, possibly already offset, time before fixing it.
		setFakeTimeFixed(utcTimeInMillis());
	}
	
	public static void setRealTime() {
		_fakeTimeMode = FakeTimeMode.Real;
	}
	
	public static long utcTimeInMillis() {
		if (_fakeTimeMode == FakeTimeMode.Real) return System.currentTimeMillis();
		if (_fakeTimeMode == FakeTimeMode.Offset) return System.currentTimeMillis() + _fakeTimeMillis;
		return _fakeTimeMillis;
	}
	
}
