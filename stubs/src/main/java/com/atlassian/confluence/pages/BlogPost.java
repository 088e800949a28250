// Stand-in for the host API type com.atlassian.confluence.pages.BlogPost: only the members that the plug-ins call.
package com.atlassian.confluence.pages;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class BlogPost extends AbstractPage {
    private static final DateTimeFormatter DATE_PATH = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    @Override
    public String getType() {
        return "blogpost";
    }

    /** The posting day as yyyy/MM/dd. */
    public String getDatePath() {
        return DATE_PATH.format(getCreationDate().toInstant().atZone(ZoneId.systemDefault()));
    }
}
