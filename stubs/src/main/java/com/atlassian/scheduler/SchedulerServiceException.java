// Stand-in for the host API type com.atlassian.scheduler.SchedulerServiceException: only the members that the plug-ins call.
package com.atlassian.scheduler;

public class SchedulerServiceException extends Exception {
    public SchedulerServiceException(String message) {
        super(message);
    }
}
