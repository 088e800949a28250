// Stand-in for the host API type com.atlassian.confluence.pages.PageManager: only the members that the plug-ins call.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.spaces.Space;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public interface PageManager {
    ContentEntityObject getById(long id);
    Page getPage(long id);
    Page getPage(String spaceKey, String title);
    BlogPost getBlogPost(String spaceKey, String title, Calendar postingDay);
    List<BlogPost> getBlogPosts(Space space, boolean currentOnly);
    List<Page> getPages(Space space, boolean currentOnly);
    Collection<Long> getPageIds(Space space);
    int getPageCount(String spaceKey);
    <T extends AbstractPage> void saveNewVersion(T page, Modification<T> modification, SaveContext saveContext);
}
