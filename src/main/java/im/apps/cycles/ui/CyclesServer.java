/*
 * Hosts the Cycles web interface on one port by wiring REST handlers to path prefixes. These cover
 * static client files at the root, incremental updates, job log tailing, job cancel, project
 * rebuild, server stop and a POST notification sink. The controller, project list, jobs list and
 * job starter are handed to those handlers rather than kept here. Closing the instance closes the
 * underlying REST server. Tests build a complete instance on a free port from the collaborators'
 * Testing factories.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.common.Disposable;
import im.common.Ensure;
import im.common.Result;
import im.common.io.Sockets;
import im.common.io.Web;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.testing.TestBase;

import java.net.URL;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.junit.Test;

public class CyclesServer implements Disposable {

  public static class Config {
    @Nullable String  name;
    @Nullable Integer port;
  }

  public static class Testing {

    /**
     * Picks a free port so a test needs no fixed port; the name "testing server" is what
     * testServerName looks for.
     */
    public static CyclesServer create() {
      final CyclesController controller = Ensure.notNull(CyclesController.Testing.create());
      final ProjectList projectList = Ensure.notNull(ProjectList.Testing.create());
      final JobsList jobs = Ensure.notNull(JobsList.Testing.create());
      final JobStarter starter = JobStarter.createWith(controller, projectList, jobs);
      return start(Sockets.freePort(), "testing server", controller, projectList, jobs, starter);
    }

  }

  public static class Tests extends TestBase {

    @Test
    @SneakyThrows
    public void testmainPage() {

      try (final CyclesServer server = Testing.create()) {
        final String result = Web.readUrlSync(server.root());
        assertStartsWith("<!DOCTYPE html>", result);
        assertEndsWith("</html>", result);
      }

    }

    @Test
    public void testServerName() {
      try (final CyclesServer server = Testing.create()) {
        // Update number 0 is the only request whose reply carries the server info, which includes
        // the "Stop Server <name>" command.
        assertContains("Stop Server testing server", Web.readUrlSync(server.url("/update/0")));
      }
    }

  }

  public static CyclesServer start(final int port, final String name, final CyclesController controller, final ProjectList projects, final JobsList jobs, final JobStarter starter)
  {
    return new CyclesServer(port, name, controller, projects, jobs, starter);
  }

  private final Logger _log = Log.loggerFor("rest");
  private final RestServer _server;

  public CyclesServer(final int port, final String name, final CyclesController controller, final ProjectList projects, final JobsList jobs, final JobStarter starter)
  {
    _server = RestServer.onPort(port);
    _log.info("listening on port " + port);
    final ClientFileProvider ui = ClientFileProvider.create();
    _server.add("/", ui);
    _server.add("/update", UpdateServer.create(controller.time(), ServerInfo.create(name), jobs, projects));
    // Log files are served from the controller's configured job log directory and can be read from
    // an offset via ?start=.
    _server.add("/log", FileTailer.expose(controller.configuration.jobLogsDir));
    _server.add("/cancel", CommandCancel.create(jobs, starter));
    _server.add("/rebuild", CommandRebuild.create(projects));
    _server.add("/stopServer", new RestHandler() {

      @Override
      public RestResult handle(final RestConnection connection) {
        // Stops the controller, then still replies with success on this connection.
        controller.stop();
        return connection.sendResult(Result.success());
      }
    });
    _server.add("/notify", new RestHandler() {

      @Override
      public RestResult handle(final RestConnection connection) {
        // The POST body is only logged; nothing else is done with it.
        _log.info("Received POST data:\n" + connection.post());
        return connection.sendResult(Result.success());
      }
    });
  }

  @Override
  public void close() {
    _server.close();
  }

  public URL root() {
    return _server.url("/");
  }

  public URL url(final String path) {
    return _server.url(path);
  }

}
