// Stand-in for the host API type com.atlassian.confluence.event.events.content.blogpost.BlogPostViewEvent: only the members that the plug-ins call.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostViewEvent {
    private final BlogPost blogPost_m;

    public BlogPostViewEvent(BlogPost blogPost) {
        blogPost_m = blogPost;
    }

    public BlogPost getBlogPost() {
        return blogPost_m;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + blogPost_m + "]";
    }
}
