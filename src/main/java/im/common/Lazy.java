package im.common;

import javax.annotation.Nullable;

/**
 * Creates a value on first use and then caches it. Double-checked locking keeps the lock off the
 * path once a value exists.
 */
public abstract class Lazy<T>
{
	private final Object _lockObject = new Object();

	/**
	 * The field is volatile so the unlocked read in value sees a fully published object.
	 */
	@Nullable private volatile T _value;


	protected abstract T create();


	public T value()
	{
		final T valueBefore = _value;
		if (valueBefore != null) return valueBefore;

		synchronized (_lockObject)
		{
			T value = _value;
			// A null from create is not cached, so create runs again on the next call.
			if (value == null)
			{
				value = create();
				_value = value;
			}

			return value;
		}
	}
}
