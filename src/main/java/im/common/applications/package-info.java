/**
 * Types in this package are non-null unless marked Nullable.
 */
@NonNullByDefault
package im.common.applications;

import im.common.NonNullByDefault;
