/**
 * Applies the project's NonNullByDefault annotation to the whole time package.
 */
@NonNullByDefault
package im.common.time;

import im.common.NonNullByDefault;
