/*
 * Handles a cancel request by taking the last segment of the request URL as a job id, asking the
 * job starter to cancel that job, and replying with a success result.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.JobStarter;
import im.apps.cycles.data.JobsList;
import im.common.Result;
import im.common.logs.Log;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;

public class CommandCancel implements RestHandler {

  public static RestHandler create(final JobsList jobs, final JobStarter starter) {
    return new CommandCancel(jobs, starter);
  }

  private final JobsList   _jobs;
  private final JobStarter _starter;

  private CommandCancel(final JobsList jobs, final JobStarter starter) {
    _jobs = jobs;
    _starter = starter;
  }

  @Override
  public RestResult handle(final RestConnection connection) {
    // For a URL like /cancel/42 this is "42"; the reply reports success without looking the id up
    // first.
    final String jobIdToCancel = connection.url().filename();
    Log.info("Cancelling " + jobIdToCancel);
    _starter.cancel(jobIdToCancel);
    return connection.sendResult(Result.success());
  }

}
