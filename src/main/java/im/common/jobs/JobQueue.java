package im.common.jobs;

import im.common.Ensure;
import im.common.Predicate;
import im.common.testing.TestBase;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.annotation.Nullable;

import org.junit.Assert;
import org.junit.Test;

/**
 * A thread-safe priority queue of jobs.
 */
class JobQueue<T extends Job> {

    public static class Tests extends TestBase {

        class TestJob implements Job {
            private final CancelToken _cancel = CancelToken.create();
            private final String _id;
            private final int _priority;

            public TestJob(String id, int priority) {
                _id = id;
                _priority = priority;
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
                return _priority;
            }

            @Override
            public void run() {
            }

            @Override
            public String toString() {
                return "TestJob " + _id;
            }
        }

        @Test
        public void testOrder() {
            JobQueue<TestJob> queue = JobQueue.create();

            Assert.assertNull(queue.peek());
            queue.add(new TestJob("apple", 5));
            queue.add(new TestJob("banana", 10));
            queue.add(new TestJob("cherry", 5));

            // Peek will bring the highest priority job
            TestJob jobPeek = Ensure.notNull(queue.peek());
            Assert.assertEquals("banana", jobPeek.id());

            // Pull will remove the item from the collection
            TestJob job1 = Ensure.notNull(queue.pull());
            Assert.assertEquals("banana", job1.id());

            // Items with the same priority will be added and removed in the order they are added
            TestJob job2 = Ensure.notNull(queue.pull());
            Assert.assertEquals("apple", job2.id());
            TestJob job3 = Ensure.notNull(queue.pull());
            Assert.assertEquals("cherry", job3.id());

            // Peek/pull will return null once empty
            Assert.assertNull(queue.peek());
            Assert.assertNull(queue.pull());
        }

        @Test
        public void testPullWithCondition() {
            JobQueue<TestJob> queue = JobQueue.create();

            queue.add(new TestJob("apple", 5));
            queue.add(new TestJob("banana", 10));
            queue.add(new TestJob("cherry", 5));

            // Pull jobs that start with "a"
            TestJob jobA = Ensure.notNull(queue.pull(new Predicate<TestJob>() {
                @Override
                public boolean apply(@Nullable TestJob input) {
                    return Ensure.notNull(input).id().startsWith("a");
                }
            }));
            Assert.assertEquals("apple", jobA.id());
            Assert.assertEquals(2,  queue.size());

            // Pull jobs that start with "c"
            TestJob jobC = Ensure.notNull(queue.pull(new Predicate<TestJob>() {
                @Override
                public boolean apply(@Nullable TestJob input) {
                    return Ensure.notNull(input).id().startsWith("c");
                }
            }));
            Assert.assertEquals("cherry", jobC.id());
            Assert.assertEquals(1, queue.size());
        }
    }

    ////public:

    public static <S extends Job> JobQueue<S> create() {
        // Sorts in descending priority. For a=5 and b=10 this gives 10 - 5 = 5, which is greater
        // than zero, so the 10 comes first.
        return new JobQueue<S>(new Comparator<S>() {
            @Override
            public int compare(S a, S b) {
                return b.priority() - a.priority();
            }
        });
    }

    /**
     * The list is re-sorted after every add. Collections.sort is stable, so jobs of equal priority
     * stay in insertion order: apple (5) before cherry (5).
     */
    public void add(T job) {
        synchronized (_queue) {
            _queue.add(job);
            Collections.sort(_queue, _priorityComparer);
        }
    }

    public boolean isEmpty() {
        synchronized (_queue) {
            return _queue.isEmpty();
        }
    }

    /**
     * Peeks at the next job, without removing it. If there is no job, then null
     * is returned instead.
     */
    @Nullable
    public T peek() {
        synchronized (_queue) {
            // This returns null when the list is empty, and never throws.
            return _queue.peekFirst();
        }
    }

    /**
     * Returns the first job in the queue and removes it from the queue. If there
     * is no job, then null is returned instead.
     */
    @Nullable
    public T pull() {
        synchronized (_queue) {
            return _queue.poll();
        }
    }

    /**
     * Returns the first job in the queue which satisfies {@code select}, and removes it from the queue.
     * If there is no such job, then null is returned instead.
     */
    @Nullable
    public T pull(Predicate<T> select) {
        // This scans in priority order and removes the first match. It returns right after the
        // removal, so the iterator is never advanced over a changed list.
        synchronized (_queue) {
            for (T job : _queue) {
                if (select.apply(job)) {
                    _queue.remove(job);
                    return job;
                }
            }

            return null;
        }
    }

    /**
     * Matches with equals and returns false if the job is not queued.
     */
    public boolean remove(T job) {
        Ensure.notNull("job", job);
        synchronized (_queue) {
            return _queue.remove(job);
        }
    }

    public int size() {
        synchronized (_queue) {
            return _queue.size();
        }
    }

    ////private:

    private JobQueue(Comparator<T> priorityComparer) {
        _priorityComparer = priorityComparer;
    }

    private final Comparator<T> _priorityComparer;
    /**
     * The list itself is the monitor for every method, so single calls are atomic but sequences of
     * calls are not.
     */
    private final LinkedList<T> _queue = new LinkedList<>();
}
