/*
 * Base for Cycles tests: its teardown calls Git.closeAll before running the inherited teardown.
 */
package im.apps.cycles.testing;

import im.common.git.Git;
import im.common.testing.TestBase;

public abstract class CyclesTestBase extends TestBase {
  @Override
  protected void onTearDown() {
    Git.closeAll();
    super.onTearDown();
  }

}
