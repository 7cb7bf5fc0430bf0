/**
 * Makes non-null the default for types declared in this package.
 */
@NonNullByDefault
package im.common.communication;

import im.common.NonNullByDefault;
