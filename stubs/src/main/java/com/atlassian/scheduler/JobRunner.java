// Stand-in for the host API type com.atlassian.scheduler.JobRunner: only the members that the plug-ins call.
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
