// Stand-in for the host web layer's checks of the security annotations on the plug-in's servlet
// and REST methods: @LicensedOnly answers 401 unless the plug-in has a licence without error,
// @AdminOnly answers 403 unless the signed-in user is a system administrator.
package standin;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;

import java.io.IOException;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;

public class Guard implements Filter, ResourceFilterFactory {
    private final Users users_m;
    private final PluginLicenseManager licenseManager_m;
    private final Class<?> servlet_m;

    /** Guards the servlet of the given class, or, with null, the REST resources. */
    public Guard(Users users, PluginLicenseManager licenseManager, Class<?> servlet) {
        users_m = users;
        licenseManager_m = licenseManager;
        servlet_m = servlet;
    }

    /** The status that refuses a call of the method, or 0 when it may run. */
    private int refusal(AnnotatedElement method) {
        if (method == null) {
            return 0;
        }
        if (method.isAnnotationPresent(LicensedOnly.class)) {
            PluginLicense license = licenseManager_m.getLicense().isDefined() ? licenseManager_m.getLicense().get() : null;
            if (license == null || license.getError().isDefined()) {
                return HttpServletResponse.SC_UNAUTHORIZED;
            }
        }
        if (method.isAnnotationPresent(AdminOnly.class) && !users_m.isSystemAdministrator(AuthenticatedUserThreadLocal.get())) {
            return HttpServletResponse.SC_FORBIDDEN;
        }
        return 0;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String name = "do" + ((HttpServletRequest) request).getMethod().charAt(0) + ((HttpServletRequest) request).getMethod().substring(1).toLowerCase();
        Method method = null;
        for (Class<?> type = servlet_m; method == null && type != null; type = type.getSuperclass()) {
            for (Method declared : type.getDeclaredMethods()) {
                if (declared.getName().equals(name) && declared.getParameterCount() == 2) {
                    method = declared;
                }
            }
        }
        int status = refusal(method);
        if (status != 0) {
            ((HttpServletResponse) response).sendError(status);
            return;
        }
        chain.doFilter(request, response);
    }

    @Override
    public List<ResourceFilter> create(AbstractMethod method) {
        ContainerRequestFilter check = request -> {
            int status = refusal(method.getMethod());
            if (status != 0) {
                throw new WebApplicationException(status);
            }
            return request;
        };
        return Collections.singletonList(new ResourceFilter() {
            @Override
            public ContainerRequestFilter getRequestFilter() {
                return check;
            }

            @Override
            public com.sun.jersey.spi.container.ContainerResponseFilter getResponseFilter() {
                return null;
            }
        });
    }

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void destroy() {
    }
}
