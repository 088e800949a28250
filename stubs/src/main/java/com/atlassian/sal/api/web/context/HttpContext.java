// Stand-in for the host API type com.atlassian.sal.api.web.context.HttpContext: only the members that the plug-ins call.
package com.atlassian.sal.api.web.context;

public interface HttpContext {
}
