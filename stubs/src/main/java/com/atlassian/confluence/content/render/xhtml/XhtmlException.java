// Stand-in for the host API type com.atlassian.confluence.content.render.xhtml.XhtmlException: only the members that the plug-ins call.
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception {
    public XhtmlException(String message) {
        super(message);
    }
}
