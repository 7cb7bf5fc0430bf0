/*
 * End-to-end tests that drive a real CyclesTestSystem through its HTTP endpoints and its helpers.
 * Each test creates projects, waits on builds and jobs, then checks job entries, build logs and
 * the trapped notification mail.
 */
package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesSystem;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.common.Ensure;
import im.common.ThreadPool;
import im.common.Threads;
import im.common.io.Web;
import im.common.threading.TimeOut;
import im.common.time.TimeSpan;

import java.util.List;

import org.junit.Test;

public class EndToEndTests extends CyclesTestBase {

  @Test
  public void testBuildHelloWorld() {
    // Uses a fixed directory through createIn, so the repositories and logs stay on disk after the
    // run.
    CyclesTestSystem system = CyclesSystem.Testing.createIn("/Users/tester/play/latest");
    Project project = system.add("helloworld", "#!/bin/ksh\necho hello world\n", "echo hello world\n", "elvis@in.heaven", null, false);
    ProjectBranchStatus result = system.buildAndWait(project, 1);
    assertEquals(ProjectBranchStatus.Status.Succeeded, result.success);
    JobsList.Entry job = system.jobs().latest();
    assertEquals("helloworld", job.name);
    assertNotNull("check it's finished", job.finished);
    String log = Web.readUrlSync(system.url("/log/" + job.id + ".html"));
    assertContains("hello world", log);
    // One build should send exactly one notification, addressed to the project's notify address.
    assertEquals(1, system.emails.count());
    assertContains("elvis", Ensure.notNull(system.emails.first().target));
  }
  
  @Test
  public void testBuildWithShadow() {
    CyclesTestSystem system = CyclesSystem.Testing.create();
    // With catchup, master and the shadow branch fred start out recorded as built, so the push
    // from touchBuildScript is the change under test.
    Project project = system.add("helloworld", "#!/bin/ksh\necho hello world\n", "echo hello world\n", "elvis@in.heaven", "fred", true);
    Threads.sleep(1200);
    system.touchBuildScript("fred", project);
    // Gives the watcher time to see the push on fred and build it before the status is read.
    Threads.sleep(10000);
    ProjectBranchStatus result = system.buildAndWait(project, 2);
    assertEquals(ProjectBranchStatus.Status.Succeeded, result.success);
    JobsList.Entry job = system.jobs().latest();
    assertEquals("helloworld", job.name);
    assertNotNull("check it's finished", job.finished);
    List<JobsList.Entry> jobs = system.jobs().jobsSince(0);
    // Job ids count from zero here, so jobsSince(0) returns every job.
    assertEquals(2, jobs.size());
    String log = Web.readUrlSync(system.url("/log/" + job.id + ".html"));
    assertContains("hello world", log);
    assertEquals(2, system.emails.count());
    assertContains("elvis", Ensure.notNull(system.emails.first().target));
  }

  @Test
  public void testCancellingBuild() {
    CyclesTestSystem system = CyclesSystem.Testing.create();
    // Both scripts never end by themselves: the ksh one loops on sleep and the batch one waits at
    // pause, so the build can only finish by being cancelled.
    Project project = system.add("endless", "#!/bin/ksh\necho started\nwhile true;do\nsleep 1\ndone\n", "echo started\r\npause\r\n", "elvis@in.heaven", null, false);
    JobsList.Entry job = system.waitForStartOfBuild(project);
    Threads.sleep(1000);
    Web.readUrlSync(system.url("/cancel/" + job.id));
    JobsList.Entry finished = system.waitForEndOfBuild(job);
    assertEquals(false, finished.successful);
    // Gives the failure mail time to be sent before the trapped mails are counted.
    Threads.sleep(1000);
    assertEquals(1, system.emails.count());
    assertContains("failed", Ensure.notNull(system.emails.first().subject));
    assertNotNull("check it's finished", finished.finished);
    String log = Web.readUrlSync(system.url("/log/" + finished.id + ".html"));
    assertContains("started", log);
    assertContains("cancelled", log);
  }

  @Test
  public void testNotify() {
    CyclesTestSystem system = CyclesSystem.Testing.create();
    // A fresh system with no projects answers /notify with an empty JSON object.
    assertEquals("{}", Web.readUrlSync(system.url("/notify")));
  }

  @Test
  public void testRebuildCommand() {
    CyclesTestSystem system = CyclesSystem.Testing.create();
    Project project = system.add("rebuilt", null, null, null, null, true);
    // Asks for a rebuild by project id over HTTP, which should become job 1.
    Web.readUrlSync(system.url("/rebuild/" + project.id));
    assertTrue(waitForEndOfJob(system, 1).successful);
    waitForEndOfJob(system, 2); // a rebuild records no commit, so the watcher builds the branch once more
  }

  @Test
  public void testRestartAfterStop() {
    CyclesTestSystem system = CyclesSystem.Testing.create();
    Project project = system.add("restarted", null, null, null, null, true);
    // Adds a job entry that never ran, standing in for a build caught by a stop; the restart call
    // should close it as unsuccessful and start a new build.
    JobsList.Entry stopped = system.jobs().add("stopped", project.id);
    system.jobs().restartAnythingThatWasInProgress(system.starter);
    JobsList.Entry closed = system.jobs().withId(stopped.id);
    assertNotNull("check it's finished", closed.finished);
    assertFalse(closed.successful);
    // Job 2 is the build started by the restart, and job 3 is awaited as well before the test
    // ends.
    assertTrue(waitForEndOfJob(system, 2).successful);
    waitForEndOfJob(system, 3);
  }

  /**
   * Ids count up from 1, so job n exists once the list holds at least n entries; waits up to 30
   * seconds for that, then for the job to finish.
   */
  private JobsList.Entry waitForEndOfJob(CyclesTestSystem system, int id) {
    TimeOut timeout = TimeOut.lasting(TimeSpan.fromSeconds(30.0), "Waiting for job " + id);
    while (system.jobs().count() < id)
      timeout.checkSlow();
    return system.waitForEndOfBuild(system.jobs().withId(id));
  }

  @Test
  public void testShuttingDownTheSystem() {
    // Try-with-resources closes the system even if run throws.
    try (CyclesSystem system = CyclesSystem.Testing.create()) {
      // run blocks this thread, so the stop request goes out from a pool thread; the test passes
      // only if run returns within its 10-second limit.
      ThreadPool.run(new Runnable() {
        @Override
        public void run() {
          Web.readUrlSync(system.url("/stopServer"));
        }
      });
      system.run(TimeSpan.fromSeconds(10.0));
    }
  }
}
