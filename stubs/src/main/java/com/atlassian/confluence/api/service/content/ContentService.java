// Stand-in for the host API type com.atlassian.confluence.api.service.content.ContentService: only the members that the plug-ins call.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;

import java.time.LocalDate;

public interface ContentService {
    ContentFinder find(Expansion... expansions);
    Content update(Content content);

    interface ContentFinder {
        ContentFinder withId(ContentId contentId);
        ContentFinder withSpace(Space... spaces);
        ContentFinder withTitle(String title);
        ContentFinder withType(ContentType... types);
        ContentFinder withStatus(ContentStatus... statuses);
        ContentFinder withContainer(Content container);
        ContentFinder withCreatedDate(LocalDate createdDate);
        Content fetchOrNull();
        PageResponse<Content> fetchMany(ContentType type, SimplePageRequest request);
    }
}
