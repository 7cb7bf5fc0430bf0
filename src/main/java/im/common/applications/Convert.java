/*
 * Turns option text into a field's type: String passes through, Integer and int are parsed, and
 * any other type raises ProgramError.
 */
package im.common.applications;

import im.common.Ensure;
import im.common.ProgramError;

public class Convert
{
	public static Object to(final String data, final Class<?> toWhat)
	{
		if (toWhat == String.class)
		{
			return data;
		}

		// Bad or null text makes parseInt throw NumberFormatException.
		if (toWhat == Integer.class)
		{
			return Ensure.notNull(Integer.valueOf(Integer.parseInt(data)));
		}

		if (toWhat == int.class)
		{
			return Ensure.notNull(Integer.valueOf(Integer.parseInt(data)));
		}

		throw ProgramError.withMessage("Don't know how to convert to " + toWhat.getName());
	}

	private Convert()
	{
	}

}
