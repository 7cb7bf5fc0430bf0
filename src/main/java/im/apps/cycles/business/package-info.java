/**
 * Applies NonNullByDefault to every type in the business package.
 */
@NonNullByDefault
package im.apps.cycles.business;

import im.common.NonNullByDefault;
