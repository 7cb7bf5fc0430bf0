package im.common;

import im.common.communication.Support;
import im.common.logs.Log;
import im.common.time.Clock;

public class Errors
{
	/**
	 * Final fallback error handler.  It prints the error and sends a report to support.
	 */
	public static void handle(final Throwable theError)
	{
		// Prints locally first so the error is visible even if the support notification fails.
		System.err.println(theError.toString());
		theError.printStackTrace();

		final String subject = "Error on " + Habitat.machineName() + " " + Clock.now().toStringSortable();
		final String body = Ensure.notNull(theError.toString());

		// Unlike handleSilently, this also sends a report to support.
		Support.notify(subject, body);
	}


	/**
	 * Only logs the error and its stack trace; nothing is sent to support.
	 */
	public static void handleSilently(final Throwable theError, final String message)
	{
		Log.error(theError.toString() + "\n" + message);
		Log.stackTrace(theError);
	}


	private Errors() {}
}
