/*
 * Serves the HTML admin page. doGet admits only a request whose remote user is a system
 * administrator; any other request is redirected to the login URI, which is built from the current
 * request. An admitted request gets templates/admin.vm rendered with a Velocity context. That
 * context holds the page id and an upgradePossible flag, derived from the stored upgrade-status
 * setting that the REST delete endpoint sets to the not-possible status.
 */
package net.syrolix.pageviewtracker;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminPageLauncher extends HttpServlet {

	private final Logger logger = LoggerFactory.getLogger(AdminPageLauncher.class);

	private final UserManager userManager;
	private final LoginUriProvider loginUriProvider;
	private final TemplateRenderer templateRenderer;
	private final AppConfigSettings appConfigSettings;

	@Inject
	public AdminPageLauncher(@ComponentImport final UserManager userManager,
			@ComponentImport final LoginUriProvider loginUriProvider,
			@ComponentImport final TemplateRenderer templateRenderer,
			final AppConfigSettings appConfigSettings) {
		this.userManager = userManager;
		this.loginUriProvider = loginUriProvider;
		this.templateRenderer = templateRenderer;
		this.appConfigSettings = appConfigSettings;
	}

	/**
	 * Render html page for admin form page
	 *
	 * @see
	 * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		UserProfile user = userManager.getRemoteUser(request);

		// An anonymous request and a logged-in non-system-admin are treated alike. Both are sent
		// to login, and returning right after the redirect keeps the page from also being
		// rendered.
		if (user == null || !userManager.isSystemAdmin(user.getUserKey())) {
			redirectToLogin(request, response);
			return;
		}

		Map<String, Object> context = MacroUtils.defaultVelocityContext();
		context.put("id", "page-view-tracker-admin-history");
		String upgradeStatus = (String) appConfigSettings.getSetting(PageViewConstants.ver5UpgradeStatusKey);

		// upgradePossible is true for any stored status other than UPGRADE_STATUS_NOTPOSSIBLE.
		context.put("upgradePossible", !upgradeStatus.equals(PageViewConstants.UPGRADE_STATUS_NOTPOSSIBLE));

		response.setContentType("text/html;charset=utf-8");
		templateRenderer.render("templates/admin.vm", context, response.getWriter());
	}

	private void redirectToLogin(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
	}

	/**
	 * getRequestURL omits the query string, so it is re-added here. A request for /admin with
	 * query x=1 yields /admin?x=1, which is passed to getLoginUri as the return URI.
	 */
	private URI getUri(HttpServletRequest request) {
		StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null) {
			builder.append("?");
			builder.append(request.getQueryString());
		}
		return URI.create(builder.toString());
	}
}
