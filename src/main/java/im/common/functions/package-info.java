/**
 * Places the whole im.common.functions package under the NonNullByDefault annotation from
 * im.common.
 */
@NonNullByDefault
package im.common.functions;

import im.common.NonNullByDefault;
