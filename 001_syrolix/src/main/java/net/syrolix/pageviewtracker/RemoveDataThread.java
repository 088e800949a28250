/*
 * Deletes stored page view statistics on a background thread, either for one page or for a whole
 * space and every page in it. run picks the mode: a non-null page id wins, otherwise a non-null
 * space is used, and with both null nothing happens. Each removal builds Bandana context names
 * from shared prefixes plus the page id or space key, and passes them to the listener with a
 * retention key derived from tomorrow's date.
 */
package net.syrolix.pageviewtracker;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;

import java.time.ZoneId;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class RemoveDataThread implements Runnable {
	
	private Space space_m;
	private String pageId_m;	
	private PageManager pageManager_m;
    private PageViewTrackerListener listener_m;
	private final Logger logger_m = Logger.getLogger (RemoveDataThread.class);
	
	/**
	 * Callers choose the mode by which argument they leave null; the page manager is only read
	 * when removing a whole space.
	 */
	RemoveDataThread (
			Space space,
			String pageId,
			PageManager pageManager,
			PageViewTrackerListener listener)  {
		space_m = space;
		pageId_m = pageId;
		pageManager_m = pageManager;
		listener_m = listener;
	}
	
	public void run () {
		if (pageId_m != null) {
			removePageData ();
		} else if (space_m != null) {
			removeSpaceData ();
		}
	}
	
	private void removePageData () {
		Calendar tomorrow = Calendar.getInstance();

		// calculate tomorrow's date, used as the retention key
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		logger_m.info("Removing all stored data for: " + this.pageId_m);
		String dateStr = PageViewConstants.DATEKEY_FORMAT.format(tomorrow.toInstant().atZone(ZoneId.systemDefault()));
		// The formatted date must contain only digits, since Integer.parseInt throws
		// NumberFormatException otherwise and the thread stops before removing anything.
		Integer retentionKey = Integer.parseInt(dateStr);

		// remove all data for the page
		listener_m.removeUserViewData (pageId_m, retentionKey);
		BandanaContext dailyContext = new ConfluenceBandanaContext(PageViewConstants.DAILY_CONTEXT_STR + pageId_m);
		BandanaContext uniqueDailyContext = new ConfluenceBandanaContext(PageViewConstants.UNIQUE_DAILY_CONTEXT_STR + pageId_m);
		listener_m.removeOldDataforContext(dailyContext, retentionKey);
		listener_m.removeOldDataforContext(uniqueDailyContext, retentionKey);
	}
	
	private void removeSpaceData () {
		// calculate tomorrow's date, used as the retention key
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add (Calendar.DAY_OF_MONTH, 1);
		String dateStr = PageViewConstants.DATEKEY_FORMAT.format(tomorrow.toInstant().atZone(ZoneId.systemDefault()));
		Integer retentionKey = Integer.parseInt(dateStr);
		logger_m.info("Removing all stored data for space and pages in: " + this.space_m.getName ());

		// first remove the old space data
		BandanaContext spaceContext = new ConfluenceBandanaContext(PageViewConstants.SPACE_CONTEXT_STR + space_m.getKey());
		BandanaContext uniqueSpaceContext = new ConfluenceBandanaContext(PageViewConstants.UNIQUE_SPACE_CONTEXT_STR + space_m.getKey());
		// The space counters are keyed by space key, so they are cleared once here rather than
		// once per page.
		listener_m.removeOldDataforContext(spaceContext, retentionKey);
		listener_m.removeOldDataforContext(uniqueSpaceContext, retentionKey);		
		
		// remove the page data
		for (Long pageId : pageManager_m.getPageIds(space_m)) {
			String pageIdStr = pageId.toString();
			BandanaContext dailyContext = new ConfluenceBandanaContext(PageViewConstants.DAILY_CONTEXT_STR + pageIdStr);
			BandanaContext uniqueDailyContext = new ConfluenceBandanaContext(PageViewConstants.UNIQUE_DAILY_CONTEXT_STR + pageIdStr);
			listener_m.removeUserViewData (pageIdStr, retentionKey);
			listener_m.removeOldDataforContext(dailyContext, retentionKey);
			listener_m.removeOldDataforContext(uniqueDailyContext, retentionKey);
		}
		
	}
}
