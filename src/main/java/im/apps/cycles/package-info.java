/**
 * Applies the NonNullByDefault annotation to the whole im.apps.cycles package.
 */
@NonNullByDefault
package im.apps.cycles;

import im.common.NonNullByDefault;
