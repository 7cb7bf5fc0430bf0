package im.common;

public class DoNothing
{
	/**
	 * No-op calls for places where a statement or method reference is required.
	 */
	public static void atAll() {}

	public static void with(@SuppressWarnings("unused") final Object whocares) {}


	private DoNothing() {}
}
