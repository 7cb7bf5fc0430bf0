/*
 * Argument checks that throw ProgramError on null or empty input and otherwise return the value,
 * so a check can sit inline in an assignment.
 */
package im.common;

import javax.annotation.Nullable;

public class Ensure
{
	/**
	 * Only an empty string counts as blank here, so a value of spaces passes. The name is checked
	 * first, so a call with an empty name fails even when the value is fine.
	 */
	public static String notBlank(final String name, @Nullable final String value)
	{
		if (name.isEmpty()) throw new ProgramError("Parameter name was blank");
		if (value == null) throw new ProgramError("Parameter " + name + " was null");
		if (value.isEmpty()) throw new ProgramError("Parameter " + name + " was blank");
		return value;
	}


	public static <T> T notNull(final String name, @Nullable final T value)
	{
		if (name.isEmpty()) throw new ProgramError("Parameter name was blank");
		if (value == null) throw new ProgramError("Parameter " + name + " was null");
		return value;
	}


	/**
	 * The error message names no parameter, so this form suits checks on return values rather than
	 * arguments.
	 */
	public static <T> T notNull(@Nullable final T value)
	{
		if (value == null) throw new ProgramError("value was null");
		return value;
	}


	private Ensure() {}
}
