/**
 * Applies the project's NonNullByDefault annotation to this package.
 */
@NonNullByDefault
package im.common.logs;

import im.common.NonNullByDefault;
