package im.common.time;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTuple extends DateBase {
	
	//
	// Static methods
	//	
	
	public static DateTuple create(int year, int month1, int day) {
		// Uses the JVM default zone. month1 is 1-based and converted to Calendar's zero-based
		// month.
		return new DateTuple(new GregorianCalendar(year, month1 - 1, day)); 
	}
	
	//
	// Constructor
	//
	
	protected DateTuple(GregorianCalendar calendar) {
		super(calendar);
	}
	
	//
	// Properties
	//	
	
	public DateTuple addDays(int days) {
		// Cloned so this instance stays unchanged. The add rolls across months and years; for
		// example, January 31 plus 1 gives February 1.
		GregorianCalendar copy = (GregorianCalendar)_calendar.clone();
		copy.add(Calendar.DATE, days);
		return new DateTuple(copy);
	}
	
	/**
	 * @return 1-based day within month.
	 */
	public int day() { return _calendar.get(Calendar.DAY_OF_MONTH); }
	
	/**
	 * @return Calendar's day of week, Sunday being 1 and Saturday 7.
	 */
	public int dayOfWeek() { return _calendar.get(Calendar.DAY_OF_WEEK); }

	/**
	 * @return 1-based day within year.
	 */
	public int dayOfYear() { return _calendar.get(Calendar.DAY_OF_YEAR); }
	
	public DateTuple subtractDays(int days) {
		return addDays(-days);
	}
	
}
