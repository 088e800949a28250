// Stand-in for the host API type com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext: only the members that the plug-ins call.
package com.atlassian.confluence.plugin.descriptor.web;

public interface WebInterfaceContext {
}
