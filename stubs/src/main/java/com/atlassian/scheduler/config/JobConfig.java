// Stand-in for the host API type com.atlassian.scheduler.config.JobConfig: only the members that the plug-ins call.
package com.atlassian.scheduler.config;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

public final class JobConfig {
    private final JobRunnerKey jobRunnerKey_m;
    private Schedule schedule_m = Schedule.runOnce(null);
    private Map<String, Serializable> parameters_m = Collections.emptyMap();

    private JobConfig(JobRunnerKey jobRunnerKey) {
        jobRunnerKey_m = jobRunnerKey;
    }

    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return new JobConfig(jobRunnerKey);
    }

    /** One node: every run mode runs the job once. */
    public JobConfig withRunMode(RunMode runMode) {
        return this;
    }

    /**
     * Unlike atlassian-scheduler's immutable JobConfig, whose with-methods return a new copy, this
     * one changes itself and returns this.
     */
    public JobConfig withSchedule(Schedule schedule) {
        schedule_m = schedule;
        return this;
    }

    public JobConfig withParameters(Map<String, Serializable> parameters) {
        parameters_m = parameters;
        return this;
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobRunnerKey_m;
    }

    public Schedule getSchedule() {
        return schedule_m;
    }

    public Map<String, Serializable> getParameters() {
        return parameters_m;
    }
}
