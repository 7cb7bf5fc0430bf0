/*
 * Declares the three callbacks a source uses to push values, completion and errors.
 */
package im.common.rx;

public interface Observer<T>
{
	void onCompleted();
	void onError(Throwable exception);
	void onNext(T value);
}
