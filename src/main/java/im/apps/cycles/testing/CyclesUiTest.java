/*
 * Runs the Cycles web server on port 2609 with testing instances of the controller, job list and
 * project list, then adds a dummy job every five seconds until the controller stops. This gives
 * the UI a steady stream of data to show by hand.
 */
package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.ui.CyclesServer;
import im.common.Ensure;
import im.common.Result;
import im.common.Threads;
import im.common.applications.Application;

public class CyclesUiTest extends Application {
  public static void main(String[] args) {
    start(new CyclesUiTest(), Ensure.notNull(args));
  }
  
  @Override
  public Result execute() {
    CyclesController controller = CyclesController.Testing.create();
    JobsList jobsList = JobsList.Testing.create(controller);
    ProjectList projects = Ensure.notNull(ProjectList.Testing.create(controller.time()));
    JobStarter starter = JobStarter.createWith(controller, projects, jobsList);
    CyclesServer.start(2609, "Mucking around", controller, projects, jobsList, starter);
    System.out.println("time is now " + controller.time().peek());
    // Only numbers the dummy jobs, giving the names blah0, blah1, blah2 and so on.
    int count = 0;
    while (controller.isNotStopped()) {
      Threads.sleep(5000);
      jobsList.add("blah" + count, "1");
      count ++;
    }
    return Result.success();
  }
}
