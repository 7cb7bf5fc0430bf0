/*
 * Sends user-facing text to a Logger; real() uses the shared ConsoleLogger, and show writes a
 * Result at error level only when it failed.
 */
package im.common.applications;

import im.common.Ensure;
import im.common.Result;
import im.common.logs.ConsoleLogger;
import im.common.logs.Logger;

public class Console
{
	public static Console real()
	{
		return new Console(ConsoleLogger.instance);
	}

	private Console(final Logger log)
	{
		_log = log;
	}

	public void error(final String format, final Object... arguments)
	{
		_log.error(format, arguments);
	}

	public void error (
		final Throwable e )
	{
		// Logs only toString, the class name and message, not the stack trace.
		_log.error(Ensure.notNull(e.toString()));
	}

	public void info(final String message)
	{
		_log.info(message);
	}

	public void show(final Result result)
	{
		if (result.failed())
		{
			_log.error(result.toString());
		}
	}

	private final Logger _log;

}
