/*
 * Wraps the Atlassian SchedulerService for a single job handler. initialise registers this object
 * as the job runner under a key and stores the SchedulerJobManager. schedule creates jobs under
 * that key that run once per cluster, and runJob passes each fired job to the stored handler. The
 * cancel, dump and shutdown methods look up jobs by the same key, so initialise must run before
 * any of them. Scheduling errors are logged and returned as empty results rather than thrown.
 */
package net.syrolix.common.scheduler;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SchedulerManager implements JobRunner {
    private final Logger logger = LoggerFactory.getLogger(SchedulerManager.class);
    private final SchedulerService schedulerService;
    /**
     * Only one handler and one key are held, so calling initialise again replaces both.
     */
    private SchedulerJobManager jobManager = null;
    private JobRunnerKey jobRunnerKey;

    @Inject
    public SchedulerManager(
            @ComponentImport I18nResolver i18nResolver,
            @ComponentImport SchedulerService scheduler
    ) {
        this.schedulerService = scheduler;
    }

    /**
     * The pluginKey becomes the runner key. PersistentCache passes its cache name here.
     */
    public void initialise(SchedulerJobManager jobManager, String pluginKey) {
        this.jobRunnerKey = JobRunnerKey.of(pluginKey);
        logger.info("Creating JobRunnerKey: " + jobRunnerKey);

        schedulerService.registerJobRunner(jobRunnerKey, this);
        this.jobManager = jobManager;
    }

    public Optional<JobId> schedule(Schedule schedule, @Nullable String jobName)
    {
        return schedule(schedule, jobName, Collections.emptyMap());
    }

    /**
     * Returns the new JobId. If anything throws, the exception is logged, not rethrown, and the
     * result is empty.
     */
    public Optional<JobId> schedule(Schedule schedule, @Nullable String jobName,
                                    @Nonnull Map<String, Serializable> parameters) {

        logger.info("Scheduling job: " + jobName + " schedule: " + schedule);
        try {
            return Optional.of(internalSchedule(schedule, jobName, parameters));
        } catch (Exception e) {
            logger.error("Exception when scheduling the new job");
            logger.error(e.toString());
        }
        return Optional.empty();
    }

    private JobId internalSchedule(Schedule schedule, @Nullable String jobName,
                                   @Nonnull Map<String, Serializable> parameters) throws SchedulerServiceException {

        // The job id joins the runner key and the name. Key "reports" with name "daily" gives
        // "reports:daily". A null name gives "reports:" plus a random UUID, so each unnamed call
        // books a separate job.
        final JobId jobId = JobId.of(jobRunnerKey + ":" + (jobName==null ? UUID.randomUUID() : jobName));
        schedulerService.scheduleJob(jobId, JobConfig.forJobRunnerKey(jobRunnerKey)
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                .withSchedule(schedule)
                .withParameters(parameters));

        logger.info("Job scheduled: " + jobId + " for interval: " + schedule.toString());
        return jobId;
    }

    public boolean isJobScheduled(JobId jobId) {
        JobDetails jobDetails = schedulerService.getJobDetails(jobId);
        return jobDetails != null;
    }

    /**
     * Returns false without unscheduling when the scheduler has no details for the id.
     */
    public boolean cancel(JobId jobId) {
        logger.info("Cancel job: " + jobId);

        JobDetails details = this.schedulerService.getJobDetails(jobId);
        if (null != details) {
            this.schedulerService.unscheduleJob(jobId);
            return true;
        } else {
            logger.info("Job not found, nothing to cancel: " + jobId);
            return false;
        }
    }

    /**
     * The scheduler calls this when a job under this runner key fires. Any exception from the
     * handler becomes a failed response instead of propagating.
     */
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        logger.info("Job executing: " + request.getJobId());
        try {
            this.jobManager.processSchedulerJob(request);
            return JobRunnerResponse.success();
        } catch (Exception e) {
            logger.error("Job execution failed, due to:");
            logger.error(e.toString());
            return JobRunnerResponse.failed(e);
        }
    }


    /**
     * Logs the ids of all jobs registered under the current runner key.
     */
    public void dump() {
        List<JobId> allJobs = this.schedulerService.getJobsByJobRunnerKey(jobRunnerKey)
                .stream()
                .map(JobDetails::getJobId)
                .collect(Collectors.toList());

        logger.info("Dumping all known scheduled jobs:");
        for (JobId jobId : allJobs) {
            logger.info("Scheduled job" + jobId);
        }
    }

    /**
     * Unschedules each job under the runner key. An exception stops the loop and is only logged,
     * so later jobs stay scheduled.
     */
    public void cancelAllScheduledJobs() {
        try {
            List<JobId> allJobs = this.schedulerService.getJobsByJobRunnerKey(jobRunnerKey)
                    .stream()
                    .map(JobDetails::getJobId)
                    .collect(Collectors.toList());

            for (JobId jobId : allJobs) {
                this.schedulerService.unscheduleJob(jobId);
            }
        } catch (Exception e) {
            this.logger.error("Exception while unregistering jobs", e);
        }
    }

    /**
     * Leaves jobs alone when initialise never ran. Otherwise it removes all jobs first and then
     * the runner registration.
     */
    public void destroy() {
        logger.info("Plugin Shutdown");

        try {
            if (this.jobManager != null) {
                this.cancelAllScheduledJobs();
                this.schedulerService.unregisterJobRunner(jobRunnerKey);
            }
        } catch (RuntimeException e) {
            logger.error("Exception when shutting down ");
            logger.error(e.toString());
        }
    }
}
