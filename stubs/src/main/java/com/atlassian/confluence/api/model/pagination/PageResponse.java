// Stand-in for the host API type com.atlassian.confluence.api.model.pagination.PageResponse: only the members that the plug-ins call.
package com.atlassian.confluence.api.model.pagination;

import java.util.List;

public interface PageResponse<T> extends Iterable<T> {
    List<T> getResults();
    boolean hasMore();
    int size();
    SimplePageRequest getPageRequest();
}
