/*
 * Builds a complete CyclesSystem for end-to-end tests and adds helpers that drive and watch it.
 * add seeds a project from two git repositories under the temporary root: an origin holding a
 * build script, and a local clone. It registers the Project with the shared ProjectList and keeps
 * the clone, so touchBuildScript can later push a change to the origin. The wait helpers poll the
 * jobs list until a build starts or finishes, with a time limit. Outgoing mail is trapped from
 * construction until close so tests can inspect it. The nested Testing factory wires every
 * dependency and picks a free port.
 */
package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.CyclesSystem;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectList;
import im.common.Habitat;
import im.common.Predicate;
import im.common.StringEx;
import im.common.Unique;
import im.common.communication.Mail;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.io.Sockets;
import im.common.logs.Log;
import im.common.testing.TemporaryDirectory;
import im.common.threading.TimeOut;
import im.common.time.TimeSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class CyclesTestSystem extends CyclesSystem {

  public CyclesTestSystem(int port, String name, CyclesController controller, ProjectList projects, JobsList jobs, JobStarter starter, TemporaryDirectory root) {
    super(port, name, controller, projects, jobs, starter, TimeSpan.fromSeconds(5.0));
    _projects = projects;
    this.root = root;
    this.starter = starter;
    // Mail stays trapped for the life of the system and is released in close, so tests can count
    // and read the notifications it sends.
    this.emails = Mail.trap();
  }

  /**
   * Local clone for each project created by add; touchBuildScript looks its repository up here, so
   * it only works for projects that came from add.
   */
  private final Map<Project, Git> _projectLocalRepos = new HashMap<>();
  private final ProjectList _projects;

  public final TemporaryDirectory root;
  public final Mail.MailTrap emails;
  public final JobStarter starter;
  
  /**
   * Null arguments fall back to defaults: the name "test project", a one-line echo script for the
   * current platform, and a fixed notify address; with doCatchup, master and any shadow branch are
   * recorded as Succeeded at the initial commit.
   */
  public Project add(@Nullable String displayName, @Nullable String buildScriptForUnix, @Nullable String buildScriptForWindows, @Nullable String notify, @Nullable String shadowBranch, boolean doCatchup) {
    String name;
    if (displayName == null) 
      name = "test project";
    else
      name = displayName;
    String scriptName = buildScriptName();
    String buildScript;
    if (Habitat.isWindows())
      buildScript = buildScriptForWindows == null ? "echo hi!\n" : buildScriptForWindows;
    else
      buildScript = buildScriptForUnix == null ? "#!/bin/ksh\necho hi\n" : buildScriptForUnix;
      
    // Origin and clone both sit under root and are named from the display name, e.g. "helloworld"
    // gives "helloworld_origin" and "helloworld", so each display name should be used once per
    // system.
    Filename gitRemoteDir = root.path().slash(name + "_origin");
    Git gitRemote = Git.init(gitRemoteDir);
    gitRemoteDir.slash(scriptName).write(buildScript);
    // The commit reference returned here is the one doCatchup records as already built.
    String commitRef = gitRemote.submitEverything("setting up test remote");
    
    if (shadowBranch != null)
      gitRemote.createBranch(shadowBranch);
    
    Filename gitLocalDir = root.path().slash(name);
    Git gitLocal = Git.clone(gitRemoteDir.value(), gitLocalDir);

    // The shadow branch is created in the clone too, so touchBuildScript can check it out there.
    if (shadowBranch != null)
      gitLocal.createBranch(shadowBranch);
    
    String uid = Unique.id();
    notify = StringEx.denull(notify, "testing@cycles.example");
    List<Project.Shadow> shadows = new ArrayList<Project.Shadow>();
    if (shadowBranch != null)
      shadows.add(new Project.Shadow("Shadow " + shadowBranch, shadowBranch));
    Project newProject = new Project(uid, 34, name, new Project.Trunk(new Project.Trunk.RemoteRepository(gitRemoteDir.toString(), gitRemoteDir.toString()), "master", scriptName, null), shadows, gitLocalDir.toString(), notify);
    // Branch statuses are written before the project is added to the list.
    if (doCatchup) {
      _projects.setBranchStatus(newProject, "master", commitRef, ProjectBranchStatus.Status.Succeeded);
      if (shadowBranch != null) 
        _projects.setBranchStatus(newProject, shadowBranch, commitRef, ProjectBranchStatus.Status.Succeeded);
    }
    _projects.add(newProject);
    _projectLocalRepos.put(newProject, gitLocal);
    return newProject;
  }
  
  /**
   * Reads the master statuses for the project and returns the first whose success is no longer
   * Unknown, logging each one it examines; shadow branches are not looked at.
   */
  public ProjectBranchStatus buildAndWait(Project project, int count) {
    return _projects.statusFor(project, "master").where(new Predicate<ProjectBranchStatus>() {
      @Override
      public boolean apply(ProjectBranchStatus input) {
        Log.info("waiting... - the status is " + input.success);
        if (input.success != ProjectBranchStatus.Status.Unknown) {
          return true;
        }
        return false;
      }
    }).first();
  }

  /**
   * Must give the same file name that add wrote, because touchBuildScript finds the script in the
   * clone by this name.
   */
  private String buildScriptName() {
    String scriptName;
    if (Habitat.isWindows())
      scriptName = "build.bat";
    else
      scriptName = "build.ksh";
    return scriptName;
  }
  
  @Override
  public void close() {
    // The trap is released only after the system has closed, so mail sent while closing is still
    // captured.
    super.close();
    emails.releaseTrap();
  }
  
  public void pollNow() {
    _projectWatcher.pollNow();
  }

  /**
   * Checks out the branch in the project's clone, appends a newline to the build script and
   * pushes, which puts a new commit for that branch on the origin.
   */
  public void touchBuildScript(String branchName, Project project) {
    Git gitLocal = _projectLocalRepos.get(project);
    gitLocal.checkoutBranch(branchName);
    Filename localbuildScript = gitLocal.root().slash(buildScriptName());
    localbuildScript.write(localbuildScript.read() + "\n");
    gitLocal.submitEverythingAndPush("added a new line to file", null);
  }

  /**
   * Rereads the entry by id on each pass until its finished time is set, and lets the 20-second
   * TimeOut end the wait if that takes too long.
   */
  public JobsList.Entry waitForEndOfBuild(JobsList.Entry job) {
    TimeOut timeout = TimeOut.lasting(TimeSpan.fromSeconds(20.0), "Waiting for " + job.name + " to finish building");
    while (true) {
      JobsList.Entry current = jobs().withId(job.id);
      if (current.finished != null)
        return current;
      timeout.checkSlow();
    }
  }

  /**
   * Matches on the display name of the latest job only, so it returns as soon as the newest entry
   * carries that name; the TimeOut allows 10 seconds.
   */
  public JobsList.Entry waitForStartOfBuild(Project project) {
    TimeOut timeout = TimeOut.lasting(TimeSpan.fromSeconds(10.0), "Waiting for " + project.displayName + " to start building");
    while (true) {
      JobsList.Entry job = jobs().latestOrNull();
      if (job != null && job.name.equals(project.displayName))
        return job;
      timeout.checkSlow();
    }
  }

  public static class Testing {
    public static CyclesTestSystem create() {
      return createIn(TemporaryDirectory.create());
    }

    public static CyclesTestSystem createIn(String directory) {
      return createIn(TemporaryDirectory.use(directory));
    }

    /**
     * Both lists share the one GlobalTime, take their directories from the configuration, and the
     * starter needs the controller and both lists, so it is built last before the system gets a
     * free socket port.
     */
    public static CyclesTestSystem createIn(TemporaryDirectory directory) {
      System.out.println("Setting up in directory " + directory.toString());
      GlobalTime time = GlobalTime.create();
      CyclesConfiguration configuration = CyclesConfiguration.create(directory.path(), "test server");
      ProjectList projects = ProjectList.open(time, configuration.projectsDir, configuration.projectStatusDir);
      JobsList jobs = JobsList.open(time, configuration.jobsDir);
      CyclesController controller = CyclesController.create(time, configuration);
      JobStarter starter = JobStarter.createWith(controller, projects, jobs);
      return new CyclesTestSystem(Sockets.freePort(), "cycles system test", controller, projects, jobs, starter, directory);
    }
  }
}
