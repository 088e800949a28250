/*
 * Listens for Confluence view, trash and space-removal events and hands the work to a fixed pool
 * of 50 threads, so event publishers are not held up. View events queue an UpdateStatisticsThread
 * carrying the content, the viewer and this listener. Trash and removal events queue a
 * RemoveDataThread. The pruning methods here delete day-keyed Bandana entries older than a cutoff
 * from a page's per-user, daily and unique counts and from its space's totals. Startup registers
 * the listener and records the running version; shutdown unregisters it and stops the pool.
 */
package net.syrolix.pageviewtracker;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostTrashedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostViewEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageViewEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.time.ZoneId;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Named;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.LicenseCheck;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

@Named
public class PageViewTrackerListener implements InitializingBean, DisposableBean {

	private final EventPublisher eventPublisher_m;
	private final BandanaManager bandanaManager_m;
	private final PageManager pageManager_m;
	private final ExecutorService executorService_m;
	private final Logger logger_m = Logger.getLogger(PageViewTrackerListener.class);
	private final LicenseCheck licenseCheck_m;
	private final ConfluenceUtilities confluenceUtilities_m;
	private final AppConfigSettings appConfigSettings_m;

	@Inject
	public PageViewTrackerListener(@ComponentImport EventPublisher eventPublisher, 
			@ComponentImport BandanaManager bandanaManager, 
			@ComponentImport PageManager pageManager, 
			LicenseCheck licenseCheck,
			ConfluenceUtilities confluenceUtilities,
			AppConfigSettings appConfigSettings)
	{
		this.eventPublisher_m = eventPublisher;
		this.bandanaManager_m = bandanaManager;
		this.pageManager_m = pageManager;
		this.licenseCheck_m = licenseCheck;
		this.confluenceUtilities_m = confluenceUtilities;
		this.appConfigSettings_m = appConfigSettings;
		// The pool is created with the bean and shut down in destroy, so its threads live exactly
		// as long as the listener.
		executorService_m = Executors.newFixedThreadPool(50);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		eventPublisher_m.register(this);
		checkVersion();	
	}

	/**
	 * Compares the running version with the one stored in the plugin context. On first start
	 * nothing is stored yet, the comparison fails, and the current version is recorded.
	 */
	private void checkVersion() {
		/* Check if plugin Version Changed */
		String currentVer = licenseCheck_m.getPluginVersion();
		logger_m.info("Current Version: " + currentVer);

		BandanaContext pluginContext = new ConfluenceBandanaContext(PageViewConstants.PLUGIN_CONTEXT_STR);

		String previousVer = (String) bandanaManager_m.getValue(pluginContext, PageViewConstants.VERSION_KEY);
		logger_m.info("Previous Version: " + previousVer);

		// Nothing to do if the stored version matches the running one
		if (currentVer.equals(previousVer)) {
			return;
		}

		//Update the bandana version so that future upgrade checks are carried against the new version
		bandanaManager_m.setValue(pluginContext, PageViewConstants.VERSION_KEY, currentVer);
	}

	@Override
	public void destroy() throws Exception {
		eventPublisher_m.unregister(this);
		// shutdown refuses new tasks but lets queued and running ones finish. Unregistering first
		// stops new events from trying to queue work.
		executorService_m.shutdown();
	}

	@EventListener
	public void pageViewEvent(PageViewEvent event) {
		logger_m.info(event);
		
		// Views that arrive in read-only mode are not counted at all.
		if (!confluenceUtilities_m.isConfluenceReadOnly()) {
			/* Start a thread to update the statistics if we're not in read only mode (upgrade) */
			UpdateStatisticsThread statistics = new UpdateStatisticsThread(event.getPage().getSpaceKey(), event.getPage().getIdAsString(), AuthenticatedUserThreadLocal.get(), bandanaManager_m, this);
			executorService_m.execute(statistics);
		}
	}
	
	@EventListener
	public void blogPostViewEvent(BlogPostViewEvent event) {
		logger_m.info(event);
		
		if (!confluenceUtilities_m.isConfluenceReadOnly()) {
			/* Start a thread to update the statistics if we're not in read only mode (upgrade) */
			UpdateStatisticsThread statistics = new UpdateStatisticsThread(event.getBlogPost().getSpaceKey(), event.getBlogPost().getIdAsString(), AuthenticatedUserThreadLocal.get(), bandanaManager_m, this);
			executorService_m.execute(statistics);
		}
	}	
	
	/**
	 * With no key given, the cutoff is the date the retention setting's months before now, in
	 * DATEKEY_FORMAT, read as an integer. Date keys must be numeric and sort by value in date order, because they
	 * are compared as integers.
	 */
	public void RemoveOldData(String pageId, String spaceKey, Integer retentionKey) {
		// A null key means the cutoff is computed from the retention setting, which must be
		// present as a Long or the cast and unboxing throw. For example, a setting of 12 gives the
		// date one year before today, formatted with DATEKEY_FORMAT.
		if (retentionKey == null) {
			Calendar retentionDate = Calendar.getInstance();
			retentionDate.add(Calendar.MONTH, -((Long) appConfigSettings_m.getSetting(PageViewConstants.retentionMonthsKey)).intValue());
			String dateStr = PageViewConstants.DATEKEY_FORMAT.format(retentionDate.toInstant().atZone(ZoneId.systemDefault()));
			retentionKey = Integer.parseInt(dateStr);
		}

		BandanaContext dailyContext = new ConfluenceBandanaContext(PageViewConstants.DAILY_CONTEXT_STR + pageId);
		BandanaContext uniqueDailyContext = new ConfluenceBandanaContext(PageViewConstants.UNIQUE_DAILY_CONTEXT_STR + pageId);
		BandanaContext spaceContext = new ConfluenceBandanaContext(PageViewConstants.SPACE_CONTEXT_STR + spaceKey);
		BandanaContext uniqueSpaceContext = new ConfluenceBandanaContext(PageViewConstants.UNIQUE_SPACE_CONTEXT_STR + spaceKey);

		//Remove old data
		removeUserViewData(pageId, retentionKey);
		removeOldDataforContext(dailyContext, retentionKey);
		removeOldDataforContext(uniqueDailyContext, retentionKey);
		removeOldDataforContext(spaceContext, retentionKey);
		removeOldDataforContext(uniqueSpaceContext, retentionKey);
		
	}
	
	/**
	 * For each user flagged in the page context, deletes that user's day entries older than
	 * dateKey. The user's page-context flag is removed only when the last key in the listing is
	 * itself old. Every key must parse as an integer, or parseInt throws and the rest of the pass
	 * is abandoned. The method is synchronized, so two removal tasks on this listener never run it
	 * at once.
	 */
	synchronized public void removeUserViewData(String pageId, Integer dateKey) {
		BandanaContext pageContext = new ConfluenceBandanaContext(PageViewConstants.PAGE_VIEW_CONTEXT_STR + pageId);
		for (String userKey : bandanaManager_m.getKeys(pageContext)) {
			BandanaContext userCountContext = new ConfluenceBandanaContext(PageViewConstants.PAGE_VIEW_CONTEXT_STR + pageId + "." + userKey);
			List<String> dateKeys = (List<String>) bandanaManager_m.getKeys(userCountContext);
			int size = dateKeys.size();
			int current = 1;
			
			for (String key: dateKeys) {
				Integer keyVal = Integer.parseInt(key);
				if (keyVal < dateKey) {
					logger_m.info("Removing data for context: " + userCountContext.toString() + " with key: " + dateKey);
					bandanaManager_m.removeValue(userCountContext, key);
					if (current == size) {
						bandanaManager_m.removeValue(pageContext, userKey);
					}
				}
				current++;
			}
		}
	}
	
	/**
	 * Deletes keys below retentionKey and stops at the first key at or past it. It therefore
	 * relies on getKeys listing keys in ascending numeric order; any old key listed after that
	 * point is kept.
	 */
	synchronized public void removeOldDataforContext(BandanaContext context, Integer retentionKey) {
		for (String key: bandanaManager_m.getKeys(context)) {
			Integer keyVal = Integer.parseInt(key);
			if (keyVal >= retentionKey) {
				break;
			}
			logger_m.info("Removing data for context: " + context.toString() + " with key: " + key);
			bandanaManager_m.removeValue(context, key);
		}
	}
	
	@EventListener
	public void pageTrashedEvent(PageTrashedEvent event) {
		logger_m.info(event);
		// Passes a null space and the trashed content's id. The removal runs on the same pool as
		// the statistics updates.
		RemoveDataThread removal = new RemoveDataThread(null, event.getContent().getIdAsString(), pageManager_m, this);
		executorService_m.execute(removal);
	}

	@EventListener
	public void blogPostTrashedEvent(BlogPostTrashedEvent event) {
		logger_m.info(event);
		RemoveDataThread removal = new RemoveDataThread(null, event.getContent().getIdAsString(), pageManager_m, this);
		executorService_m.execute(removal);
	}

	@EventListener
	public void SpaceRemoved(SpaceRemoveEvent event) {
		logger_m.info(event);
		// Here the removed space is passed and the id is null, the reverse of the trash handlers.
		RemoveDataThread removal = new RemoveDataThread(event.getSpace(), null, pageManager_m, this);
		executorService_m.execute(removal);
	}
}
