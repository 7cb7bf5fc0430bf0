package im.common.rx;

/**
 * One event of an observable, as a value: onNext with its value, onError with its error, or onCompleted.
 */
public abstract class Notification<T>
{
	private static class OnCompleted<T> extends Notification<T>
	{
		@Override
		public void accept(Observer<T> observer)
		{
			observer.onCompleted();
		}

		@Override
		public String toString()
		{
			return "onCompleted";
		}
	}

	private static class OnError<T> extends Notification<T>
	{
		private final Throwable _error;

		public OnError(Throwable error)
		{
			_error = error;
		}

		@Override
		public void accept(Observer<T> observer)
		{
			observer.onError(_error);
		}

		@Override
		public String toString()
		{
			return "onError(" + _error + ")";
		}
	}

	private static class OnNext<T> extends Notification<T>
	{
		private final T _value;

		public OnNext(T value)
		{
			_value = value;
		}

		@Override
		public void accept(Observer<T> observer)
		{
			observer.onNext(_value);
		}

		@Override
		public boolean hasValue()
		{
			return true;
		}

		@Override
		public String toString()
		{
			return "onNext(" + _value + ")";
		}
	}

	public static <T> Notification<T> onCompleted()
	{
		return new OnCompleted<T>();
	}

	public static <T> Notification<T> onError(Throwable error)
	{
		return new OnError<T>(error);
	}

	public static <T> Notification<T> onNext(T value)
	{
		return new OnNext<T>(value);
	}

	/**
	 * Passes this event on to the observer.
	 */
	public abstract void accept(Observer<T> observer);

	/**
	 * True for onNext, false for the two that end a stream.
	 */
	public boolean hasValue()
	{
		return false;
	}
}
