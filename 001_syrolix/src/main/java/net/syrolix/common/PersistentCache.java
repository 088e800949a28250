/*
 * Keeps values in an Atlassian cache backed by Bandana, which stores each value as a JSON string
 * holding the data and a timestamp of last use. put and remove update both stores. On a cache miss
 * the loader reads Bandana, refreshes the timestamp and returns the data, or the default value if
 * nothing is stored. The constructor also registers with the SchedulerManager for a nightly job
 * that deletes Bandana entries unused for expireAfterAccess days and then schedules the next
 * night's run.
 */
package net.syrolix.common;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.config.Schedule;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import net.syrolix.common.scheduler.SchedulerJobManager;
import net.syrolix.common.scheduler.SchedulerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistentCache implements SchedulerJobManager {

    private final BandanaManager bandanaManager;
    private final SchedulerManager schedulerManager;
    private Cache<String, Object> cache = null;
    /**
     * Age limit in days used only by cleanOutCache. The cache's own expiry is fixed at one day.
     */
    private Integer expireAfterAccess = 1;
    /**
     * Returned by the loader when Bandana holds no value for the key.
     */
    private Object defaultValue = null;
    private BandanaContext bandanaContext = null;

    private final Logger logger = LoggerFactory.getLogger(PersistentCache.class);

    public PersistentCache(CacheManager cacheManager,
                           BandanaManager bandanaManager,
                           SchedulerManager schedulerManager,
                           String cacheName,
                           Integer expireAfterAccess,
                           Object defaultValue,
                           boolean isDataCenter
    ) {
        this.bandanaManager = bandanaManager;
        this.schedulerManager = schedulerManager;

        this.expireAfterAccess = expireAfterAccess;
        this.defaultValue = defaultValue;
        bandanaContext = new ConfluenceBandanaContext(cacheName);

        // On Data Center the cache is remote and replicated to other nodes by copy. Otherwise it
        // is local to the node. Both kinds drop entries one day after last access or write.
        if (isDataCenter) {

            cache = cacheManager.getCache(
                    cacheName,
                    new thisCacheLoader(),
                    new CacheSettingsBuilder()
                            .flushable()
                            .remote().replicateViaCopy().expireAfterAccess(1, TimeUnit.DAYS).expireAfterWrite(1, TimeUnit.DAYS).build()
            );

        } else {
            cache = cacheManager.getCache(
                    cacheName,
                    new thisCacheLoader(),
                    new CacheSettingsBuilder()
                            .flushable()
                            .local()
                            .expireAfterAccess(1, TimeUnit.DAYS).expireAfterWrite(1, TimeUnit.DAYS).build());

        }

        // clean out old values once a day
        schedulerManager.initialise(this, cacheName);
        scheduleNextJob();
    }

    /**
     * Books one run at 23:59:59.999 of the current day in the default time zone. No job name is
     * passed, so the job id ends in a random UUID.
     */
    private void scheduleNextJob() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        this.schedulerManager.schedule(Schedule.runOnce(calendar.getTime()), null);
    }

    @Override
    public void processSchedulerJob(JobRunnerRequest request) {
        cleanOutCache();

        // The next run is booked on a separate thread after 5 s. When the job fires on time, the
        // clock is then past midnight, so scheduleNextJob picks the next day's 23:59:59.999 rather
        // than the moment just reached. Errors there are only logged.
        new Thread(() -> {
            try {
                Thread.sleep(5000);
                scheduleNextJob();
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }).start();
    }

    private void cleanOutCache() {
        Calendar now = Calendar.getInstance();
        // With expireAfterAccess 2 the cut-off is now minus 172,800,000 ms, so entries last used
        // more than two days ago are removed.
        long minCacheAgeMs = now.getTimeInMillis() - (86400000L * expireAfterAccess);

        // Only Bandana copies are deleted here. A value still in the cache stays until the cache's
        // own expiry.
        for (String key : this.bandanaManager.getKeys(this.bandanaContext)) {
            String value = (String) this.bandanaManager.getValue(this.bandanaContext, key);
            if (value != null) {
                logger.info("Found Key: " + key + " Value: " + value);

                JSONObject json = new JSONObject(value);
                if (json.getLong("timestamp") < minCacheAgeMs) {
                    logger.info("Removing: " + value);
                    this.bandanaManager.removeValue(this.bandanaContext, key);
                }
            }
        }
    }


    /**
     * Runs on a cache miss. Finding a stored value also rewrites its timestamp, so entries that
     * keep being loaded survive the nightly clean-up.
     */
    private class thisCacheLoader implements CacheLoader<String, Object> {

        @Nonnull
        @Override
        public Object load(@Nonnull String key) {
            String value = (String) bandanaManager.getValue(bandanaContext, key);
            logger.info("Bandana value: " + value);
            if (value != null) {
                JSONObject json = new JSONObject(value);

                json.put("timestamp", Calendar.getInstance().getTimeInMillis());

                bandanaManager.setValue(bandanaContext, key, json.toString());
                logger.info("Found data: " + json.get("data"));
                return json.get("data");
            }
            logger.info("Not found, returning: " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * Writes the value to both stores, with the current time as its Bandana timestamp, and
     * overwrites any earlier entry for the key.
     */
    public void put(String key, Object value) {
        cache.put(key, value);
        JSONObject json = new JSONObject();

        json.put("timestamp", Calendar.getInstance().getTimeInMillis());
        json.put("data", value);

        bandanaManager.setValue(bandanaContext, key, json.toString());
    }

    public Object get(String key) {
        logger.info("Cache Key: " + key);
        logger.info("Exists in cache: " + containsKey(key));
        logger.info("Exists in bandana: " + containsPersistentKey(key));

        return cache.get(key);
    }

    public void remove(String key) {
        cache.remove(key);
        bandanaManager.removeValue(bandanaContext, key);
    }

    /**
     * Lists only keys the cache holds now, which after expiry can be fewer than getPersistentKeys
     * returns.
     */
    public Iterable<String> getKeys() {
        return cache.getKeys();
    }

    public Iterable<String> getPersistentKeys() {
        return bandanaManager.getKeys(bandanaContext);
    }

    public boolean containsKey(String key) {
        return cache.containsKey(key);
    }

    /**
     * True when Bandana holds a value for the key, whether or not it is cached.
     */
    public boolean containsPersistentKey(String key) {
        return bandanaManager.getValue(bandanaContext, key) != null;
    }

}
