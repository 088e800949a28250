// Stand-in for the host API type com.atlassian.scheduler.status.JobDetails: only the members that the plug-ins call.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;

public interface JobDetails {
    JobId getJobId();
    JobRunnerKey getJobRunnerKey();
    Schedule getSchedule();
}
