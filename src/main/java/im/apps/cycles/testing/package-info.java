@NonNullByDefault
package im.apps.cycles.testing;

import im.common.NonNullByDefault;
