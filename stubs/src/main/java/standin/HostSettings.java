// Stand-in for the host's settings and small services: SettingsManager, GlobalSettingsManager,
// FormatSettingsManager, BootstrapManager (home folder from a setting), AccessModeService
// (read-write unless the setting standin.readOnly is true), ClusterManager (one node), LicenseService (not Data Center), TransactionTemplate,
// HttpContext, PageBuilderService and DynamicWebInterfaceManager (no web sections).
package standin;

import com.atlassian.config.ApplicationConfiguration;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.web.api.DynamicWebInterfaceManager;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.web.context.HttpContext;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class HostSettings implements SettingsManager, GlobalSettingsManager, FormatSettingsManager, BootstrapManager, ApplicationConfiguration,
        AccessModeService, ClusterManager, LicenseService, TransactionTemplate, HttpContext, PageBuilderService, DynamicWebInterfaceManager {
    private final File home_m;
    private final Settings settings_m;

    public HostSettings(File home, String baseUrl) {
        home_m = home;
        settings_m = new Settings(baseUrl);
    }

    @Override
    public Settings getGlobalSettings() {
        return settings_m;
    }

    @Override
    public String getDateFormat() {
        // A fixed pattern, whatever is configured; the host's format settings return the date
        // format the administrator has set.
        return "MMM dd, yyyy";
    }

    @Override
    public String getTimeFormat() {
        return "h:mm a";
    }

    @Override
    public String getDateTimeFormat() {
        return "MMM dd, yyyy HH:mm";
    }

    @Override
    public String getLocalHome() {
        return home_m.getAbsolutePath();
    }

    @Override
    public String getApplicationHome() {
        return home_m.getAbsolutePath();
    }

    @Override
    public ApplicationConfiguration getApplicationConfig() {
        return this;
    }

    @Override
    public String getWebAppContextPath() {
        return "";
    }

    @Override
    public boolean isReadOnlyAccessModeEnabled() {
        return Boolean.getBoolean("standin.readOnly");
    }

    @Override
    public boolean isClustered() {
        return false;
    }

    @Override
    public Collection<ClusterNodeInformation> getAllNodesInformation() {
        return Collections.emptyList();
    }

    @Override
    public ClusterNodeInformation getThisNodeInformation() {
        return () -> "node-1";
    }

    @Override
    public boolean isLicensedForDataCenter() {
        return false;
    }

    @Override
    public <T> T execute(TransactionCallback<T> action) {
        // Calls the callback directly with no transaction around it, unlike SAL's
        // TransactionTemplate, which runs it inside one.
        return action.doInTransaction();
    }

    @Override
    public WebResourceAssembler assembler() {
        return () -> new RequiredResources() {
            @Override
            public RequiredResources requireWebResource(String moduleCompleteKey) {
                // The module key is ignored and nothing is added to any page, unlike a real
                // assembler, which includes that web resource's files in the page it builds.
                return this;
            }
        };
    }

    @Override
    public List<ModuleDescriptor<?>> getSections(String location) {
        return Collections.emptyList();
    }
}
