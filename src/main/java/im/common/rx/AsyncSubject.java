package im.common.rx;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A subject that keeps the last value it is given and hands it on, with the completion, once it completes;
 * observers that come later get the same.
 */
public class AsyncSubject<T> extends Subject.SubjectSimple<T>
{
	public static <T> AsyncSubject<T> create()
	{
		return new AsyncSubject<T>();
	}

	private @Nullable Notification<T> _last;
	private final List<Notification<T>> _result = new ArrayList<Notification<T>>();

	@Override
	public void onCompleted()
	{
		synchronized (_lockObject)
		{
			// A non-empty result means the subject already completed or failed; later terminal
			// calls do nothing.
			if (!_result.isEmpty()) return;
			Notification<T> last = _last;
			if (last != null) _result.add(last);
			_result.add(Notification.<T>onCompleted());
			for (Observer<T> observer : new ArrayList<Observer<T>>(_subscriptions.values()))
			{
				onSubscribe(observer);
			}
		}
	}

	@Override
	public void onError(Throwable value)
	{
		synchronized (_lockObject)
		{
			if (!_result.isEmpty()) return;
			_result.add(Notification.<T>onError(value));
			super.onError(value);
		}
	}

	@Override
	public void onNext(T value)
	{
		synchronized (_lockObject)
		{
			// Only the latest value before termination is kept; later values are dropped.
			if (_result.isEmpty()) _last = Notification.onNext(value);
		}
	}

	@Override
	protected void onSubscribe(Observer<T> observer)
	{
		// Replays the stored last value and completion, or the error, to each observer.
		for (Notification<T> message : _result)
		{
			message.accept(observer);
		}
	}
}
