/**
 * Marks the package NonNullByDefault; values that may be null carry Nullable.
 */
@NonNullByDefault
package im.common.rest;

import im.common.NonNullByDefault;
