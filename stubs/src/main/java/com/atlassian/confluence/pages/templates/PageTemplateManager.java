// Stand-in for the host API type com.atlassian.confluence.pages.templates.PageTemplateManager: only the members that the plug-ins call.
package com.atlassian.confluence.pages.templates;

import java.util.List;

public interface PageTemplateManager {
    PageTemplate getGlobalPageTemplate(String name);
    List<PageTemplate> getGlobalPageTemplates();
}
