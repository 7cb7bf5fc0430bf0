package im.common;

import im.common.json.Json;
import im.common.testing.TestBase;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * String helpers for null fallbacks, length-limited display text and literal splitting.
 * leftElipsis gives display text for any object, including null or an object whose toString
 * returns null, and defaultToString uses it to limit JSON output to 1000 characters.
 */
public class StringEx
{
	public static class Tests extends TestBase
	{
		@Test
		public void testIsNullOrEmpty()
		{
			assertTrue(StringEx.isNullOrEmpty(null));
			assertTrue(StringEx.isNullOrEmpty(""));
			assertFalse(StringEx.isNullOrEmpty(" "));
			assertFalse(StringEx.isNullOrEmpty("hi"));
		}


		@Test
		public void testLeftElipsis()
		{
			assertEquals("[null]", StringEx.leftElipsis(null, 10));
			assertEquals("[null]", StringEx.leftElipsis(new Object()
			{
				@Nullable
				@Override
				public String toString()
				{
					return null;
				}
			}, 10));

			assertEquals("", StringEx.leftElipsis("", 10));
			assertEquals("apple", StringEx.leftElipsis("apple", -1289));
			assertEquals("apple", StringEx.leftElipsis("apple", 4));
			assertEquals("apple", StringEx.leftElipsis("apple", 10));
			assertEquals("appleba...", StringEx.leftElipsis("applebanana", 10));
			assertEquals("app...", StringEx.leftElipsis("applebanana", -3));
		}
	}


	public static String defaultToString(@Nullable final Object obj)
	{
		if (obj == null) return "[null]";
		// Non-null objects are shown as their JSON encoding, capped at 1000 characters.
		return leftElipsis(Json.encode(obj), 1000);
	}


	public static String denull(@Nullable final String value1, final String value2)
	{
		return value1 != null ? value1 : value2;
	}


	public static String denull(@Nullable final String value1, @Nullable final String value2, final String value3)
	{
		// Returns the first non-null of three, so value3 is the final fallback.
		return value1 != null ? value1 : value2 != null ? value2 : value3;
	}


	public static String deNullOrEmpty(@Nullable final String value1, final String value2)
	{
		// An empty first value counts as missing, unlike in denull.
		return value1 != null && value1.length() > 0 ? value1 : value2;
	}


	public static String deNullOrEmpty(@Nullable final String value1, @Nullable final String value2, final String value3)
	{
		return value1 != null && value1.length() > 0 ? value1 : value2 != null && value2.length() > 0 ? value2
			: value3;
	}


	public static boolean isNullOrEmpty(@Nullable final String s)
	{
		return s == null || s.length() == 0;
	}


	public static String leftElipsis(@Nullable final Object obj, int length)
	{
		final String value;
		if (obj == null)
		{
			value = "[null]";
		}
		else
		{
			value = obj.toString();
			if (value == null) return "[null]";
		}

		// Lengths under 6 are raised to 6, so there is room for "..." and at least three
		// characters. With "applebanana" and -3 this gives "app...".
		if (length < 6) length = 6;

		if (value.length() <= length) return value;

		// Keeps length minus 3 characters and adds "..." to reach exactly length. With
		// "applebanana" and 10 this gives "appleba...".
		return value.substring(0, length - 3) + "...";
	}


	/**
	 * Splits the given command line on spaces.  Commands or arguments that contain spaces are not supported.
	 */
	public static String[] parseCommandLine(final String commandLine)
	{
		// Consecutive spaces give empty tokens between them, and String.split drops trailing empty
		// tokens.
		return Ensure.notNull(commandLine.split(" "));
	}


	public static String removePrefix(final String s, final String prefix)
	{
		if (s.startsWith(prefix)) return Ensure.notNull(s.substring(prefix.length()));
		return s;
	}


	public static String[] split(final String s, final char delimiter)
	{
		return split(s, Ensure.notNull(String.valueOf(delimiter)));
	}


	public static String[] split(final String s, final String delimiter)
	{
		// The delimiter is quoted so regex characters count literally: splitting "a.b" on "."
		// gives "a" and "b". Trailing empty parts are dropped by String.split.
		return Ensure.notNull(s.split(Pattern.quote(delimiter)));
	}


	private StringEx() {}
}
