// Stand-in for the host API type com.atlassian.scheduler.config.JobRunnerKey: only the members that the plug-ins call.
package com.atlassian.scheduler.config;

import java.io.Serializable;

public final class JobRunnerKey implements Serializable {
    private final String key_m;

    private JobRunnerKey(String key) {
        key_m = key;
    }

    public static JobRunnerKey of(String key) {
        return new JobRunnerKey(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobRunnerKey && key_m.equals(((JobRunnerKey) o).key_m);
    }

    @Override
    public int hashCode() {
        return key_m.hashCode();
    }

    @Override
    public String toString() {
        return key_m;
    }
}
