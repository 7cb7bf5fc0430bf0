package im.common;

import javax.annotation.Nullable;

/**
 * Predicate base with identity-only equality and a factory for equality tests.
 */
public abstract class Predicate<T> implements com.google.common.base.Predicate<T>
{
	public static <T> Predicate<T> isEqualTo(final T value)
	{
		return new Predicate<T>()
		{
			@Override
			public boolean apply(final T input)
			{
				// Calls equals on the stored value with the input as argument, so the test is
				// driven by the stored value's equals.
				return value.equals(input);
			}
		};
	}


	@Override
	public boolean equals(@Nullable final Object object)
	{
		// Two predicates are equal only when they are the same instance.
		if (object == this) return true;

		return false;
	}
}
