// Stand-in for the host API type com.atlassian.plugin.web.Condition: only the members that the plug-ins call.
package com.atlassian.plugin.web;

import java.util.Map;

public interface Condition {
    void init(Map<String, String> params);
    boolean shouldDisplay(Map<String, Object> context);
}
