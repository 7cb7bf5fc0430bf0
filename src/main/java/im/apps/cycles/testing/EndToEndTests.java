package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesSystem;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.common.Ensure;
import im.common.ThreadPool;
import im.common.Threads;
import im.common.io.Web;
import im.common.time.TimeSpan;

import java.util.List;

import org.junit.Test;

public class EndToEndTests extends CyclesTestBase {

  @Test
  public void testBuildHelloWorld() {
    CyclesTestSystem system = CyclesSystem.Testing.createIn("/Users/tester/play/latest");
    Project token = system.add("helloworld", "#!/bin/ksh\necho hello world\n", "echo hello world\n", "elvis@in.heaven", null, false);
    ProjectBranchStatus result = system.buildAndWait(token, 1);
    assertEquals(ProjectBranchStatus.Status.Succeeded, result.success);
    JobsList.Entry job = system.jobs().latest();
    assertEquals("helloworld", job.name);
    assertNotNull("check it's finished", job.finished);
    String log = Web.readUrlSync(system.url("/log/" + job.id + ".html"));
    assertContains("hello world", log);
    assertEquals((Integer)1, (Integer)system.emails.count());
    assertContains("elvis", Ensure.notNull(system.emails.first().target));
  }
  
  @Test
  public void testBuildWithShadow() {
    CyclesTestSystem system = CyclesSystem.Testing.create();
    Project token = system.add("helloworld", "#!/bin/ksh\necho hello world\n", "echo hello world\n", "elvis@in.heaven", "fred", true);
    Threads.sleep(1200);
    system.touchBuildScript("fred", token);
    Threads.sleep(10000);
    ProjectBranchStatus result = system.buildAndWait(token, 2);
    assertEquals(ProjectBranchStatus.Status.Succeeded, result.success);
    JobsList.Entry job = system.jobs().latest();
    assertEquals("helloworld", job.name);
    assertNotNull("check it's finished", job.finished);
    List<JobsList.Entry> jobs = system.jobs().jobsSince(0);
    assertEquals((Integer)2, (Integer)jobs.size());
    String log = Web.readUrlSync(system.url("/log/" + job.id + ".html"));
    assertContains("hello world", log);
    assertEquals((Integer)2, (Integer)system.emails.count());
    assertContains("elvis", Ensure.notNull(system.emails.first().target));
  }

  @Test
  public void testCancellingBuild() {
    CyclesTestSystem system = CyclesSystem.Testing.create();
    Project project = system.add("endless", "#!/bin/ksh\necho started\nwhile true;do\nsleep 1\ndone\n", "echo started\r\npause\r\n", "elvis@in.heaven", null, false);
    JobsList.Entry job = system.waitForStartOfBuild(project);
    Threads.sleep(1000);
    Web.readUrlSync(system.url("/cancel/" + job.id));
    JobsList.Entry finished = system.waitForEndOfBuild(job);
    assertEquals(false, finished.successful);
    Threads.sleep(1000);
    assertEquals((Integer)1, (Integer)system.emails.count());
    assertContains("failed", Ensure.notNull(system.emails.first().subject));
    assertNotNull("check it's finished", finished.finished);
    String log = Web.readUrlSync(system.url("/log/" + finished.id + ".html"));
    assertContains("started", log);
    assertContains("cancelled", log);
  }

  @Test
  public void testShuttingDownTheSystem() {
    try (CyclesSystem system = CyclesSystem.Testing.create()) {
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
