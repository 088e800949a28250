// Stand-in for the host API type com.atlassian.confluence.plugin.services.VelocityHelperService: only the members that the plug-ins call.
package com.atlassian.confluence.plugin.services;

import java.util.Map;

public interface VelocityHelperService {
    String getRenderedTemplate(String templateName, Map<String, Object> context);
}
