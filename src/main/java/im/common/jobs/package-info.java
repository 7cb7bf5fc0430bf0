@NonNullByDefault
package im.common.jobs;

import im.common.NonNullByDefault;
