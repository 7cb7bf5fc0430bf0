/*
 * Models an operation's outcome as success or failure with an error message. A ValueResult can
 * also carry a typed value. Failures are FailureValueResult for every use, so one failure can
 * stand in for any value type. Results combine with and, which keeps the first success or joins
 * failure messages. Asking a success for its error message, or a failure for its value, throws
 * ProgramError.
 */
package im.common;

import im.common.logs.Log;

/**
 * Represents the result of some operation.
 */
public abstract class Result
{
	/**
	 * Extends ValueResult rather than Result so that failure can return a failed result typed for
	 * any T.
	 */
	static private class FailureValueResult<T> extends ValueResult<T>
	{
		private final String _errorMessage;


		public FailureValueResult(final String errorMessage)
		{
			// A null or empty message throws ProgramError, so every failure carries readable text.
			_errorMessage = Ensure.notBlank("errorMessage", errorMessage);
		}


		@Override
		public Result and(final Result otherResult)
		{
			// Messages are joined: a failure "a" combined with a failure "b" gives "a; b". A
			// successful other result leaves this failure unchanged.
			if (otherResult.failed()) return failure(_errorMessage + "; " + otherResult.errorMessage());

			return this;
		}


		@Override
		public String errorMessage()
		{
			return _errorMessage;
		}


		@Override
		public boolean failed()
		{
			return true;
		}


		@Override
		public Result toResult()
		{
			return this;
		}


		@Override
		public String toString()
		{
			return "Failed: " + _errorMessage;
		}


		@Override
		public T value()
		{
			throw new ProgramError("The result was a failure and has no value");
		}


		@Override
		public boolean wasSuccessful()
		{
			return false;
		}
	}

	static private class SuccessResult extends Result
	{
		@Override
		public Result and(final Result otherResult)
		{
			// Success combined with a failure returns that failure; combined with a success it
			// stays this instance.
			return otherResult.wasSuccessful() ? this : otherResult;
		}


		@Override
		public String errorMessage()
		{
			throw new ProgramError("The result was successful and has no error message");
		}


		@Override
		public boolean failed()
		{
			return false;
		}


		@Override
		public String toString()
		{
			return "Success";
		}


		@Override
		public boolean wasSuccessful()
		{
			return true;
		}
	}

	static private class SuccessValueResult<T> extends ValueResult<T>
	{
		private final T _value;


		public SuccessValueResult(final T value)
		{
			_value = value;
		}


		@Override
		public Result and(final Result otherResult)
		{
			return otherResult.wasSuccessful() ? this : otherResult;
		}


		@Override
		public String errorMessage()
		{
			throw new ProgramError("The result was successful and has no error message");
		}


		@Override
		public boolean failed()
		{
			return false;
		}


		@Override
		public Result toResult()
		{
			// Drops the value and returns the single shared valueless success.
			return _success;
		}


		@Override
		public String toString()
		{
			// The value text is cut to at most 240 characters, with "..." at the end when
			// shortened.
			return "Success: " + StringEx.leftElipsis(_value, 240);
		}


		@Override
		public T value()
		{
			return _value;
		}


		@Override
		public boolean wasSuccessful()
		{
			return true;
		}
	}

	/**
	 * Represents a Result without a value.
	 */
	private static final Result _success = new SuccessResult();


	public static <T> ValueResult<T> failure(final String errorMessage)
	{
		return new FailureValueResult<>(errorMessage);
	}


	public static <T> ValueResult<T> failureWithLog(final String errorMessage)
	{
		// Logs the message before building the failure.
		Log.error(errorMessage);
		return failure(errorMessage);
	}


	public static Result success()
	{
		return _success;
	}


	public static <T> ValueResult<T> success(final T value)
	{
		return new SuccessValueResult<>(value);
	}


	public abstract Result and(final Result otherResult);


	public abstract String errorMessage();


	public abstract boolean failed();


	@Override
	public abstract String toString();


	public abstract boolean wasSuccessful();


	public <T> ValueResult<T> withValue(final T successValue)
	{
		// Keeps the outcome but swaps the value: a success gets the new value and a failure keeps
		// its message, typed for the new value.
		if (wasSuccessful()) return success(successValue);

		return failure(errorMessage());
	}
}
