/**
 * Applies the project's NonNullByDefault annotation to this package.
 */
@NonNullByDefault
package im.common.json;

import im.common.NonNullByDefault;
