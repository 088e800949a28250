/*
 * Backs the admin form. GET returns either the current settings plus the names of global page
 * templates as JSON, or the status-value table rendered as HTML. POST either stores the whole
 * settings form or adds, renames or deletes one status value. The parameter "grab" picks the GET
 * branch and "store" picks the POST branch, with "configuration" selecting the settings path in
 * both. Each status change that succeeds replies with the table re-rendered from StatusType, so
 * the page can swap in the fresh HTML. Both handlers check for an admin user in code, and POST
 * first refuses with 503 when Confluence is read-only.
 */
package net.syrolix.easyforums.servlets;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.easyforums.ForumConstants;
import net.syrolix.easyforums.ForumUtilities;
import net.syrolix.easyforums.StatusType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to retrieve and update the Administration settings
 *
 */
public class ConfigurationServlet extends HttpServlet {
	private final UserManager userManager_m;
	private final PageTemplateManager pageTemplateManager_m;
	private final AppConfigSettings appConfigSetting_m;
	/**
	 * Holds the status values; its typeValues_m map is what the table template renders.
	 */
	private final StatusType statusType_m;
	private final ConfluenceUtilities confluenceUtilities_m;
	private final ForumUtilities forumUtilities_m;
	private final VelocityHelperService velocityHelperService_m;
	private static final Logger logger_m = LoggerFactory.getLogger(ConfigurationServlet.class);
	
	@Inject
	public ConfigurationServlet(
			@ComponentImport UserManager userManager,
			@ComponentImport PageTemplateManager pageTemplateManager,
			@ComponentImport VelocityHelperService velocityHelperService,
			ConfluenceUtilities confluenceUtilities,
			ForumUtilities forumUtilities,
			AppConfigSettings appConfigSetting,
			StatusType statusType) {
		this.userManager_m = userManager;
		this.pageTemplateManager_m = pageTemplateManager;
		this.appConfigSetting_m = appConfigSetting;
		this.statusType_m = statusType;
		this.velocityHelperService_m = velocityHelperService;
		this.confluenceUtilities_m = confluenceUtilities;
		this.forumUtilities_m = forumUtilities;
	}
	
	/**
	 * Get request to sniff the incoming data, respond with either configuration data or a html table with all of the current status values
	 * 
	 */
	@AdminOnly
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		UserProfile user = userManager_m.getRemoteUser(request);
		// A missing or non-admin user gets 401 with an empty body; this is checked in code besides
		// @AdminOnly.
		if (user == null || !userManager_m.isAdmin(user.getUserKey()))
		{
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		
		String requestData = request.getParameter("grab");
		logger_m.info("request type: " + requestData);
		// Only the exact value "configuration" returns JSON; any other value of grab renders the
		// status table.
		if(requestData.equals("configuration")) {
			String json = createJsonData();
			response.setContentType("application/json; charset=UTF-8");
			response.getWriter().write(json);
			response.setStatus(HttpServletResponse.SC_OK);
		} else {
			response.setContentType("text/html; charset=UTF-8");
			response.getWriter().write(createUserFieldTable());
			response.setStatus(HttpServletResponse.SC_OK);
		}
	}
	
	/**
	 * Post request to handle either updates to the configuration data or the custom user fields
	 * 
	 */
	@AdminOnly
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Read-only mode is checked before the user, so no write is attempted and even an admin
		// gets 503.
		if(confluenceUtilities_m.isConfluenceReadOnly()) {
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return;
		}

		UserProfile user = userManager_m.getRemoteUser(request);
		if (user == null || !userManager_m.isAdmin(user.getUserKey()))
		{
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		
		String updateData = request.getParameter("store");
		if(updateData.equals("configuration")) {
			// Update all of the configuration values; the numbers are read first, so one that is
			// no number fails the request before any value is stored
			Long maxTableItems = Long.parseLong(request.getParameter("maxTableItems"));
			Long maxForumModerators = Long.parseLong(request.getParameter("maxForumModerators"));
			// Boolean.parseBoolean yields true only for "true" in any case, so an absent checkbox
			// parameter is stored as false.
			appConfigSetting_m.setBoolean(ForumConstants.showAvatar_m, Boolean.parseBoolean(request.getParameter("showAvatar")));
			appConfigSetting_m.setBoolean(ForumConstants.renderTablesOnly_m, Boolean.parseBoolean(request.getParameter("renderTablesOnly")));
			// String settings are passed on exactly as sent, without checks.
			appConfigSetting_m.setString(ForumConstants.forumTemplate_m, request.getParameter("forumTemplate"));
			appConfigSetting_m.setLong(ForumConstants.maxTableItems_m, maxTableItems);
			appConfigSetting_m.setString(ForumConstants.defaultSortColumn_m, request.getParameter("defaultSortColumn"));
			appConfigSetting_m.setBoolean(ForumConstants.showLabels_m, Boolean.parseBoolean(request.getParameter("showLabels")));
			appConfigSetting_m.setBoolean(ForumConstants.showSidebar_m, Boolean.parseBoolean(request.getParameter("showSidebar")));
			appConfigSetting_m.setLong(ForumConstants.maxForumModerators_m, maxForumModerators);
			// The two column flags are set through ForumUtilities instead of AppConfigSettings.
			// createJsonData reads them back under keys built from "EF-Summary-" or "EF-Forum-"
			// plus the column name.
			forumUtilities_m.updateSummaryMap(ForumConstants.SummaryColumns.TOP_CONTRIBUTORS, Boolean.parseBoolean(request.getParameter("showTopContributors")));
			forumUtilities_m.updateForumMap(ForumConstants.ForumColumns.NUM_VIEWS, Boolean.parseBoolean(request.getParameter("showPageViews")));
			
			response.setStatus(HttpServletResponse.SC_OK);
		} else {
			// Handle the custom users fields the exist in the table
			String action = request.getParameter("action");
			// "add" and "modify" are matched exactly; any other action value is handled as a
			// delete.
			if(action.equals("add")) {
				// Add a new value
				String value = request.getParameter("value");
				Integer statusId = statusType_m.addValue(value);
				
				// Render the table as HTML to send back to the user
				if(statusId > 0) {
					response.setContentType("text/html; charset=UTF-8");
					response.getWriter().write(createUserFieldTable());
					response.setStatus(HttpServletResponse.SC_OK);
				} else {
					response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
				}
			} else if(action.equals("modify")) {
				// Update an old value with a new one
				String oldValue = request.getParameter("oldValue");
				String newValue = request.getParameter("newValue");
				
				// renameValue and deleteValue report success as a boolean; a false result yields
				// 406 and the table is not sent.
				if(statusType_m.renameValue(oldValue, newValue)) {
					response.setContentType("text/html; charset=UTF-8");
					response.getWriter().write(createUserFieldTable());
					response.setStatus(HttpServletResponse.SC_OK);
				} else {
					response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
				}
			} else {
				// Delete a value
				String value = request.getParameter("value");
				if(statusType_m.deleteValue(value)) {
					response.setContentType("text/html; charset=UTF-8");
					response.getWriter().write(createUserFieldTable());
					response.setStatus(HttpServletResponse.SC_OK);							
				} else {
					response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
				}
			}
		}
	}
	
	/**
	 * Creates a JSON object containing all of the forums configuration options for the Administration form
	 * 
	 * @return
	 */
	private String createJsonData() {
		// The keys here match the request parameter names that doPost reads, so the form can post
		// back what it loaded.
		JSONObject json = new JSONObject();
		
		json.put("showAvatar", appConfigSetting_m.getBoolean(ForumConstants.showAvatar_m));
		json.put("renderTablesOnly", appConfigSetting_m.getBoolean(ForumConstants.renderTablesOnly_m));
		json.put("forumTemplate", appConfigSetting_m.getString(ForumConstants.forumTemplate_m));
		// Long settings go into the JSON as numbers and boolean settings as true/false.
		json.put("maxTableItems", appConfigSetting_m.getLong(ForumConstants.maxTableItems_m));
		json.put("defaultSortColumn", appConfigSetting_m.getString(ForumConstants.defaultSortColumn_m));
		json.put("showLabels", appConfigSetting_m.getBoolean(ForumConstants.showLabels_m));
		json.put("showSidebar", appConfigSetting_m.getBoolean(ForumConstants.showSidebar_m));
		json.put("maxForumModerators", appConfigSetting_m.getLong(ForumConstants.maxForumModerators_m));
		json.put("showTopContributors", appConfigSetting_m.getBoolean("EF-Summary-"+ForumConstants.SummaryColumns.TOP_CONTRIBUTORS.name()));
		json.put("showPageViews", appConfigSetting_m.getBoolean("EF-Forum-"+ForumConstants.ForumColumns.NUM_VIEWS.name()));
		
		JSONArray templateList = new JSONArray();
		// Only global page templates are listed, by name, in the order the manager returns them.
		List<PageTemplate> pageTemplates = pageTemplateManager_m.getGlobalPageTemplates();
		for(PageTemplate page : pageTemplates) {
			templateList.put(page.getName());
		}
		json.put("templates", templateList);

		return json.toString();
	}
	
	/**
	 * Use a VM to render the table to HTML and then return the String
	 * 
	 * @return
	 */
	private String createUserFieldTable() {
		// Starts from Confluence's default Velocity context and adds the status map under the key
		// "map" for the template.
		Map<String, Object> context = MacroUtils.defaultVelocityContext();
		context.put("map", statusType_m.typeValues_m);
		// The rendered HTML is returned as a string, so callers write it straight into the
		// response.
		return velocityHelperService_m.getRenderedTemplate("templates/easy-forums/status-table.vm", context);
	}

}
