/*
 * Splits argument tokens into flags and extra values. A token starting with a dash opens a flag,
 * named by the rest of the token in lower case. The next non-dash token becomes its value, or the
 * flag gets an empty string when another flag or the end follows. Tokens that follow no open flag
 * are extras.
 */
package im.common.applications;

import im.common.Ensure;
import im.common.StringEx;
import im.common.json.Json;
import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Test;

public class CommandLine
{
	public static class Tests extends TestBase
	{
		@Test
		public void testcreateFromString()
		{

			final CommandLine arguments = CommandLine.from("-a 10 -b 20");
			System.out.println(arguments.toString());
			assertEquals("10", arguments.valueOf("a"));
			assertEquals("20", arguments.valueOf("b"));
		}

		@Test
		public void testflagsAndValues()
		{
			final String simple[] = new String[]
				{
					"-a",
					"-b",
					"hello",
					"-c",
					"goodbye",
				};
			final CommandLine arguments = CommandLine.from(simple);
			assertTrue("check for a", arguments.hasFlag("a"));
			assertTrue("check for b", arguments.hasFlag("b"));
			assertTrue("check for c", arguments.hasFlag("c"));
			assertFalse("check for d", arguments.hasFlag("d"));
			assertTrue("check for C", arguments.hasFlag("C"));
			assertEquals("hello", arguments.valueOf("b"));
			assertEquals("goodbye", arguments.valueOf("c"));
			assertEquals(0, arguments.extraValues().length);
			System.out.println(arguments.toString());

		}

		@Test
		public void testJustValues()
		{
			final String simple[] = new String[]
				{
					"hello",
					"world",
					"this",
					"is",
					"a",
					"test",
				};
			final CommandLine arguments = CommandLine.from(simple);
			assertEquals(6, arguments.extraValues().length);
		}

		@Test
		public void testnoValues()
		{
			final String simple[] = new String[]
				{};
			CommandLine.from(simple);

		}

	}

	/**
	 * Tokens come from StringEx.parseCommandLine; for example "-a 10 -b 20" gives a=10 and b=20.
	 */
	public static CommandLine from(final String wholeLine)
	{
		final String stringArray[] = StringEx.parseCommandLine(wholeLine);
		return from(stringArray);
	}

	public static CommandLine from(final String strings[])
	{
		final CommandLineArgumentsBuilder builder = new CommandLineArgumentsBuilder();
		for (final String next : strings)
		{
			builder.add(Ensure.notNull(next));
		}

		return builder.finish();
	}

	/**
	 * The map is kept as passed, while the list is copied into an array.
	 */
	public CommandLine(final Map<String, String> arguments, final List<String> extraValues)
	{
		_arguments = arguments;

		_extra = new String[extraValues.size()];
		extraValues.toArray(_extra);
	}

	public String[] extraValues()
	{
		return Ensure.notNull(_extra);
	}

	/**
	 * Lookups lowercase the name, so hasFlag("C") finds "-c"; a flag given without a value still
	 * counts.
	 */
	public boolean hasFlag(final String name)
	{
		return _arguments.containsKey(name.toLowerCase());
	}

	@Override
	public String toString()
	{
		return Json.encode(this);
	}

	/**
	 * Returns an empty string for a flag given with no value and null for one never given.
	 */
	@Nullable
	public String valueOf(final String flag)
	{
		return _arguments.get(flag.toLowerCase());
	}

	private final Map<String, String> _arguments;
	private final String _extra[];

	private static class CommandLineArgumentsBuilder
	{
		public void add(final String arg)
		{
			// Any dash-led token, including a negative number such as -5, starts a new flag and
			// closes the pending one with an empty value.
			if (arg.startsWith("-"))
			{
				finishCurrentArgument("");
				_currentArgument = arg.substring(1);

				return;
			}

			if (_currentArgument != null)
			{
				finishCurrentArgument(arg);
				return;
			}

			_extra.add(arg);
		}

		/**
		 * Closes a trailing flag, so "-a" alone still yields a with an empty value.
		 */
		public CommandLine finish()
		{
			finishCurrentArgument("");
			return new CommandLine(
					Ensure.notNull(_arguments),
					Ensure.notNull(_extra));

		}

		private void finishCurrentArgument(final String value)
		{
			if (_currentArgument == null)
			{
				return;
			}

			// A repeated flag overwrites the earlier value, since both spellings share one
			// lowercased key.
			final String name = _currentArgument.toLowerCase();

			_arguments.put(
				name,
				value);
			_currentArgument = null;
		}

		private final Map<String, String> _arguments = new HashMap<>();
		@Nullable
		private String _currentArgument;
		private final List<String> _extra = new ArrayList<>();

	}

}
