// Stand-in for the host API type com.atlassian.confluence.api.model.search.SearchPageResponse: only the members that the plug-ins call.
package com.atlassian.confluence.api.model.search;

import com.atlassian.confluence.api.model.pagination.PageResponse;

public interface SearchPageResponse<T> extends PageResponse<T> {
    String getCqlQuery();
}
