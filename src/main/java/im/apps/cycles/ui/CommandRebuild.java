/*
 * Marks one project for rebuild. The last URL segment is taken as the project id, the project list
 * is told that project is dirty, and a success result is returned.
 */
package im.apps.cycles.ui;

import im.apps.cycles.data.ProjectList;
import im.common.Result;
import im.common.logs.Log;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;

/** A REST handler for commands to the server, such as rebuilding a project. */
public class CommandRebuild implements RestHandler {

  public static RestHandler create(final ProjectList projects) {
    return new CommandRebuild(projects);
  }

  private final ProjectList _projects;

  private CommandRebuild(final ProjectList projects) {
    _projects = projects;
  }

  @Override
  public RestResult handle(final RestConnection connection) {
    Log.info("Got " + connection.url());
    final String projectId = connection.url().filename();
    _projects.markDirty(projectId);
    return connection.sendResult(Result.success());
  }

}
