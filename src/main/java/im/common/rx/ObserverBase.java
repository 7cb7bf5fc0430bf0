/*
 * Lets observers implement only onNext, because the completion and error callbacks default to
 * doing nothing.
 */
package im.common.rx;

public abstract class ObserverBase<T> implements Observer<T>
{
	@Override
	public void onCompleted()
	{
	}

	@Override
	public void onError(Throwable exception)
	{
	}

	@Override
	public abstract void onNext(T value);
}
