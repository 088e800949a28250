/*
 * Web condition that hides a configured web section when another plugin that was loaded earlier
 * offers a section with the same key at the same location. init takes the section key, location
 * and plugin key from the module parameters and must run before shouldDisplay, which repeats the
 * comparison on every check. When several plugins ship the same section with this condition, the
 * earliest-loaded one shows it and the later ones hide theirs.
 */
package net.syrolix.common;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.api.DynamicWebInterfaceManager;

import java.util.Date;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebConfigSection extends BaseConfluenceCondition {
    private final DynamicWebInterfaceManager webInterfaceManager;
    private final PluginAccessor pluginAccessor;

    private String sectionKey;
    private String sectionLocation;
    private String pluginKey;
    protected final Logger logger = LoggerFactory.getLogger(getClass().getName());

    @Inject
    public WebConfigSection(@ComponentImport DynamicWebInterfaceManager webInterfaceManager, @ComponentImport PluginAccessor pluginAccessor) {
        this.webInterfaceManager = webInterfaceManager;
        this.pluginAccessor = pluginAccessor;
    }
    public void init(Map<String, String> params) {
        sectionKey = params.get("section.key");
        sectionLocation = params.get("section.location");
        pluginKey = params.get("plugin.key");
    }

    public boolean shouldDisplay(WebInterfaceContext context) {
        return addWebSection();
    }

    private boolean addWebSection() {
        boolean result = true;
        try {
            // Stays null when the plugin is not enabled or does not have the section module.
            Date thisPluginLoadDate = null;
            Plugin thisPlugin = pluginAccessor.getEnabledPlugin(pluginKey);

            // Get our load date
            if (thisPlugin!=null && thisPlugin.getModuleDescriptor(sectionKey)!=null)
                thisPluginLoadDate = thisPlugin.getDateLoaded();

            for (ModuleDescriptor descriptor : webInterfaceManager.getSections(sectionLocation)) {
                // Sections from this plugin are skipped by comparing plugin keys, ignoring case.
                if (descriptor.getPluginKey().equalsIgnoreCase(pluginKey)) continue; // Skip our own

                if (descriptor.getKey().equalsIgnoreCase(sectionKey)) {
                    Date otherPluginLoadDate = descriptor.getPlugin().getDateLoaded();
                    // Hides only when the other plugin loaded strictly earlier, so equal load
                    // dates keep the section visible; a null thisPluginLoadDate makes before
                    // throw, and the catch leaves the result true.
                    if (otherPluginLoadDate.before(thisPluginLoadDate)) {
                        result = false;
                        break;
                    }
                }
            }
        } catch (Exception ignored) { }
        // Any exception leaves result true, so the section is shown.
        return result;
    }

}
