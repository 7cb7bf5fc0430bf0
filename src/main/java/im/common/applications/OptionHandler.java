/*
 * Base for option handlers. setupFrom reads the annotation and must call setUsage before flag or
 * description are read, since both go through Ensure.notNull. process turns the flag's text, null
 * when absent, into a value or a failure.
 */
package im.common.applications;

import im.common.Ensure;
import im.common.ValueResult;

import java.lang.annotation.Annotation;

import javax.annotation.Nullable;

public abstract class OptionHandler
{
	public String description()
	{
		return Ensure.notNull(_description);
	}

	public String flag()
	{
		return Ensure.notNull(_flag);
	}

	public abstract ValueResult<Object> process (
		@Nullable String data,
		Class<?> type );

	public abstract void setupFrom (Annotation annotation );

	protected void setUsage (String flag, String description )
	{
		_flag = flag;
		_description = description;
	}

	@Nullable
	private String _description;
	@Nullable
	private String _flag;
}
