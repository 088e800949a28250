// Stand-in for the host API type com.atlassian.confluence.api.service.accessmode.AccessModeService: only the members that the plug-ins call.
package com.atlassian.confluence.api.service.accessmode;

public interface AccessModeService {
    boolean isReadOnlyAccessModeEnabled();
}
