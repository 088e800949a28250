// Stand-in for the host API type com.atlassian.plugin.web.api.DynamicWebInterfaceManager: only the members that the plug-ins call.
package com.atlassian.plugin.web.api;

import com.atlassian.plugin.ModuleDescriptor;
import java.util.List;

public interface DynamicWebInterfaceManager {
    List<ModuleDescriptor<?>> getSections(String location);
}
