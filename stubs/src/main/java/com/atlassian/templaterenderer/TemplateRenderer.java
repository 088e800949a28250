// Stand-in for the host API type com.atlassian.templaterenderer.TemplateRenderer: only the members that the plug-ins call.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {
    void render(String templateName, Writer writer) throws IOException;
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
