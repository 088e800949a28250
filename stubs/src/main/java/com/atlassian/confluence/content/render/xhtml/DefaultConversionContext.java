// Stand-in for the host API type com.atlassian.confluence.content.render.xhtml.DefaultConversionContext: only the members that the plug-ins call.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import java.util.HashMap;
import java.util.Map;

public class DefaultConversionContext implements ConversionContext {
    private final RenderContext renderContext_m;
    private final Map<String, Object> properties_m = new HashMap<>();

    public DefaultConversionContext(RenderContext renderContext) {
        renderContext_m = renderContext;
    }

    @Override
    public ContentEntityObject getEntity() {
        return renderContext_m instanceof PageContext ? ((PageContext) renderContext_m).getEntity() : null;
    }

    @Override
    public String getSpaceKey() {
        return renderContext_m instanceof PageContext ? ((PageContext) renderContext_m).getSpaceKey() : null;
    }

    @Override
    public Object getProperty(String name) {
        return properties_m.get(name);
    }

    @Override
    public Object getProperty(String name, Object defaultValue) {
        return properties_m.getOrDefault(name, defaultValue);
    }

    @Override
    public void setProperty(String name, Object value) {
        properties_m.put(name, value);
    }

    @Override
    public boolean hasProperty(String name) {
        return properties_m.containsKey(name);
    }
}
