// Stand-in for the host API type com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition: only the members that the plug-ins call.
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.plugin.web.Condition;
import java.util.Map;

public abstract class BaseConfluenceCondition implements Condition {
    @Override
    public void init(Map<String, String> params) {
    }

    /** Hands the context that the host puts together to the condition's own test. */
    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        return shouldDisplay((WebInterfaceContext) context.get("webInterfaceContext"));
    }

    protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
