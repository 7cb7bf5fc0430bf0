/*
 * Wraps a required GregorianCalendar that subclasses read and copy through _calendar. month()
 * turns Calendar's 0-based month into 1 to 12, and the leap-year check uses that calendar's year.
 */
package im.common.time;

import im.common.Ensure;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class DateBase {
	
	//
	// State
	//
	
	protected final GregorianCalendar _calendar;
	
	//
	// Constructor
	//
	
	protected DateBase(GregorianCalendar calendar) {
		_calendar = Ensure.notNull("calendar", calendar);
	}
	
	//
	// Properties
	//
	
	public boolean isLeapYear() { return _calendar.isLeapYear(year()); }
	
	public int month() { return _calendar.get(Calendar.MONTH) + 1; }
	
	public int year() { return _calendar.get(Calendar.YEAR); }
	
	
}
