/*
 * Runs jobs on ThreadPool, keeping at most a fixed number running at once and starting a job only
 * if the compatibility rule accepts it against every running job. Submitted jobs wait in one
 * priority queue. Replacements for a job that is still running wait in a second queue, which is
 * always checked first. checkJobs moves jobs from the queues into the running map under a single
 * lock, and each finished job removes itself and calls checkJobs again, so submissions and
 * completions drive the scheduling. waitUntilAllDone polls until both queues and the running map
 * are empty.
 */
package im.common.jobs;

import im.common.Ensure;
import im.common.Predicate;
import im.common.Result;
import im.common.ThreadPool;
import im.common.Threads;
import im.common.collections.IterableEx;
import im.common.logs.Log;
import im.common.testing.TestBase;
import im.common.time.TimeSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * Manages a collection of Jobs based on their priority.
 *
 *@see Job
 */
public class JobManager<T extends Job> {

    public static class Tests extends TestBase {

        private class TestJob implements Job {
            private final CancelToken _cancel = CancelToken.create();
            private final List<String> _done;
            private final String _id;
            @Nullable private final JobManager<TestJob> _resubmit;

            public TestJob(String id, @Nullable JobManager<TestJob> resubmit, List<String> done) {
                _id = id;
                _done = done;
                _resubmit = resubmit;
            }

            public TestJob(String id, List<String> done) {
                this(id, null, done);
            }

            @Override
            public CancelToken cancelToken() {
                return _cancel;
            }

            @Override
            public String id() {
                return _id;
            }

            @Override
            public int priority() {
                return 5;
            }

            @Override
            public void run() {
                Log.info(this + " started on thread " + Thread.currentThread().getId());
                Threads.sleep(1000);
                Log.info(this + " completed on thread " + Thread.currentThread().getId());
                synchronized (_done) {
                    _done.add(toString());
                }

                if (_resubmit != null) {
                    _resubmit.resubmit(this, new TestJob(_id + "B", _done));
                }
            }

            @Override
            public String toString() {
                return "TestJob " + _id;
            }
        }

        @Test
        public void testStuff() {
            List<String> done = new ArrayList<>();
            // Two slots with one-second jobs submitted half a second apart, so jobs finish in the
            // order they were submitted.
            JobManager<TestJob> manager = JobManager.start(2);
            manager.submit(new TestJob("1", done));
            Threads.sleep(500);
            manager.submit(new TestJob("2", done));
            Threads.sleep(500);
            manager.submit(new TestJob("3", done));
            Threads.sleep(500);
            manager.submit(new TestJob("4", done));
            Threads.sleep(500);
            manager.submit(new TestJob("5", done));

            manager.waitUntilAllDone();
            assertEndsWith("TestJob 1, TestJob 2, TestJob 3, TestJob 4, TestJob 5", IterableEx.toString(done));
        }

        @Test(timeout = 20000)
        public void testThrowingJobFreesItsPlace() {
            List<String> done = new ArrayList<>();
            JobManager<TestJob> manager = JobManager.start(1);
            // The first job throws, but the finally block in checkJobs still frees the only slot,
            // so job 2 runs and is the only one recorded.
            manager.submit(new TestJob("1", done) {
                @Override
                public void run() {
                    throw new IllegalStateException("job failed");
                }
            });
            manager.submit(new TestJob("2", done));

            manager.waitUntilAllDone();
            assertEquals("TestJob 2", IterableEx.toString(done));
        }

        @Test
        public void testStuff2() {
            List<String> done = new ArrayList<>();
            JobManager<TestJob> manager = JobManager.start(2);
            manager.submit(new TestJob("1", done));
            Threads.sleep(100);
            // Job 2 calls resubmit while it is still in the running map, so 2B goes to the
            // resubmitted queue. With slots at 0s and 0.1s, job 1 ends at 1.0s and starts 3, job 2
            // ends at 1.1s and starts 2B ahead of 4, giving the asserted order 1, 2, 3, 2B, 4, 5.
            manager.submit(new TestJob("2", manager, done));
            Threads.sleep(100);
            manager.submit(new TestJob("3", done));
            Threads.sleep(100);
            manager.submit(new TestJob("4", done));
            Threads.sleep(100);
            manager.submit(new TestJob("5", done));

            manager.waitUntilAllDone();
            assertEndsWith("TestJob 1, TestJob 2, TestJob 3, TestJob 2B, TestJob 4, TestJob 5", IterableEx.toString(done));
        }
    }

    ////public

    /**
     * Creates a new, empty job manager, which allows all jobs to run concurrently.
     */
    public static <T extends Job> JobManager<T> start(int maxConcurrentJobs) {
        // Every pair is compatible, so only maxConcurrentJobs limits concurrency.
        return start(maxConcurrentJobs, new JobCompatibility<T>() {
            @Override
            public boolean isCompatible(T a, T b) {
                return true;
            }
        });
    }

    /**
     * Creates a new, empty job manager.
     * @param maxConcurrentJobs the maximum number of jobs to run at a time
     * @param compatibility determines which jobs are allowed to run together
     * @see JobCompatibility
     */
    public static <T extends Job> JobManager<T> start(int maxConcurrentJobs, JobCompatibility<T> compatibility) {
        return new JobManager<T>(maxConcurrentJobs, compatibility);
    }

    /**
     * Removes the job from whichever queue holds it. Failure means it was in neither queue,
     * whether it is running, finished or never submitted. The job's cancel token is never touched
     * here.
     */
    public Result cancelWaiting(T job) {
        Log.info("JobManager: cancelWaiting");
        synchronized (_lockObject) {
            if (_waitingResubmitted.remove(job)) {
                return Result.success();
            }
            if (_waiting.remove(job)) {
                return Result.success();
            }
        }
        return Result.failure("The job has already started");
    }

    public void resubmit(T job) {
        resubmit(job, job);
    }
    /**
     * A job counts as running if its id is in the running map. In that case the replacement is
     * queued without calling checkJobs, and it is started by the checkJobs call in the running
     * job's finally block. Otherwise submit re-enters _lockObject, which Java allows for the same
     * thread.
     */
    public void resubmit(T job, T replacementJob) {
        Log.info("Resubmitting job " + job + " with replacement " + replacementJob);
        synchronized (_lockObject) {
            if (_running.containsKey(job.id())) {
                _waitingResubmitted.add(replacementJob);
            } else {
                Log.info("Job is not running, so resubmitting job into normal queue");
                submit(replacementJob);
            }
        }
    }

    /**
     * Blocks for up to ten minutes while ThreadPool finishes, and only logs which way it ended.
     */
    public void shutdown() {
        ThreadPool.shutdown();

        if (ThreadPool.awaitTermination(TimeSpan.fromMinutes(10))) {
            Log.info("All jobs completed");
        } else {
            Log.info("Jobs still running after 10 minutes");
        }
        Log.info("Shutting down");
    }

    @Deprecated
    public void shutdownWhenAllDone() {
        // Waits for the queues and running map to empty before shutting the pool down.
        waitUntilAllDone();
        Log.info("Shutting down");
        shutdown();
    }

    public void submit(T job) {
        Log.info("JobManager: submit job " + job + " from thread " + Thread.currentThread().getId());
        synchronized (_lockObject) {
            _waiting.add(job);
        }
        // Called outside the lock because checkJobs takes the lock itself on each pass.
        checkJobs();
    }

    /**
     * Blocks until no jobs are running or waiting.
     */
    public void waitUntilAllDone() {
        Log.info("Waiting for all jobs to be completed");
        // Polls once a second, so it may return up to a second after the last job finishes.
        while (true) {
            synchronized (_lockObject) {
                if (_running.isEmpty() && _waitingResubmitted.isEmpty() && _waiting.isEmpty()) {
                    break;
                }
            }
            Threads.sleep(1000);
        }
        Log.info("Waiting queue is empty");
    }

    ////private

    private JobManager(int maxConcurrentJobs, JobCompatibility<T> compatibility) {
        _maxConcurrentJobs = maxConcurrentJobs;

        // Reads _running without locking. It is only called from checkJobsPullNext, which runs
        // while checkJobs holds _lockObject, so the map cannot change during the loop.
        _compatibility = new Predicate<T>() {
            @Override
            public boolean apply(T o) {
                for (T running : _running.values()) {
                    if (!compatibility.isCompatible(o, Ensure.notNull(running))) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    private void checkJobs() {
        Log.info("Checking for new jobs");
        // Each pass starts at most one job. It stops when the slots are full or no waiting job
        // fits. For example, with two slots, one running and three waiting, the first pass starts
        // one job and the second returns because two are running.
        while (true) {
            synchronized (_lockObject) {
                if (_running.size() >= _maxConcurrentJobs) {
                    return;
                }

                final T job = checkJobsPullNext();

                if (job == null) {
                    return;
                }

                Log.info("Starting job " + job);
                // The job is added before it is dispatched, so the next pass's slot count and
                // compatibility check already include it.
                _running.put(job.id(), job);

                ThreadPool.run(new Runnable() {
                    @Override
                    public void run() {
                        // The finally block frees the slot even when run throws, then calls
                        // checkJobs without holding the lock so that a waiting job can take the
                        // slot.
                        try {
                            job.run();
                        } finally {
                            Log.info("Finished job " + job);
                            synchronized (_lockObject) {
                                _running.remove(job.id());
                            }
                            checkJobs();
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the highest-priority queued job that is compatible with all running jobs.
     * Resubmitted jobs are preferred, and null means nothing can start now.
     */
    @Nullable
    private T checkJobsPullNext() {
        // Pull results in priority order
        // Results that have been replaced/resubmitted get priority
        T rejob = _waitingResubmitted.pull(_compatibility);
        if (rejob != null) {
            return rejob;
        }
        return _waiting.pull(_compatibility);
    }

    /**
     * Not validated. At zero or below, checkJobs returns at once and no job ever starts.
     */
    private final int _maxConcurrentJobs;
    /**
     * Keyed by Job.id(), which is how resubmit tells whether a job is still running.
     */
    private final Map<String, T> _running = new HashMap<>();
    private final JobQueue<T> _waiting = JobQueue.create();
    /**
     * Holds replacements queued by resubmit while their original job was running.
     */
    private final JobQueue<T> _waitingResubmitted = JobQueue.create();
    private final Predicate<T> _compatibility;
    private final Object _lockObject = new Object();
}
