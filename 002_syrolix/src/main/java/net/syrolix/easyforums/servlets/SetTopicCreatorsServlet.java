/*
 * Sets the group allowed to create topics under a forum page. A POST is refused with 503 in
 * read-only mode and with 403 unless the user passes the administrator check (made with no space
 * key) or moderates the page. The localized label for the default option is stored as an empty
 * string, and any other group name is stored as sent.
 */
package net.syrolix.easyforums.servlets;

import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.easyforums.ForumDataService;
import net.syrolix.easyforums.ForumUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetTopicCreatorsServlet extends HttpServlet {
	private final ForumDataService forumDataService_m;
	private final I18nResolver i18nResolver_m;
	private final ConfluenceUtilities confluenceUtilities_m;
	private final ForumUtilities forumUtilities_m;
	private final Logger logger_m = LoggerFactory.getLogger(this.getClass().getName());


	@Inject
	public SetTopicCreatorsServlet(@ComponentImport I18nResolver i18nResolver,
			final ConfluenceUtilities confluenceUtilities,
			final ForumUtilities forumUtilities,
			final ForumDataService forumDataService) {
		this.forumDataService_m = forumDataService;
		this.forumUtilities_m = forumUtilities;
		this.i18nResolver_m=i18nResolver;
		this.confluenceUtilities_m = confluenceUtilities;
	}


	@LicensedOnly
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (confluenceUtilities_m.isConfluenceReadOnly()) {
			resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return;
		}

		String pageId=req.getParameter("pageId");
		String groupName=req.getParameter("groupName");
		logger_m.info("pageId: "+pageId+" Group: " + groupName);
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		// A null space key is passed, so this check is not tied to the page's space.
		if (!confluenceUtilities_m.isUserAdministrator(user, null) && !forumUtilities_m.isUserModerator(user, pageId)) {
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// The default choice arrives as its display text in the current locale; matching it stores
		// "" rather than the label itself.
		String def=i18nResolver_m.getText("net.syrolix.easy-forums.moderators.forum.default");
		if(groupName.equals(def))
			forumDataService_m.setTopicCreatorsGroup(pageId, "");
		else
			forumDataService_m.setTopicCreatorsGroup(pageId, groupName);

	    // No body is written; the caller gets only the status code.
	    resp.setStatus(HttpServletResponse.SC_OK);
	}
}
