package im.common.rx;

/**
 * Hands each event it observes on to its output as a Notification.
 */
class Materializer<T> implements Observer<T>
{
	private final Observer<Notification<T>> _output;

	public Materializer(Observer<Notification<T>> output)
	{
		_output = output;
	}

	@Override
	public void onCompleted()
	{
		_output.onNext(Notification.<T>onCompleted());
	}

	@Override
	public void onError(Throwable exception)
	{
		_output.onNext(Notification.<T>onError(exception));
	}

	@Override
	public void onNext(T value)
	{
		_output.onNext(Notification.onNext(value));
	}
}
