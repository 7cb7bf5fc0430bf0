/*
 * Declares an empty generic class with no fields or methods.
 */
package im.common.rx;

public class ObserverProtected<T>
{
}
