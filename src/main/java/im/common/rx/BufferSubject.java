package im.common.rx;

/**
 * A subject that hands every notification to onNextNotification before its observers get it,
 * so that a subclass can keep them and replay them in onSubscribe.
 */
public abstract class BufferSubject<T> extends Subject.SubjectSimple<T>
{
	private boolean _stopped;

	private boolean buffer(Notification<T> notification)
	{
		if (_stopped) return false;
		_stopped = !notification.hasValue();
		onNextNotification(notification);
		return true;
	}

	@Override
	public void onCompleted()
	{
		synchronized (_lockObject)
		{
			if (buffer(Notification.<T>onCompleted())) super.onCompleted();
		}
	}

	@Override
	public void onError(Throwable value)
	{
		synchronized (_lockObject)
		{
			if (buffer(Notification.<T>onError(value))) super.onError(value);
		}
	}

	@Override
	public void onNext(T value)
	{
		synchronized (_lockObject)
		{
			if (buffer(Notification.onNext(value))) super.onNext(value);
		}
	}

	/**
	 * Called with each notification, while the subject is locked.
	 */
	protected abstract void onNextNotification(Notification<T> notification);
}
