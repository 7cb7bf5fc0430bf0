/**
 * Makes non-null the default for types declared in this package.
 */
@NonNullByDefault
package im.common.datastore;

import im.common.NonNullByDefault;
