/*
 * Base validation whose check accepts every value, null included, returning success.
 */
package im.common.applications;

import im.common.Result;

import javax.annotation.Nullable;

public class Validation
{
	public Validation()
	{
	}

	public Result check(@Nullable final Object value)
	{
		return Result.success();
	}

}
