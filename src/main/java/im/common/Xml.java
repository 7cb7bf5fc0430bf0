package im.common;

/**
 * string returns a constant string whatever argument it gets.
 */
public class Xml
{
	public String string(final String string)
	{
		return "hi";
	}
}
