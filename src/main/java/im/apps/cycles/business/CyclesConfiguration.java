/*
 * Resolves the raw settings into directories, a port, a server name and a public log host,
 * creating each directory along the way. create turns each blank directory setting into a
 * subdirectory of the data directory and wraps any exception in a failed ValueResult instead of
 * throwing. The constructor is private, so instances come from create, the root-and-name shortcut,
 * or the Testing helper. The Testing helper builds one under a temporary directory registered for
 * teardown.
 */
package im.apps.cycles.business;

import im.common.Ensure;
import im.common.Habitat;
import im.common.StringEx;
import im.common.ValueResult;
import im.common.io.Filename;
import im.common.io.Sockets;
import im.common.logs.Log;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import javax.annotation.Nullable;

import org.junit.Test;

public class CyclesConfiguration
{
   /**
    * the public facing domain and port
    */
   public final String publicLogHost;

   public final Filename localDir;
   public final Filename logDir;
   public final Filename jobsDir;
   public final Filename jobLogsDir;
   public final Filename projectsDir;
   /**
    * in create this is always data/status; no setting overrides it, unlike projectsDir.
    */
   public final Filename projectStatusDir;
   public final Filename archiveDir;
   /**
    * never 0 when built by create, because a 0 setting is replaced by a free port.
    */
   public final int port;
   public final String name;

   public static ValueResult<CyclesConfiguration> create(
      @Nullable String configDataDirectory,
      @Nullable String configLogDirectory,
      @Nullable String configJobsDirectory,
      @Nullable String configJobLogsDirectory,
      @Nullable String configLocalDirectory,
      @Nullable String configProjectDirectory,
      @Nullable String configArchiveDirectory,
      int configPort,
      @Nullable String configServerName,
      @Nullable String configPublicLogHost) {
      CyclesConfiguration configuration;
      try {
         // a blank setting falls back to "data" under the current directory; a non-blank one is
         // used as given.
         final Filename data =
            Filename.ifBlank(configDataDirectory, Habitat.currentDirectory().slash("data"));
         Log.info("data directory is " + data.fullPath());

         // uses the private overload so the log directory sits under the data directory already
         // resolved here.
         final Filename logDir = calculateLogDirectory(data, configLogDirectory);
         // any exception thrown while creating one of these directories lands in the catch below.
         final Filename jobsDir =
            Filename.ifBlank(configJobsDirectory, data.slash("job")).ensureDirectory();
         final Filename jobLogsDir =
            Filename.ifBlank(configJobLogsDirectory,data.slash("joblog")).ensureDirectory();
         final Filename localDir =
            Filename.ifBlank(configLocalDirectory, data.slash("local")).ensureDirectory();
         final Filename projectsDir =
            Filename.ifBlank(configProjectDirectory, data.slash("project")).ensureDirectory();
         // status has no setting of its own, so overriding the project directory still leaves
         // status under data.
         final Filename statusDir = data.slash("status").ensureDirectory();
         final Filename archiveDir =
            Filename.ifBlank(configArchiveDirectory, data.slash("archive")).ensureDirectory();

         // e.g. a setting of 0 becomes whatever free port Sockets reports, while 8080 stays 8080.
         final int port = configPort == 0
            ? Sockets.freePort()
            : configPort;

         // null and empty are treated alike, giving "cycles on " plus the machine name; a
         // whitespace-only name has nonzero length and is kept.
         String name = configServerName == null
            ? ""
            : configServerName;

         name = name.length() == 0
            ? "cycles on " + Habitat.machineName()
            : name;

         name = Ensure.notNull(name);

         configuration =
            new CyclesConfiguration(
               logDir,
               jobsDir,
               jobLogsDir,
               projectsDir,
               statusDir,
               localDir,
               archiveDir,
               port,
               name,
               calculatePublicLogHost(configPublicLogHost, port));

         return ValueResult.success(configuration);
      }
      catch (Exception e) {
         // catches every exception, including any from Sockets.freePort or Habitat, and keeps only
         // its message after this prefix.
         return ValueResult.failure("invalid directories.. " + e.getMessage());
      }
   }

   /**
    * shared by both paths so the log directory defaults to data/log in each.
    */
   private static Filename calculateLogDirectory(Filename data, @Nullable String configLogDirectory) {
      return Filename.ifBlank(configLogDirectory, data.slash("log"))
         .ensureDirectory();
   }

   /**
    * for callers holding only the raw settings; it repeats the data-directory fallback of create
    * so both agree on the log directory.
    */
   public static Filename calculateLogDirectory(
      @Nullable String configDataDirectory,
      @Nullable String configLogDirectory) {
      final Filename data =
         Filename.ifBlank(configDataDirectory, Habitat.currentDirectory().slash("data"));
      return calculateLogDirectory(data, configLogDirectory);
   }

   private static String calculatePublicLogHost(
      @Nullable String configPublicLogHostNullable,
      int restPort) {
      // null or empty means links to the local machine, e.g. port 8080 gives "localhost:8080".
      if (StringEx.isNullOrEmpty(configPublicLogHostNullable)) {
         return "localhost:" + restPort;
      }

      final String configPublicLogHost = Ensure.notNull(configPublicLogHostNullable);

      // any colon counts as an explicit port, so "ci:9000" is returned unchanged while "ci" with
      // port 8080 becomes "ci:8080".
      if (configPublicLogHost.contains(":")) {
         return configPublicLogHost;
      }
      else {
         return configPublicLogHost + ":" + restPort;
      }
   }

   private CyclesConfiguration(
      Filename logDir,
      Filename jobsDir,
      Filename jobLogsDir,
      Filename projectsDir,
      Filename projectStatusDir,
      Filename localDir,
      Filename archive,
      int port,
      String name,
      String publicLogHost)
   {
      // directories are created here as well, which Testing.create relies on, since it passes
      // plain child paths of a new temporary directory.
      this.logDir = logDir.ensureDirectory();
      this.jobsDir = jobsDir.ensureDirectory();
      this.jobLogsDir = jobLogsDir.ensureDirectory();
      this.projectsDir = projectsDir.ensureDirectory();
      this.projectStatusDir = projectStatusDir.ensureDirectory();
      this.localDir = localDir.ensureDirectory();
      archiveDir = archive.ensureDirectory();
      this.port = port;
      this.name = name;
      this.publicLogHost = publicLogHost;
   }

   public static CyclesConfiguration create(Filename root, String name) {
      // roots every directory at root with all other settings defaulted, so the port is a free
      // one.
      return create(root.toString(), null, null, null, null, null, null, 0, name, null).value();
   }

   public static class Testing
   {
      public static CyclesConfiguration create() {
         // the directory is registered with TestBase for teardown; publicLogHost is fixed to
         // "some.host" with no port.
         final TemporaryDirectory directory = TemporaryDirectory.create();
         final CyclesConfiguration result =
            new CyclesConfiguration(
               directory.slash("log"),
               directory.slash("jobs"),
               directory.slash("joblogs"),
               directory.slash("projects"),
               directory.slash("status"),
               directory.slash("local"),
               directory.slash("archive"),
               Sockets.freePort(),
               "test server",
               "some.host");
         TestBase.addTeardown(directory);
         return result;
      }
   }

   public static class Tests extends TestBase
   {
      @Test
      public void testProjectDirectoryKeepsStatusApart() {
         final Filename data = tempDir().path();
         final CyclesConfiguration configuration = create(data.toString(), null, null, null, null,
            data.slash("projects").toString(), null, 0, "test server", null).value();
         assertEquals(data.slash("projects").fullPath(), configuration.projectsDir.fullPath());
         assertEquals(data.slash("status").fullPath(), configuration.projectStatusDir.fullPath());
      }
   }
}
