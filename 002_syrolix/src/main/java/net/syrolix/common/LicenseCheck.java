/*
 * Decides whether this Confluence app may run, and exposes its metadata. The constructor reads the
 * app key and name from a bundled pom.properties resource and publishes itself through a static
 * instance for callers that are not injected. isLicenseOK looks the app up by that key through the
 * PluginAccessor and treats it as free unless its descriptor parameters enable licensing. For a
 * paid app it checks the license from the PluginLicenseManager, and limits evaluation licenses by
 * a first-seen day kept in PluginSettings. A pass is cached in lastValidCheckTime for the rest of
 * the calendar day, and error logging is throttled through lastLogTime.
 */
package net.syrolix.common;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.InputStream;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class LicenseCheck {
    public final PluginLicenseManager pluginLicenseManager_m;
    public final PluginAccessor pluginAccessor_m;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    private Long jarFileTime = 0L;
    /**
     * Null until the first license error, so the first error is always logged.
     */
    private LocalDate lastLogTime = null;
    /**
     * Only passing checks set this, so a failing license is checked again on every call.
     */
    private LocalDate lastValidCheckTime = null;
    /**
     * Both stay empty when pom.properties cannot be read, and become null if the resource lacks
     * the property.
     */
    private String pluginKey = "";
    private String pluginName = "";
    private static LicenseCheck instance;

    @Inject
    public LicenseCheck(@ComponentImport PluginLicenseManager pluginLicenseManager, @ComponentImport PluginAccessor pluginAccessor, @ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        this.pluginLicenseManager_m = pluginLicenseManager;
        this.pluginAccessor_m = pluginAccessor;
        this.pluginSettingsFactory = pluginSettingsFactory;
        // A missing resource makes getResourceAsStream return null, so load throws; the exception
        // is swallowed and construction still succeeds with the empty defaults.
        try {
            InputStream is = getClass().getClassLoader().getResourceAsStream("pom.properties");
            Properties props = new Properties();
            props.load(is);
            pluginKey = props.getProperty("atlassian.plugin.key");
            pluginName = props.getProperty("plugin.name");
        } catch (Exception ignored) { }
        // Each construction overwrites the static, so getInstance returns the most recently built
        // object, or null before any.
        instance = this;
    }

    public static LicenseCheck getInstance() {
        return instance;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getPluginVersion() {
        // Read from the Implementation-Version of this class's package manifest, so it is null
        // when the manifest does not carry one.
        return LicenseCheck.class.getPackage().getImplementationVersion();
    }

    public String getPluginVersion(String pluginKey) {
        return pluginAccessor_m.getPlugin(pluginKey).getPluginInformation().getVersion();
    }

    public Plugin getPlugin(String pluginKey) {
        return pluginAccessor_m.getPlugin(pluginKey);
    }

    private void logLicenseError(String message) {
        LocalDate now = LocalDate.now();
        // Logs only if the last error is more than a day old: after a log on day 10, an error on
        // day 11 is suppressed because day 10 is not before day 10, while one on day 12 is logged.
        if (lastLogTime==null || lastLogTime.isBefore(now.minusDays(1))) {
            lastLogTime = now;
            logger.error(message);
        }
    }

    public boolean isLicenseOK() {
        final LocalDate now = LocalDate.now();

        // Skip checks for one day
        if (lastValidCheckTime!=null && now.isBefore(lastValidCheckTime.plusDays(1))) {
            logger.info("License still valid, less than one day");
            return true;
        }

        // These lookups sit outside the try, so a missing plugin fails with an exception to the
        // caller instead of returning false.
        final Plugin plugin = getPlugin(pluginKey);
        final String pluginName = plugin.getName();
        final String pluginVersion = plugin.getPluginInformation().getVersion();
        final Map<String, String> params = plugin.getPluginInformation().getParameters();

        boolean paidApp = false;
        // Only the value "true", in any case, marks the app as paid; a missing parameter or any
        // other value means free.
        if (params.containsKey("atlassian-licensing-enabled"))
            paidApp = params.get("atlassian-licensing-enabled").equalsIgnoreCase("true");

        logger.info("Confluence Version: {} Plugin Version: {}", GeneralUtil.getVersionNumber(), pluginVersion);

        // Free apps need no license, so they pass and the pass is cached like a licensed one.
        if (!paidApp) {
            lastValidCheckTime = now;
            return true;
        }

        try {
            // No installed license counts as a failure; get() below is reached only once a license
            // is known to be present.
            if (!pluginLicenseManager_m.getLicense().isDefined()) {
                logLicenseError(pluginName + ": Plugin is unlicensed, there is no license installed for this plugin");
                return false;
            }
            PluginLicense license = pluginLicenseManager_m.getLicense().get();
            if (license.getError().isDefined()) {
                // Dispatches on the error's enum name so each known error gets its own advice; any
                // other name takes the generic message, and every branch returns false.
                switch (license.getError().get().name()) {
                    case "EXPIRED":
                        logLicenseError("Invalid license: Your license of \"" + pluginName + "\" has expired. Please use the 'Buy' button to purchase or renew this license.");
                        return false;
                    case "USER_MISMATCH":
                        logLicenseError("Invalid license: Your \"" + pluginName + "\" plugin license User Limit is lower than your Confluence license User Limit. Please upgrade your \"" + pluginName + "\" license.");
                        return false;
                    case "VERSION_MISMATCH":
                        logLicenseError("Invalid license: Your license for maintenance of \"" + pluginName + "\" is not valid for this Confluence version. Please use the 'Renew' button to renew your license.");
                        return false;
                    case "TYPE_MISMATCH":
                        logLicenseError("Invalid license: Your \"" + pluginName + "\" license does not match the license type on this Confluence installation. Please purchase the correct license.");
                        return false;
                    default:
                        logLicenseError("Invalid license: \"" + pluginName + "\" Unknown license error.");
                        return false;
                }
            }
            // Non-evaluation licenses skip this test; an evaluation license passes only while its
            // stored period has not run out.
            if (license.isEvaluation()) {
                if (evaluationExceededTime(now)) {
                    logLicenseError("Invalid license: You've exceeded the max number of Evaluation licenses for \"" + pluginName + "\". Please use the 'Buy' button to purchase a license.");
                    return false;
                }
            }
        } catch (Exception e) {
            // Any failure in the license or settings lookups counts as invalid and is not cached.
            logger.error(e.getMessage());
            return false;
        }
        lastValidCheckTime = now;
        return true;
    }

    /**
     * Keeps the epoch day on which an evaluation was first checked in this app's PluginSettings
     * under a fixed key, and reports whether more than MAX_EVAL_PERIOD days have passed since
     * then.
     */
    private boolean evaluationExceededTime(LocalDate now) {
        final long milliPerDay = 86_400_000;
        final long MAX_EVAL_PERIOD = 120; // days
        final String key = "articles";
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(pluginKey);

        try {
            String storedValue = (String) settings.get(key);
            if (storedValue == null) { // First check: store the current epoch day
                settings.put(key, Long.toString(now.toEpochDay()));
                return false;
            }
            long value = Long.parseLong(storedValue);
            // A stored number above milliPerDay is removed and treated as not exceeded, so the
            // next call stores the current day afresh.
            if (value > milliPerDay) {
                settings.remove(key);
                return false;
            }
            // With 500 stored, day 620 gives 500 > 500, false, and day 621 gives 501 > 500, true,
            // so day 121 after the first check is the first rejected day.
            return now.toEpochDay() - MAX_EVAL_PERIOD > value;
        } catch (Exception e) {
            logger.error(e.getMessage());
            // An unparsable value is dropped and reported as not exceeded, which restarts the
            // count on the next call.
            settings.remove(key);
            return false;
        }
    }

    private boolean isTrialValid(String pluginName) {

        //Get the time now.
        Calendar timeNow = Calendar.getInstance();

        //Get the install date of the plugin and then add the grace period.
        Calendar gracePeriod = Calendar.getInstance();
        gracePeriod.setTimeInMillis(getJarFileTime());
        int gracePeriodDays = 30;
        gracePeriod.add(Calendar.DATE, gracePeriodDays);

        //If the time now is before the grace period expires, then start the trial.
        boolean trialValid = timeNow.compareTo(gracePeriod) < 0;

        //If the trial if valid, then write a message to the log.
        if (trialValid) {
            logLicenseError(pluginName + ": Trial License is Active");
        }
        return trialValid;
    }

    private Long getJarFileTime() {
        if (jarFileTime==0L) {
            try {
                String url = LicenseCheck.class.getProtectionDomain().getCodeSource().getLocation().getPath();
                url = URLDecoder.decode(url, "UTF-8");
                String path = url.replace("file:", "");

                JarFile jf = new JarFile(path);
                ZipEntry manifest = jf.getEntry("META-INF/MANIFEST.MF");
                jarFileTime = manifest.getTime();
                jf.close();
            } catch (Exception e) {
                logger.error(ConfluenceUtilities.getStackTrace(e));
            }
        }
        return jarFileTime;
    }

}
