package im.common.jobs;

import im.common.functions.Actions;

/**
 * To be run asynchronously, with cancel.
 *
 * @see JobManager
 * @see CancelToken
 */
public interface Job extends Actions.Action {
    /**
     * The token used to cancel this job. The job should periodically check its cancelToken and
     * exit out as soon as possible once it has been cancelled.
     */
    CancelToken cancelToken();

    /**
     * Jobs must have unique IDs. This can be any string. For example, one job to load a file could
     * have the id "FileLoad: /path/to/my/file.txt".
     *
     * @see JobManager#cancelWaiting
     * @see JobManager#submit
     */
    String id();

    /**
     * The range is unbounded. Higher is better.
     */
    int priority();
}
