/*
 * Empty public class declaring no fields, constructors or methods.
 */
package im.common;

public class social
{
}
