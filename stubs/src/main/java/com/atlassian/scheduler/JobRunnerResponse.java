// Stand-in for the host API type com.atlassian.scheduler.JobRunnerResponse: only the members that the plug-ins call.
package com.atlassian.scheduler;

public final class JobRunnerResponse {
    private final boolean success_m;
    private final String message_m;

    private JobRunnerResponse(boolean success, String message) {
        success_m = success;
        message_m = message;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(true, null);
    }

    public static JobRunnerResponse failed(Exception cause) {
        return new JobRunnerResponse(false, String.valueOf(cause));
    }

    @Override
    public String toString() {
        return success_m ? "SUCCESS" : "FAILED: " + message_m;
    }
}
