/*
 * Marks a field as an optional option with a default. Its nested Handler keeps the annotation in
 * setupFrom and converts the flag's text through Convert in process.
 */
package im.common.applications;

import im.common.Ensure;
import im.common.ValueResult;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nullable;

@Target (
{
		ElementType.FIELD
})
@Retention(RetentionPolicy.RUNTIME)
public @interface Optional
{
	String defaultValue();

	String description();

	String flag();

	public static class Handler extends OptionHandler
	{
		@Override
		public ValueResult<Object> process (
			@Nullable final String data,
			final Class<?> type )
		{
			final Optional settings = Ensure.notNull(_data);

			// Absent, empty or blank text uses the default: with default "0", both no -port and a
			// bare -port give 0.
			final String toUse = data == null || data.trim().length() == 0 ? settings.defaultValue() : data;

			try
			{
				final Object result = Convert.to(toUse, type);
				return ValueResult.success(result);
			}
			catch (final NumberFormatException e)
			{
				return ValueResult.failure("\"" + toUse + "\" is not a number");
			}
		}

		@Override
		public void setupFrom (
			final Annotation annotation )
		{
			final Optional data = (Optional)annotation;
			_data = data;
			setUsage(data.flag(), data.description());
		}

		@Nullable
		 Optional _data = null;
	}
}
