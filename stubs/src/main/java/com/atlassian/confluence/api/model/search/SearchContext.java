// Stand-in for the host API type com.atlassian.confluence.api.model.search.SearchContext: only the members that the plug-ins call.
package com.atlassian.confluence.api.model.search;

import com.atlassian.confluence.api.model.content.ContentStatus;
import java.util.Collections;
import java.util.List;

public class SearchContext {
    private final List<ContentStatus> contentStatuses_m;

    private SearchContext(List<ContentStatus> contentStatuses) {
        contentStatuses_m = contentStatuses;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static SearchContext empty() {
        return builder().build();
    }

    public List<ContentStatus> getContentStatuses() {
        return contentStatuses_m;
    }

    public static class Builder {
        private List<ContentStatus> contentStatuses_m = Collections.singletonList(ContentStatus.CURRENT);

        public Builder contentStatus(List<ContentStatus> contentStatuses) {
            contentStatuses_m = contentStatuses;
            return this;
        }

        public SearchContext build() {
            return new SearchContext(contentStatuses_m);
        }
    }
}
