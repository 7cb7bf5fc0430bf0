package im.common;

import im.common.testing.TestBase;

import javax.annotation.Nullable;

import org.junit.Test;

public class Safe
{
	public static class Tests extends TestBase
	{
		@Test
		public void testSafeString()
		{
			assertEquals("", Safe.string(null));
			assertEquals("1", Safe.string(1));
			assertEquals("hello", Safe.string("hello"));
		}
	}


	/**
	 * Never throws for a bad format; the problem is logged and "[ERROR]" is returned.
	 */
	public static String format(final String message, final Object... arguments)
	{
		try
		{
			return Ensure.notNull(String.format(message, arguments));
		}
		catch (final Exception theError)
		{
			Errors.handleSilently(theError, "Failed to format string - message was " + message);
			return "[ERROR]";
		}
	}


	/**
	 * Returns 0 for null or unparsable input, so 0 cannot be told apart from a failed parse.
	 */
	public static int integer(final String toParse)
	{
		try
		{
			return Integer.parseInt(toParse);
		}
		catch (final Exception theException)
		{
			return 0;
		}
	}


	/**
	 * Converts the given object to a string without ever failing.  If the object passed is null or throws
	 * while attempting to get a string an appropriate value is returned.
	 */
	public static String string(@Nullable final Object value)
	{
		try
		{
			if (value == null) return "";
			final String result = value.toString();
			if (result == null) return "";
			return result;
		}
		catch (final Throwable theError)
		{
			Errors.handleSilently(theError, "trying to get a string representation");
			return "[ERROR]";
		}
	}


	private Safe() {}
}
