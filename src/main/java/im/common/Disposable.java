/*
 * Defines a close method that throws no checked exception, plus two shared instances whose close
 * does nothing.
 */
package im.common;

public interface Disposable extends AutoCloseable
{
	void close();


	Disposable empty = new Disposable()
	{
		@Override
		public void close() {}
	};


	public static class Common
	{
		public static final Disposable doNothing = new Disposable()
		{
			@Override
			public void close() {}
		};
	}
}
