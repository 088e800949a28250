// Stand-in for the host API type com.atlassian.confluence.event.events.content.comment.CommentCreateEvent: only the members that the plug-ins call.
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

public class CommentCreateEvent {
    private final Comment comment_m;

    public CommentCreateEvent(Comment comment) {
        comment_m = comment;
    }

    public Comment getComment() {
        return comment_m;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + comment_m + "]";
    }
}
