/*
 * Answers client polling with what changed since a given time, as a JSONP-style script. It listens
 * to the project list's update stream and keeps the latest received version of each project by id.
 * That map is guarded by a lock shared by the listener and request handling. A request names its
 * start time as the last URL segment. The reply wraps the current global time, jobs and cached
 * projects newer than that time, and the server description only for time 0, in a call to a named
 * callback.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Safe;
import im.common.functions.Actions;
import im.common.json.Json;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestConnectionFake;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Test;

/** A rest-handler for producing deltas on the configuration for clients. */

public class UpdateServer implements RestHandler {

  public static class Testing {
    public static RestHandler create() {
      final JobsList list = Ensure.notNull(JobsList.Testing.create());
      // The jobs list also supplies the global time, and the server is named "guido", which the
      // test expects in the reply to /update/0.
      return UpdateServer.create(list.time(), ServerInfo.Testing.withName("guido"), list, ProjectList.Testing.create());
    }

  }

  public static class Tests extends TestBase {

    @Test
    public void testServerInformation() {
      final RestHandler handler = Testing.create();
      final RestConnectionFake.FakeRestResult result = RestServer.Testing.run("http://update/0", handler);
      assertContains("guido", result.data);
    }

  }

  /**
   * Shape of each reply as encoded to JSON; empty job or project lists are stored as null instead
   * of as empty lists.
   */
  private class UpdateMessage {

    @Nullable
    private final List<Project>           projects;
    @Nullable
    private final List<JobsList.Entry>    queue;
    @Nullable
    public final ServerInfo               server;
    private final int                     time;

    public UpdateMessage(final int theTime, @Nullable final ServerInfo theServer, final List<JobsList.Entry> theQueue, final List<Project> updates) {
      time = theTime;
      server = theServer;
      queue = theQueue.size() > 0 ? theQueue : null;
      projects = updates.size() > 0 ? updates : null;
    }
  }

  public static RestHandler create(final GlobalTime time, final ServerInfo server, final JobsList jobs, final ProjectList projects) {
    return new UpdateServer(time, server, jobs, projects);
  }

  private final Map<String, Project> _currentProjects = new HashMap<>();

  private final JobsList             _jobs;
  private final Object               _lockObject      = new Object();

  private final Logger               _log             = Log.loggerFor("rest");

  /**
   * Runs for every project update; putting by id keeps only the most recently received version, so
   * a project updated twice is listed once.
   */
  private final Actions.Action1<Project> _projectChanged = new Actions.Action1<Project>() {
                                                        @Override
                                                        public void run(final Project theProject) {
                                                          synchronized (_lockObject) {
                                                            _currentProjects.put(theProject.id, theProject);
                                                          }
                                                        }

                                                      };

  private final ProjectList          _projects;

  private final ServerInfo           _server;

  private final GlobalTime           _time;

  private UpdateServer(final GlobalTime time, final ServerInfo server, final JobsList jobs, final ProjectList projects) {
    _time = time;
    _server = server;
    _jobs = jobs;
    _projects = projects;
    projects.updatedProjects().subscribe(_projectChanged);
  }

  @Override
  public RestResult handle(final RestConnection connection) {
    _log.info("Got request for " + connection.url());
    // /update/17 gives 17, so only jobs and projects newer than 17 are sent and no server info;
    // /update/0 also gets the server description.
    final int startAt = Safe.integer(connection.url().filename());
    _log.info("starting at " + startAt);
    // The function name comes from ?callback= and defaults to "callback", giving a body like
    // callback({...}); sent as text/plain.
    final String callback = connection.url().optionalString("callback", "callback");
    final ServerInfo server = startAt == 0 ? _server : null;
    final UpdateMessage message = new UpdateMessage(_time.peek(), server, _jobs.jobsSince(startAt), projectsSince(startAt));
    return connection.sendString("text/plain", callback + "(" + Json.encode(message) + ");");
  }

  private List<Project> projectsSince(final int time) {
    // Takes the listener's lock so the map is not changed while it is iterated; the returned list
    // is a fresh copy used after the lock is released.
    synchronized (_lockObject) {
      final List<Project> result = new ArrayList<Project>();
      for (final Project toCheck : _currentProjects.values()) {
        // Strictly newer: with time 5, a project at time 5 is left out and one at time 7 is
        // included.
        if (toCheck.time > time) {
          result.add(toCheck);
        }
      }
      return result;
    }
  }

}
