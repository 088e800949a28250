// Stand-in for the host API type com.atlassian.confluence.api.service.content.AttachmentService: only the members that the plug-ins call.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;

public interface AttachmentService {
    AttachmentFinder find(Expansion... expansions);

    interface AttachmentFinder {
        AttachmentFinder withId(ContentId contentId);
        Content fetchOrNull();
    }
}
