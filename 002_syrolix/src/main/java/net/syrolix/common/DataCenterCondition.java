/*
 * Decides whether a web item is shown. It is shown when ConfluenceDCChecker reports a Data Center
 * licence or development mode, or when this plugin's own descriptor carries a debug parameter. The
 * debug check finds the plugin through the key reported by the licence manager and reads its
 * declared parameters, so the item can be made visible without a Data Center licence.
 */
package net.syrolix.common;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class DataCenterCondition extends BaseConfluenceCondition {
  public final PluginLicenseManager pluginLicenseManager_m;
  public final PluginAccessor pluginAccessor_m;
  private final ConfluenceDCChecker confluenceDCChecker_m;
  private final Logger logger_m = LoggerFactory.getLogger(this.getClass().getName());

  @Inject
  public DataCenterCondition(@ComponentImport PluginLicenseManager pluginLicenseManager, @ComponentImport PluginAccessor pluginAccessor, ConfluenceDCChecker confluenceDCChecker) {
    this.pluginLicenseManager_m = pluginLicenseManager;
    this.pluginAccessor_m = pluginAccessor;
    this.confluenceDCChecker_m = confluenceDCChecker;
  }

  public boolean shouldDisplay(WebInterfaceContext context) {
    // Because of short-circuit evaluation, isDebug runs only when the Data Center check is false.
    return this.confluenceDCChecker_m.isDataCenter() || this.isDebug();
  }

  private boolean isDebug() {
    // Uses the licence manager's plugin key, so this reads the parameters of the plugin that owns
    // this condition.
    Plugin plugin = this.pluginAccessor_m.getPlugin(this.pluginLicenseManager_m.getPluginKey());
    Map<String, String> params = plugin.getPluginInformation().getParameters();
    // Debug is on when the "syrolix-debug" plugin parameter contains the text "debug" anywhere in
    // its value.
    if (params.containsKey("syrolix-debug")) {
      return params.get("syrolix-debug").contains("debug");
    }
    return false;
  }
}
