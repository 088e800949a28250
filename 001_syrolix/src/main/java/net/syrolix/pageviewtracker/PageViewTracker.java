package net.syrolix.pageviewtracker;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostTrashedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostViewEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageViewEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.web.context.HttpContext;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.LicenseCheck;
import net.syrolix.common.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Spring bean that records page and blog post views and deletes their data when content is trashed
 * or a space is removed. Event delivery starts in afterPropertiesSet and stops in destroy.
 */
@Named
public class PageViewTracker implements InitializingBean, DisposableBean {
	
	private final EventPublisher eventPublisher_m;
	private final BandanaManager bandanaManager_m;
	private final Logger logger_m = LoggerFactory.getLogger(PageViewTracker.class);

	private final LicenseCheck licenseCheck_m;
	private final PageViewDataServiceImpl pageViewDataService_m;
	private final AppConfigSettings appConfigSettings_m;
	private final ConfluenceUtilities confluenceUtilities_m;

	private final I18nResolver i18nResolver_m; 
	private final CacheManager cacheManager_m;

	public Cache<String, Object> macroCache_m = null; 
		
	@Inject
	public PageViewTracker(final @ComponentImport EventPublisher eventPublisher,
			final @ComponentImport BandanaManager bandanaManager,
			final @ComponentImport HttpContext httpContext,
			final @ComponentImport CacheManager cacheManager,
			final LicenseCheck licenseCheck, 
			final AppConfigSettings appConfigSettings,
			final 	PageViewDataServiceImpl pageViewDataService,
			final I18nResolver i18nResolver,
			final ConfluenceUtilities confluenceUtilities) {
		this.eventPublisher_m = eventPublisher;
		this.bandanaManager_m = bandanaManager;
		this.licenseCheck_m = licenseCheck;
		this.pageViewDataService_m = pageViewDataService;
		this.appConfigSettings_m = appConfigSettings;
		this.confluenceUtilities_m = confluenceUtilities;
		this.i18nResolver_m = i18nResolver;
		this.cacheManager_m = cacheManager;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		ConfluenceUtilities.enableLogging();
		// Without this registration none of the @EventListener methods are called. destroy undoes
		// it.
		this.eventPublisher_m.register(this);
	}

    /**
     * Fires for every plugin that is enabled, so only our own key goes on. Runs again on each
     * re-enable, so every step below must be repeatable.
     */
    @PluginEventListener
    public void pluginEnabledEvent(final PluginEnabledEvent event) {
    	
    	// Exit immediately if not us
    	if (event.getPlugin().getKey().equals(
    			i18nResolver_m.getText("net.syrolix.page-view-tracker.plugin.key")) == false) return;
    	
    	logger_m.info("_____ Detected our pluginEnabledEvent _____");

    	// General Settings
    	this.appConfigSettings_m.initialise(PageViewConstants.SETTINGS_CONTEXT_STR,
    			this.i18nResolver_m.getText("net.syrolix.page-view-tracker.plugin.key"), 
    			this.i18nResolver_m.getText("net.syrolix.page-view-tracker.plugin.name"));
    	    	
    	// Check to see if they have been running an older version
		BandanaContext pluginContext = new ConfluenceBandanaContext(PageViewConstants.PLUGIN_CONTEXT_STR);
		// A version under the old Bandana context means an install from before the app settings
		// existed. It is moved across and then removed, so a later enable takes the else branch.
		String previousVer = (String)bandanaManager_m.getValue(pluginContext, PageViewConstants.VERSION_KEY);
		if(previousVer != null) {
			// This must be an older install that is being upgraded
			logger_m.info("Old version data: " + previousVer);
			this.appConfigSettings_m.addSetting(PageViewConstants.VERSION_KEY, previousVer);
			bandanaManager_m.removeValue(pluginContext, PageViewConstants.VERSION_KEY);
			this.appConfigSettings_m.addSetting(PageViewConstants.ver5UpgradeStatusKey, PageViewConstants.UPGRADE_STATUS_PENDING);
		}			
		else {
			// New install
			logger_m.info("Old version data: NOT FOUND");
			this.appConfigSettings_m.addSetting(PageViewConstants.VERSION_KEY, new String());
			this.appConfigSettings_m.addSetting(PageViewConstants.ver5UpgradeStatusKey, PageViewConstants.UPGRADE_STATUS_NOTPOSSIBLE);
		}
		
    	// Various settings
    	this.appConfigSettings_m.addSetting(PageViewConstants.showUserNamesKey, true);
    	this.appConfigSettings_m.addSetting(PageViewConstants.showUserHistoryKey, false);
    	this.appConfigSettings_m.addSetting(PageViewConstants.showUserListKey, true);
    	this.appConfigSettings_m.addSetting(PageViewConstants.groupNamesKey, new LinkedList<String>());
    	this.appConfigSettings_m.addSetting(PageViewConstants.retentionMonthsKey, 6L);	
    	this.appConfigSettings_m.addSetting(PageViewConstants.nextCleanDateKey, Instant.now().plusMillis(PageViewConstants.ONE_DAY).toEpochMilli());

    	// An upgrade left in progress goes back to pending
		if(this.appConfigSettings_m.getSetting(PageViewConstants.ver5UpgradeStatusKey).equals(
				PageViewConstants.UPGRADE_STATUS_INPROGRESS)) {
			this.appConfigSettings_m.setSetting(PageViewConstants.ver5UpgradeStatusKey, PageViewConstants.UPGRADE_STATUS_PENDING);
		}
		
		// Copy of the date format but with optional seconds
		PageViewConstants.USER_FORMAT = new DateTimeFormatterBuilder()
				.appendPattern(PageViewConstants.USER_FORMAT_PATTERN)
				.parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
				.toFormatter();
		
		// Set up the cache
		macroCache_m = cacheManager_m.getCache(
				PageViewTracker.class.getName() + i18nResolver_m.getText("net.syrolix.page-view-tracker.plugin.key"), 
				null, 
				new CacheSettingsBuilder().expireAfterAccess(1L, TimeUnit.DAYS).build());
		
		// Check for new version
		checkVersion();
		
    }
    
    /**
     * Stores the running version. When the stored value gives no previous Version, the upgrade is
     * marked not required. An equal version leaves every setting untouched.
     */
    private void checkVersion() {
    	
    	// Get the current version
    	Version currentVer = Version.getInstance(this.licenseCheck_m.getPluginVersion());
    	logger_m.info("Current Version: " + currentVer);
    	
    	// Compare with previous version in database
 		Version previousVer = Version.getInstance((String)this.appConfigSettings_m.getSetting(PageViewConstants.VERSION_KEY));
		logger_m.info("Previous Version: " + previousVer);
       	if(currentVer.equals(previousVer)) {
       		return;
       	}
       	if(previousVer == null) {
           	this.appConfigSettings_m.setSetting(PageViewConstants.ver5UpgradeStatusKey, PageViewConstants.UPGRADE_STATUS_NOTREQUIRED);
       	}
       	this.appConfigSettings_m.setSetting(PageViewConstants.VERSION_KEY, currentVer.toString());
    }
    
	@Override
	public void destroy() throws Exception {
		this.eventPublisher_m.unregister(this);
	}
	
	/**
	 * Only page views reach the daily clean-up below. Blog post views never trigger it.
	 */
	@EventListener
	public void pageViewEvent(final PageViewEvent event) {
		
		logger_m.info(event.toString());
				
		// Nothing is recorded or deleted here while Confluence is read-only.
		if(this.confluenceUtilities_m.isConfluenceReadOnly() == true) {
			// Don't record anything if read-only
			return;
		}
		
		Long contentId;
		String spaceKey, userKey;
						
		// Determine the user key
		if(AuthenticatedUserThreadLocal.get() != null) {
			userKey = AuthenticatedUserThreadLocal.get().getKey().getStringValue();
		} else {
			userKey = PageViewConstants.ANONYMOUS_KEY;
		}
		
		// Keep the arrival time at the top so it is as close to actual as possible
		// i.e. not hindered by slow DB access or other NFRs
		Instant now = Instant.now();
		
		// Now get the content details
		contentId = event.getPage().getId();
		spaceKey = event.getPage().getSpaceKey(); 
				
		// Both counters take the same instant, so per-user and total rows agree on the view time.
		this.pageViewDataService_m.incrementUserViewCount(spaceKey, contentId, userKey, now);
		this.pageViewDataService_m.incrementTotalViews(spaceKey, contentId, now);
		
		// Delete old data periodically, once a day
		Instant nextClean = Instant.ofEpochMilli((Long)this.appConfigSettings_m.getSetting(PageViewConstants.nextCleanDateKey));
		Long retentionPeriod = (Long)this.appConfigSettings_m.getSetting(PageViewConstants.retentionMonthsKey);
		// A retention of 0 or less turns clean-up off. For example, with 6 months and a view just
		// after nextClean, data older than six calendar months before now is deleted. The next
		// clean is then one day after this view.
		if((retentionPeriod > 0) && (now.isAfter(nextClean))) {
			// This reads the clock again in the system default zone, so the cut-off can differ
			// from now by a few milliseconds.
			Instant retentionDate = ZonedDateTime.now().minusMonths(retentionPeriod).toInstant();
			this.pageViewDataService_m.deleteDataOlderThan(retentionDate);
			this.appConfigSettings_m.setSetting(PageViewConstants.nextCleanDateKey, now.plusMillis(PageViewConstants.ONE_DAY).toEpochMilli());
		}
	}

	@EventListener
	public void blogPostViewEvent(final BlogPostViewEvent event) {

		logger_m.info(event.toString());

		if(this.confluenceUtilities_m.isConfluenceReadOnly() == true) {
			// Don't record anything if read-only
			return;
		}

		Long contentId;
		String spaceKey, userKey;
						
		// Determine the user key
		if(AuthenticatedUserThreadLocal.get() != null) {
			userKey = AuthenticatedUserThreadLocal.get().getKey().getStringValue();
		} else {
			userKey = PageViewConstants.ANONYMOUS_KEY;
		}

		// Keep the arrival time at the top so it is as close to actual as possible
		// i.e. not hindered by slow DB access or other NFRs
		Instant now = Instant.now();
		
		// Now get the content details
		contentId = event.getBlogPost().getId();
		spaceKey = event.getBlogPost().getSpaceKey(); 
		
		this.pageViewDataService_m.incrementUserViewCount(spaceKey, contentId, userKey, now);
		this.pageViewDataService_m.incrementTotalViews(spaceKey, contentId, now);
	}
	
	@EventListener
	public void pageTrashedEvent(final PageTrashedEvent event) {
		
		logger_m.info(event.toString());
		
		// Data goes when content is trashed, not only when it is purged.
		this.pageViewDataService_m.deleteAllDataForContent(event.getContent().getId());
	}
	
	@EventListener
	public void blogPostTrashedEvent(final BlogPostTrashedEvent event) {
		
		logger_m.info(event.toString());
		
		this.pageViewDataService_m.deleteAllDataForContent(event.getContent().getId());
	}
	
	@EventListener
	public void spaceRemoved(final SpaceRemoveEvent event) {
		
		logger_m.info(event.toString());
		
		this.pageViewDataService_m.deleteAllDataForSpace(event.getSpace().getKey());
	}
	
	/**
	 * Handles an old Bandana summary that has a total but no repaired flag. contentId must not be
	 * null.
	 */
	public void validateData(Long contentId) {
		BandanaContext summaryContext = new ConfluenceBandanaContext(
				PageViewConstants.SUMMARY_CONTEXT_STR + contentId.toString());
		Integer totalPageViews = (Integer)bandanaManager_m.getValue(summaryContext, PageViewConstants.TOTAL_COUNT_KEY);
		Boolean pageRepaired = (Boolean)bandanaManager_m.getValue(summaryContext, PageViewConstants.REPAIRED_KEY);

		// Do we have an old record with no repair?
		if((totalPageViews != null) && (pageRepaired == null)) {
			// Get the old timestamp and convert to new format
			String timestamp = (String)bandanaManager_m.getValue(summaryContext, PageViewConstants.FIRST_VIEW_KEY); 
			Instant firstView = pageViewDataService_m.convertOldTimestamp(timestamp, null);
			// The flag is set only when the old timestamp converts. Records that cannot be
			// converted are checked again on every call.
			if(firstView != null) {
				// Check we have the data and it is correct
				Data_PageViews data = pageViewDataService_m.getPageViews(contentId);
				// A missing row, or a first view that differs from the old record, is rebuilt from
				// the old total and first view.
				if((data == null) || (data.getFirstViewedTS().longValue() != firstView.toEpochMilli())) { 
					// Need to create a new row or correct existing data
					pageViewDataService_m.repairPageView(contentId, firstView, totalPageViews.longValue());
				} 
				// Mark as repaired
				bandanaManager_m.setValue(summaryContext, PageViewConstants.REPAIRED_KEY, true);
			}
		}

	}
	
	/**
	 * Rows without a timestamp have their old lastViewed text parsed in the JVM default zone and
	 * saved. Then lastViewed is replaced for display in userZone. A row that fails either step is
	 * left as it was, and the loop goes on.
	 */
	public Data_PageViews[] getTopNPages(final String spaceKey, final int topN, final ZoneId userZone) {
		
		// Copy of the format used for the dates
		SimpleDateFormat formatter = new SimpleDateFormat(PageViewConstants.USER_FORMAT_PATTERN);

		// Get top N, could still be empty
		Data_PageViews[] pages = pageViewDataService_m.getTopNPageViews(spaceKey, topN);
		for (Data_PageViews page : pages) {
			try {
				// A row with neither a timestamp nor old text keeps its null lastViewed.
				if(page.getLastViewedTS() == null) {
					// If this is old, then do the best you can
					if(page.getLastViewed() == null) {
						continue;
					}
					// Convert from old data format to timestamp
					Date date = formatter.parse(page.getLastViewed());
					Instant instant = Instant.ofEpochMilli(date.getTime());
					// Keep for next time
					page.setLastViewedTS(instant.toEpochMilli());
					page.save();
				}
				// Convert using user date format
				page.setLastViewed(PageViewConstants.USER_FORMAT.format(Instant.ofEpochMilli(page.getLastViewedTS()).atZone(userZone)));
			} catch (Exception e) {
				continue; 
			}
		}
		return pages;
	}
	
	/**
	 * Same conversion as the space overload, but for the given content ids.
	 */
	public Data_PageViews[] getTopNPages(final List<Long> contentIds, final int topN, final ZoneId userZone) {
		
		// Copy of the format used for the dates
		SimpleDateFormat formatter = new SimpleDateFormat(PageViewConstants.USER_FORMAT_PATTERN);

		// Get top N, could still be empty
		Data_PageViews[] pages = pageViewDataService_m.getTopNPageViews(contentIds, topN);
		for (Data_PageViews page : pages) {
			try {
				if(page.getLastViewedTS() == null) {
					// If this is old, then do the best you can
					if(page.getLastViewed() == null) {
						continue;
					}
					// Convert from old data format to timestamp
					Date date = formatter.parse(page.getLastViewed());
					Instant instant = Instant.ofEpochMilli(date.getTime());
					// Keep for next time
					page.setLastViewedTS(instant.toEpochMilli());
					page.save();
				}
				// Convert using user date format
				page.setLastViewed(PageViewConstants.USER_FORMAT.format(Instant.ofEpochMilli(page.getLastViewedTS()).atZone(userZone)));
			} catch (Exception e) {
				continue; 
			}
		}
		return pages;
	}
}
