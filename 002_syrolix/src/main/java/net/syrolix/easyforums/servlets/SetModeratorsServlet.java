/*
 * Adds or removes one moderator of a forum page and replies with that page's moderator list
 * re-rendered as HTML. Only a site admin or a current moderator of the page may change it.
 * Read-only mode yields 503, other callers get 403 and an empty user key gets 406.
 */
package net.syrolix.easyforums.servlets;

import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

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

/**
 * Class to handle add/removing a moderator from the table
 * 
 *
 */
public class SetModeratorsServlet extends HttpServlet {
	private final ForumDataService forumDataService_m;
	private final ForumUtilities forumUtilities_m;
	private final ConfluenceUtilities confluenceUtilities_m;
	private final Logger logger_m = LoggerFactory.getLogger(this.getClass().getName());
	
	@Inject
	public SetModeratorsServlet(
			ConfluenceUtilities confluenceUtilities,
			ForumUtilities forumUtilities,
			ForumDataService forumDataService) {
		this.forumDataService_m = forumDataService;
		this.forumUtilities_m = forumUtilities;
		this.confluenceUtilities_m = confluenceUtilities;
	}
	
	@LicensedOnly
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if(confluenceUtilities_m.isConfluenceReadOnly()) {
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return;
		}

		String pageId = request.getParameter("pageId");
		String action = request.getParameter("action");
		String userKey = request.getParameter("userKey");
		
		// The parameters are logged before the permission check, so refused requests are logged
		// too.
		logger_m.info("pageId: {} Action: {} UserKey: {}",pageId,action,userKey);
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		// isUserAdministrator is called with null as its second argument; a user who fails it must
		// be a moderator of the given pageId to continue.
		if(!confluenceUtilities_m.isUserAdministrator(user, null) && !forumUtilities_m.isUserModerator(user, pageId)) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		
		// An empty key changes nothing and returns 406.
		if(!userKey.isEmpty()) {
			if(action.equals("add")) {
				forumDataService_m.addForumModerator(pageId, userKey);
			} else if(action.equals("remove")) {
				forumDataService_m.removeForumModerator(pageId, userKey);				
			}
			
			// Render the table as HTML to send back to the user
			response.setContentType("text/html; charset=UTF-8");
			// The list is rendered after the change, so the reply includes the add or remove just
			// made.
			response.getWriter().write(forumUtilities_m.renderForumModerators(pageId));
			response.setStatus(HttpServletResponse.SC_OK);		
		} else {
			response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
		}
	}
}
