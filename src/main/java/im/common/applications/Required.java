/*
 * Marks a field as a mandatory option. Its Handler fails with a message naming the flag when the
 * flag was never given, and otherwise converts the text through Convert.
 */
package im.common.applications;

import im.common.Ensure;
import im.common.ValueResult;
import im.common.testing.TestBase;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nullable;

import org.junit.Test;

@Target (
{
		ElementType.FIELD
})
@Retention(RetentionPolicy.RUNTIME)
public @interface Required
{
	String description();

	String flag();

	public static class Handler extends OptionHandler
	{
		@SuppressWarnings("boxing")
		@Override
		public ValueResult<Object> process (
			@Nullable final String data,
			final Class<?> type )
		{
			// Only absence fails here. A bare -name gives an empty string, which a String field
			// accepts and an int field rejects as not a number.
			if (data == null)
			{
				return ValueResult.failure("Failed to find the required setting \"" + Ensure.notNull(_data).flag() + "\"");
			}
			try
			{
				final Object result = Ensure.notNull(Convert.to(data, type));
				return ValueResult.success(result);
			}
			catch (final NumberFormatException e)
			{
				return ValueResult.failure("\"" + data + "\" is not a number");
			}
		}

		@Override
		public void setupFrom (
			final Annotation annotation )
		{
			final Required data = (Required)annotation;
			_data = data;
			setUsage(data.flag(), data.description());
		}

		@Nullable
		private Required _data;
	}

	public static class Tests extends TestBase
	{
		@Test
		public void testRequiredMissing()
		{
			final HasRequired value = new HasRequired();
			// No arguments leave name unset, so apply returns a Usage.
			final OptionApplier.Usage result = OptionApplier.apply("", value);
			assertNotNull("usage", result);
		}

		@Test
		public void testRequiredOption()
		{
			final HasRequired value = new HasRequired();
			final OptionApplier.Usage result = OptionApplier.apply("-name green", value);
			assertEquals(null, result);
			assertEquals("green", value.name);
		}

		@Test
		public void testNotANumberIsAUsageError()
		{
			// "abc" fails conversion for the required count. In the second call count parses but
			// the optional port fails, so either way a Usage comes back.
			assertNotNull("required", OptionApplier.apply("-count abc", new HasNumbers()));
			assertNotNull("optional", OptionApplier.apply("-count 1 -port abc", new HasNumbers()));
		}

		/**
		 * Fields are public because OptionApplier only reads public fields.
		 */
		private class HasNumbers
		{
			@Required(description = "the count", flag = "count")
			public int count;

			@Optional(defaultValue = "0", description = "the port", flag = "port")
			public int port;
		}

		private class HasRequired
		{
			@Required(description = "the name", flag = "name")
			@Nullable
			public String name;
		}
	}
}
