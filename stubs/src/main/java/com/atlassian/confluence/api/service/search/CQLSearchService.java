// Stand-in for the host API type com.atlassian.confluence.api.service.search.CQLSearchService: only the members that the plug-ins call.
package com.atlassian.confluence.api.service.search;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchContext;

public interface CQLSearchService {
    PageResponse<Content> searchContent(String cql, SimplePageRequest request, Expansion... expansions);
    PageResponse<Content> searchContent(String cql, SearchContext context, SimplePageRequest request, Expansion... expansions);
    int countContent(String cql);
    int countContent(String cql, SearchContext context);
}
