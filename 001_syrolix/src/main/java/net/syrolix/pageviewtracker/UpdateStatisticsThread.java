package net.syrolix.pageviewtracker;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.ConfluenceUser;

import java.time.ZoneId;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Records one page view: the total and first-view time, per-user and unique daily counts for the
 * page and space, the last view time, and a daily cleanup schedule. Each counter is read,
 * incremented and written back in separate calls.
 */
public class UpdateStatisticsThread implements Runnable {
	
	private String spaceKey_m;	
	private String pageId_m;	
	private ConfluenceUser user_m;
	private BandanaManager bandanaManager_m;
    private PageViewTrackerListener listener_m;
	private final Logger logger_m = Logger.getLogger (UpdateStatisticsThread.class);
	
	UpdateStatisticsThread (
			String spaceKey,
			String pageId, 
			ConfluenceUser user, 
			BandanaManager bandanaManager,
			PageViewTrackerListener listener)  {
		spaceKey_m = spaceKey;
		pageId_m = pageId;
		user_m = user;
		bandanaManager_m = bandanaManager;
		listener_m = listener;
	}
	
	public void run () {
		// A null user maps to ANONYMOUS_KEY, so all anonymous viewers share one key and count as
		// at most one unique viewer per page per day.
		String userKey = user_m != null ? user_m.getKey().getStringValue() : PageViewConstants.ANONYMOUS_KEY;
		Date now = new Date ();
		// Every daily counter below is keyed by this string, so a new day starts whenever the
		// formatted date changes.
		String DateKey = PageViewConstants.DATEKEY_FORMAT.format (now.toInstant().atZone(ZoneId.systemDefault()));
		logger_m.info("Space: " + spaceKey_m + " Page: " + pageId_m + " DateKey: " + DateKey);

		// update the page view data
		BandanaContext pageContext = new ConfluenceBandanaContext(PageViewConstants.PAGE_VIEW_CONTEXT_STR + pageId_m);
		BandanaContext userCountContext = new ConfluenceBandanaContext(PageViewConstants.PAGE_VIEW_CONTEXT_STR + pageId_m + "." + userKey);
		BandanaContext lastViewedContext = new ConfluenceBandanaContext(PageViewConstants.LAST_VIEW_CONTEXT_STR + pageId_m);
		BandanaContext summaryContext = new ConfluenceBandanaContext(PageViewConstants.SUMMARY_CONTEXT_STR + pageId_m);
		BandanaContext dailyContext = new ConfluenceBandanaContext(PageViewConstants.DAILY_CONTEXT_STR + pageId_m);
		BandanaContext uniqueDailyContext = new ConfluenceBandanaContext(PageViewConstants.UNIQUE_DAILY_CONTEXT_STR + pageId_m);
		BandanaContext spaceContext = new ConfluenceBandanaContext(PageViewConstants.SPACE_CONTEXT_STR + spaceKey_m);
		BandanaContext uniqueSpaceContext = new ConfluenceBandanaContext(PageViewConstants.UNIQUE_SPACE_CONTEXT_STR + spaceKey_m);
		
		// first update the total page view count for the page
		Integer totalPageViews = (Integer)bandanaManager_m.getValue(summaryContext, PageViewConstants.TOTAL_COUNT_KEY);
		if (totalPageViews == null) {
			totalPageViews = 0;
		}
        totalPageViews = totalPageViews + 1;
        bandanaManager_m.setValue(summaryContext, PageViewConstants.TOTAL_COUNT_KEY, totalPageViews);
        
        // mark the first view time
        if (totalPageViews == 1) {
    		bandanaManager_m.setValue(summaryContext, PageViewConstants.FIRST_VIEW_KEY, PageViewConstants.SUMMARY_FORMAT.format(now.toInstant().atZone(ZoneId.systemDefault())));
        }
    	
		// now see if this user has already viewed the page today
		Integer count = (Integer)bandanaManager_m.getValue (userCountContext, DateKey);
		// A missing entry means this user has no view of this page under today's key. Only then
		// are the unique counts raised.
		if (count == null) {
			// first time this user has viewed this page today => mark the user
			// and update the daily page and space unique view counts
			bandanaManager_m.setValue (pageContext, userKey, true);
			
			// daily page unique view count
			count = (Integer)bandanaManager_m.getValue(uniqueDailyContext, DateKey);
			if (count == null) {
				count = 0;
			}
			count++;
			bandanaManager_m.setValue(uniqueDailyContext, DateKey, count);
			
			// daily space unique view count
			count = (Integer)bandanaManager_m.getValue(uniqueSpaceContext, DateKey);
			if (count == null) {
				count = 0;
			}
			count++;
			bandanaManager_m.setValue(uniqueSpaceContext, DateKey, count);
			
			// start this user's count for today from zero
			count = 0;
		}

		// update the count of times this user has viewed the page today
		count++;
		bandanaManager_m.setValue(userCountContext, DateKey, count);

		// update the time this user viewed the page last
        bandanaManager_m.setValue(lastViewedContext, userKey, now);
        
        // update the daily page count
        count = (Integer)bandanaManager_m.getValue(dailyContext, DateKey);
        if (count == null) {
        	count = 0;
        }
        count++;
        bandanaManager_m.setValue(dailyContext, DateKey, count);

        // update the daily space count
        count = (Integer)bandanaManager_m.getValue(spaceContext, DateKey);
        if (count == null) {
        	count = 0;
        }
        count++;
        bandanaManager_m.setValue(spaceContext, DateKey, count);
        
        // check to see if we need to clean up the old stats data
		Date nextCleanTime = (Date)bandanaManager_m.getValue(summaryContext, PageViewConstants.nextCleanDateKey);
        // The first view only schedules a clean one day ahead, and no clean runs on that call.
        if (nextCleanTime == null) {
        	// not set, set the next clean time to now + 1 day
			nextCleanTime = new Date();
			// ONE_DAY is added to a millisecond time, so it is in milliseconds.
			nextCleanTime.setTime(nextCleanTime.getTime() + PageViewConstants.ONE_DAY);
			bandanaManager_m.setValue(summaryContext, PageViewConstants.nextCleanDateKey, nextCleanTime);
        } else {
        	// see if we've passed the next clean time => clean up old data
        	if (now.after(nextCleanTime)) {
        		// remove old data
        		listener_m.RemoveOldData(pageId_m, spaceKey_m, null);

        		// move the clean time on by one day
    			nextCleanTime.setTime(nextCleanTime.getTime() + PageViewConstants.ONE_DAY);
    			// The new time is the old time plus one day, not now plus one day. If views stop
    			// for three days, the next view cleans and sets a time still in the past, so the
    			// following view cleans again.
    			bandanaManager_m.setValue(summaryContext, PageViewConstants.nextCleanDateKey, nextCleanTime);
        	}
        }
	}
}
