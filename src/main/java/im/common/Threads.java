/*
 * Pauses the calling thread for a span given as milliseconds or a TimeSpan.
 */
package im.common;

import im.common.time.TimeSpan;

public class Threads
{
	public static void sleep(final long milliseconds)
	{
		try
		{
			Thread.sleep(milliseconds);
		}
		catch (final InterruptedException theException)
		{
			// An interrupt becomes an unchecked error, so callers declare nothing.
			throw ProgramError.insteadOf(theException);
		}
	}


	public static void sleep(final TimeSpan time)
	{
		sleep(time.totalMilliseconds());
	}


	private Threads() {}
}
