package im.common;

/**
 * Result that also carries a typed value; toResult drops the value.
 */
public abstract class ValueResult<T> extends Result
{
	public abstract Result toResult();


	public abstract T value();
}
