/*
 * Member-less annotation; without @Retention it defaults to class retention and is not visible to
 * reflection.
 */
package im.common.applications;

public @interface ValidateDirectoryExists
{
}
