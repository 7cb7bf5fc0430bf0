package im.apps.cycles.jobs;

import im.common.jobs.Job;
import im.common.jobs.JobCompatibility;

/**
 * Cycles specific job definition.  This type adds a project ID
 * used when testing compatibility of jobs
 */
public abstract class CyclesJob implements Job {

    /**
     * Implementation of compatibility rules.  Currently any job for the same
     * project can not overlap
     */
    public static class Compatibility implements JobCompatibility<CyclesJob> {

        /**
         * Jobs for the same project ID are never compatible, so steps of one project do not
         * overlap. Jobs for different projects always are.
         */
        @Override
        public boolean isCompatible(CyclesJob jobNew, CyclesJob jobRunning) {
            return jobNew._projectId.equals(jobRunning._projectId) == false;
        }
    }

    private final String _projectId;

    protected CyclesJob(String projectId) {
        _projectId = projectId;
    }
}
