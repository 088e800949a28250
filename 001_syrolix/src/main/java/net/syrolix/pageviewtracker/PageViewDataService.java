/*
 * Declares the storage operations for page view tracking. These cover recording per-user and total
 * views, reading counts for a page, a space or a set of content for a date key, ranking the top
 * pages, and deleting data by space, content or age. It also tracks per-space migration status and
 * dumps stored data to a writer. The Active Objects @Transactional annotation on the interface
 * runs each method call inside a transaction. UserViews is the per-user row that the display code
 * receives.
 */
package net.syrolix.pageviewtracker;

import com.atlassian.activeobjects.tx.Transactional;

import java.io.PrintWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

@Transactional
public interface PageViewDataService {

    /**
     * These status strings are for the per-space migration bookkeeping methods below.
     * STATUS_IN_PROGRESS has the same text as PageViewConstants.UPGRADE_STATUS_INPROGRESS.
     */
    String STATUS_IN_PROGRESS = "In Progress";
    String MIGRATION_STATUS_DONE = "Migrated";
    String BANDANA_DATA_DELETED = "Deleted";

    void deleteAllData();

    void resetOnStartup();

    void incrementUserViewCount(String spaceKey, Long contentId, String userKey, Instant dateTime);
    void addUserView(String spaceKey, Long contentId, String userKey, String dateKey, Date dateTime, Long count);
    List<Data_UserViews> getUserViews(Long contentId, String userKey);
    Data_UserViews[] getUserViews(Long contentId);

    /**
     * Results are keyed by a String. The zone argument lets the implementation turn stored times
     * into display text for one time zone, and showUserNames selects whether names are filled in.
     */
    Map<String, UserViews> getAllUserViews(Long contentId, boolean showUserNames, ZoneId zone);

    Pair<Long, Integer> getPageViews(Long contentId, String dateKey);
    Pair<Long, Integer> getSpaceViews(String spaceKey, String dateKey);
    Pair<Long, Integer> getContentViews(List<Long> contentIds, String dateKey);

    Long getSiteUsers(Instant date);
    Data_PageViews[] getTopNPageViews(String spaceKey, int resultCount);
    Data_PageViews[] getTopNPageViews(List<Long> contentIds, int resultCount);

    void incrementTotalViews(String spaceKey, Long contentId, Instant dateTime);
    Data_PageViews getPageViews(Long contentId);
    Pair<Long, String> getCountOfUsers(Long contentId);
    void addPageView(String spaceKey, Long contentId, String firstViewed, Date lastViewed, Long count);

    void repairPageView(Long contentId, Instant dateTime, Long count);
    void deleteAllDataForSpace(String spaceKey);
    void deleteAllDataForContent(Long contentId);
    void deleteDataOlderThan(Instant dateTime);

    boolean shouldUpgradeVer5Data(String spaceKey);
    void updateVer5Status(String spaceKey, String status);
    boolean shouldDeleteVer2Data(String spaceKey);
    void updateVer2Status(String spaceKey, String status);
    boolean shouldDeleteVer3Data(String spaceKey);
    void updateVer3Status(String spaceKey, String status);

    void dumpUserViews(PrintWriter out);
    void dumpPageViews(PrintWriter out);

    void flushAll();


    /**
     * Plain holder for one user's view summary on a piece of content. It holds a preformatted
     * last-viewed string, a Long passed alongside it as its sort value, the view count and the
     * user name. The fields are public and mutable as well as exposed through the accessors.
     */
    class UserViews {
		public String lastViewed_m;
		public Long lastViewedSortable_m;
		public Long count_m;
		public String userName_m;
		
		public UserViews(String lastViewed, Long sortable, Long count, String userName) {
			lastViewed_m = lastViewed;
			lastViewedSortable_m = sortable;
			count_m = count;
			userName_m = userName;
		}
		
		public String lastViewed() { return lastViewed_m; }
		public Long lastViewedSortable() { return lastViewedSortable_m; }
		public Long getCount() { return count_m; }
		public String getUserName() { return userName_m; }
	}

}
