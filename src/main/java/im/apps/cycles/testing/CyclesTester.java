/*
 * Application that starts the Cycles application with -projectdir set to helloworld, inside a test
 * environment whose close does nothing yet; any exception from the run is rethrown as a
 * ProgramError.
 */
package im.apps.cycles.testing;

import im.apps.cycles.Cycles;
import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.applications.Application;

public class CyclesTester extends Application {
  public static void main(String[] rawArgs) {
    start(new CyclesTester(), Ensure.notNull(rawArgs));
  }
  
  private static class CyclesTestEnvironment implements AutoCloseable {
    public static CyclesTestEnvironment create() {
      return new CyclesTestEnvironment();
    }

    @Override
    public void close() throws Exception {
      // do nothing at the moment
    }

    /**
     * Relative directory handed to Cycles as its project directory.
     */
    public String projectDir() {
      return "helloworld";
    }
  }
  
  @Override
  public Result execute() {
    try (CyclesTestEnvironment environment = CyclesTestEnvironment.create()) {
      start(new Cycles(), new String[] { "-projectdir", environment.projectDir() });
      return Result.success();
    } catch (Exception e) {
      throw ProgramError.insteadOf(e);
    }
  }
}
