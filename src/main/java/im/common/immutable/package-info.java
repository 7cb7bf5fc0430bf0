/**
 * Applies im.common.NonNullByDefault to this package.
 */
@NonNullByDefault
package im.common.immutable;

import im.common.NonNullByDefault;
