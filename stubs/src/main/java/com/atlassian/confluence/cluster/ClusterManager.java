// Stand-in for the host API type com.atlassian.confluence.cluster.ClusterManager: only the members that the plug-ins call.
package com.atlassian.confluence.cluster;

import java.util.Collection;

public interface ClusterManager {
    boolean isClustered();
    Collection<ClusterNodeInformation> getAllNodesInformation();
    ClusterNodeInformation getThisNodeInformation();
}
