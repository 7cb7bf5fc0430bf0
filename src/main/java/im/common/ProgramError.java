package im.common;

import im.common.testing.TestBase;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * <p>
 * Thrown when the program encounters a state that should be impossible to achieve (that is an
 * unquestionable program error).  The exception message should describe the error.  Static factories are
 * provided instead of public constructors so that they can be used as expressions.
 * </p>
 *
 */
public class ProgramError extends RuntimeException
{
	/**
	 * Checks that the cause is kept both when wrapping and when passing through.
	 */
	public static class Tests extends TestBase
	{
		@Test
		public void testInsteadOfWithoutMessage()
		{
			final IOException cause = new IOException();
			assertTrue(ProgramError.insteadOf(cause).getCause() == cause);
			assertTrue(ProgramError.alwaysInsteadOf(new NullPointerException()).getCause() instanceof NullPointerException);
		}
	}

	/**
	 * A fixed serial version keeps the serialized form stable across recompiles.
	 */
	private static final long serialVersionUID = -4905059742337319990L;


	/**
	 * Should always be called as an expression after catching a throwable of unknown type.
	 */
	public static ProgramError alwaysInsteadOf(final Throwable throwable)
	{
		// Always wraps, even a RuntimeException. The message falls back to toString() when
		// getMessage() is null.
		return new ProgramError(StringEx.denull(throwable.getMessage(), throwable.toString()), throwable);
	}


	/**
	 * Should always be called as an expression after catching a throwable of unknown type.
	 * RuntimeExceptions can be thrown as is, other types of Exception are wrapped directly.
	 */
	public static RuntimeException insteadOf(final Throwable throwable)
	{
		if (throwable instanceof RuntimeException) return (RuntimeException)throwable;

		return alwaysInsteadOf(throwable);
	}


	/**
	 * Always wraps. If the cause has no message, string concatenation appends "null", e.g.
	 * "reading file - null".
	 */
	public static RuntimeException insteadOf(final Throwable throwable, final String extraMessage,
		final Object... arguments)
	{
		// A bad format string becomes "[ERROR]" through Safe.format rather than throwing here.
		return new ProgramError(Ensure.notNull(Safe.format(extraMessage, arguments) + " - " + throwable.getMessage()),
			throwable);
	}


	public static RuntimeException notImplementedYet()
	{
		return withMessage("not implemented yet");
	}


	public static RuntimeException withMessage(final String message)
	{
		return new ProgramError(message);
	}


	/**
	 * Uses String.format directly, so a bad format string throws IllegalFormatException here.
	 */
	public static RuntimeException withMessage(final String format, final Object... arguments)
	{
		return withMessage(Ensure.notNull(String.format(format, arguments)));
	}


	/**
	 * One flag per exception instance. It guards only re-entrant toString calls on that instance.
	 */
	private final AtomicBoolean _inToString = new AtomicBoolean();


	protected ProgramError() {}


	protected ProgramError(final String message)
	{
		super(message);
	}


	protected ProgramError(final String message, final Throwable cause)
	{
		super(message, cause);
	}


	protected ProgramError(final Throwable cause)
	{
		super(cause);
	}


	public String longMessage()
	{
		return ThrowableEx.longMessage(this);
	}


	/*
	 * Building the long message prints the stack trace, which calls toString again; the flag stops that
	 * recursion.
	 */
	@Override
	public String toString()
	{
		// On re-entry this returns "" so the nested call cannot recurse.
		if (!_inToString.compareAndSet(false, true)) return "";
		try
		{
			return longMessage();
		}
		finally
		{
			// Always reset, so later toString calls produce the full message again.
			_inToString.set(false);
		}
	}
}
