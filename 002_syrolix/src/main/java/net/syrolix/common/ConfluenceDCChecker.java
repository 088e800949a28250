/*
 * Reports whether Confluence runs under a Data Center licence and whether the current cluster node
 * is the one that should act alone. isDataCenter also answers true when the JVM was started in
 * development mode, and the constructor logs that result once. hasCurrentNodeLowestId lets code
 * running on every node agree on a single node without extra coordination.
 */
package net.syrolix.common;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.lang.management.ManagementFactory;
import java.util.Comparator;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class ConfluenceDCChecker {
  private final ClusterManager clusterManager_m;
  private final LicenseService baseLicenseDetails_m;
  private final Logger logger_m = LoggerFactory.getLogger(this.getClass().getName());

  @Inject
  public ConfluenceDCChecker(@ComponentImport ClusterManager clusterManager, @ComponentImport LicenseService baseLicenseDetails) {
    this.clusterManager_m = clusterManager;
    this.baseLicenseDetails_m = baseLicenseDetails;
    logger_m.info("DataCenter version: " + this.isDataCenter());
  }

  public boolean isDataCenter() {
    // Searches the JVM start arguments joined into one string, so only the exact text
    // -Datlassian.dev.mode=true matches.
    boolean inDebug = ManagementFactory.getRuntimeMXBean().getInputArguments().toString().contains("-Datlassian.dev.mode=true");
    return baseLicenseDetails_m.isLicensedForDataCenter() || inDebug;
  }

  public boolean hasCurrentNodeLowestId() {
    if (!this.clusterManager_m.isClustered()) {
      return true;
    }
    // Picks the node whose anonymized identifier sorts first in natural order and compares it with
    // this node's identifier; an empty node list falls through to true.
    return this.clusterManager_m.getAllNodesInformation().stream().sorted(Comparator.comparing(ClusterNodeInformation::getAnonymizedNodeIdentifier)).findFirst().map(ClusterNodeInformation::getAnonymizedNodeIdentifier).map(this.clusterManager_m.getThisNodeInformation().getAnonymizedNodeIdentifier()::equals).orElse(true);
  }
}
