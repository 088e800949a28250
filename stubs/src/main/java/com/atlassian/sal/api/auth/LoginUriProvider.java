// Stand-in for the host API type com.atlassian.sal.api.auth.LoginUriProvider: only the members that the plug-ins call.
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {
    URI getLoginUri(URI returnUri);
}
