// Stand-in for the host API type com.atlassian.confluence.core.SaveContext: only the members that the plug-ins call.
package com.atlassian.confluence.core;

public interface SaveContext {
}
