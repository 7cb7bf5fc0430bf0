package im.common.rx;

import im.common.Disposable;
import im.common.threading.CancelFlag;

import java.util.concurrent.atomic.AtomicBoolean;

public class Disposables
{
	/**
	 * A disposable that does its work in closeOnce, the first time it is closed, and never again.
	 */
	public static abstract class Once implements Disposable
	{
		private final AtomicBoolean _closed = new AtomicBoolean();

		@Override
		public void close()
		{
			if (!_closed.getAndSet(true)) closeOnce();
		}

		protected abstract void closeOnce();
	}

	/**
	 * A disposable that sets the flag when it is closed.
	 */
	public static Disposable cancel(final CancelFlag cancelFlag)
	{
		return new Disposable()
		{
			@Override
			public void close()
			{
				cancelFlag.set();
			}
		};
	}

	private Disposables() {}
}
