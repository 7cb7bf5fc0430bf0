package im.common;

import im.common.functions.Actions;
import im.common.io.Streams;

import java.io.PrintStream;

/**
 * Turns a Throwable into text: its message followed by the full printed stack trace.
 */
public class ThrowableEx
{
	public static String longMessage(final Throwable throwable)
	{
		// A null message appears as the text "null", because of string concatenation.
		return throwable.getMessage() + "\n" + stackTrace(throwable);
	}


	public static String stackTrace(final Throwable throwable)
	{
		// The stack trace is printed into a PrintStream whose output Streams.printToString returns
		// as a string.
		return Streams.printToString(new Actions.Action1<PrintStream>()
		{
			@Override
			public void run(final PrintStream ps)
			{
				throwable.printStackTrace(ps);
			}
		});
	}


	private ThrowableEx() {}
}
