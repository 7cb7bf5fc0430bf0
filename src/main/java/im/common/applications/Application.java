/*
 * Runs a command-line program built on a subclass. The subclass's annotated public fields are
 * filled from the arguments, then the support address and logging are set up and execute runs.
 * Exit statuses are 1 for bad options with no arguments, 2 for bad options otherwise, 3 when
 * execute fails and 0 on success. Anything thrown goes to Errors.handle and then exits with 4.
 */
package im.common.applications;

import im.common.Ensure;
import im.common.Errors;
import im.common.Habitat;
import im.common.Result;
import im.common.communication.Support;
import im.common.logs.Log;

import javax.annotation.Nullable;

public abstract class Application
{
	public static void start (
		final Application app,
		final Console console,
		final String args[] )
	{
		try
		{
			app.realStart(console, args);
		}
		catch (final Throwable e)
		{
			Errors.handle(e);
			System.exit(exitStatusUnhandled);
		}
	}

	public static void start (
		final Application app,
		final String args[] )
	{
		start(app, Console.real(), args);
	}

	public abstract Result execute();

	protected void initializeLog()
	{
	}

	private void realStart (
		final Console console,
		final String args[] )
	{

		// Returns null when every option parsed and validated; otherwise it returns the usage
		// listing with its errors.
		final OptionApplier.Usage usage = OptionApplier.apply(args, this);
		if (usage != null)
		{
			usage.showOn(console);
			System.exit(args.length == 0 ? exitStatusNoArguments : exitStatusInvalidArguments);
		}
		// configSupportEmail was set by the apply call above, from the support flag or its
		// default, so this must follow it.
		Support.setEmailAddress(Ensure.notNull(configSupportEmail));
		setupLogging();

		final Result result = execute();
		if (result.failed())
		{
			console.show(result);
			System.exit(exitStatusFailed);
		}

		System.exit(0);
	}

	private void setupLogging()
	{
		initializeLog();
		Log.info("application: " +
			Habitat.applicationName() +
			", user: " +
			Habitat.userName() +
			", pid: " +
			Habitat.processId() +
			", os: " +
			Habitat.operatingSystem());

		Habitat.logEnvironment();
	}

	private static final int exitStatusInvalidArguments = 2;
	private static final int exitStatusFailed = 3;

	private static final int exitStatusUnhandled = 4;

	private static final int exitStatusNoArguments = 1;

	@Optional(defaultValue = "support@helpdesk.example", description = "who to notify on error", flag = "support")
	@Nullable
	public String configSupportEmail;
}
