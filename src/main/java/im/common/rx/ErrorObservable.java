package im.common.rx;

import im.common.Disposable;

/**
 * An observable that ends each subscription at once with its error.
 */
class ErrorObservable<T> extends Observable<T>
{
	private final Throwable _error;

	public ErrorObservable(Throwable error)
	{
		_error = error;
	}

	@Override
	public Disposable subscribe(Observer<T> observer)
	{
		observer.onError(_error);
		return Disposable.empty;
	}
}
