/**
 * Makes every type in im.common.git non-null unless annotated otherwise.
 */
@NonNullByDefault
package im.common.git;

import im.common.NonNullByDefault;
