/**
 * Makes every declaration in the jobs package non-null unless it is annotated otherwise.
 */
@NonNullByDefault
package im.apps.cycles.jobs;

import im.common.NonNullByDefault;
