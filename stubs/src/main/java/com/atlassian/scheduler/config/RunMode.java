// Stand-in for the host API type com.atlassian.scheduler.config.RunMode: only the members that the plug-ins call.
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_ONCE_PER_CLUSTER,
    RUN_LOCALLY
}
