/**
 * Applies the NonNullByDefault annotation to the whole im.common.testing package.
 */
@NonNullByDefault
package im.common.testing;

import im.common.NonNullByDefault;
