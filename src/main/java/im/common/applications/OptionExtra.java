package im.common.applications;

/**
 * Used for when you recognize the argument and want to specify a usage, but you're handling it manually
 */
public @interface OptionExtra
{
	/**
	 * With no Retention this annotation defaults to CLASS, so getAnnotations never returns it.
	 */
	String description();

}
