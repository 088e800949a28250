/*
 * Opens the forum admin page. An admin user gets admin.vm rendered with the avatar flag, the table
 * size and the upgrade status from the stored settings. Anyone else is redirected to the login
 * page with a return address back to this request.
 */
package net.syrolix.easyforums.servlets;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.easyforums.ForumConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to handle opening the Administration page
 * 
 */
public class LaunchAdminPageServlet extends HttpServlet {
	private final UserManager userManager_m;
	private final LoginUriProvider loginUriProvider_m;
	private final TemplateRenderer templateRenderer_m;
	private final AppConfigSettings appConfigSettings_m;
	private final Logger logger_m = LoggerFactory.getLogger(this.getClass().getName());

	@Inject
	public LaunchAdminPageServlet(
			@ComponentImport UserManager userManager, 
			@ComponentImport LoginUriProvider loginUriProvider,
			@ComponentImport TemplateRenderer renderer,
            AppConfigSettings appConfigSettings)
	{
		this.userManager_m = userManager;
        this.loginUriProvider_m = loginUriProvider;
        this.templateRenderer_m = renderer;
        this.appConfigSettings_m = appConfigSettings;
	}

	@AdminOnly
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
	throws IOException, ServletException {
		UserProfile user = userManager_m.getRemoteUser(request);
		if (user == null || !userManager_m.isAdmin(user.getUserKey()))
		{
			// Non-admins are redirected rather than refused, so an admin who is logged out lands
			// back here after logging in.
			redirectToLogin(request, response);
			return;
		}

		response.setContentType("text/html;charset=utf-8");

		Map<String, Object> context = MacroUtils.defaultVelocityContext();
		// The avatar flag becomes the string "checked" or an empty string, so the template can put
		// it straight into the checkbox markup.
		context.put("showAvatars", appConfigSettings_m.getBoolean(ForumConstants.showAvatar_m) ? "checked" : "");
		context.put("maxTableItems", appConfigSettings_m.getLong(ForumConstants.maxTableItems_m));
		// This is the value the manual upgrade endpoint writes, so the page can show whether an
		// upgrade is running, complete or failed.
		context.put("upgradeStatus", appConfigSettings_m.getString(ForumConstants.upgradeStatus_m));

		templateRenderer_m.render("templates/easy-forums/admin.vm", context, response.getWriter());
	}

	private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp)
			throws IOException
	{
		resp.sendRedirect(loginUriProvider_m.getLoginUri(getUri(req)).toASCIIString());
	}

	private URI getUri(HttpServletRequest req)
	{
		// getRequestURL gives the URL without the query string, so the query is appended to bring
		// the user back to the exact same request.
		StringBuffer builder = req.getRequestURL();
		if (req.getQueryString() != null)
		{
			builder.append("?");
			builder.append(req.getQueryString());
		}
		// URI.create throws IllegalArgumentException if the built string is not a valid URI.
		return URI.create(builder.toString());
	}
}
