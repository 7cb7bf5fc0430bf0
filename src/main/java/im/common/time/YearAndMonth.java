/*
 * Represents a month as a calendar set to its first day in the default zone, from which the month
 * length and the first and last days are derived.
 */
package im.common.time;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class YearAndMonth extends DateBase {
	
	//
	// Static methods
	//	
	
	public static YearAndMonth create(int year, int month) {
		return new YearAndMonth(new GregorianCalendar(year, month - 1, 1));
	}
	
	//
	// Constructor
	//
	
	private YearAndMonth(GregorianCalendar calendar) {
		super(calendar);
	}

	//
	// API
	//
	
	public int daysInMonth() { return _calendar.getActualMaximum(Calendar.DAY_OF_MONTH); }
	public DateTuple firstDay() { return new DateTuple(_calendar); }
	
	public DateTuple lastDay() {
		GregorianCalendar copy = (GregorianCalendar)_calendar.clone();
		// Works on a clone, then sets the day to the month's length, e.g. 29 for February 2024.
		copy.set(Calendar.DATE, daysInMonth());
		return new DateTuple(copy);
	}
	
}
