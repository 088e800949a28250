/*
 * Migrates stored page view data from an older per-user layout to one keyed by user key, as a
 * Runnable meant to run over the whole instance. run walks every page id of every space and
 * converts that page's old entries with upgradeStoredDataVer3. After that it records the new
 * version in the plugin context and clears the user-key context. That context maps an old entry
 * key to a user key and serves as a cache while pages are converted, so it is cleared only after
 * all pages are done.
 */
package net.syrolix.pageviewtracker;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.message.I18nResolver;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import net.syrolix.common.ConfluenceUtilities;

import org.apache.log4j.Logger;

public class DbUpgradeThread implements Runnable {

	private final BandanaManager bandanaManager_m;
	private final SpaceManager spaceManager_m;
	private final PageManager pageManager_m;
	private final I18nResolver i18nResolver_m;
	private final ConfluenceUtilities confluenceUtilities_m;
	private final Logger logger_m = Logger.getLogger(DbUpgradeThread.class);
	/**
	 * Written as the stored plugin version, but only after every space has been walked.
	 */
	private String newVersion_m;

	DbUpgradeThread(BandanaManager bandanaManager, SpaceManager spaceManager, PageManager pageManager, I18nResolver i18nResolver, ConfluenceUtilities confluenceUtilities, String newVersion) {
		bandanaManager_m = bandanaManager;
		spaceManager_m = spaceManager;
		pageManager_m = pageManager;
		i18nResolver_m = i18nResolver;
		confluenceUtilities_m = confluenceUtilities;
		newVersion_m = newVersion;
	}

	@Override
	public void run() {
		logger_m.info("Upgrading DB");
		for (Space space : spaceManager_m.getAllSpaces()) {
				logger_m.info("Upgrading Space: " + space.getName());
				for (Long pageId : pageManager_m.getPageIds(space)) {
					upgradeStoredDataVer3(space.getKey(), pageId.toString());
				}
			}	
		
		BandanaContext pluginContext = new ConfluenceBandanaContext(PageViewConstants.PLUGIN_CONTEXT_STR);
		// Writing the version after the loop means an interrupted run leaves the old version
		// stored.
		bandanaManager_m.setValue(pluginContext, PageViewConstants.VERSION_KEY, newVersion_m);

		//Remove old userKey context 
		BandanaContext userKeyContext = new ConfluenceBandanaContext(PageViewConstants.USER_KEY_CONTEXT_STR);

		// Clearing must come last because upgradeStoredDataVer3 reads and fills this cache for
		// every page.
		for (String key : bandanaManager_m.getKeys(userKeyContext)) {
			bandanaManager_m.removeValue(userKeyContext, key);
		}
		
		logger_m.info("All Done");	
	}

	/**
	 * Each old entry is keyed by a user's full name or by the localized anonymous label. Its value
	 * holds a view count and a last-view timestamp joined by USER_DATA_SEPERATOR. The entry
	 * becomes a flag in the page context, a per-day count in the user's count context, and a
	 * last-view date.
	 */
	private void upgradeStoredDataVer3(String spaceKey, String pageId) {
		
		//Convert the old per-user data into the new contexts
		BandanaContext oldContext = new ConfluenceBandanaContext(PageViewConstants.USER_CONTEXT_STR + pageId);
		BandanaContext pageContext = new ConfluenceBandanaContext(PageViewConstants.PAGE_VIEW_CONTEXT_STR + pageId);
		BandanaContext lastViewContext = new ConfluenceBandanaContext(PageViewConstants.LAST_VIEW_CONTEXT_STR + pageId);
		BandanaContext userKeyContext = new ConfluenceBandanaContext(PageViewConstants.USER_KEY_CONTEXT_STR);
		
		// Makes the debug line appear once per page, and only for pages that have old entries.
		Boolean logged = false;
		for (String key : bandanaManager_m.getKeys(oldContext)) {

			if (!logged) {
				logger_m.debug("Upgrading database to ver 3.0, Space: " + spaceKey + " Page: " + pageId);
				logged = true;
			}
			
			String value = (String)bandanaManager_m.getValue(oldContext, key);
			String[] values = value.split(PageViewConstants.USER_DATA_SEPERATOR);
			
			String userKey = PageViewConstants.ANONYMOUS_KEY;

			// Anonymous entries keep ANONYMOUS_KEY. Other names are resolved first from the cache,
			// then by a full-name lookup whose result is cached for later pages.
			if (!key.equals(i18nResolver_m.getText("net.syrolix.page-view-tracker.anonymoususers"))) {
				//Try and get the userKey
				userKey = (String) bandanaManager_m.getValue(userKeyContext, key);
				if (userKey == null) 
				{
					//Still no userKey so try and derive from the user
					ConfluenceUser user = confluenceUtilities_m.getUserFromFullName(key);
					if (user != null) {
						userKey = user.getKey().getStringValue();
						//Finally store so we don't need to get it again
						bandanaManager_m.setValue(userKeyContext, key, userKey);
					}
				}
			}
			
			BandanaContext userCountContext = new ConfluenceBandanaContext(PageViewConstants.PAGE_VIEW_CONTEXT_STR + pageId + "." + userKey);
			
			try {
				// values[1] is parsed with USER_FORMAT in the system zone and then keyed with
				// DATEKEY_FORMAT. A value with too few parts or a bad date or count throws, and
				// the catch skips just that entry.
				Date lastViewed = Date.from(LocalDateTime.parse(values[1], PageViewConstants.USER_FORMAT).atZone(ZoneId.systemDefault()).toInstant());
				String DateKey = PageViewConstants.DATEKEY_FORMAT.format(lastViewed.toInstant().atZone(ZoneId.systemDefault()));
				String Today = PageViewConstants.DATEKEY_FORMAT.format(LocalDateTime.now());
				
				//Update pageContext
				bandanaManager_m.setValue(pageContext, userKey, true);

				Integer count = null;
				// Only an entry dated today merges with a count already stored for today. For any
				// other day the old count overwrites what is stored. For example, 3 old views
				// dated today plus 2 already counted today stores 5.
				if (DateKey.equals(Today)) {
					count = (Integer) bandanaManager_m.getValue(userCountContext, DateKey);
				}
				
				if (count == null) {
					bandanaManager_m.setValue(userCountContext, DateKey,
							Integer.parseInt(values[0]));

					// The last-view date is written only on this branch. When a count for today
					// already existed, the stored last-view date is left as it is.
					bandanaManager_m.setValue(lastViewContext, userKey, lastViewed);
				} else {
					bandanaManager_m.setValue(userCountContext, DateKey,
							Integer.parseInt(values[0]) + count);
				}
			} catch (Exception e) {
				continue;
			}		
		}
	}
}
