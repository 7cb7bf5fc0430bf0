/**
 * Applies the NonNullByDefault annotation to the whole im.common.threading package.
 */
@NonNullByDefault
package im.common.threading;

import im.common.NonNullByDefault;
