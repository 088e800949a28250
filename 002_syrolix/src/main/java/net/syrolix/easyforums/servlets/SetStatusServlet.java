/*
 * Handles forum status requests. A POST either switches the current user's view of hidden content
 * and returns the re-rendered forum or topic table as HTML, or, when `action` is a numeric status
 * id, stores that status on the page and returns the status text. A GET lists every status type as
 * JSON. POSTs are refused with 503 while Confluence is read-only.
 */
package net.syrolix.easyforums.servlets;

import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.easyforums.ForumConstants;
import net.syrolix.easyforums.ForumDataService;
import net.syrolix.easyforums.ForumUtilities;
import net.syrolix.easyforums.StatusType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetStatusServlet extends HttpServlet {
	private final ForumDataService forumDataService_m;
	private final PageManager pageManager_m;
	private final StatusType statusType_m;
	private final ConfluenceUtilities confluenceUtilities_m;
	private final ForumUtilities forumUtilities_m;
	private final VelocityHelperService velocityHelperService_m;
	private final AppConfigSettings appConfigSettings_m;
	/**
	 * The logger is named after the runtime class.
	 */
	private final Logger logger_m = LoggerFactory.getLogger(this.getClass().getName());

	@Inject
	public SetStatusServlet(@ComponentImport VelocityHelperService velocityHelperService,
			@ComponentImport final PageManager pageManager,
			final ConfluenceUtilities confluenceUtilities,
			final ForumUtilities forumUtilities,
			final ForumDataService forumDataService,
			final AppConfigSettings appConfigSettings,
			final StatusType statusType) {
		this.forumDataService_m = forumDataService;
		this.statusType_m = statusType;
		this.pageManager_m=pageManager;
		this.confluenceUtilities_m = confluenceUtilities;
		this.velocityHelperService_m = velocityHelperService;
		this.forumUtilities_m = forumUtilities;
		this.appConfigSettings_m=appConfigSettings;
	}

	@LicensedOnly
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// This check runs before any parameter is read, so no stored state changes in read-only
		// mode.
		if (confluenceUtilities_m.isConfluenceReadOnly()) {
			resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return;
		}

		String pageId=req.getParameter("pageId");
		String value=req.getParameter("value");
		String action=req.getParameter("action");
		String macro=req.getParameter("macro");
		String spaceKey=req.getParameter("spaceKey");
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		// Both rights are computed once and used in two places: the table builders use them to
		// choose rows and links, and the status branch uses them to grant or refuse the change.
		final boolean isUserAdministrator = confluenceUtilities_m.isUserAdministrator(user,spaceKey);
		final boolean isUserModerator = forumUtilities_m.isUserModerator(user,pageId);
		// The configured item limit is passed to the table builders as their row cap.
		Long max = appConfigSettings_m.getLong(ForumConstants.maxTableItems_m);

		// The charset must be set before the writer is obtained to take effect
		resp.setContentType("text/html; charset=UTF-8");
		// Any `action` other than "ToggleHidden" must be an integer status id, or
		// `Integer.parseInt` below throws `NumberFormatException`.
		if(action.equals("ToggleHidden"))
		{
			logger_m.info("pageId: "+pageId+" Action: " + action + " value: " + value);
			Page page = (Page) pageManager_m.getById(Long.parseLong(pageId));
			// Only the exact string "true" shows hidden content; null, "TRUE" or any other value
			// hides it.
			boolean showHiddenContent=(value!=null && value.equals("true"));
			// The choice is stored per page id and user key, and the same flag is also passed
			// straight to the table builder, so this response already reflects it.
			forumDataService_m.allowHiddenAccess(pageId,user.getKey().getStringValue(),showHiddenContent);

			Map<String, Object> context = MacroUtils.defaultVelocityContext();

			// "forum-home" renders the list of forums and any other macro value renders the page's
			// topic list; the heading class lets the template style the two tables differently.
			if(macro.equals("forum-home"))
			{
				context.put("tableHeadings",forumUtilities_m.addForumHomeColumnHeadings());
				context.put("class", "ef-summary-heading");
				context.put("tableData", forumUtilities_m.createListOfForums(page, user, isUserAdministrator, isUserModerator, max, showHiddenContent));
			} else
			{
				context.put("tableHeadings",forumUtilities_m.addForumColumnHeadings());
				context.put("class", "ef-forum-heading");
				context.put("tableData", forumUtilities_m.createListOfTopics(page, user, isUserAdministrator, isUserModerator, max, showHiddenContent));
			}

			// Both cases share one template, which reads `tableHeadings`, `class` and `tableData`
			// from the context.
			String result = velocityHelperService_m.getRenderedTemplate("templates/easy-forums/page-list.vm", context);
			resp.getWriter().write(result);
		} else
		{
			// Moderators of the forum that lists this page may set its status, as its status link shows them
			Page page = (Page) pageManager_m.getById(Long.parseLong(pageId));
			// The parent page is treated as the forum; if the page is not found, an empty id is
			// used for the forum moderator check.
			Page forum = page == null ? null : page.getParent();
			// Access is granted to a space administrator, a moderator of this page or a moderator
			// of its parent; anyone else gets 403 with no body.
			if (!isUserAdministrator && !isUserModerator && !forumUtilities_m.isUserModerator(user, forum == null ? "" : forum.getIdAsString())) {
				resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			// For example, action "2" gives statusId 2, which is stored, and the response body is
			// `statusType_m`'s text for 2.
			int statusId=Integer.parseInt(action);
			logger_m.info("pageId: {} Action: {} statusId: {}",pageId,action,statusId);
			forumDataService_m.setContentStatus(pageId, statusId);
			// `action` is reused here to hold the status display text written as the body.
			action = statusType_m.getValue(statusId);
			resp.getWriter().write(action);
		}
		resp.setStatus(HttpServletResponse.SC_OK);
	}

	@LicensedOnly
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// No read-only check is needed here because the GET only reads status types.
		JSONObject jsonResponse=new JSONObject();
		JSONArray jArr = new JSONArray();
		// Entries come out in the iteration order of the set returned by `getValues`.
		Set<Map.Entry<Integer, String>> statuses = statusType_m.getValues();
		for(Map.Entry<Integer, String> status:statuses)
		{
			JSONObject json = new JSONObject();
			json.put("id",status.getKey());
			json.put("text",status.getValue());
			jArr.put(json);
		}
		// The body has the form {"results":[{"id":1,"text":"..."}]}, with one object per status
		// type.
		jsonResponse.put("results", jArr);

		resp.setContentType("application/json; charset=UTF-8");
		resp.getWriter().write(jsonResponse.toString());
		resp.setStatus(HttpServletResponse.SC_OK);
	}
}
