/*
 * Chooses where an Action runs: immediate runs it on the calling thread, newThread starts a fresh
 * thread for each action, and threadPool hands it to ThreadPool. Each subclass reports through
 * isImmediate whether its work runs synchronously on the caller.
 */
package im.common.rx;

import im.common.ProgramError;
import im.common.ThreadPool;
import im.common.Threads;
import im.common.functions.Actions.Action;
import im.common.functions.Actions.Action1;
import im.common.time.TimeSpan;

public abstract class Scheduler
{
	private static class ImmediateScheduler extends Scheduler
	{
		protected ImmediateScheduler()
		{
			super(true);
		}

		@Override
		public void schedule(Action action)
		{
			action.run();
		}

		@Override
		public void schedule(Action action, TimeSpan delay)
		{
			// The delayed form blocks the caller for the whole delay before running the action.
			Threads.sleep(delay);
			action.run();
		}
	}

	private static class NewThreadScheduler extends Scheduler
	{
		protected NewThreadScheduler()
		{
			super(false);
		}

		@Override
		public void schedule(Action action)
		{
			new Thread(action).start();
		}

		@Override
		public void schedule(final Action action, TimeSpan delay)
		{
			// Waits out the delay on the thread pool and then starts a new thread for the action,
			// so the action still gets its own thread.
			threadPool.schedule(new Action()
			{
				@Override
				public void run()
				{
					schedule(action);
				}
			}, delay);
		}
	}

	private static class ThreadPoolScheduler extends Scheduler
	{
		protected ThreadPoolScheduler()
		{
			super(false);
		}

		@Override
		public void schedule(final Action action)
		{
			ThreadPool.run(new Runnable()
			{
				@Override
				public void run()
				{
					action.run();
				}
			});
		}

		@Override
		public void schedule(final Action action, TimeSpan delay)
		{
			ThreadPool.run(new Runnable()
			{
				@Override
				public void run()
				{
					action.run();
				}
			}, delay);
		}
	}

	public static final Scheduler immediate = new ImmediateScheduler();
	public static final Scheduler newThread = new NewThreadScheduler();
	public static final Scheduler threadPool = new ThreadPoolScheduler();

	/**
	 * True only for the immediate scheduler, whose actions finish before schedule returns.
	 */
	public final boolean isImmediate;

	protected Scheduler(boolean isImmediate)
	{
		this.isImmediate = isImmediate;
	}

	public abstract void schedule(Action action);
	public abstract void schedule(Action action, TimeSpan delay);

	public void schedule(Action1<Action> action)
	{
		throw ProgramError.notImplementedYet();
	}
}
