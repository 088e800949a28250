// Stand-in for the host API type com.atlassian.confluence.api.service.content.ContentPropertyService: only the members that the plug-ins call.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.id.ContentId;
import java.util.Iterator;
import java.util.Optional;

public interface ContentPropertyService {
    ContentPropertyFinder find(Expansion... expansions);
    JsonContentProperty create(JsonContentProperty property);
    JsonContentProperty update(JsonContentProperty property);
    void delete(JsonContentProperty property);

    interface ContentPropertyFinder {
        ContentPropertyFinder withContentId(ContentId contentId);
        ContentPropertyFinder withPropertyKey(String key);
        Optional<JsonContentProperty> fetch();
        JsonContentProperty fetchOrNull();
        Iterator<String> fetchPropertyKeys();
    }
}
