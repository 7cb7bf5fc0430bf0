@NonNullByDefault
package im.apps.cycles.data;

import im.common.NonNullByDefault;
