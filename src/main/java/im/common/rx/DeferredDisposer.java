package im.common.rx;

import im.common.Disposable;

import javax.annotation.Nullable;

/**
 * A disposable for something that is only known later: closing it closes what it is set to,
 * and what it is set to after it was closed is closed at once.
 */
public class DeferredDisposer implements Disposable
{
	public static DeferredDisposer create()
	{
		return new DeferredDisposer();
	}

	private boolean _closed;
	private @Nullable Disposable _disposable;
	private final Object _lockObject = new Object();

	private DeferredDisposer() {}

	@Override
	public void close()
	{
		Disposable disposable;
		synchronized (_lockObject)
		{
			if (_closed) return;
			_closed = true;
			disposable = _disposable;
			_disposable = null;
		}
		if (disposable != null) disposable.close();
	}

	public void setTo(Disposable disposable)
	{
		synchronized (_lockObject)
		{
			if (!_closed)
			{
				_disposable = disposable;
				return;
			}
		}
		disposable.close();
	}
}
