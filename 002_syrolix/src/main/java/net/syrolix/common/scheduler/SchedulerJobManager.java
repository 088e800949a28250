package net.syrolix.common.scheduler;

import com.atlassian.scheduler.JobRunnerRequest;

/**
 * Receives every firing of a job scheduled through SchedulerManager; runJob calls it inside a
 * transaction.
 */
@FunctionalInterface
public interface SchedulerJobManager {
    /**
     * Will be called when the scheduler job fires.
     * @param request request from scheduler API.
     *                Details about job parameters.
     */
    void processSchedulerJob(JobRunnerRequest request);
}
