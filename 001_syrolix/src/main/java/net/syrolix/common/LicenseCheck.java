/*
 * Decides whether a plugin may run. A plugin whose information parameters do not set
 * atlassian-licensing-enabled to true passes. Otherwise a UPM license without an error passes, and
 * failing that, a trial window counted from the time of this class's jar manifest plus
 * gracePeriodDays_m. License errors go through logLicenseError, which throttles them, and the
 * manifest time is read once and kept in jarFileTime_m.
 */
package net.syrolix.common;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class LicenseCheck {

   public final PluginLicenseManager  pluginLicenseManager_m;
   public final PluginAccessor        pluginAccessor_m;
   private final ConfluenceUtilities  confluenceUtilities_m;

   private final Logger               logger_m   = LoggerFactory.getLogger(LicenseCheck.class);
   /**
    * Zero means the time has not been read yet or the last read failed; getJarFileTime tries again
    * in that case.
    */
   private Long                       jarFileTime_m = 0L;
   /**
    * Day of the last logged license error, shared by every message and every plugin key.
    */
   private LocalDate                  lastLogTime_m = null;
   /**
    * Days of trial after the manifest time. Nothing in this class changes it from 0, so the trial
    * ends at the manifest time itself.
    */
   private int                        gracePeriodDays_m = 0;

   @Inject
   public LicenseCheck(@ComponentImport PluginLicenseManager pluginLicenseManager,
                       @ComponentImport PluginAccessor pluginAccessor,
                       ConfluenceUtilities confluenceUtilities) {
      pluginLicenseManager_m = pluginLicenseManager;
      pluginAccessor_m = pluginAccessor;
      confluenceUtilities_m = confluenceUtilities;
   }

   /**
    * Taken from the Implementation-Version entry of the manifest of this class's package; null
    * when the jar does not provide one.
    */
   public String getPluginVersion() {
      return LicenseCheck.class.getPackage()
               .getImplementationVersion();
   }

   public String getPluginVersion(String pluginKey) {
      return pluginAccessor_m.getPlugin(pluginKey).getPluginInformation().getVersion();
   }

   public Plugin getPlugin(String pluginKey) {
      return pluginAccessor_m.getPlugin(pluginKey);
   }

   private void logLicenseError(String message) {
      LocalDate now = LocalDate.now();
      // Logs only when nothing has been logged yet or the last log was before yesterday. Example:
      // a message logged on day D suppresses every message on D and D+1, and the next one is
      // logged on D+2.
      if (lastLogTime_m == null || lastLogTime_m.isBefore(now.minusDays(1))) {
         lastLogTime_m = now;
         logger_m.error(message);
      }
   }

   public boolean isLicenseOK(String pluginKey) {
      boolean licenseValid = false;
      boolean trialValid = false;
      Plugin plugin = getPlugin(pluginKey);
      String pluginName = plugin.getName();
      String pluginVersion = plugin.getPluginInformation().getVersion();
      logger_m.info("Confluence Version: {} Plugin Version: {}", GeneralUtil.getVersionNumber(), pluginVersion);

      Map<String, String> params = plugin.getPluginInformation().getParameters();
      boolean paidApp = false;

      // FREE APP - No licensing required!
      if (params.containsKey("atlassian-licensing-enabled")) {
         // Any other value, or a missing key, leaves paidApp false.
         paidApp = params.get("atlassian-licensing-enabled").equalsIgnoreCase("true");
      }
      if (!paidApp) {
         return true;
      }

      try {
         if (pluginLicenseManager_m.getLicense().isDefined()) {
            PluginLicense license = pluginLicenseManager_m.getLicense().get();
            if (license.getError().isDefined()) {
               LicenseError error = license.getError().get();
               logger_m.error(error.toString());
               // Matched by enum constant name; any error not listed gets the generic message.
               // Each case only logs, so licenseValid stays false and the trial check decides.
               switch (error.name()) {
                  case "EXPIRED":
                     logLicenseError("Invalid license: Your license of \"" +
                                     pluginName +
                                     "\" has expired. Please use the 'Buy' button to purchase or renew this license.");
                     break;

                  case "USER_MISMATCH":
                     logLicenseError("Invalid license: Your \"" +
                                     pluginName +
                                     "\" plugin license User Limit is lower than your Confluence license User Limit. Please upgrade your \"" +
                                     pluginName +
                                     "\" license.");
                     break;

                  case "VERSION_MISMATCH":
                     logLicenseError("Invalid license: Your license for maintenance of \"" +
                                     pluginName +
                                     "\" is not valid for this Confluence version. Please use the 'Renew' button to renew your license.");
                     break;

                  case "TYPE_MISMATCH":
                     logLicenseError("Invalid license: Your \"" +
                                     pluginName +
                                     "\" license does not match the license type on this Confluence installation. Please purchase the correct license.");
                     break;
                  default:
                     logLicenseError("Invalid license: \"" +
                                     pluginName +
                                     "\" Unknown license error.");
               } // switch
            } // if has error
            else { // No Errors license exists and deemed valid
               licenseValid = true;
            }
         } // hasValue
         else {
            logLicenseError(pluginName + ": Plugin is unlicensed, there is no license installed for this plugin");
         }

         // The jar time comes from the jar holding this class, whatever pluginKey names. Example:
         // manifest time T and 30 grace days give a trial until T plus 30 days. The comparison is
         // strict, so the trial ends exactly then. If the jar time could not be read it is 0, so
         // the window starts at the epoch.
         if (!licenseValid) { // Trial = jar manifest time + grace period days
            Calendar timeNow = Calendar.getInstance();
            Calendar gracePeriod = Calendar.getInstance();
            gracePeriod.setTimeInMillis(getJarFileTime(LicenseCheck.class));
            gracePeriod.add(Calendar.DATE, gracePeriodDays_m);
            trialValid = (timeNow.compareTo(gracePeriod) < 0);
            if (trialValid) {
               logger_m.info(pluginName + ": Trial License is Active");
            }
         }

      } // try
      catch (Exception e) {
         // Any failure, including one in the trial check, denies the license.
         logger_m.error(ConfluenceUtilities.getStackTrace(e));
         return false;
      }

      return licenseValid || trialValid;
   }

   /**
    * Finds the jar from the class's code source and URL-decodes the path (%20 becomes a space). It
    * then drops a file: prefix and takes the zip entry time of META-INF/MANIFEST.MF. Any failure
    * is logged and leaves the cached value at 0.
    */
   private Long getJarFileTime(Class<?> cl) {
      if (jarFileTime_m == 0) {
         JarFile jf;
         try {
            String url = cl.getProtectionDomain().getCodeSource().getLocation().getPath();
            url = URLDecoder.decode(url, "UTF-8");
            String path = url.replace("file:", "");
            jf = new JarFile(path);
            ZipEntry manifest = jf.getEntry("META-INF/MANIFEST.MF");
            jarFileTime_m = manifest.getTime();
            jf.close();
         }
         catch (Exception e) {
            logger_m.error(ConfluenceUtilities.getStackTrace(e));
         }
      }

      return jarFileTime_m;
   }

}
