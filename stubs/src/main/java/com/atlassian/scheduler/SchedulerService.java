// Stand-in for the host API type com.atlassian.scheduler.SchedulerService: only the members that the plug-ins call.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;
import java.util.List;

public interface SchedulerService {
    void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner);
    void unregisterJobRunner(JobRunnerKey jobRunnerKey);
    void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException;
    void unscheduleJob(JobId jobId);
    JobDetails getJobDetails(JobId jobId);
    List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey jobRunnerKey);
}
