// Stand-in for the host API type com.atlassian.confluence.pages.templates.PageTemplate: only the members that the plug-ins call.
package com.atlassian.confluence.pages.templates;

public class PageTemplate {
    private final long id_m;
    private final String name_m;
    private final String content_m;

    public PageTemplate(long id, String name, String content) {
        id_m = id;
        name_m = name;
        content_m = content;
    }

    public long getId() {
        return id_m;
    }

    public String getName() {
        return name_m;
    }

    public String getContent() {
        return content_m;
    }
}
