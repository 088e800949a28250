// Stand-in for the host API type com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.BlogPostResourceIdentifier: only the members that the plug-ins call.
package com.atlassian.confluence.content.render.xhtml.model.resource.identifiers;

import java.util.Calendar;

public class BlogPostResourceIdentifier implements ResourceIdentifier {
    private final String spaceKey_m;
    private final String title_m;
    private final Calendar postingDay_m;

    public BlogPostResourceIdentifier(String spaceKey, String title, Calendar postingDay) {
        spaceKey_m = spaceKey;
        title_m = title;
        postingDay_m = postingDay;
    }

    public String getSpaceKey() {
        return spaceKey_m;
    }

    public String getTitle() {
        return title_m;
    }

    public Calendar getPostingDay() {
        return postingDay_m;
    }
}
