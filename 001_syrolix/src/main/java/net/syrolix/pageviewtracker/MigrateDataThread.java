/*
 * A worker that migrates old Bandana view data for the spaces it takes from a queue shared with
 * other workers. It reads Bandana and the page manager itself, but every PageViewDataService read
 * or write goes through DataUpgradeServlet. To make one, the worker sets spaceKey_m and a request
 * field, sets waitAction_m to an action code, then sleeps in one-second steps until the servlet's
 * poll loop answers or clears the field. For each space it queues per-user and per-page view
 * records in userData_m for the servlet to store, marks the space migrated, deletes ver2 data when
 * told to, and adds the space's content count to the servlet's progress counter. stop_m ends every
 * loop at its next check.
 */
package net.syrolix.pageviewtracker;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import net.syrolix.common.AppConfigSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrateDataThread extends Thread {
	
    /**
     * Shared with the other workers; each poll removes a space, so no two workers take the same
     * one.
     */
    private final Queue<Space> spaces_m;
    private final PageManager pageManager_m;
    private final BandanaManager bandanaManager_m;
	private final AppConfigSettings appConfigSettings_m;
	private final DataUpgradeServlet dataUpgradeServlet_m;
	
	private final Logger logger_m = LoggerFactory.getLogger(MigrateDataThread.class);	

	/**
	 * One pending view write. A null userKey marks the page-level total, which the servlet stores
	 * with addPageView instead of addUserView.
	 */
	public class AddUserData {
		
		public String spaceKey;
		public long contentId;
		public String userKey;
		public String dateKey;
		public Date lastViewed;
		public long count;

		public AddUserData(String spaceKey, long contentId, String userKey, String dateKey, Date lastViewed, long count) {
			this.spaceKey = spaceKey;
			this.contentId = contentId;
			this.userKey = userKey;
			this.dateKey = dateKey;
			this.lastViewed = lastViewed;
			this.count = count;
		}
	}

	
	/**
	 * Read by the servlet through getAOAction to choose which call to make; NotWaiting falls to
	 * its default case, where nothing is done.
	 */
	private int waitAction_m = NotWaiting;
	public static final int NotWaiting = 0;
	public static final int GetSpaceStatus = 1;
	public static final int UpdateSpaceStatus = 2;
	public static final int AddingViews = 3;
	public static final int GetV2SpaceStatus = 4;
	public static final int UpdateV2SpaceStatus = 5;
	
	public String spaceKey_m;
	/**
	 * Empty while the worker waits for the servlet's answer; the servlet fills it in.
	 */
	public volatile Optional<Boolean> upgradeSpace_m;
	/**
	 * Present while a status write is pending; the servlet empties it once the write is done.
	 */
	public volatile Optional<String> spaceStatus_m;
	public volatile Optional<Boolean> deleteV2Data_m;
	public volatile Optional<String> deleteStatus_m;
	/**
	 * Filled by this worker and drained by the servlet's polling thread, which is why it is a
	 * concurrent queue.
	 */
	public volatile Queue<AddUserData> userData_m = new ConcurrentLinkedQueue<AddUserData>();
	public volatile boolean stop_m=false;
	
	MigrateDataThread(Queue<Space> spaces, PageManager pageManager, BandanaManager bandanaManager, AppConfigSettings appConfigSettings, DataUpgradeServlet dataUpgradeServlet) {
		spaces_m = spaces;
		pageManager_m = pageManager;
		bandanaManager_m = bandanaManager;
		appConfigSettings_m = appConfigSettings;
		dataUpgradeServlet_m = dataUpgradeServlet;
	}
	
	@Override
	public void run() {
		
		Space space = getNextSpace();
		
		// For each space: migrate first, then handle the ver2 data, then count it. A stop ends the
		// loop after the current space.
		while (space != null ) {

			logger_m.info("Upgrading space: [" + space.getKey() + "]" + space.getName());
			
			migrateFromBandana(space);
			deleteVer2FromBandana(space);
			
			updateTotals(space);
			
			space = getNextSpace();
			if (stop_m) break;
		}			
	}

	public int getAOAction() {
		return waitAction_m;
	}
	
	/**
	 * Adds the same count the servlet used for the run total, so each finished space moves the
	 * progress by exactly its share.
	 */
	private synchronized void updateTotals(Space space) {
		dataUpgradeServlet_m.contentUpgraded_m = dataUpgradeServlet_m.contentUpgraded_m + (dataUpgradeServlet_m.countContentInSpace(space));
	}
	
	/**
	 * Spaces the servlet says need no upgrade are dropped from the queue. Returns null once the
	 * queue is empty, which ends run; after a stop each wait gives up with false, so the queue
	 * drains.
	 */
	private synchronized Space getNextSpace() {
		
		Space space = null;
		
		for (space = spaces_m.poll(); space != null; space = spaces_m.poll()) {
			
			if (shouldUpgradeVer5Data(space.getKey())) break;
				
		}
		
		return space;	
	}
	
	private boolean shouldUpgradeVer5Data(String spaceKey) {
			
		// The key is set before waitAction_m because the servlet reads spaceKey_m as soon as it
		// sees the action.
		spaceKey_m = spaceKey;
		upgradeSpace_m = Optional.empty();
		waitAction_m = GetSpaceStatus;
		
		// Returns false if the worker is stopped before the servlet answers.
		while (!upgradeSpace_m.isPresent()) {
			try {
				if (stop_m) break;
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {}
		}
		
		waitAction_m = NotWaiting;
		
		return upgradeSpace_m.orElse(false);
	}
	
	private void updateVer5Status(String spaceKey, String status) {

		spaceKey_m = spaceKey;
		spaceStatus_m = Optional.of(status);
		waitAction_m = UpdateSpaceStatus;
		
		// Waits until the servlet has written the status and emptied spaceStatus_m.
		while (spaceStatus_m.isPresent()) {
			try {
				if (stop_m) break;
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {}
		}
		
		waitAction_m = NotWaiting;
	}
	
	/**
	 * Same handshake as shouldUpgradeVer5Data, asking whether this space's ver2 data should be
	 * deleted.
	 */
	private boolean shouldDeleteVer2Data(String spaceKey) {
		
		spaceKey_m = spaceKey;
		deleteV2Data_m = Optional.empty();
		waitAction_m = GetV2SpaceStatus;
		
		while (!deleteV2Data_m.isPresent()) {
			try {
				if (stop_m) break;
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {}
		}
		
		waitAction_m = NotWaiting;
		
		return deleteV2Data_m.orElse(false);
	}
	
	private void updateVer2Status(String spaceKey, String status) {
		
		spaceKey_m = spaceKey;
		deleteStatus_m = Optional.of(status);
		waitAction_m = UpdateV2SpaceStatus;
		
		while (deleteStatus_m.isPresent()) {
			try {
				if (stop_m) break;
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {}
		}
		
		waitAction_m = NotWaiting;
	}
	
	//Migrates the Bandana view data of a space, limiting the user views to those within the retention period
	private void migrateFromBandana(Space space) {
		
		String spaceKey = space.getKey();
		
		boolean loggingEnabled = logger_m.isInfoEnabled();

		logger_m.info("STARTED Ver5.0: " + spaceKey);
		
		if (loggingEnabled) {
			Collection<Long> pageIds = pageManager_m.getPageIds(space);
			logger_m.info("Number of pages in Space: " + pageIds.size());
		}
		
		// Kept at AddingViews for the whole space, so every poll pass stores whatever has been
		// queued so far.
		waitAction_m = AddingViews;

		for (Long contentId : pageManager_m.getPageIds(space)) {
			
			if (stop_m) break;

			migrateUserViewData(spaceKey, contentId);
		}
		
		if (loggingEnabled) {
			List<BlogPost> blogIds = pageManager_m.getBlogPosts(space, false);
			logger_m.info("Number of blogs in Space: " + blogIds.size());
		}

		for (BlogPost post : pageManager_m.getBlogPosts(space, false)) {
			
			if (stop_m) break;

			migrateUserViewData(spaceKey, post.getId());			
		}
		
		//wait for all views to be added.
		while (!userData_m.isEmpty()) {
			
			logger_m.info("Waiting for Queue to be cleared: " + userData_m.size());

			try {
				if (stop_m) break;
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {}
		}
		
		// The action is cleared and the space marked Migrated only after the queue empties, so on
		// a normal run the status is written after all of the space's records.
		waitAction_m = NotWaiting;

		updateVer5Status(spaceKey, "Migrated");

		logger_m.info("FINISHED Migrating Ver5.0 for space: " + spaceKey);
	}
	
	private void migrateUserViewData(String spaceKey, Long contentId) {
		
		String pageIdStr = contentId.toString();
		
		// Three Bandana contexts per item: the users who viewed it, its summary values, and each
		// user's last-viewed date.
		BandanaContext pageContext =  new ConfluenceBandanaContext(PageViewConstants.PAGE_VIEW_CONTEXT_STR + pageIdStr);
		BandanaContext summaryContext =  new ConfluenceBandanaContext(PageViewConstants.SUMMARY_CONTEXT_STR + pageIdStr);
		BandanaContext lastViewedContext =  new ConfluenceBandanaContext(PageViewConstants.LAST_VIEW_CONTEXT_STR + pageIdStr);
						
		// Date keys are parsed as yyyyMMdd; a key that fails to parse is logged by the catch below
		// and skipped.
		SimpleDateFormat DATEKEY_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);

		Calendar cal = Calendar.getInstance();
		
		// The setting must hold a Long; 0 means there is no retention limit.
		long retentionPeriod = (Long) appConfigSettings_m.getSetting(PageViewConstants.retentionMonthsKey);
		
		// Moves the calendar back by that many months: with 6, the cutoff is six months before
		// now, and only date keys after it are migrated.
		cal.add(Calendar.MONTH, 0-(int)retentionPeriod);
		
		//stores the actual date of the retention period, that anything after this should be migrated
		Date retentionDate = cal.getTime();
		
		Date pageLastViewed=null;
		boolean loggingEnabled = false;
			
		// Without a summary total, the item is skipped entirely and no user or page records are
		// queued.
		Integer totalPageViews = (Integer) bandanaManager_m.getValue(summaryContext, PageViewConstants.TOTAL_COUNT_KEY);

		if (loggingEnabled) {
			List<String> userKeys = (List<String>) bandanaManager_m.getKeys(pageContext);
			logger_m.info("Upgrading page: {} Number of Users: {} Total Views {}", pageIdStr, userKeys.size(), totalPageViews);
		}

		List<String> userKeys = (List<String>) bandanaManager_m.getKeys(pageContext);
		logger_m.info("Upgrading page: {} Number of Users: {} Total Views {}", pageIdStr, userKeys.size(), totalPageViews);
		
		Map<String,Boolean> seenUserKeys;
		
		if (totalPageViews != null) {
			seenUserKeys=new HashMap<String,Boolean>();
			
			// HashMap.put returns null only the first time a key is added, so a repeated user key
			// is skipped.
			for (String userKey : bandanaManager_m.getKeys(pageContext)) {
				
				//Skip duplicate user keys
				if (seenUserKeys.put(userKey, true) == null) {
				
					if (stop_m) break;
					
					BandanaContext userCountContext =  new ConfluenceBandanaContext(PageViewConstants.PAGE_VIEW_CONTEXT_STR + pageIdStr + "." +userKey);
					
					if (loggingEnabled) {
						List<String> dateKeys = (List<String>) bandanaManager_m.getKeys(userCountContext);
						logger_m.info("Number of Days viewed: " + dateKeys.size());
					}
					
					int daysProcessed=0;
				
					Map<String,Boolean> seenDateKeys=new HashMap<String,Boolean>();
				
					for (String dateKey : bandanaManager_m.getKeys(userCountContext)) {
					//Skip duplicate date keys
						if (seenDateKeys.put(dateKey, true) == null) {
						
							if (stop_m) break;
							Date date;
							
							try {
								
								date = DATEKEY_FORMAT.parse(dateKey);
								
								Integer count =(Integer)bandanaManager_m.getValue(userCountContext, dateKey);
								
								Date lastViewed = (Date)bandanaManager_m.getValue(lastViewedContext, userKey);
								
								// Tracks the latest last-viewed date over every user with a
								// parseable date key. The check comes before the retention test,
								// so it also covers views older than the cutoff.
								if ((pageLastViewed == null) || ((lastViewed != null) && (pageLastViewed.before(lastViewed))))
									pageLastViewed = lastViewed;
								
								//if the dateKey is after the retention period, then only migrate it.
								//if there is no retention period (e.g. getMonthsAvailable==0) then migrate all data
				            	if ((retentionPeriod == 0) || (date.after(retentionDate))) {
					            
									//Don't migrate invalid data (where only the date, but not the count is available) 
					            	//Or if there is no lastViewed date (old data)
									if ((count != null) && (lastViewed != null)) {
										
										// The Integer count is widened to long here; the servlet's
										// thread does the actual write.
										userData_m.offer(new AddUserData(spaceKey, contentId, userKey, dateKey, lastViewed,count));
									} 
									daysProcessed++;
				            	}
							} catch (Exception e) {
								logger_m.error(e.getMessage());
						    }
						}
					}
				}
			}
		
			// Page-level record: the summary's first-view value goes in the dateKey slot, with the
			// latest user last-viewed date and the total view count.
			userData_m.offer(new AddUserData(spaceKey, contentId, null, 
								(String)bandanaManager_m.getValue(summaryContext, PageViewConstants.FIRST_VIEW_KEY), 
								pageLastViewed, totalPageViews));			
		}
	}
	
	private void deleteVer2FromBandana(Space space) {
		
		// Asks the servlet first; on a yes, the servlet has already marked the space's ver2 status
		// In Progress.
		if (shouldDeleteVer2Data(space.getKey())) {
						
			logger_m.info("STARTED Ver2.0: " + space.getName());
	
			for (Long contentId : pageManager_m.getPageIds(space)) {
				
				if (stop_m) break;

				deleteVersion2Data(contentId);
			}
			
			for (BlogPost post : pageManager_m.getBlogPosts(space, false)) {
				
				if (stop_m) break;

				deleteVersion2Data(post.getId());			
			}		
			
			updateVer2Status(space.getKey(), "Deleted");
			
			logger_m.info("FINISHED Deleting Ver2.0 for space: " + space.getKey());			
		}
	}
		
	private void deleteVersion2Data(Long contentId) {
	
		String pageIdStr = contentId.toString();

		BandanaContext oldContext = new ConfluenceBandanaContext(PageViewConstants.USER_CONTEXT_STR + pageIdStr);
		
		// Removes every key under the item's old user context; a stop leaves the remaining keys in
		// place.
		for (String key : bandanaManager_m.getKeys(oldContext)) {
			if (stop_m) break;
			bandanaManager_m.removeValue(oldContext, key);
		}
	}
}
