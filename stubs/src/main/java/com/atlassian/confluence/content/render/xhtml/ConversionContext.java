// Stand-in for the host API type com.atlassian.confluence.content.render.xhtml.ConversionContext: only the members that the plug-ins call.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;

public interface ConversionContext {
    ContentEntityObject getEntity();
    String getSpaceKey();
    Object getProperty(String name);
    Object getProperty(String name, Object defaultValue);
    void setProperty(String name, Object value);
    boolean hasProperty(String name);
}
