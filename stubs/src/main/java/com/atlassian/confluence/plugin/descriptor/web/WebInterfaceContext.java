// Stand-in for the host API type com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext: only the members that the plug-ins call.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

public interface WebInterfaceContext {
    ConfluenceUser getCurrentUser();
    Space getSpace();
    AbstractPage getPage();
}
