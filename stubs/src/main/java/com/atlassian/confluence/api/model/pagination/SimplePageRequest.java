// Stand-in for the host API type com.atlassian.confluence.api.model.pagination.SimplePageRequest: only the members that the plug-ins call.
package com.atlassian.confluence.api.model.pagination;

public class SimplePageRequest {
    private final int start_m;
    private final int limit_m;

    public SimplePageRequest(int start, int limit) {
        start_m = start;
        limit_m = limit;
    }

    public int getStart() {
        return start_m;
    }

    public int getLimit() {
        return limit_m;
    }
}
