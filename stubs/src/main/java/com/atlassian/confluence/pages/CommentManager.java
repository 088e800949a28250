// Stand-in for the host API type com.atlassian.confluence.pages.CommentManager: only the members that the plug-ins call.
package com.atlassian.confluence.pages;

public interface CommentManager {
    Comment getComment(long id);
}
