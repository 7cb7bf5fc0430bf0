/*
 * Fills a target object's public fields from command-line arguments, driven by field annotations.
 * findOption turns a field's annotations into one OptionHandler, created from a type found through
 * childThatImplements and configured by setupFrom, plus any Validation instances.
 * OptionField.applyTo then records the usage line, fetches the flag's text, converts and validates
 * it, and either sets the field or records an error. UsageBuilder holds the state for one apply
 * call, and the result is null when no errors were recorded.
 */
package im.common.applications;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.ValueResult;
import im.common.reflection.ClassEx;
import im.common.testing.TestBase;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.junit.Test;

public class OptionApplier
{
	public static class Tests extends TestBase
	{
		@Test
		public void testRequiredOption()
		{
			final HasOptions value = new HasOptions();
			apply("-name green", value);
			assertEquals("green", value.name);
		}

		private class HasOptions
		{
			@Required(description = "the name", flag = "name")
			@Nullable
			public String name;
		}
	}

	/**
	 * Prints usage lines, a blank separator, then errors, each as flag, tab, text, in flag order.
	 */
	public static class Usage
	{
		public Usage(final SortedMap<String, String> usage, final SortedMap<String, String> errors)
		{
			_usage = usage;
			_errors = errors;
		}

		public void showOn(final Console console)
		{
			console.info("Usage:");
			for (final Map.Entry<String, String> value : _usage.entrySet())
			{
				console.info(value.getKey() + "\t" + value.getValue());
			}

			console.info("\n");
			for (final Map.Entry<String, String> error : _errors.entrySet())
			{
				console.info(error.getKey() + "\t" + error.getValue());
			}
		}

		private final SortedMap<String, String> _errors;
		private final SortedMap<String, String> _usage;
	}

	/**
	 * Fields are processed independently, so on failure the target may already hold values for
	 * options that parsed. Only public fields, inherited ones included, are examined.
	 */
	@Nullable
	public static Usage apply(final CommandLine arguments, final Object target)
	{
		final Class<?> theClass = target.getClass();

		final UsageBuilder usageBuilder = new UsageBuilder(arguments, target);

		for (final Field field : theClass.getFields())
		{
			final OptionField optionField = findOption(Ensure.notNull(field));
			if (optionField != null)
			{
				optionField.applyTo(usageBuilder);
			}
		}

		return usageBuilder.finish();
	}

	@Nullable
	public static Usage apply(final String wholeLine, final Object target)
	{
		return apply(CommandLine.from(wholeLine), target);
	}

	@Nullable
	public static Usage apply(final String args[], final Object target)
	{
		return apply(CommandLine.from(args), target);
	}

	@Nullable
	private static OptionField findOption(final Field field)
	{
		final List<OptionHandler> optionHandlers = new ArrayList<>();
		final List<Validation> validations = new ArrayList<>();
		for (final Annotation annotation : field.getAnnotations())
		{

			// Each annotation may contribute a handler, a validation or both; a new handler
			// instance is made for every field.
			final ClassEx annotationType = ClassEx.forAnnotation(Ensure.notNull(annotation));
			final ClassEx optionHandlerType = annotationType.childThatImplements(OptionHandler.class);
			if (optionHandlerType != null)
			{
				final OptionHandler handler = (OptionHandler)optionHandlerType.create();
				handler.setupFrom(Ensure.notNull(annotation));
				optionHandlers.add(handler);
			}

			final ClassEx validationType = annotationType.childThatImplements(Validation.class);
			if (validationType != null)
			{
				final Validation validation = (Validation)validationType.create();
				validations.add(validation);
			}
		}

		// A field with no option annotation is skipped, but one carrying only validations is a
		// ProgramError.
		if (optionHandlers.size() == 0)
		{
			if (validations.size() != 0)
			{
				throw ProgramError.withMessage(
					"Found a validation on field %s on %s with no option specification",
					field.getName(),
					field.getDeclaringClass().getName());
			}
			return null;
		}

		// Two option annotations on one field, such as Required and Optional, are rejected.
		if (optionHandlers.size() > 1)
		{
			throw ProgramError.withMessage(
				"found more than one option spec on field %s on %s",
				field.getName(),
				field.getDeclaringClass().getName());
		}

		return new OptionField(field, Ensure.notNull(optionHandlers.get(0)), validations);
	}

	private OptionApplier()
	{
	}

	private static class OptionField
	{
		public OptionField (
			final Field field,
			final OptionHandler optionHandler,
			final List<Validation> validations)
		{
			_field = field;
			_optionHandler = optionHandler;
			_validations = validations;
		}

		/**
		 * The usage line is recorded before parsing so a failing flag still appears in the
		 * listing. Text is null when the flag was not given, and the handler chooses a default or
		 * a failure. For "-count abc" on an int field the handler returns a failure, the error is
		 * recorded and the field keeps its value.
		 */
		public void applyTo(final UsageBuilder usageBuilder)
		{
			final String flag = _optionHandler.flag();
			final String description = _optionHandler.description();
			usageBuilder.record(flag, description);

			final String text = usageBuilder.getText(flag);
			final ValueResult<Object> result = _optionHandler.process(text, Ensure.notNull(_field.getType()));

			if (result.failed())
			{
				usageBuilder.recordError(flag, result);
				return;
			}

			final Object value = result.value();
			// The first failing validation stops the loop, so each flag records at most one error.
			for (final Validation next : _validations)
			{
				final Result validationResult = next.check(value);
				if (validationResult.failed())
				{
					usageBuilder.recordError(flag, validationResult);
					return;
				}
			}

			usageBuilder.setValue(_field, value);
		}

		private final Field _field;
		private final OptionHandler _optionHandler;
		private final List<Validation> _validations;
	}

	private static class UsageBuilder
	{
		public UsageBuilder(final CommandLine arguments, final Object target)
		{
			_arguments = arguments;
			_target = target;
		}

		@Nullable
		public Usage finish()
		{
			if (_errors.size() == 0)
			{
				return null;
			}
			return new Usage(_usage, _errors);
		}

		@Nullable
		public String getText(final String flag)
		{
			return _arguments.valueOf(flag);
		}

		public void record(final String flag, final String description)
		{
			_usage.put(flag, description);
		}

		public void recordError(final String flag, final Result result)
		{
			_errors.put(flag, result.toString());
		}

		public void setValue(final Field field, @Nullable final Object value)
		{
			try
			{
				field.set(_target, value);
			}
			catch (final Exception e)
			{
				// Reflective errors, such as assigning to a final field, surface as ProgramError.
				throw ProgramError.insteadOf(e);
			}
		}

		private final CommandLine _arguments;
		/**
		 * Sorted maps give a listing ordered by flag; two fields with the same flag share one
		 * entry.
		 */
		private final SortedMap<String, String> _errors = new TreeMap<>();
		private final Object _target;
		private final SortedMap<String, String> _usage = new TreeMap<>();
	}
}
