/*
 * Keeps plugin settings in a Bandana context, with a named Atlassian cache in front of it.
 * initialise must run first: it creates the context and builds the cache, shared across the
 * cluster on Data Center and local otherwise, and the cache's loader reads misses from Bandana.
 * addSetting registers a key with a default, and setSetting overwrites only keys that already
 * exist. Both write to the cache and to Bandana together. getSetting reads through the cache and
 * falls back to Bandana if the cache throws.
 */
package net.syrolix.common;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.ManagedCache;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class AppConfigSettings {

   private final BandanaManager     bandanaManager_m;

   private final CacheManager      cacheManager_m;

   private final Logger            logger_m              = LoggerFactory.getLogger(AppConfigSettings.class);
   private Cache<String, Object>   appCache_m            = null;
   private BandanaContext          bandanaContext_m      = null;
   private boolean                 isDataCentre_m        = false;

   @Inject
   public AppConfigSettings(@ComponentImport BandanaManager bandanaManager,
                            @ComponentImport CacheManager cacheManager,
                            ConfluenceDCChecker confluenceDCChecker) {
      bandanaManager_m = bandanaManager;
      cacheManager_m = cacheManager;
      // Read once at construction, so initialise picks the cache type from the license in force at
      // startup.
      isDataCentre_m = confluenceDCChecker.isDataCenter();
   }

   public void initialise(String appStoreContext, String pluginKey, String pluginName) {
      bandanaContext_m = new ConfluenceBandanaContext(appStoreContext);

      // Example: name "Foo" and key "net.x.foo" give the cache name "Foo (net.x.foo)", so each
      // name and key pair gets its own cache.
      String cacheName = String.format("%s (%s)", pluginName, pluginKey);
      if (isDataCentre_m) {
         // On Data Center the cache is shared by the cluster nodes, and values are replicated by
         // copying them to the other nodes. Entries expire 365 days after their last read or
         // write.
         appCache_m = cacheManager_m.getCache(cacheName, new AppSettingsCacheLoader(), new CacheSettingsBuilder().remote()
                                                                                                                 .replicateViaCopy()
                                                                                                                 .expireAfterAccess(365, TimeUnit.DAYS)
                                                                                                                 .expireAfterWrite(365, TimeUnit.DAYS)
                                                                                                                 .build());
      }
      else {
         appCache_m = cacheManager_m.getCache(cacheName, new AppSettingsCacheLoader(), new CacheSettingsBuilder().local()
                                                                                                                 .expireAfterAccess(365, TimeUnit.DAYS)
                                                                                                                 .expireAfterWrite(365, TimeUnit.DAYS)
                                                                                                                 .build());
      }

      // The same 365-day expiry is applied again through the managed cache, so it also holds for a
      // cache of this name that was already registered with other settings.
      ManagedCache mc = cacheManager_m.getManagedCache(cacheName);
      mc.updateExpireAfterAccess(365, TimeUnit.DAYS);
      mc.updateExpireAfterWrite(365, TimeUnit.DAYS);
   }

   /**
    * Called by the cache on a miss. It reads the key under the context set by initialise, so the
    * cache must not be used before then.
    */
   private class AppSettingsCacheLoader implements CacheLoader<String, Object> {

      @Override
      public Object load(String key) {
         return bandanaManager_m.getValue(bandanaContext_m, key);
      }
   }

   /**
    * Returns false and changes nothing when the key is both cached and present in Bandana.
    * Otherwise an existing value, found through getSetting, wins over defaultValue and is written
    * to both stores. Example: Bandana holds 5, the cache is empty and the default is 10.
    * getSetting loads 5, so 5 is written back and true is returned.
    */
   public <T> boolean addSetting(String key, T defaultValue) {
      if (bandanaContext_m == null) {
         throw new ExceptionInInitializerError();
      }

      logger_m.info("Key: " + key + " Default: " + defaultValue);

      // Check if key already exists in cache
      boolean keyInCache = appCache_m.containsKey(key);
      Object keyValue = bandanaManager_m.getValue(bandanaContext_m, key);
      if (keyInCache && keyValue != null) {
         return false;
      }

      // Get initial value and add to cache
      T data = getInitialValue(key, defaultValue);
      appCache_m.put(key, data); // Add new value to the Cache
      bandanaManager_m.setValue(bandanaContext_m, key, data); // Add new value to Bandana
      logger_m.info("Adding Key: " + key + " Data: " + data);
      return true;
   }

   /**
    * Only keys that Bandana already holds are updated, so addSetting must register a key first; a
    * missing key is logged and gives false. The runtime classes must match exactly, so storing a
    * Long where an Integer is kept throws IncompatibleClassChangeError.
    */
   public <T> boolean setSetting(String key, T newData) {
      logger_m.info("Setting Key: " + key + " Data: " + newData);
      T currentData = (T) bandanaManager_m.getValue(bandanaContext_m, key);
      if (currentData != null) {
         if (newData.getClass().equals(currentData.getClass()) == false) {
            throw new IncompatibleClassChangeError();
         }
         appCache_m.put(key, newData); // Add new value to the Cache
         bandanaManager_m.setValue(bandanaContext_m, key, newData); // Add new value to Bandana
         return true;
      }

      logger_m.error("Key not found: " + key + " not storing new value: " + newData);
      return false;
   }

   /**
    * Reads through the cache, which loads from Bandana on a miss; any exception from the cache
    * falls back to a direct Bandana read. Null means neither store has a value. The cast is
    * unchecked, so a wrong T fails with ClassCastException at the caller.
    */
   public <T> T getSetting(String key) {
      try {
         return (T) appCache_m.get(key);
      }
      catch (Exception e) {
         T value = (T) bandanaManager_m.getValue(bandanaContext_m, key);
         if (value == null) {
            logger_m.error("Key not found: " + key);
         }
         return value;
      }
   }

   private <T> T getInitialValue(String key, T defaultVal) {
      T value = getSetting(key);
      return value == null ? defaultVal : value;
   }

   /**
    * Logs the cache entries and then every Bandana key in this context, so any difference between
    * the two stores shows in the log.
    */
   public void dumpSettings() {
      logger_m.info("Data from cache");
      for (String key : appCache_m.getKeys()) {
         logger_m.info(key + " = " + appCache_m.get(key).toString());
      }

      logger_m.info("Data from bandana");
      for (String key : bandanaManager_m.getKeys(bandanaContext_m)) {
         logger_m.info(key + " = " + bandanaManager_m.getValue(bandanaContext_m, key)
                                                     .toString());
      }

   }

}
