package im.common.jobs;

/**
 * Determines whether the two jobs are allowed to run concurrently.
 *
 *@see JobManager#start(int, JobCompatibility)
 */
public interface JobCompatibility<T extends Job> {

    /**
     * Returns true if the two jobs are allowed to run concurrently.
     * @param a the first job
     * @param b the second job
     * @return true iff they are compatible
     */
    boolean isCompatible(T a, T b);
}
