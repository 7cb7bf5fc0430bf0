package im.common.jobs;

import im.common.Disposable;
import im.common.functions.Actions;
import im.common.testing.TestBase;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Used to cancel a job. Cleanup actions registered with {@link #onCancel} are run once when the
 * token is cancelled, and can be used to terminate the job while it is in progress.
 *
 *@see Job
 */
public class CancelToken {
    public static class Tests extends TestBase {
        @Test
        public void testActiveCancel() {
            CancelToken token = CancelToken.create();
            final AtomicInteger value = new AtomicInteger(0);
            token.onCancel(new Actions.Action() {
                @Override
                public void run() {
                    value.addAndGet(1);
                }
            });
            token.cancel();
            assertEquals(1, value.get());

            // If we cancel again, the cleanup should only be run once
            token.cancel();
            assertEquals(1, value.get());
        }

        @Test
        public void testSynchronousCancel() {
            CancelToken token = CancelToken.create();
            assertEquals(false, token.isCancelled());

            token.cancel();

            assertEquals(true, token.isCancelled());
        }
    }

    /**
     * Registering on a token that is already cancelled does not store the action; it runs it at
     * once, on the calling thread.
     */
    private class CancelFunction implements Disposable {
        private final Actions.Action _action;

        public CancelFunction(Actions.Action action) {
            _action = action;
            // The check and the add share the lock with cancel(), so each action is either in the
            // set before the flag is set and run by cancel(), or sees the flag and runs here. It
            // is never run twice or skipped.
            synchronized (_lockObject) {
                if (!_isCancelled) {
                    _cancelFunctions.add(this);
                    return;
                }
            }
            // If we reach here, then we were already cancelled, so run the
            // cancel function immediately
            action.run();
        }

        @Override
        public void close() {
            synchronized (_lockObject) {
                _cancelFunctions.remove(this);
            }
        }
    }

    ////public:

    public static CancelToken create() {
        return new CancelToken();
    }

    /**
     * Only the first call runs the actions; later calls return at once.
     */
    public void cancel() {
        synchronized (_lockObject) {
            if (_isCancelled) {
                return;
            }
            _isCancelled = true;
        }

        // Each action is taken out under the lock and run outside it, so actions may register or
        // close others without deadlock. Order follows the HashSet and is unspecified.
        while (true) {
            final CancelFunction nextCleanup;
            synchronized (_lockObject) {
                if (_cancelFunctions.isEmpty()) {
                    return;
                }
                nextCleanup = _cancelFunctions.iterator().next();
                _cancelFunctions.remove(nextCleanup);
            }

            nextCleanup._action.run();
        }
    }

    public boolean isCancelled() {
        synchronized (_lockObject) {
            return _isCancelled;
        }
    }

    public Disposable onCancel(Actions.Action action) {
        return new CancelFunction(action);
    }

    ////private:

    private CancelToken() {
    }

    /**
     * CancelFunction keeps identity equality, so the same action registered twice is stored and
     * run twice.
     */
    private final Set<CancelFunction> _cancelFunctions = new HashSet<>();
    private boolean _isCancelled = false;
    private final Object _lockObject = new Object();
}
