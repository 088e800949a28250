/*
 * Toggles the current user's watch on a forum or topic page and returns the refreshed watch link
 * as HTML. The `action` parameter carries the link text that was clicked. If it equals the
 * localized "watching" text, the user is watching and the watch is removed; any other value adds
 * one. On a forum page, the same change is applied to each direct child that is a topic. POSTs
 * return 503 while Confluence is read-only.
 */
package net.syrolix.easyforums.servlets;

import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.util.Collection;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.easyforums.ForumConstants;
import net.syrolix.easyforums.ForumUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetWatchesServlet extends HttpServlet {
	private final NotificationManager notificationManager_m;
	private final PageManager pageManager_m;
	private final I18nResolver i18nResolver_m;
	private final ForumUtilities forumUtilities_m;
	private final ConfluenceUtilities confluenceUtilities_m;
    /**
     * This logger is static and named after this class, unlike the per-instance loggers of the
     * other servlets.
     */
    private static final Logger logger_m = LoggerFactory.getLogger(SetWatchesServlet.class);

    @Inject
    public SetWatchesServlet(@ComponentImport NotificationManager notificationManager,
    		@ComponentImport PageManager pageManager,
    		@ComponentImport I18nResolver i18nResolver,
    		final ConfluenceUtilities confluenceUtilities,
    		final ForumUtilities forumUtilities) {
    	this.notificationManager_m = notificationManager;
    	this.pageManager_m=pageManager;
    	this.i18nResolver_m=i18nResolver;
		this.confluenceUtilities_m = confluenceUtilities;
		this.forumUtilities_m = forumUtilities;
    }

    @LicensedOnly
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	if (confluenceUtilities_m.isConfluenceReadOnly()) {
    		resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    		return;
    	}

		String pageId=req.getParameter("pageId");
		String action=req.getParameter("action");
		// A non-numeric `pageId` throws `NumberFormatException` here.
		Page page = pageManager_m.getPage(Long.parseLong(pageId));
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		// This flag decides whether the change cascades to the page's topic children.
		Boolean forum = ForumConstants.isPageForum(page);
		String watching = i18nResolver_m.getText("net.syrolix.easy-forums.watching.yes");
		logger_m.info("pageId: {} Action: {}",pageId, action);

        // For example, clicking the link while it reads the "watching" label removes the watch;
        // clicking it with any other text adds one.
        if (action.equals(watching))
        {
            removeWatch(page,user,forum);
            logger_m.info("Removed Watch");
        }
        else
        {
            addWatch(page,user,forum);
            logger_m.info("Added Watch");
        }
        resp.setContentType("text/html; charset=UTF-8");
        // The link is rebuilt after the change, so it shows the new state and its text is the next
        // `action` value.
        resp.getWriter().write(forumUtilities_m.getWatchLink(page,user));
        resp.setStatus(HttpServletResponse.SC_OK);
    }

	/**
	 * With no logged-in user, nothing changes, but the watch link is still written.
	 */
	private void removeWatch(Page page, ConfluenceUser user, Boolean forum)
	{
		if (user != null)
		{
			notificationManager_m.removeContentNotification(user, page);
			//If forum, remove the watches on all its topic pages:
			if(forum)
			{
				// Only direct children are visited; deeper descendants and children that are not
				// topics are left unchanged.
				Collection<Page> childPages = page.getChildren();
				for(Page child:childPages)
				{
					if (ForumConstants.isPageTopic(child))
						notificationManager_m.removeContentNotification(user, child);
				}
			}
		}
	}

	/**
	 * Mirrors `removeWatch`, adding watches to the page and, for a forum, to each direct topic
	 * child.
	 */
	private void addWatch(Page page, ConfluenceUser user,Boolean forum)
	{
		if (user != null)
		{
			notificationManager_m.addContentNotification(user, page);
			//If forum, add watches on all its topic pages:
			if(forum)
			{
				Collection<Page> childPages = page.getChildren();
				for(Page child:childPages)
				{
					if (ForumConstants.isPageTopic(child))
						notificationManager_m.addContentNotification(user, child);
				}
			}
		}
	}
}
