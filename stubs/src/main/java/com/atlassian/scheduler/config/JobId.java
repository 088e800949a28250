// Stand-in for the host API type com.atlassian.scheduler.config.JobId: only the members that the plug-ins call.
package com.atlassian.scheduler.config;

import java.io.Serializable;

public final class JobId implements Serializable {
    private final String id_m;

    private JobId(String id) {
        id_m = id;
    }

    public static JobId of(String id) {
        return new JobId(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobId && id_m.equals(((JobId) o).id_m);
    }

    @Override
    public int hashCode() {
        return id_m.hashCode();
    }

    @Override
    public String toString() {
        return id_m;
    }
}
