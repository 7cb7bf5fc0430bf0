/**
 * Annotates the whole im.common.rx package with NonNullByDefault.
 */
@NonNullByDefault
package im.common.rx;

import im.common.NonNullByDefault;
