/*
 * Represents an instant together with the time zone of its Calendar. Factories build a Locale.US
 * GregorianCalendar from 1-based fields, Unix milliseconds or a JSON string. Arithmetic goes
 * through milliseconds and rebuilds a calendar in the same zone. Equality and hashing use the
 * instant only. Every string form delegates to a shared ImDateFormat, and that formatter's own
 * zone, not the calendar's, decides the printed fields.
 */
package im.common.time;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.testing.TestBase;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.junit.Test;

public class DateTime {
	
	public static class Tests extends TestBase {
		
		@Test
		public void testJsonFormat() {
			DateTime date = DateTime.createUtc(2012, 4, 23, 18, 25, 43, 511);
			assertEquals("2012-04-23T18:25:43.511Z", date.toStringJson());
		}
		
	}
	
	//
	// Constants
	//
	
	private static ImDateFormat _formatDate = new ImDateFormat("yyyy-MM-dd");

	/**
	 * Bound to UTC, so the literal Z suffix matches the printed fields whatever the calendar's
	 * zone; the test shows 18:25:43.511 UTC giving 2012-04-23T18:25:43.511Z.
	 */
	private static ImDateFormat _formatJson = new ImDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZones.UTC);
	
	/**
	 * This formatter and the others built without a zone print fields in the JVM default time
	 * zone.
	 */
	private static ImDateFormat _formatNoTimezone = new ImDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	/**
	 * Fields run from year down to millisecond with fixed widths, so string order matches time
	 * order for four-digit years in one zone.
	 */
	private static ImDateFormat _formatToSortable = new ImDateFormat("yyyyMMddHHmmssSSS");
	
	private static ImDateFormat _formatToSortableShort = new ImDateFormat("yyyyMMddHHmmss");
	
	private static ImDateFormat _formatToString = new ImDateFormat("yyyy-MM-dd HH:mm:ss.SSS [z]");
	
	private static ImDateFormat _formatToStringUtc = new ImDateFormat("yyyy-MM-dd HH:mm:ss.SSS [z]", TimeZones.UTC);
	
	//
	// State
	//
	
	private final Calendar _calendar;
	
	//
	// Static methods
	//
	
	public static DateTime create(Calendar calendar) {
		return new DateTime(calendar);
	}
	
	public static DateTime create(TimeZone tz, int year, int month1, int day, int hour, int minute, int second) {
		return create(tz, year, month1, day, hour, minute, second, 0);
	}
	
	public static DateTime create(TimeZone timeZone, int year, int month, int day, int hour, int minute, int second, int millisecond) {
		// Only zero is rejected here; month is 1-based, so April is passed as 4 and stored as
		// Calendar index 3.
		if (month == 0) {
			throw ProgramError.withMessage("A month of zero is just plain wrong");
		}
		GregorianCalendar cal = new GregorianCalendar(timeZone, Locale.US);
		cal.set(year, month - 1, day, hour, minute, second);
		// Milliseconds are set separately because the six-argument set leaves this field at the
		// value the new calendar took from the current time.
		cal.set(GregorianCalendar.MILLISECOND, millisecond);
		return new DateTime(cal);
	}
	
	private static DateTime createFromUnixMs(TimeZone timeZone, long timeInMillis) {
		GregorianCalendar calendar = new GregorianCalendar(timeZone, Locale.US);
		calendar.setTimeInMillis(timeInMillis);
		return new DateTime(calendar);
	}
	
	public static DateTime createFromUnixTimeMs(long timeInMillis) {
		return createFromUnixMs(Ensure.notNull(TimeZones.UTC), timeInMillis);
	}
	
	public static DateTime createUtc(int year, int month1, int day, int hour, int minute, int second) {
		return createUtc(year, month1, day, hour, minute, second, 0);
	}
	
	public static DateTime createUtc(int year, int month1, int day, int hour, int minute, int second, int millisecond) {
		return create(TimeZones.UTC, year, month1, day, hour, minute, second, millisecond);
	}
	
	public static DateTime fromJson(String theString) {
		// Parses with the UTC JSON formatter, so a malformed string surfaces as the ProgramError
		// from ImDateFormat.parse, and the result stays in UTC.
		return createFromUnixMs(TimeZones.UTC, _formatJson.parse(theString).getTime());
	}
	
	//
	// Constructor
	//
	
	private DateTime(Calendar calendar) {
		_calendar = Ensure.notNull("calendar", calendar);
		year(); // to throw if something's null
		// Fails construction when the calendar has no time zone, through the check in timeZone().
		timeZone();
	}
	
	//
	// API
	//
	
	public DateTime add(TimeSpan timeSpan) {
		// Works on the instant and keeps this zone, so adding a day across a daylight-saving
		// change shifts the local hour.
		return createFromUnixMs(timeZone(), timeInMillis() + timeSpan.totalMilliseconds());
	}

	public DateTime convert(TimeZone otherTimeZone) {
		throw ProgramError.notImplementedYet();
	}
	
	public int day() { return _calendar.get(Calendar.DAY_OF_MONTH); } // Value set is 1..31
	
	@Override
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof DateTime == false) return false;
		// Compares instants only, so the same moment held in two different zones is equal;
		// hashCode uses the same millisecond value.
		if (this.timeInMillis() == ((DateTime)obj).timeInMillis()) return true;
		return false;
	}
	
	@Override
	public int hashCode() {
		return Long.valueOf(this.timeInMillis()).hashCode();
	}
	
	public int hour() { return _calendar.get(Calendar.HOUR_OF_DAY); } // 0-23
	
	public boolean isAfter(DateTime other) {
		if (this.timeInMillis() > other.timeInMillis()) return true;
		return false;
	}
	
	public int millisecond() { return _calendar.get(Calendar.MILLISECOND); } // 0-999
	
	public int minute() { return _calendar.get(Calendar.MINUTE); } // 0-59
	
	public int month() { return _calendar.get(Calendar.MONTH) + 1; } // 1-12
	
	public int second() { return _calendar.get(Calendar.SECOND); } // 0-59
	
	public TimeSpan subtract(DateTime dateTime) {
		// Positive when this is later: 10:00:05 minus 10:00:00 gives 5000 ms.
		return TimeSpan.fromMilliseconds(this.timeInMillis() - dateTime.timeInMillis());
	}
	
	public DateTime subtract(TimeSpan timeSpan) {
		return createFromUnixMs(timeZone(), timeInMillis() - timeSpan.totalMilliseconds());
	}
	
	public long timeInMillis() {
		return _calendar.getTimeInMillis();
	}
	
	public TimeZone timeZone(){
		return Ensure.notNull(_calendar.getTimeZone());
	}
	
	@Override
	public String toString() {
		return _formatToString.format(_calendar);
	}

	public String toStringDate() {
		return _formatDate.format(_calendar);
	}
	
	public String toStringJson(){
		return _formatJson.format(_calendar);
	}
	
	public String toStringNoTimeZone() {
		return _formatNoTimezone.format(_calendar);
	}
	
	public String toStringSortable() {
		return _formatToSortable.format(_calendar);
	}
	
	public String toStringSortableShort() {
		return _formatToSortableShort.format(_calendar);
	}
	
	public String toStringUtc() {
		return _formatToStringUtc.format(_calendar);
	}
	
	public int year() {
		return _calendar.get(Calendar.YEAR);
	}
	
}
