/*
 * Entry point that turns the @Optional settings into a CyclesConfiguration, then builds the shared
 * clock, project list, job list, controller and job starter, and serves requests until the
 * controller is stopped. A single GlobalTime instance is handed to the project list, the job list
 * and the controller, so all three draw from one counter. initializeLog derives the log directory
 * from the same two settings and by the same rule as the configuration, so both use one directory.
 * Shutdown runs in a fixed order: the server closes first, then the starter.
 */
package im.apps.cycles;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobArchiver;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.business.ProjectWatcher;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.ui.CyclesServer;
import im.common.Ensure;
import im.common.Habitat;
import im.common.Result;
import im.common.ValueResult;
import im.common.applications.Application;
import im.common.applications.Optional;
import im.common.io.Filename;
import im.common.logs.Log;
import im.common.time.TimeSpan;

import javax.annotation.Nullable;

/**
 * cycles.. continuous integration server
 */
public class Cycles extends Application
{
   /**
    * hands a fresh instance and the arguments to the Application framework; Ensure.notNull rejects
    * a null args array.
    */
   public static void main(String[] args) {
      start(new Cycles(), Ensure.notNull(args));
   }

   /**
    * defaults to a relative "data" name; every other directory setting left blank falls back to a
    * subdirectory of this one.
    */
   @Optional(defaultValue = "data",
      description = "where all output files should be stored", flag = "data") @Nullable
   public String configDataDirectory;

   @Optional(defaultValue = "",
      description = "the directory where program logs are written ", flag = "logdir") @Nullable
   public String configLogDirectory;

   @Optional(defaultValue = "",
      description = "the directory where jobs are stored", flag = "jobsdir") @Nullable
   public String configJobsDirectory;

   @Optional(defaultValue = "",
      description = "the directory where job logs are stored", flag = "jobslogdir") @Nullable
   public String configJobLogsDirectory;

   @Optional(defaultValue = "",
      description = "the root for local git repositories", flag = "localDir") @Nullable
   public String configLocalDirectory;

   @Optional(defaultValue = "",
      description = "the directory where project files are written ", flag = "projectdir") @Nullable
   public String configProjectDirectory;

   @Optional(defaultValue = "",
      description = "the archive directory", flag = "archivedir") @Nullable
   public String configArchiveDirectory;

   /**
    * 0 means no fixed port, and the configuration then picks one with Sockets.freePort().
    */
   @Optional(defaultValue = "0",
      description = "the port to listen on", flag = "port")
   public int configPort;

   /**
    * null or empty gives "cycles on " plus the machine name.
    */
   @Optional(defaultValue = "",
      description = "the instance name", flag = "name") @Nullable
   public String configServerName;

   /**
    * without a colon the chosen port is appended, so "ci" with port 8080 becomes "ci:8080"; blank
    * gives "localhost:" plus the port.
    */
   @Optional(defaultValue = "",
      description = "the external host and domain name for log URLs. can include a :port number",
      flag = "publicLogHost") @Nullable
   public String configPublicLogHost;

   @Override
   protected void initializeLog() {
      // goes through the public string overload so the data/log default matches the configuration,
      // and the directory is created if absent.
      final Filename directory =
         CyclesConfiguration.calculateLogDirectory(configDataDirectory, configLogDirectory);

      Log.toDirectory(directory);

      // create a separate log file for the rest services
      Log.toDirectory("rest", directory);
   }

   /**
    * run the application
    */
   @Override
   public Result execute() {
      final ValueResult<CyclesConfiguration> configResult =
         CyclesConfiguration.create(
            configDataDirectory,
            configLogDirectory,
            configJobsDirectory,
            configJobLogsDirectory,
            configLocalDirectory,
            configProjectDirectory,
            configArchiveDirectory,
            configPort,
            configServerName,
            configPublicLogHost);
      // a failed configuration, such as a directory that could not be created, ends the run with
      // that failure before anything is started.
      if (configResult.failed())
         return configResult;

      final CyclesConfiguration configuration = Ensure.notNull(configResult.value());

      Log.info("host and domain name is " + Habitat.fullDomainName());

      JobArchiver.runUsing(configuration.jobsDir, configuration.archiveDir);

      // one clock shared by projects, jobs and controller, so their values come from one sequence.
      GlobalTime time = GlobalTime.create();
      ProjectList projects = ProjectList.open(time, configuration.projectsDir, configuration.projectStatusDir);
      JobsList jobs = JobsList.open(time, configuration.jobsDir);
      CyclesController controller = CyclesController.create(time, configuration);
      // the starter subscribes to the project list's dirty notifications in its constructor, and
      // the restart call below needs it.
      JobStarter starter = JobStarter.createWith(controller, projects, jobs);

      // the starter is passed in so the job list can route whatever it restarts through it.
      jobs.restartAnythingThatWasInProgress(starter);

      // polls every 30 seconds; the returned watcher is not kept here.
      ProjectWatcher.watch(controller, projects, TimeSpan.fromSeconds(30.0));

      // try-with-resources closes the server once waitForFinish returns, which happens only after
      // controller.stop().
      try (CyclesServer server = CyclesServer.start(configuration.port, configuration.name, controller, projects, jobs, starter)) {
         controller.waitForFinish();
      }

      // disposes the project subscription and shuts down the job manager, only after the server
      // has closed.
      starter.close();

      return Result.success();
   }
}
