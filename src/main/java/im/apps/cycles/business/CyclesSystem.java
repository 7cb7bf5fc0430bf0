/*
 * Bundles a started web server and a project watcher around an existing controller and job list,
 * giving a running system; tests get one through the Testing helpers. Building an instance starts
 * both the server and the watcher, while close shuts down only the web server. run polls the
 * controller until it is stopped.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.testing.CyclesTestSystem;
import im.apps.cycles.ui.CyclesServer;
import im.common.Disposable;
import im.common.Ensure;
import im.common.Threads;
import im.common.threading.TimeOut;
import im.common.time.TimeSpan;

import java.net.URL;

/**
 * provides access to the cycles subsystems and controls their lifetime
 */
public class CyclesSystem implements Disposable
{
   public static class Testing
   {
      public static CyclesTestSystem create() {
         return Ensure.notNull(CyclesTestSystem.Testing.create());
      }

      public static CyclesTestSystem createIn(String directory) {
         return Ensure.notNull(CyclesTestSystem.Testing.createIn(directory));
      }
   }

   protected final ProjectWatcher _projectWatcher;

   private final CyclesController _controller;
   private final Object _lockObject = new Object();
   private final JobsList _jobs;
   private final CyclesServer _webServer;

   /**
    * protected, so instances come from subclasses; the watcher polls at pollingDelay.
    */
   protected CyclesSystem(
      int port,
      String name,
      CyclesController controller,
      ProjectList projects,
      JobsList jobs,
      JobStarter starter,
      TimeSpan pollingDelay) {
      _controller = controller;
      _jobs = jobs;
      _webServer = CyclesServer.start(port, name, controller, projects, jobs, starter);
      _projectWatcher = ProjectWatcher.watch(controller, projects, pollingDelay);
   }

   @Override
   public void close() {
      _webServer.close();
   }

   public JobsList jobs() {
      return _jobs;
   }

   public void run() {
      run(TimeSpan.forever);
   }

   public void run(TimeSpan maxTime) {
      // the stop flag is polled once per second and the timeout is checked on each pass, so an
      // overrun is noticed within about a second of maxTime.
      TimeOut timeout = TimeOut.lasting(maxTime, "running too long");

      while (_controller.isNotStopped()) {
         timeout.check();
         Threads.sleep(1000L);
      }
   }

   public final URL url(String path) {
      return _webServer.url(path);
   }

}
