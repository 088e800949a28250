// Stand-in for the host API type com.atlassian.confluence.cluster.ClusterNodeInformation: only the members that the plug-ins call.
package com.atlassian.confluence.cluster;

public interface ClusterNodeInformation {
    String getAnonymizedNodeIdentifier();
}
