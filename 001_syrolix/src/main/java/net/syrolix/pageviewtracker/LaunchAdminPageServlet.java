/*
 * Renders the admin page template for system administrators and sends anyone else to the login
 * page. doGet checks the remote user. A failed check redirects to login with a return address
 * built by getUri. An admin gets templates/admin.vm rendered into the response as UTF-8 HTML with
 * no context values.
 */
package net.syrolix.pageviewtracker;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.net.URI;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@Scanned
public class LaunchAdminPageServlet extends HttpServlet {
	private static final Logger logger_m = Logger.getLogger(LaunchAdminPageServlet.class);
	private final UserManager userManager_m;
    private final LoginUriProvider loginUriProvider_m;
    private final TemplateRenderer templateRenderer_m;
    
    @Inject
    public LaunchAdminPageServlet(@ComponentImport UserManager userManager, @ComponentImport LoginUriProvider loginUriProvider, @ComponentImport TemplateRenderer templateRenderer) {
        this.userManager_m = userManager;
        this.loginUriProvider_m = loginUriProvider;
        this.templateRenderer_m = templateRenderer;
    }
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		logger_m.info("goGet");
		
		final UserProfile user = userManager_m.getRemoteUser(request);
		// Anonymous users and logged-in non-admins both take the redirect. The return stops any
		// template output from being written after the redirect.
		if (user == null || !userManager_m.isSystemAdmin(user.getUserKey())) {
			redirectToLogin(request, response);
			return;
		}
		
		response.setContentType("text/html;charset=utf-8");
        templateRenderer_m.render("templates/admin.vm", response.getWriter());
	}
	
	private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // The login URI carries the original address, so after login the user comes back to this
        // same page.
        response.sendRedirect(loginUriProvider_m.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * Rebuilds the full request URL and appends the query string when there is one. For example, a
     * request with query tab=1 keeps ?tab=1 in the return address.
     */
    private URI getUri(HttpServletRequest request)
    {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null)
        {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

}
