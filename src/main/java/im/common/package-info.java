/**
 * Marks this package's types as non-null unless annotated otherwise.
 */
@NonNullByDefault
package im.common;
