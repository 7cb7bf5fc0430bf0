/**
 * Applies im.common.NonNullByDefault to this package.
 */
@NonNullByDefault
package im.common.io;

import im.common.NonNullByDefault;
