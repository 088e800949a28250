// Stand-in for the host API type com.atlassian.confluence.like.LikeManager: only the members that the plug-ins call.
package com.atlassian.confluence.like;

import com.atlassian.confluence.core.ContentEntityObject;
import java.util.List;

public interface LikeManager {
    List<Like> getLikes(ContentEntityObject content);
}
