package im.apps.cycles.jobs;

import im.apps.cycles.data.Project;
import im.common.Ensure;
import im.common.Result;
import im.common.ThrowableEx;
import im.common.ValueResult;
import im.common.jobs.CancelToken;
import im.common.jobs.JobManager;
import im.common.process.ShellOutputListener;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract class which manages the execution of a job.
 *
 * Jobs are broken down into steps based on integer count.  Each time a step is
 * executed it may return a new step number.
 *
 * Each step will be resubmitted to the job manager
 */
public abstract class WorkItem {
    public interface JobUpdater {
        void finish(boolean success);
        void start();
        void startStep(String label);
    }

    /**
     * Forwards a shell process's output and exit to the work item log.
     */
    protected class ShellUpdateLogger implements ShellOutputListener {
        @Override
        public void onStderr(String data) {
            _log.stderr(data);
        }

        @Override
        public void onStdout(String data) {
            _log.stdout(data);
        }

        @Override
        public void onTerminate(int exitCode) {
            _log.process("Process terminated - exit code " + exitCode);
        }
    }

    /**
     * One job per step. After each step a fresh StepJob is queued for the next one.
     */
    protected class StepJob extends CyclesJob {
        /**
         * The counter is static and shared by every work item, so ids such as "#1" and "#2" are
         * unique per process.
         */
        private final String _id = "#" + _jobNumberCounter.incrementAndGet();
        private final JobManager<CyclesJob> _jobManager;
        private final int _step;

        public StepJob(JobManager<CyclesJob> jobManager, int step) {
            // The project id feeds CyclesJob.Compatibility, which keeps steps of the same project
            // apart.
            super(_project.id);

            _jobManager = jobManager;
            _step = step;
        }

        @Override
        public CancelToken cancelToken() {
            return _cancelToken;
        }

        @Override
        public String id() {
            return _id;
        }

        @Override
        public int priority() {
            return jobPriority();
        }

        /**
         * Exceptions from the updater or the step become failures, so a failing step still ends
         * its log step and calls finish(false).
         */
        @Override
        public void run() {
            ValueResult<Integer> result;

            try {
                if (_step == 1) {
                    _jobUpdater.start();
                } else {
                    _jobUpdater.startStep("Step " + _step);
                }

                // Cancellation is checked before each step starts. A running script also watches
                // the same token.
                if (cancelToken().isCancelled()) {
                    result = Result.failure("Cancelled");
                } else {
                    result = runStep(_step);
                }
            } catch (Exception ex) {
                result = Result.failure("Exception " + ThrowableEx.longMessage(ex));
            }

            _log.endStep(result.toResult());
            if (result.failed()) {
                _active = false;
                _jobUpdater.finish(false);
                return;
            }

            // A successful result always carries the next step number.
            int nextStep = Ensure.notNull(result.value());
            if (nextStep == 0) {
                _active = false;
                _log.process("Completed");
                _jobUpdater.finish(true);
            } else {
                // The next step gets a new id and is queued again rather than run on this thread.
                _jobManager.resubmit(this, new StepJob(_jobManager, nextStep));
            }
        }

        @Override
        public String toString() {
            return "StepJob " + WorkItem.this.name() + " step " + _step + " [" + _id + "] priority " + priority();
        }
    }

    private static AtomicInteger _jobNumberCounter = new AtomicInteger();

    private boolean _active = true;
    protected final CancelToken _cancelToken = CancelToken.create();
    protected final JobUpdater _jobUpdater;
    protected final WorkItemLog _log;
    protected final Project _project;

    protected WorkItem(WorkItemLog log, Project project, JobUpdater jobUpdater) {
        _log = log;
        _project = project;
        _jobUpdater = jobUpdater;
    }

    public boolean active() {
        return _active;
    }

    public void cancel() {
        _cancelToken.cancel();
    }

    protected int jobPriority() {
        return 1;
    }

    public abstract String name();

    /**
     * Called for each step of the job.  If successful the integer part of the returned value is the next step
     * if zero this indicates that the job is complete
     */
    protected abstract ValueResult<Integer> runStep(int step);

    /**
     * Start the job by queueing the first step
     */
    public void startOn(JobManager<CyclesJob> jobManager) {
        // Step 1 is what calls JobUpdater.start. Later steps call startStep instead.
        jobManager.submit(new StepJob(jobManager, 1));
    }
}
