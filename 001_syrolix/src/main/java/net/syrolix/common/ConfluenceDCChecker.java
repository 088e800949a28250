/*
 * Answers two questions about the running Confluence: whether its license covers Data Center, and
 * whether this node has the lowest identifier in the cluster. Each node works out the second
 * answer the same way from the cluster's node list. The Data Center answer is also logged once at
 * construction.
 */
package net.syrolix.common;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Comparator;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class ConfluenceDCChecker {

   private final ClusterManager   clusterManager_m;
   private final LicenseService   baseLicenseDetails_m;
   private final Logger           logger_m = LoggerFactory.getLogger(ConfluenceDCChecker.class);

   @Inject
   public ConfluenceDCChecker(@ComponentImport ClusterManager clusterManager,
                              @ComponentImport LicenseService baseLicenseDetails) {
      clusterManager_m = clusterManager;
      baseLicenseDetails_m = baseLicenseDetails;
      logger_m.info("DataCenter version: " + isDataCenter());
   }

   public boolean isDataCenter() {
      return baseLicenseDetails_m.isLicensedForDataCenter();
   }

   /**
    * True on a standalone instance. In a cluster, the nodes are sorted by their anonymized
    * identifier and the first is compared with this node's identifier; an empty node list also
    * gives true.
    */
   public boolean hasCurrentNodeLowestId() {
      if (!clusterManager_m.isClustered()) {
         return true; // non clustered environment essentially just has a single 'lowest node' -- this one
      }
      else {
         return clusterManager_m.getAllNodesInformation()
                                .stream()
                                .sorted(Comparator.comparing(ClusterNodeInformation::getAnonymizedNodeIdentifier))
                                .findFirst()
                                .map(ClusterNodeInformation::getAnonymizedNodeIdentifier)
                                .map(clusterManager_m.getThisNodeInformation()
                                                     .getAnonymizedNodeIdentifier()::equals)
                                .orElse(true);
      }
   }

}
