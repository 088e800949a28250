// Stand-in for the host API type com.atlassian.confluence.util.HtmlUtil: only the members that the plug-ins call.
package com.atlassian.confluence.util;

import org.springframework.web.util.HtmlUtils;

public final class HtmlUtil {
    private HtmlUtil() {
    }

    public static String htmlEncode(String text) {
        return text == null ? "" : HtmlUtils.htmlEscape(text);
    }
}
