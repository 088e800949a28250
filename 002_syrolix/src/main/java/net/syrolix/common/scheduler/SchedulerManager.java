/*
 * Connects plugin code to the Atlassian SchedulerService. It registers itself as the job runner
 * under a key built from the plugin key, and schedules jobs that carry that key and run once per
 * cluster. When a job fires, it calls the SchedulerJobManager's processSchedulerJob inside a
 * transaction. initialise must run before any scheduling, running, dumping or cancelling, because
 * the runner key and job manager are only set there. destroy cancels every job listed under the
 * key and then unregisters the runner.
 */
package net.syrolix.common.scheduler;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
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

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

@Named
public class SchedulerManager implements JobRunner {

    private final TransactionTemplate transactionTemplate_m;
	private final Logger logger_m = LoggerFactory.getLogger(getClass().getName());

	private final SchedulerService schedulerService_m;
	/**
	 * Stays null until initialise; runJob calls it with no null check.
	 */
	private SchedulerJobManager jobManager_m = null;

    /**
     * Set in initialise and reused for each job config, each generated job id and each job
     * listing.
     */
    private JobRunnerKey jobRunnerKey_m;

    @Inject
    public SchedulerManager(
        @ComponentImport TransactionTemplate transactionTemplate,
        @ComponentImport SchedulerService scheduler) {
	    this.schedulerService_m = scheduler;
        this.transactionTemplate_m = transactionTemplate;
	}

	/**
	 * Every job scheduled after this call is bound to the key made from pluginKey, so each firing
	 * comes back to this object's runJob.
	 */
	public void initialise(SchedulerJobManager jobManager, String pluginKey)
	{
		this.jobRunnerKey_m = JobRunnerKey.of(pluginKey);
		logger_m.info("Creating JobRunnerKey: {}", jobRunnerKey_m);

		schedulerService_m.registerJobRunner(this.jobRunnerKey_m, this);
		this.jobManager_m = jobManager;
	}

	/**
	 * Passes an empty map, so the job is scheduled with no parameters.
	 */
	public Optional<JobId> schedule(Schedule schedule, @Nullable String jobName)  {
		return schedule(schedule, jobName, Collections.emptyMap());
	}

	/**
	 * Returns the job id on success. Any exception from scheduling is logged and turned into an
	 * empty Optional rather than thrown, so callers must check the result.
	 */
	public Optional<JobId> schedule(Schedule schedule, @Nullable String jobId, @NonNull Map<String, Serializable> parameters) {
		logger_m.info("Scheduling job: {} schedule: {}", jobId, schedule);
		try {
			return Optional.of(internalSchedule(schedule, jobId, parameters));
		} catch (Exception e) {
			logger_m.error("Exception when scheduling the new job: {}", e.toString());
		}

		return Optional.empty();
	}

	private JobId internalSchedule(Schedule schedule, @Nullable String jobId, @NonNull Map<String, Serializable> parameters)
			throws SchedulerServiceException {
		// A null or empty id is replaced by the runner key's string form, a colon and a random
		// UUID, so each generated id is distinct.
		if (jobId == null || jobId.isEmpty()) {
			jobId = this.jobRunnerKey_m + ":" + UUID.randomUUID();
		}

		// RUN_ONCE_PER_CLUSTER makes only one cluster node run each firing of the job.
		this.schedulerService_m.scheduleJob(JobId.of(jobId),
				JobConfig.forJobRunnerKey(this.jobRunnerKey_m).withRunMode(RunMode.RUN_ONCE_PER_CLUSTER).withSchedule(schedule).withParameters(parameters));

		logger_m.info("Job scheduled: {} for interval: {}", jobId, schedule.toString());
		return JobId.of(jobId);
	}

	/**
	 * A job counts as scheduled exactly when the service returns details for its id.
	 */
	public boolean isJobScheduled(JobId jobId) {
		JobDetails jobDetails = this.schedulerService_m.getJobDetails(jobId);
		return (jobDetails != null);
	}

	/**
	 * Returns true only if the job existed when checked; an unknown id is logged and returns false
	 * without calling unscheduleJob.
	 */
	public boolean cancel(JobId jobId) {
		logger_m.info("Cancel job: {}", jobId);

		JobDetails details = schedulerService_m.getJobDetails(jobId);
		if (details != null) {
			this.schedulerService_m.unscheduleJob(jobId);
			return true;
		}

		logger_m.info("Job not found, nothing to cancel: " + jobId);
		return false;
	}

	/**
	 * The scheduler calls this for each firing. Work runs inside a transaction, and any exception
	 * becomes a failed response carrying that exception instead of propagating to the scheduler.
	 */
	@Override
    public JobRunnerResponse runJob(JobRunnerRequest request)
    {
        logger_m.info("Job executing: {}", request.getJobId());

	    try {
			return this.transactionTemplate_m.execute(new TransactionCallback<JobRunnerResponse>()
			{
				public JobRunnerResponse doInTransaction()
				{
					jobManager_m.processSchedulerJob(request);
					return JobRunnerResponse.success();
				}
			});
        } catch (Exception e) {
            logger_m.error("Job execution failed, due to: {}", e.toString());
	        return JobRunnerResponse.failed(e);
        }
    }

	/**
	 * Lists the ids under this runner key, then fetches each job's details again to log its
	 * schedule.
	 */
	public void dump() {
		List<JobId> allJobs = this.schedulerService_m.getJobsByJobRunnerKey(this.jobRunnerKey_m)
				.stream().map(JobDetails::getJobId).collect(Collectors.toList());

		logger_m.info("Dumping all known scheduled jobs:");
		for (JobId jobId : allJobs) {
			JobDetails details = this.schedulerService_m.getJobDetails(jobId);
			logger_m.info(details.getSchedule().toString());
		}
	}

	/**
	 * Ids are collected before cancelling. The first exception is logged and ends the loop, so
	 * jobs after it stay scheduled.
	 */
	public void cancelAllScheduledJobs() {
		try {
			List<JobId> allJobs = this.schedulerService_m.getJobsByJobRunnerKey(this.jobRunnerKey_m)
					.stream().map(JobDetails::getJobId).collect(Collectors.toList());

			for (JobId jobId : allJobs) {
				cancel(jobId);
			} 
		} catch (Exception e) {
			logger_m.error("Exception while unregistering jobs", e);
		}
	}

	/**
	 * Jobs are cancelled before the runner is unregistered. A RuntimeException, mainly from
	 * unregistering since cancelAllScheduledJobs catches its own, is logged so shutdown goes on.
	 */
	public void destroy() {
		logger_m.info("Plugin Shutdown");

        // Cancel any scheduled jobs
        try {
	        cancelAllScheduledJobs();
        	schedulerService_m.unregisterJobRunner(jobRunnerKey_m);
        } catch (RuntimeException e) {
	        logger_m.error("Exception when shutting down: {}", e.toString());
        }
    }
}
