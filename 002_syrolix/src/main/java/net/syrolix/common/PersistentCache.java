package net.syrolix.common;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.config.Schedule;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import net.syrolix.common.scheduler.SchedulerJobManager;
import net.syrolix.common.scheduler.SchedulerManager;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;

/**
 * Two layers: a cache whose entries expire after one day, and a Bandana store of JSON {timestamp,
 * data}. Store entries untouched for more than expireAfterAccess days are purged nightly.
 */
public class PersistentCache implements SchedulerJobManager {
  final private BandanaManager bandanaManager;
  final private SchedulerManager schedulerManager;
  private Cache<String, Object> cache = null;
  private Integer expireAfterAccess = 1;

  private Object defaultValue = null;

  private BandanaContext bandanaContext = null;

  final private Logger logger = LoggerFactory.getLogger(PersistentCache.class);

  /**
   * Creates a cache that also keeps its values in a persistent store until they expire
   * @param cacheManager object
   * @param bandanaManager object
   * @param cacheName unique name (will reset persistent data when changed)
   * @param expireAfterAccess expiring data after N days
   * @param defaultValue value to return if not found
   */
  public PersistentCache(CacheManager cacheManager, BandanaManager bandanaManager, SchedulerManager schedulerManager, String cacheName, Integer expireAfterAccess, Object defaultValue, boolean isDataCenter) {

    this.bandanaManager = bandanaManager;
    this.schedulerManager = schedulerManager;
    this.expireAfterAccess = expireAfterAccess;
    this.defaultValue = defaultValue;

    bandanaContext = new ConfluenceBandanaContext(cacheName);

    if (isDataCenter) {
      // Cache expiry is fixed at one day whatever expireAfterAccess is; that value governs only
      // the persistent store.
      cache = cacheManager.getCache(cacheName, new thisCacheLoader(),
        new CacheSettingsBuilder()
          .flushable()
          .remote()
          .replicateViaCopy()
          .expireAfterAccess(1, TimeUnit.DAYS)
          .expireAfterWrite(1, TimeUnit.DAYS)
          .build());
    } else {
      cache = cacheManager.getCache(cacheName, new thisCacheLoader(),
        new CacheSettingsBuilder()
          .flushable()
          .local()
          .expireAfterAccess(1, TimeUnit.DAYS)
          .expireAfterWrite(1, TimeUnit.DAYS)
          .build());
    }

    // set up the Scheduler job
    schedulerManager.initialise(this, cacheName);

    // The first purge runs at the end of today, and each run schedules the next.
    scheduleNextJob();

  }

  private void scheduleNextJob() {
    // schedule to run at the end of the current day.
    Calendar calendar = Calendar.getInstance();
    // 23:59:59.999 today in the default time zone.
    calendar.set(Calendar.HOUR_OF_DAY, 23);
    calendar.set(Calendar.MINUTE, 59);
    calendar.set(Calendar.SECOND, 59);
    calendar.set(Calendar.MILLISECOND, 999);
    schedulerManager.schedule(Schedule.runOnce(calendar.getTime()), null);

  }

  @Override
  public void processSchedulerJob(JobRunnerRequest jobRunnerRequest) {

    cleanOutCache();

    // make thread to reschedule job after some secs.
    new Thread(() -> {
      try {
        // Five seconds after a 23:59:59.999 run the date has rolled over, so the next run lands at
        // the end of the new day. Rescheduling at once would target the moment just passed.
        Thread.sleep(5000);
        scheduleNextJob();
      } catch (Exception e) {
        logger.error(e.getMessage());
      }
    }).start();

  }

  private void cleanOutCache() {
    Calendar now = Calendar.getInstance();
    // One day is 86,400,000 ms; with expireAfterAccess 3 the cutoff is now minus 259,200,000 ms.
    long minCacheAgeMs = now.getTimeInMillis() - (86400000L * expireAfterAccess);
    // spin through all the cached values and delete ones past the expiry date
    for (String key : bandanaManager.getKeys(bandanaContext)) {
      // Values are the JSON strings written by put or by the loader.
      String value = (String) bandanaManager.getValue(bandanaContext, key);
      if (value != null) {
        logger.info("Found Key: " + key + " Value: " + value);
        JSONObject json = new JSONObject(value);
        if (json.getLong("timestamp") < minCacheAgeMs) {
          logger.info("Removing: " + value);
          bandanaManager.removeValue(bandanaContext, key);
        }
      }
    }
  }

  private class thisCacheLoader implements CacheLoader<String, Object> {

    @Override

    // if data not in cache then try "retrieving" in from json store
    public @NonNull
    Object load(@NonNull String key) {

      String value = (String) bandanaManager.getValue(bandanaContext, key);
      logger.info("Bandana value: " + value);
      if (value != null) {
        JSONObject json = new JSONObject(value);
        // update timestamp
        json.put("timestamp", Calendar.getInstance().getTimeInMillis());
        bandanaManager.setValue(bandanaContext, key, json.toString());
        logger.info("Found data: " + json.get("data"));
        // After a round trip through the store, data comes back as a JSON type (string, number,
        // boolean, JSONObject or JSONArray), not necessarily the type originally put.
        return json.get("data");
      }
      logger.info("Not found, returning: " + defaultValue);
      return defaultValue;
    }
  }

  /**
   * Adds value to cache and also to persistent store
   *
   * @param key   String key
   * @param value   Object value
   */

  public void put(String key, Object value) {

    // Written to both layers so the value survives cache expiry until the nightly purge removes
    // it.
    cache.put(key, value);

    // keep track of the data as well in a persistent store that is cleared out daily
    JSONObject json = new JSONObject();
    json.put("timestamp", Calendar.getInstance().getTimeInMillis());
    json.put("data", value);
    bandanaManager.setValue(bandanaContext, key, json.toString());

  }

  /**
   * Gets an object from cache
   *
   * @param key the string key
   * @return value the object value
   */
  public Object get(String key) {
    logger.info("Cache Key: " + key);
    // Only logging; the presence checks do not affect the result.
    logger.info("Exists in cache: " + containsKey(key));
    logger.info("Exists in bandana: " + containsPersistentKey(key));
    // A miss goes through the loader, falling back to the store and then to defaultValue.
    return this.cache.get(key);
  }

  /**
   * Remove an entry from cache and persisted cache
   *
   * @param key string key
   */
  public void remove(String key) {
    cache.remove(key);
    bandanaManager.removeValue(bandanaContext, key);
  }

  /**
   * Cache function
   *
   * @return Iterable keys of the cache
   */
  public Iterable<String> getKeys() {
    // Keys currently held in the cache only, not those found only in the store.
    return cache.getKeys();
  }

  /**
   * Persistent Cache function
   *
   * @return Iterable keys of the persistent store
   */
  public Iterable<String> getPersistentKeys() {
    return bandanaManager.getKeys(bandanaContext);
  }

  /**
   * Cache function, true if cache has the key
   *
   * @return boolean
   */
  public boolean containsKey(String key) {
    return cache.containsKey(key);
  }

  /**
   * Persistent Cache function, true if store has the key
   *
   * @return boolean
   */
  public boolean containsPersistentKey(String key) {
    return bandanaManager.getValue(bandanaContext, key) != null;
  }
}
