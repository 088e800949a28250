// Stand-in for the host API type com.atlassian.confluence.event.events.content.blogpost.BlogPostTrashedEvent: only the members that the plug-ins call.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostTrashedEvent {
    private final BlogPost blogPost_m;

    public BlogPostTrashedEvent(BlogPost blogPost) {
        blogPost_m = blogPost;
    }

    public BlogPost getContent() {
        return blogPost_m;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + blogPost_m + "]";
    }
}
