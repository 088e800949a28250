// The stand-in host as the tests reach it: started on a free port with a new home folder, and
// called over HTTP as a seed user (whose password is their name in the seed file).
package standin;

import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HostClient {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    public final Launcher host;

    public HostClient(PluginLicenseManager licenseManager) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("standin.port", String.valueOf(socket.getLocalPort()));
        }
        System.setProperty("standin.home", new File("target/test-home-" + System.nanoTime()).getAbsolutePath());
        host = Launcher.start(licenseManager);
    }

    public HttpResponse<String> get(String user, String path) throws Exception {
        return CLIENT.send(request(user, path).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Posts the form of name and value pairs. */
    public HttpResponse<String> post(String user, String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        return CLIENT.send(request(user, path).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpRequest.Builder request(String user, String path) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path));
        if (user != null) {
            builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return builder;
    }

    /** Creates content through the host's create form as the user and answers its id. */
    public long create(String user, String... form) throws Exception {
        String location = post(user, "/pages/createpage.action", form).headers().firstValue("Location").orElseThrow();
        return Long.parseLong(location.substring(location.indexOf("pageId=") + 7));
    }

    public <T> T bean(Class<T> type) {
        return host.context.getBean(type);
    }

    public void stop() throws Exception {
        host.stop();
    }
}
