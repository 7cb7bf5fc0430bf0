/**
 * Applies the NonNullByDefault annotation to the whole im package.
 */
@NonNullByDefault
package im;

import im.common.NonNullByDefault;
