// Stand-in for the host's sign-in: HTTP Basic against the seed users. The request's user is set in
// AuthenticatedUserThreadLocal, where SAL's UserManager reads it too; /login.action asks for it, and
// so does /rest/ (the host's REST resources answer only signed-in users).
package standin;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SignIn implements Filter {
    private final Users users_m;

    public SignIn(Users users) {
        users_m = users;
    }

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        Users.StandinUser user = null;
        String header = request.getHeader("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            user = users_m.authenticate(pair[0], pair.length > 1 ? pair[1] : "");
            if (user == null) {
                challenge(response);
                return;
            }
        }
        if (user == null && ("/login.action".equals(request.getRequestURI()) || request.getRequestURI().startsWith("/rest/"))) {
            challenge(response);
            return;
        }
        // Only HTTP Basic is read, with no session or login form, so a user counts as signed in
        // only on requests that carry the header, unlike Confluence.
        AuthenticatedUserThreadLocal.set(user);
        try {
            chain.doFilter(request, response);
        } finally {
            AuthenticatedUserThreadLocal.reset();
        }
    }

    private static void challenge(HttpServletResponse response) throws IOException {
        response.setHeader("WWW-Authenticate", "Basic realm=\"stand-in host\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    @Override
    public void destroy() {
    }
}
