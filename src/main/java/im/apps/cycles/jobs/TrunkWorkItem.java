/*
 * Runs one branch of a project through six numbered steps: clean, catch-up, build, tests, promote
 * and deploy. WorkItem calls runStep with the current step and resubmits a job for the returned
 * next step until it gets 0 or a failure. Here clean resets and pulls the branch and logs the top
 * commit, while build and tests run scripts from the repository root. Catch-up, promote and deploy
 * only log a heading and succeed; subclasses override those hooks and doCleanPrerequisites to add
 * git work.
 */
package im.apps.cycles.jobs;

import im.apps.cycles.data.Project;
import im.common.Ensure;
import im.common.Result;
import im.common.StringEx;
import im.common.Threads;
import im.common.ValueResult;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.JobManager;
import im.common.process.Shell;
import im.common.process.ShellOutput;
import im.common.testing.TestBase;

import org.junit.Ignore;
import org.junit.Test;

/**
 * Manages the execution of a single task on a branch
 */
public class TrunkWorkItem extends WorkItem {

    public static class Testing {

    }

    /**
     * Ignored manual run of a trunk item on a fixed local repository, polling active() until it
     * finishes.
     */
    public static class Tests extends TestBase {
        @Test
        @Ignore
        public void testStuff() {
            JobUpdater updater = new JobUpdater() {
                @Override
                public void finish(boolean success) {

                }

                @Override
                public void start() {

                }

                @Override
                public void startStep(String label) {

                }
            };

            JobManager<CyclesJob> jobManager = JobManager.start(5);

            Git git = Git.open(Filename.fromExistingDirectory("D:\\dev\\cyclestest"));
            TrunkWorkItem alpha = new TrunkWorkItem(
                    WorkItemLog.Testing.create(),
                    git,
                    Project.Testing.cyclestest(),
                    "master",
                    updater);

            alpha.startOn(jobManager);

            while (alpha.active()) {
                Threads.sleep(200);
            }

            jobManager.waitUntilAllDone();
        }
    }

    /**
     * Protected so subclasses can run their own git work on the same branch and repository.
     */
    protected final String _branchName;
    protected final Git _git;

    public TrunkWorkItem(WorkItemLog log, Git git, Project project, String branchName, JobUpdater jobUpdater) {
        super(log, project, jobUpdater);

        _git = git;
        _branchName = branchName;
    }

    protected Result doBuild() {
        _log.beginStep("Build");
        return runScript(_project.trunk.buildScript);
    }

    protected Result doCatchUp() {
        _log.beginStep("Catch Up");
        return Result.success();
    }

    /**
     * Prerequisites run first so a subclass can prepare other branches. The branch is then reset
     * and pulled, and a failure to read the top log entry also fails the step.
     */
    protected Result doClean() {
        _log.beginStep("Clean build");
        _log.stdout("Project " + _project + " branch " + _branchName);

        Result preReqResult = doCleanPrerequisites();
        if (preReqResult.failed()) {
            return preReqResult;
        }

        ValueResult<Git.BranchRef> pullResult = _git.resetAndPull(_branchName);
        if (pullResult.failed()){
            return Result.failure("git pull failed: " + pullResult.errorMessage());
        }

        _log.stdout("git pull " + _branchName + ": " + pullResult);

        ValueResult<String> gitLog = _git.gitLogTop();
        if (gitLog.failed()) {
            _log.stdout("Unable to get top git log entry");
            return gitLog;
        }

        _log.stdout("git log: " + gitLog.value());
        return Result.success();
    }

    protected Result doCleanPrerequisites() {
        return Result.success();
    }

    protected Result doDeploy() {
        _log.beginStep("Deploy");
        return Result.success();
    }

    protected Result doPromote() {
        _log.beginStep("Promote");
        return Result.success();
    }

    /**
     * A null or empty test script counts as success, so projects without tests still reach
     * promote.
     */
    private Result doTests() {
        _log.beginStep("Tests");
        String testScript = _project.trunk.testScript;
        if (StringEx.isNullOrEmpty(testScript)) {
            _log.process("No test script configured (OK)");
            return Result.success();
        }

        return runScript(Ensure.notNull(testScript));
    }

    @Override
    public String name() {
        return _project.displayName + " (" + _branchName + ")";
    }

    private Result runScript(String localScriptName) {
        // The script path is relative to the repository root; for example, build.bat resolves to a
        // file of that name at the git root.
        Filename script = _git.root().slash(localScriptName);

        _log.process("Running script " + script);

        ShellOutput output = Shell.execute(_cancelToken, script.value());
        // Blocks until the process ends, streaming its output and exit code into the log.
        int exitCode = output.waitForCompletion(new ShellUpdateLogger());

        if (output.wasException()) {
            return Result.failure("Script " + script.value() + " failed with exception " + output.toString());
        }

        // Cancellation fails the step even when the script exited with 0.
        if (_cancelToken.isCancelled()) {
            return Result.failure("Script was cancelled - finished with exit code " + exitCode);
        }

        // Any nonzero exit code fails the step.
        return exitCode == 0 ? Result.success() : Result.failure("Script failed ");
    }

    @Override
    protected ValueResult<Integer> runStep(int step) {
        // These defaults make any step outside 1 to 6 a failure, so the work item stops.
        Result result = Result.failure("Unknown state");

        int nextState = 0;
        // Each case names its successor; for example, step 3 builds and returns 4, and step 6
        // deploys and returns 0, which StepJob treats as completion.
        switch (step) {
            case 1:
                nextState = 2;
                result = doClean();
                break;
            case 2:
                nextState = 3;
                result = doCatchUp();
                break;
            case 3:
                nextState = 4;
                result = doBuild();
                break;
            case 4:
                nextState = 5;
                result = doTests();
                break;
            case 5:
                nextState = 6;
                result = doPromote();
                break;
            case 6:
                nextState = 0;
                result = doDeploy();
                break;
        }

        // The next step is attached to the result; StepJob ignores it when the result failed.
        return result.withValue(nextState);
    }
}
