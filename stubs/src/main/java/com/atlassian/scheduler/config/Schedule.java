// Stand-in for the host API type com.atlassian.scheduler.config.Schedule: only the members that the plug-ins call.
package com.atlassian.scheduler.config;

import java.util.Date;

public final class Schedule {
    private final Date runOnce_m;

    private Schedule(Date runOnce) {
        runOnce_m = runOnce;
    }

    /** Runs once at the given time; null means now. */
    public static Schedule runOnce(Date runTime) {
        return new Schedule(runTime);
    }

    public Date getRunOnceTime() {
        return runOnce_m;
    }

    @Override
    public String toString() {
        return "Schedule[runOnce=" + runOnce_m + "]";
    }
}
