/**
 * Applies the project's NonNullByDefault annotation to this package.
 */
@NonNullByDefault
package im.common.process;

import im.common.NonNullByDefault;
