/*
 * Runs tasks on one shared static scheduled executor, either at once or after a delay. Every task
 * is wrapped in RunnableProtected, so an exception goes to the error handler and does not reach
 * the executor. A delayed run returns a Token that can cancel the task or move it to a new delay.
 * shutdown stops new work, and awaitTermination then waits for queued tasks to finish.
 */
package im.common;

import im.common.testing.TestBase;
import im.common.threading.AtomicString;
import im.common.threading.TimeOut;
import im.common.time.TimeSpan;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A simple pool of threads to run code on.
 */
public class ThreadPool
{
	public static class Tests extends TestBase
	{
		@Test
		public void testThreadPool()
		{
			final AtomicString theString = AtomicString.create("");

			ThreadPool.run(new Runnable()
			{
				@Override
				public void run()
				{
					theString.add("a");
				}
			});

			// The task runs on another thread, so the test polls until the string changes, under a
			// two-second limit.
			final TimeOut timeout = TimeOut.lasting(TimeSpan.fromSeconds(2.0), "waiting for threadpool item");
			while (!theString.toString().equals("a"))
				timeout.checkSlow();
		}
	}


	public interface Token
	{
		/**
		 * Null-object token for callers with nothing scheduled; both of its operations report
		 * failure.
		 */
		Token empty = new TokenEmpty();

		Result cancel();


		ValueResult<Token> reschedule(final TimeSpan delay);
	}

	private static class TokenEmpty implements Token
	{
		@Override
		public Result cancel()
		{
			return Result.failure("No task pending");
		}


		@Override
		public ValueResult<Token> reschedule(final TimeSpan delay)
		{
			return Result.failure("No task pending");
		}
	}

	private static class TokenImpl implements Token
	{
		public final ScheduledFuture<?> _future;
		public final Runnable _runnable;


		public TokenImpl(final Runnable runnable, final ScheduledFuture<?> future)
		{
			_runnable = runnable;
			_future = future;
		}


		@Override
		public Result cancel()
		{
			// Cancels without interrupting a task that is running. A task that has finished or was
			// already cancelled gives a failure.
			return _future.cancel(false) == true ? Result.success() : Result.failure("Task already completed");
		}


		@Override
		public ValueResult<Token> reschedule(final TimeSpan delay)
		{
			// Moves the task by cancelling this schedule and creating a new one for the same
			// wrapped runnable. The caller must use the returned token, because this one now
			// refers to a cancelled future.
			if (!_future.cancel(false)) return Result.failure("Task already completed");
			return Result.success(run(_runnable, delay));
		}
	}


	private static final ScheduledThreadPoolExecutor _executor;

	static
	{
		// Ten core threads for immediate and scheduled tasks.
		final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(10);

		executor.setMaximumPoolSize(20);
		executor.setKeepAliveTime(200, TimeUnit.SECONDS);

		_executor = executor;
	}


	public static boolean awaitTermination(final TimeSpan timespan)
	{
		try
		{
			// Waits until the executor terminates or the time passes, and returns whether it
			// terminated. It only returns true after shutdown has been called.
			return _executor.awaitTermination(timespan.totalMilliseconds(), TimeUnit.MILLISECONDS);
		}
		catch (final InterruptedException theException)
		{
			// InterruptedException is checked, so insteadOf wraps it in a ProgramError that keeps
			// it as the cause.
			throw ProgramError.insteadOf(theException);
		}

	}


	public static void run(final Runnable value)
	{
		_executor.execute(RunnableProtected.insteadOf(value));
	}


	public static Token run(final Runnable runnable, final TimeSpan delay)
	{
		final Runnable wrapper = RunnableProtected.insteadOf(runnable);
		// The same wrapper is kept in the token so that reschedule can submit it again without
		// wrapping it a second time.
		return new TokenImpl(wrapper, Ensure.notNull(_executor.schedule(wrapper, delay.totalMilliseconds(),
			TimeUnit.MILLISECONDS)));
	}


	public static void shutdown()
	{
		_executor.shutdown();
	}


	private ThreadPool() {}
}
