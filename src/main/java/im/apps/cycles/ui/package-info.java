/**
 * Makes non-null the default for every declaration in this package.
 */
@NonNullByDefault
package im.apps.cycles.ui;

import im.common.NonNullByDefault;
