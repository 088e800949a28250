/*
 * Reads license, plugin and Confluence version details once at construction and sends them, with
 * macro and event counts, as Segment track events tied to a persistent client id. The constructor
 * resolves the license, the plugin metadata and the debug flag, then loads or creates the client
 * id. Each public send method returns at once unless confluenceDCChecker reports that the current
 * node has the lowest id. Otherwise it builds a string property map and enqueues it. Macro counts
 * add a CQL search run as the admin user to a text scan of global page templates.
 */
package net.syrolix.common;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.segment.analytics.Analytics;
import com.segment.analytics.messages.TrackMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;

@Named
public class UsageAnalytics {

    private final PageTemplateManager pageTemplateManager;
    private final ConfluenceDCChecker confluenceDCChecker;
    private final ConfluenceUtilities confluenceUtilities;
    private final CQLSearchService cqlSearchService;
    private final String pluginVersion;
    private final String  pluginName;
    private final String  confluenceVersion;
    private final String  clientId;
    private Analytics analytics = null;
    private final String  licenseType;
    private final Boolean evaluation;
    private final Boolean active;
    /**
     * Holds the license's support entitlement number, or the text "undefined" when there is no
     * license or the license carries none.
     */
    private final String  sen;
    /**
     * True only when the plugin parameter syrolix-debug contains the substring "debug"; when true,
     * a fixed client id replaces the stored one.
     */
    private final Boolean inDebug;

    private final Logger logger = LoggerFactory.getLogger(UsageAnalytics.class);

    @Inject
    public UsageAnalytics(@ComponentImport PluginAccessor pluginAccessor,
                          @ComponentImport PluginLicenseManager pluginLicenseManager,
                          @ComponentImport CQLSearchService cqlSearchService,
                          @ComponentImport BandanaManager bandanaManager,
                          @ComponentImport PageTemplateManager pageTemplateManager,
                          ConfluenceUtilities confluenceUtilities,
                          ConfluenceDCChecker confluenceDCChecker) {

        this.cqlSearchService = cqlSearchService;
        this.confluenceUtilities = confluenceUtilities;
        this.confluenceDCChecker = confluenceDCChecker;
        this.pageTemplateManager = pageTemplateManager;
        this.confluenceVersion = GeneralUtil.getVersionNumber();
        this.analytics = Analytics.builder("YOUR_SEGMENT_WRITE_KEY").build();

        // Without a license the fields fall back to NOT_LICENSED and false, so every license
        // property still has a value to send.
        if (pluginLicenseManager.getLicense().isDefined()) {
            PluginLicense license = pluginLicenseManager.getLicense().get();
            this.licenseType = license.getLicenseType().name();
            this.evaluation = license.isEvaluation();
            this.active = license.isActive();
            if(license.getSupportEntitlementNumber().isDefined()) {
                this.sen = license.getSupportEntitlementNumber().get();
            } else {
                this.sen = "undefined";
            }
        } else {
            this.licenseType = "NOT_LICENSED";
            this.evaluation = false;
            this.active = false;
            this.sen = "undefined";
        }

        String pluginKey = pluginLicenseManager.getPluginKey();
        Plugin plugin = pluginAccessor.getPlugin(pluginKey);

        this.pluginVersion = plugin.getPluginInformation().getVersion();
        this.pluginName = plugin.getName();

        Map<String, String> params = plugin.getPluginInformation().getParameters();
        if(params.containsKey("syrolix-debug")) {
            this.inDebug = params.get("syrolix-debug").contains("debug");
        } else {
            this.inDebug = false;
        }

        // This must run after inDebug is assigned: getSavedClientId reads it, and reading the
        // still unassigned final Boolean would give null and throw on unboxing.
        this.clientId = getSavedClientId(bandanaManager);
    }

    /**
     * Keeps the client id in Bandana under context net.syrolix and key ua-clientId. The first call
     * stores a random UUID, so later calls and restarts reuse the same id. Debug mode returns a
     * fixed id and does not touch storage.
     */
    private String getSavedClientId(BandanaManager bandanaManager) {
        if(this.inDebug) {
            return "net.syrolix.developer";
        }

        ConfluenceBandanaContext context = new ConfluenceBandanaContext("net.syrolix");
        String clientId = (String)bandanaManager.getValue(context, "ua-clientId");
        if(clientId == null) {
            clientId = UUID.randomUUID().toString();
            bandanaManager.setValue(context, "ua-clientId", clientId);
        }
        return clientId;
    }

    /**
     * Sends one plugin_info event; the boolean fields are sent as the strings true or false.
     */
    public void sendPluginInfo() {

        if(!confluenceDCChecker.hasCurrentNodeLowestId()) {
            return;
        }
        
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("confluence_version", confluenceVersion);
        properties.put("plugin_version", pluginVersion);
        properties.put("sen", sen);
        properties.put("license_type", licenseType);
        properties.put("is_evaluation", evaluation.toString());
        properties.put("license_active", active.toString());
        properties.put("is_datacenter", String.valueOf(confluenceDCChecker.isDataCenter()));
        properties.put("plugin_name", pluginName);
        properties.put("client_id", clientId);

        // enqueue only queues the message for the Segment client to upload, so this call does not
        // wait for delivery.
        analytics.enqueue(TrackMessage.builder("plugin_info").userId(clientId).properties(properties));

    }

    /**
     * Splits each template body on the quoted literal ac:name="<macroKey>", so n occurrences give
     * n+1 pieces. The limit -1 keeps trailing empty pieces, so a match at the very end still
     * counts: a body ending in ac:name="x" splits into two pieces, which is one occurrence.
     * Entries that are not PageTemplate instances are skipped.
     */
    private Integer countMacroUsageInTemplates(String macroKey) {
        String find = String.format("ac:name=\"%s\"", macroKey);
        int count = 0;

        for(Object template : pageTemplateManager.getGlobalPageTemplates()) {
            PageTemplate pt = template instanceof PageTemplate ? (PageTemplate) template : null;

            if(pt != null) {
                String content = pt.getContent();
                // number of occurrences of the macro name attribute
                count = count + content.split(Pattern.quote(find), -1).length - 1;
            }
        }

        return count;
    }

    private Integer countMacroUsage(String macroKey) {

        // the search runs as the admin user so that all content is counted
        ConfluenceUser admin = confluenceUtilities.getAdminUser();
        // The finally block resets the thread's user even when the search throws, so the admin
        // identity does not stay on the thread.
        AuthenticatedUserThreadLocal.set(admin);
        Integer count;
        try {
            SearchContext context = SearchContext.builder()
                    .contentStatus(List.of(ContentStatus.CURRENT))
                    .build();

            // Backslashes are doubled before quotes are escaped, because the other order would
            // also double the backslash added for each quote. Example: a"b becomes a\"b inside the
            // CQL string.
            String escapedKey = macroKey == null ? null : macroKey.replace("\\", "\\\\").replace("\"", "\\\"");
            count = cqlSearchService.countContent("siteSearch ~ \"macroName:" + escapedKey + "\"", context);
        } finally {
            AuthenticatedUserThreadLocal.reset();
        }

        return count + countMacroUsageInTemplates(macroKey);
    }

    /**
     * The total is the search count plus template occurrences plus the optional count, and nothing
     * is sent unless it is above zero. Example: 3 matching pages, 1 template occurrence and a
     * count of 2 give 6.
     */
    public void sendMacroUsage(String macroKey, @Nullable Long count) {

        if(!confluenceDCChecker.hasCurrentNodeLowestId()) {
            return;
        }

        Long usageCount;

        usageCount = (long)countMacroUsage(macroKey);
        if(count != null) {
            usageCount += count;
        }

        if(usageCount > 0) {

            Map<String, String> properties = new HashMap<String, String>();
            properties.put("count", String.valueOf(usageCount));
            properties.put("sen", sen);
            properties.put("client_id", clientId);
            properties.put("plugin_name", pluginName);
            // Every character that is not a letter, digit or underscore becomes an underscore, so
            // my-macro.v2 yields the event name my_macro_v2.
            String eventName = macroKey.replaceAll("[^\\d\\w]", "_");

            analytics.enqueue(TrackMessage.builder(eventName).userId(clientId).properties(properties));
        }
    }

    /**
     * Works like sendMacroUsage, but it uses the count as given instead of searching, and a count
     * of zero or less sends nothing.
     */
    public void sendEventMetrics(String eventName, Long count) {

        if(!confluenceDCChecker.hasCurrentNodeLowestId()) {
            return;
        }

        if(count > 0) {

            Map<String, String> properties = new HashMap<String, String>();
            properties.put("count", String.valueOf(count));
            properties.put("sen", sen);
            properties.put("client_id", clientId);
            properties.put("plugin_name", pluginName);
            eventName = eventName.replaceAll("[^\\d\\w]", "_");

            analytics.enqueue(TrackMessage.builder(eventName).userId(clientId).properties(properties));
        }
    }

}
