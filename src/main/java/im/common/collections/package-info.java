@NonNullByDefault
package im.common.collections;

import im.common.NonNullByDefault;
