// Stand-in for the host API type com.atlassian.scheduler.JobRunnerRequest: only the members that the plug-ins call.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobId;
public interface JobRunnerRequest {
    JobId getJobId();
}
