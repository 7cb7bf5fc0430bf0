package im.common;

/**
 * For when a simple error with the given message will do just fine.  Use instead of a plain RuntimeException
 * to tell expected failures apart from program errors.
 */
public class SimpleError extends RuntimeException
{
	private static final long serialVersionUID = 1L;


	/**
	 * The only way to create one; the constructor is private.
	 */
	public static SimpleError withMessage(final String message)
	{
		return new SimpleError(message);
	}


	private SimpleError(final String message)
	{
		super(message);
	}
}
