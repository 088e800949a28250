package net.syrolix.pageviewtracker;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;
import net.syrolix.common.MapUtil;
import net.syrolix.common.StringUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class PageViewDataServiceImpl implements PageViewDataService
{
    private final I18nResolver i18nResolver;

    private final UserAccessor userAccessor;

    private final Logger logger = LoggerFactory.getLogger(PageViewDataServiceImpl.class);

    // This is the Active Objects interface to the database
    private final ActiveObjects activeObjects;

    // Set to true once the startup reset has been run
    private boolean resetDone = false;

    @Inject
    public PageViewDataServiceImpl(@ComponentImport I18nResolver i18nResolver, @ComponentImport UserAccessor userAccessor,
                                   @ComponentImport ActiveObjects activeObjects)
    {
        this.i18nResolver = i18nResolver;
        this.userAccessor = userAccessor;
        this.activeObjects = activeObjects;
    }

    // Delete every record in our database table
    @Override
    public void deleteAllData()
    {
        logger.error("Deleting USER VIEWS Data");
        // "ID > 0" matches every row with a positive ID, which removes all user view rows in one
        // SQL statement without loading entities.
        this.activeObjects.deleteWithSQL(Data_UserViews.class, "ID > ?", 0);

        logger.error("Deleting PAGE VIEWS Data");
        this.activeObjects.deleteWithSQL(Data_PageViews.class, "ID > ?", 0);

        // Reset all spaces to upgrade
        Data_MigratedSpaces[] data = this.activeObjects.find(Data_MigratedSpaces.class, Query.select());

        for (Data_MigratedSpaces d : data)
        {
            // A null Ver5 status makes shouldUpgradeVer5Data return true for every space, so the
            // Ver5 migration runs again after the wipe.
            d.setVer5Data(null);
            d.save();
        }

        this.activeObjects.flushAll();
    }

    // Used to reset in-progress migration status on startup
    @Override
    public void resetOnStartup()
    {
        // The per-instance flag makes this run once per service instance. Any status left as "In
        // Progress" is cleared to null, and the shouldUpgrade and shouldDelete checks treat null
        // as "not done", so an interrupted migration is repeated.
        if (!resetDone)
        {
            // Reset migration status on startup
            Data_MigratedSpaces[] data = this.activeObjects.find(Data_MigratedSpaces.class, Query.select());

            for (Data_MigratedSpaces d : data)
            {
                boolean modified = false;

                if (d.getVer2Data() != null && d.getVer2Data().equals("In Progress"))
                {
                    d.setVer2Data(null);
                    modified = true;
                }

                if (d.getVer3Data() != null && d.getVer3Data().equals("In Progress"))
                {
                    d.setVer3Data(null);
                    modified = true;
                }

                if (d.getVer5Data() != null && d.getVer5Data().equals("In Progress"))
                {
                    d.setVer5Data(null);
                    modified = true;
                }

                if (modified)
                    d.save();
            }

            this.activeObjects.flushAll();

            resetDone = true;
        }
    }

    // Update the User Count (and adding a new row if needed)
    @Override
    public void incrementUserViewCount(String spaceKey, Long contentId, String userKey, Instant now)
    {
        // The day key is computed in the JVM default zone, so a view just after local midnight
        // lands on the new day. getSiteUsers and deleteDataOlderThan use the same zone, so their
        // keys line up with the stored ones.
        try {
            // Retrieve the Date Key to use to locate the User View row entry (i.e. for this day)
            String dateKey = PageViewConstants.DATEKEY_FORMAT.format(now.atZone(ZoneId.systemDefault()));

            // Get the current data in the table (should end up with zero or one entries)
            Data_UserViews[] data = this.activeObjects.find(Data_UserViews.class,
                    Query.select()
                            .where("CONTENT_ID = ? AND USER_KEY = ? AND DATE_KEY = ?", contentId, userKey, dateKey)
                            .order("ID ASC"));

            // The row key is content, user and day. If duplicate rows exist, only data[0] is
            // updated, and ordering by ID ASC makes that the lowest ID.
            if (data.length == 0)  // No entries - insert new row
            {
                // Add row
                Data_UserViews insert = this.activeObjects.create(Data_UserViews.class);
                insert.setContentId(contentId);
                insert.setUserKey(userKey);
                insert.setDateKey(dateKey);
                insert.setSpaceKey(spaceKey);
                insert.setLastViewedTS(now.toEpochMilli());
                insert.setUserCount(1L);        // First user entry
                insert.save();

                // Flush specific row to avoid committing anything else in the
                // transaction prematurely.  Note: expected behavior is that
                // this transaction will be empty if we are here, but to be
                // safe we also use the entity-specific flush.
                this.activeObjects.flush(insert);
            } else // One entry - do an update
            {
                // Record the space key (deals with settings prior to migration)
                data[0].setSpaceKey(spaceKey);

                // Increment view count
                data[0].setUserCount(data[0].getUserCount()+1);

                // Update the Timestamp
                data[0].setLastViewedTS(now.toEpochMilli());

                // Save
                data[0].save();

                // Flush specific row to avoid committing anything else in the
                // transaction prematurely.
                this.activeObjects.flush(data[0]);
            }
        }
        catch(Exception e)
        {
            // Failures are logged and swallowed, so the caller sees no error and that view is not
            // counted.
            logger.error(e.toString());
        }
    }

    // Update the Total Page View Count, or add row if needed
    @Override
    public void incrementTotalViews(String spaceKey, Long contentId, Instant now)
    {
        try
        {
            // Get the current data in the table (should end up with zero or one entries)
            Data_PageViews[] data = this.activeObjects.find(Data_PageViews.class,
                    Query.select().where("CONTENT_ID = ?", contentId).order("ID ASC"));

            if (data.length == 0)  // No entries - insert new one
            {
                // Add row
                Data_PageViews insert = this.activeObjects.create(Data_PageViews.class);

                insert.setSpaceKey(spaceKey);
                insert.setContentId(contentId);
                insert.setFirstViewedTS(now.toEpochMilli());
                insert.setLastViewedTS(now.toEpochMilli());
                insert.setTotalViews(1L); // First user entry
                insert.save();

                // Flush specific row to avoid committing anything else in the
                // transaction prematurely.  Note: expected behavior is that
                // this transaction will be empty if we are here, but to be
                // safe we also use the entity-specific flush.
                this.activeObjects.flush(insert);
            }
            else // One entry - do an update
            {
                // Record the space key (deals with settings prior to migration)
                data[0].setSpaceKey(spaceKey);

                // Increment the View Count
                data[0].setTotalViews(data[0].getTotalViews()+1);

                // Update the last Viewed TS
                data[0].setLastViewedTS(now.toEpochMilli());

                // Save
                data[0].save();

                // Flush specific row to avoid committing anything else in the
                // transaction prematurely.
                this.activeObjects.flush(data[0]);
            }
        }
        catch(Exception e)
        {
            logger.error(e.toString());
        }
    }

    // Merge the given user view data into the table
    @Override
    public void addUserView(String spaceKey, Long contentId, String userKey, String dateKey, Date date, Long userCount)
    {
        try
        {
            // Get the current data in the table (should end up with zero or one entries)
            Data_UserViews[] data = this.activeObjects.find(Data_UserViews.class,
                    Query.select()
                            .where("CONTENT_ID = ? AND USER_KEY = ? AND DATE_KEY = ?", contentId, userKey, dateKey)
                            .order("ID ASC"));

            // Unlike incrementUserViewCount, this adds the supplied count rather than 1, and it
            // only moves the last-viewed timestamp forward. Merging an older import therefore
            // keeps the newer timestamp. Example: stored count 4, merged count 3, result 7.
            if (data.length == 0)  // No entries - insert new row
            {
                // Add row
                Data_UserViews insert = this.activeObjects.create(Data_UserViews.class);
                insert.setContentId(contentId);
                insert.setUserKey(userKey);
                insert.setDateKey(dateKey);
                insert.setSpaceKey(spaceKey);
                insert.setLastViewedTS(date.getTime());
                insert.setUserCount(userCount);        // First user entry
                insert.save();

                // Flush specific row to avoid committing anything else in the
                // transaction prematurely.
                this.activeObjects.flush(insert);
            } else // One entry - do an update
            {
                // Record the space key (deals with settings prior to migration)
                data[0].setSpaceKey(spaceKey);

                // Increment view count
                data[0].setUserCount(data[0].getUserCount() + userCount);

                // Update the Timestamp (only if "date" is newer, or the row has none)
                if (data[0].getLastViewedTS() == null || date.getTime() > data[0].getLastViewedTS()) {
                    data[0].setLastViewedTS(date.getTime());
                }

                // Save
                data[0].save();

                // Flush specific row to avoid committing anything else in the
                // transaction prematurely.
                this.activeObjects.flush(data[0]);
            }
        }
        catch(Exception e)
        {
            logger.error(e.toString());
        }
    }

    // Merge the given page view data into the table
    @Override
    public void addPageView(String spaceKey, Long contentId, String firstViewed, Date lastViewed, Long totalViews)
    {
        Instant instant = null;

        // firstViewed is in the old text format. If it cannot be parsed, instant stays null, so
        // the insert leaves FIRST_VIEWED_TS unset and an update leaves it unchanged.
        if (firstViewed != null)
            instant = convertOldTimestamp(firstViewed, null);

        try
        {
            // Get the current data in the table (should end up with zero or one entries)
            Data_PageViews[] data = this.activeObjects.find(Data_PageViews.class,
                    Query.select().where("CONTENT_ID = ?", contentId).order("ID ASC"));

            if (data.length == 0)  // No entries - insert new one
            {
                // Add row
                Data_PageViews insert = this.activeObjects.create(Data_PageViews.class);

                insert.setSpaceKey(spaceKey);
                insert.setContentId(contentId);
                // On update, lastViewed only moves later and firstViewed only moves earlier, so
                // merging the same range twice doubles the total but keeps the timestamps stable.
                if (instant != null)
                    insert.setFirstViewedTS(instant.toEpochMilli());
                if (lastViewed != null)
                    insert.setLastViewedTS(lastViewed.getTime());
                insert.setTotalViews(totalViews);
                insert.save();

                // Flush specific row to avoid committing anything else in the
                // transaction prematurely.
                this.activeObjects.flush(insert);

                logger.info("Added entry: {}", printPageView(insert));
            }
            else // One entry - do an update
            {
                // Record the space key (deals with settings prior to migration)
                data[0].setSpaceKey(spaceKey);

                // Increment the View Count
                data[0].setTotalViews(data[0].getTotalViews()+totalViews);

                // Update the lastViewed TS (only if "LastViewed" is newer, or the row has none)
                if (lastViewed != null && (data[0].getLastViewedTS() == null || lastViewed.getTime() > data[0].getLastViewedTS()))
                    data[0].setLastViewedTS(lastViewed.getTime());

                // Do we need to update the firstViewed TS?
                if (instant != null && (data[0].getFirstViewedTS() == null || instant.toEpochMilli() < data[0].getFirstViewedTS()))
                    data[0].setFirstViewedTS(instant.toEpochMilli());

                // Save
                data[0].save();

                // Flush specific row to avoid committing anything else in the
                // transaction prematurely.
                this.activeObjects.flush(data[0]);
            }
        }
        catch(Exception e)
        {
            logger.error(e.toString());
        }
    }

    // Ensure all transactions are flushed to the DB
    // Real usage should use flush for the specific row being changed, not
    // flushAll.
    @Override
    public void flushAll()
    {
        this.activeObjects.flushAll();
    }

    // Return the list of user views for the Content/User
    @Override
    public List<Data_UserViews> getUserViews(Long contentId, String userKey)
    {
        try
        {
            Data_UserViews[] data = this.activeObjects.find(Data_UserViews.class,
                    Query.select().where("CONTENT_ID = ? AND USER_KEY = ?", contentId, userKey).order("DATE_KEY DESC"));

            // Return the results as a List
            return new ArrayList<>(Arrays.asList(data));
        }
        catch(Exception e)
        {
            logger.error(e.toString());
            return Collections.emptyList();
        }
    }

    // Return the list of user views for the Content
    @Override
    public Data_UserViews[] getUserViews(Long contentId)
    {
        try
        {
            return this.activeObjects.find(Data_UserViews.class,
                    Query.select().where("CONTENT_ID = ?", contentId).order("DATE_KEY ASC"));
        }
        catch(Exception e)
        {
            logger.error(e.toString());
            return new Data_UserViews[0];
        }
    }

    // Return a map of users who have viewed the page, counts for each, and the timestamp
    // as a long.
    @Override
    public Map<String, UserViews> getAllUserViews(Long contentId, boolean showNames, ZoneId userZone)
    {
        // The formatter is created per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat(PageViewConstants.USER_FORMAT_PATTERN);

        try
        {
            // Descending date-key order means the first row met for each user is their newest day,
            // so the timestamp, formatted date and name come from that row and older rows only add
            // to the count. The LinkedHashMap then keeps users in order of their most recent view
            // day. Date keys compare as strings here, so this follows date order only as far as
            // DATEKEY_FORMAT sorts lexically.
            Data_UserViews[] data = this.activeObjects.find(Data_UserViews.class,
                    Query.select()
                            .where("CONTENT_ID = ?", contentId)
                            .order("DATE_KEY DESC")); // Desc order is important (prioritises newer entries)

            // The map won't include 'duplicates' for user-keys across date-keys
            Map<String, UserViews> result = new LinkedHashMap<>();

            // Populate the result map
            String anonUserName = this.i18nResolver.getText("net.syrolix.page-view-tracker.anonymoususers");
            for (Data_UserViews d : data)
            {
                // This user already has an entry
                // Their data (except count) will be from later timestamp
                if (result.containsKey(d.getUserKey()))
                {
                    // Get the existing UserView object
                    UserViews views = result.get(d.getUserKey());

                    // Add the User Count to get a total count
                    views.count_m += d.getUserCount();

                    // Put the object back with the new count
                    result.put(d.getUserKey(), views);
                }
                else // User is not yet in the map, so add them to the map
                {
                    // Convert userkey to username if required
                    String key = d.getUserKey();
                    String userName = key;

                    if (showNames)
                    {
                        // With names shown, a user key that no longer resolves to a user is shown
                        // under the anonymous label. Several such keys still stay separate map
                        // entries.
                        UserKey userKey = new UserKey(key);
                        ConfluenceUser user = this.userAccessor.getExistingUserByKey(userKey);
                        if (user != null)
                            userName = user.getFullName();
                        else
                            userName = anonUserName;
                    }

                    if (d.getLastViewedTS() != null)
                    {
                        Instant date = Instant.ofEpochMilli(d.getLastViewedTS());
                        result.put(key, new UserViews(PageViewConstants.USER_FORMAT.format(date.atZone(userZone)),
                                                     d.getLastViewedTS(), d.getUserCount(), userName));
                    }
                    else // Entries without a timestamp only have the formatted date
                    {
                        // In order to ensure the table can be sorted properly we will need a Timestamp value.
                        // The date is converted on every view to get the ordering we need
                        // (we'll also try to copy it over to the timestamp field as a nice-to-have).
                        // Note: This will not be exactly correct for "Users who have viewed this page", but should be good enough.
                        try
                        {
                            // Parsing with USER_FORMAT_PATTERN gives the row a numeric timestamp
                            // for sorting. Saving it means the next read takes the timestamp
                            // branch instead.
                            Date date = formatter.parse(d.getLastViewed());
                            result.put(key, new UserViews(d.getLastViewed(), date.getTime(),
                                                          d.getUserCount(), userName));

                            // Nice-to-have if we can successfully convert the date
                            d.setLastViewedTS(date.getTime());
                            d.save();
                            this.activeObjects.flush(d); // Avoid premature transaction commit
                        } catch (Exception e)
                        {
                            // An unparseable text date falls back to timestamp 0, so that user
                            // sorts as the oldest viewer.
                            logger.error("Unable to parse Time: " + d.getLastViewed() + " won't be sortable");
                            result.put(key, new UserViews(d.getLastViewed(), 0L,
                                    d.getUserCount(), userName));
                        }
                    }
                }
            }

            return result;
        }
        catch (Exception e)
        {
            logger.error(e.toString());
            // Unlike the other readers, a failure here returns null rather than an empty result.
            return null;
        }
    }

    // Return the Page Views object for the Content ID
    // Returns null if there is no current entry
    @Override
    public Data_PageViews getPageViews(Long contentId)
    {
        try
        {
            // Get the current data in the table (should end up with zero or one entries)
            Data_PageViews[] data = this.activeObjects.find(Data_PageViews.class,
                    Query.select().where("CONTENT_ID = ?", contentId).order("ID ASC"));

            if (data.length == 0)
            {
                logger.error("No entries in table AO_B0BF90_PVT_PAGE_VIEWS for CONTENT_ID: " + contentId);
                return null;
            }
            else
            {
                // Entries that only have the old text timestamp get converted
                if (data[0].getFirstViewedTS() == null) // Data needs to be converted
                {
                    // Convert timestamp
                    Instant instant = convertOldTimestamp(data[0].getFirstViewed(), null);
                    // Rows that hold only the old text date are converted on first read and saved.
                    // A text date that is missing or unreadable is taken as now, as callers do for
                    // content with no row. Later reads then skip this branch.
                    data[0].setFirstViewedTS(instant != null ? instant.toEpochMilli() : System.currentTimeMillis());
                    data[0].save();
                    this.activeObjects.flush(data[0]); // Prevent premature transaction commit
                }

                // We have an existing entry for this content
                // Error check to make sure there is only one AO table entry for this content
                if (data.length > 1)
                {
                    // Duplicate rows are folded into data[0], the lowest ID: their totals are
                    // added and the rows are deleted. Example: ID 5 with 10 views and ID 9 with 4
                    // leave ID 5 with 14. Only totals are merged, and the other fields of the
                    // deleted rows are dropped.
                    logger.error("Multiple entries in AO_B0BF90_PVT_PAGE_VIEWS table for CONTENT_ID: " + contentId);
                    for (int i = 1; i < data.length; ++i)
                    {
                        logger.error("Found entry: ID {} Total {} LastViewed {}",
                                new Object[]{data[i].getID(), data[i].getTotalViews(), data[i].getLastViewedTS()});

                        // Silently fix this by combining these results into the master
                        data[0].setTotalViews(data[0].getTotalViews()+data[i].getTotalViews());
                        // The delete happens inside the loop, but data[0] is saved only after
                        // every duplicate has been added.
                        this.activeObjects.delete(data[i]);
                    }

                    data[0].save();
                    this.activeObjects.flush(data[0]); // Prevent premature transaction commit

                }
                return data[0];
            }
        }
        catch (Exception e)
        {
            logger.error(e.toString());
            return null;
        }
    }

    // Return the total number of users for the Content
    // Counts all users that have viewed page and the date of the oldest data
    // on the page
    @Override
    public Pair<Long, String> getCountOfUsers(Long contentId)
    {
        try
        {
            // We create a map, which  prevents duplicates with its unique key mapping
            // So the number of entries in the map should be a real count of all viewers
            Data_UserViews[] data = this.activeObjects.find(Data_UserViews.class,
                    Query.select()
                            .where("CONTENT_ID = ?", contentId)
                            .order("DATE_KEY DESC")); // Desc order puts the oldest entry last

            // Map keys collapse repeated user keys, so the size is the number of distinct viewers.
            // Rows for users a, b, a give 2. With descending date keys, oldestData ends as the
            // last row's key.
            Map<String, Boolean> result = new HashMap<>();

            String oldestData = null;
            for (Data_UserViews d : data)
            {
                result.put(d.getUserKey(), true);
                oldestData = d.getDateKey();
            }

            if (oldestData != null)
            {
                // The stored day key is parsed back with DATEKEY_FORMAT and re-rendered with
                // SUMMARY_FORMAT for display. With no rows, oldestData stays null and the method
                // returns (0, "").
                LocalDate date = LocalDate.from(PageViewConstants.DATEKEY_FORMAT.parse(oldestData));
                String dateStr = PageViewConstants.SUMMARY_FORMAT.format(date);

                return Pair.of((long) result.size(), dateStr);
            }

        }
        catch(Exception e)
        {
            logger.error(e.toString());
        }

        return Pair.of(0L, "");
    }

    // Return the Top N Page Views for the Space
    @Override
    public Data_PageViews[] getTopNPageViews(String spaceKey, int limit)
    {
        try
        {
            return this.activeObjects.find(Data_PageViews.class,
                    Query.select()
                         .where("SPACE_KEY = ?", spaceKey)
                         .order("TOTAL_VIEWS DESC")
                         .limit(limit));
        }
        catch (Exception e)
        {
            logger.error(e.toString());
            return new Data_PageViews[0];
        }
    }

    // Ensure that each page only occurs at most once in the given List
    // Each entry will have the number of page views for that page
    @Override
    public Data_PageViews[] getTopNPageViews(List<Long> contentIds, int limit)
    {
        try
        {
            Map<Long, Long> totalViews = new HashMap<>();
            Map<Long, Data_PageViews> pageData = new HashMap<>();

            // Builds one placeholder per ID, so three IDs give "?, ?, ?". These are bound from
            // contentIds.toArray() in the same order.
            String placeholderCommaList = StringUtils.join(contentIds.stream()
                    .map(ignore -> "?")
                    .collect(Collectors.toList()), ", ");

            Data_PageViews[] data = this.activeObjects.find(Data_PageViews.class,
                    Query.select()
                         .where("CONTENT_ID in (" + placeholderCommaList +")", contentIds.toArray()));

            for (Data_PageViews d : data)
            {
                // If several rows share a content ID, the later row overwrites the earlier one in
                // both maps, so each page appears once, carrying the totals of the last row found
                // rather than a sum.
                pageData.put(d.getContentId(), d);
                totalViews.put(d.getContentId(), d.getTotalViews());
            }

            // Sort the totalViews map into decreasing order
            totalViews = MapUtil.sortByValue(totalViews, false);

            // Return the top N results
            // Rebuild the map to avoid any possible issues at the boundary for
            // Page Views of same size
            List<Data_PageViews> orderedList = new ArrayList<>();

            // Output results to specified number (a limit of zero or less means no limit)
            int count = 0;
            // Entries are taken in the map's iteration order, so this relies on the sort above
            // putting the highest totals first. With limit 3, entries at count 0, 1 and 2 are
            // added and the fourth pass breaks. A limit of zero or less never breaks, so every
            // page is returned.
            for (Map.Entry<Long, Long> entry : totalViews.entrySet())
            {
                // We found at least "count" results
                if (count++ >= limit && limit > 0)
                    break;

                orderedList.add(pageData.get(entry.getKey()));
            }

            return orderedList.toArray(new Data_PageViews[0]);
        }
        catch (Exception e)
        {
            logger.error(e.toString());
            return new Data_PageViews[0];
        }
    }

    // Return a pair of viewer count, and unique viewer count for the specified page and date
    @Override
    public Pair<Long,Integer> getPageViews(Long contentId, String dateKey)
    {
        try
        {
            Data_UserViews[] data = this.activeObjects.find(Data_UserViews.class,
                    Query.select()
                         .where("CONTENT_ID = ? AND DATE_KEY = ?", contentId, dateKey));

            Long totalDayViews = 0L;
            for (Data_UserViews d : data)
            {
                totalDayViews = totalDayViews + d.getUserCount();
            }

            // The first value is the sum of the day's view counts. The second is the row count,
            // which equals distinct users because each user has one row per page and day.
            return Pair.of(totalDayViews, data.length);
        }
        catch(Exception e)
        {
            logger.error(e.toString());
            return Pair.of(0L, 0);
        }
    }

    // Return the total views of all pages in a Space for specific date
    // as well as a count of unique views
    @Override
    public Pair<Long,Integer> getSpaceViews(String spaceKey, String dateKey)
    {
        try
        {
            Data_UserViews[] data = this.activeObjects.find(Data_UserViews.class,
                    Query.select()
                            .where("SPACE_KEY = ? AND DATE_KEY = ?", spaceKey, dateKey));

            Long totalDayViews = 0L;
            for (Data_UserViews d : data)
            {
                totalDayViews = totalDayViews + d.getUserCount();
            }

            // Rows here span several pages, so the second value counts user-and-page pairs: a user
            // who viewed two pages that day counts twice.
            return Pair.of(totalDayViews, data.length);
        }
        catch(Exception e)
        {
            logger.error(e.toString());
            return Pair.of(0L, 0);
        }
    }

    // Return the total views of specified list of content (for a specific date)
    // as well as a count of unique views
    @Override
    public Pair<Long,Integer> getContentViews(List<Long> contentIds, String dateKey)
    {
        try
        {
            Long totalDayViews = 0L;
            int uniqueDayViews = 0;

            String placeholderCommaList = StringUtils.join(contentIds.stream()
                    .map(ignore -> "?")
                    .collect(Collectors.toList()), ", ");

            // The parameter order must match the placeholders in the WHERE clause: the date key
            // first, then the content IDs in list order.
            List<Object> parameters = new ArrayList<>();
            parameters.add(dateKey);
            parameters.addAll(contentIds);

            Data_UserViews[] data = this.activeObjects.find(Data_UserViews.class,
                    Query.select()
                            .where("DATE_KEY = ? AND CONTENT_ID in (" + placeholderCommaList +")", parameters.toArray()));

            // As in getSpaceViews, the unique count is per user and page, not per user.
            uniqueDayViews += data.length;
            for (Data_UserViews d : data)
            {
                totalDayViews = totalDayViews + d.getUserCount();
            }

            return Pair.of(totalDayViews, uniqueDayViews);
        }
        catch(Exception e)
        {
            logger.error(e.toString());
            return Pair.of(0L, 0);
        }
    }

    // Return total number of users that have viewed any page on the specified day
    @Override
    public Long getSiteUsers(Instant date)
    {
        try
        {
            String dateKey = PageViewConstants.DATEKEY_FORMAT.format(date.atZone(ZoneId.systemDefault()));

            Data_UserViews[] data = this.activeObjects.find(Data_UserViews.class,
                    Query.select().where("DATE_KEY = ?", dateKey));

            // Use a map to ensure that we don't double count multiple views
            Map<String, Boolean> result = new HashMap<>();
            // Unlike getSpaceViews, repeated user keys across pages collapse here, so each user
            // counts once for the day.
            for (Data_UserViews d : data)
            {
                result.put(d.getUserKey(), true);
            }

            return (long) result.size();
        }
        catch(Exception e)
        {
            logger.error(e.toString());
            return 0L;
        }
    }

    // Parses a timestamp stored in the old text format
    public Instant convertOldTimestamp(String timestamp, Locale locale)
    {
        List<String> germanMonths = new LinkedList<>(Arrays.asList("Okt", "Dez", "Mai"));

        if (timestamp == null)
            return null;

        try
        {
            SimpleDateFormat format;
            // A new SimpleDateFormat is built on every call because SimpleDateFormat is not
            // thread-safe and must not be shared. The pattern expects text such as "5 Mar 2019".
            if (locale == null)
                format = new SimpleDateFormat("d MMM yyyy", Locale.US);
            else
                format = new SimpleDateFormat("d MMM yyyy", locale);

            Date date = format.parse( timestamp );

            return date.toInstant();
        }
        catch (Exception e)
        {
            logger.error(e.toString());
            // The retry chain works like this. With no locale, it retries with Locale.US. If the
            // text contains one of the listed month names, it retries once with Locale.GERMAN. If it
            // contains the escaped literal, that literal is replaced with "Mar" and parsing
            // restarts with no locale. Otherwise it logs and falls through to return null.
            if (locale == null)
                return convertOldTimestamp(timestamp, Locale.US);
            else if (!locale.equals(Locale.GERMAN) && StringUtil.containsOneOf(timestamp, germanMonths))
                return convertOldTimestamp(timestamp, Locale.GERMAN);
            else if (timestamp.contains("M\u00c3\u00a4r"))
            {
                timestamp = timestamp.replace("M\u00c3\u00a4r", "Mar");
                return convertOldTimestamp(timestamp, null);
            }
            else
            {
                logger.error("Unable to convert timestamp: " + timestamp);
                logger.error("Please report this error to Acme Plugins to provide a resolution");
            }
        }
        // Null is returned whenever no retry succeeds, so callers must handle a missing Instant.
        // addPageView does this by leaving the first-viewed timestamp untouched.
        return null;
    }

    // Used to restore the original earliest date - NOT FOR GENERAL USE!!!
    @Override
    public void repairPageView(Long contentId, Instant firstView, Long totalViews)
    {
        // Get the current data in the table (should end up with zero or one entries)
        Data_PageViews[] data = this.activeObjects.find(Data_PageViews.class,
                Query.select().where("CONTENT_ID = ?", contentId).order("ID ASC"));

        // There is no try/catch here, so database errors reach the caller. The insert sets no
        // space key or last-viewed time. The update overwrites the first-viewed time
        // unconditionally and adds to the existing total.
        if (data.length == 0)  // No entries - insert new one
        {
            // Add row
            Data_PageViews insert = this.activeObjects.create(Data_PageViews.class);
            insert.setContentId(contentId);
            insert.setFirstViewedTS(firstView.toEpochMilli());
            insert.setTotalViews(totalViews);
            insert.save();

            // Flush specific row to avoid committing anything else in the
            // transaction prematurely.
            this.activeObjects.flush(insert);
        }
        else // One entry - do an update
        {
            // Add new view count to the existing
            data[0].setFirstViewedTS(firstView.toEpochMilli());
            data[0].setTotalViews(data[0].getTotalViews()+totalViews);
            data[0].save();

            // Flush specific row to avoid committing anything else in the
            // transaction prematurely.
            this.activeObjects.flush(data[0]);

            if (data.length > 1)
            {
                logger.error("Multiple entries in AO_B0BF90_PVT_PAGE_VIEWS table for CONTENT_ID: " + contentId);
                for (int i = 0; i < data.length; ++i)
                {
                    logger.error("Found entry: ID {} Total {} LastViewed {}",
                            new Object[]{data[i].getID(), data[i].getTotalViews(), data[i].getLastViewedTS()});
                }
            }
        }
    }

    // Delete all view data for the content
    @Override
    public void deleteAllDataForContent(Long contentId)
    {
        try
        {
            this.activeObjects.deleteWithSQL(Data_UserViews.class, "CONTENT_ID = ?", contentId);
            this.activeObjects.deleteWithSQL(Data_PageViews.class, "CONTENT_ID = ?", contentId);
        }
        catch(Exception e)
        {
            logger.error(e.toString());
        }
    }

    // Delete all view data for the space
    @Override
    public void deleteAllDataForSpace(String spaceKey)
    {
        try
        {
            this.activeObjects.deleteWithSQL(Data_UserViews.class, "SPACE_KEY = ?", spaceKey);
            this.activeObjects.deleteWithSQL(Data_PageViews.class, "SPACE_KEY = ?", spaceKey);
        }
        catch(Exception e)
        {
            logger.error(e.toString());
        }
    }

    // Delete user view records older than the given date
    @Override
    public void deleteDataOlderThan(Instant date)
    {
        try
        {
            String dateKey = PageViewConstants.DATEKEY_FORMAT.format(date.atZone(ZoneId.systemDefault()));

            // DATE_KEY is compared as a string, so rows are removed in date order only as far as
            // DATEKEY_FORMAT sorts lexically. Only user view rows are removed; page totals stay.
            logger.info("Deleting all UserView data older than " + dateKey);

            // Remove old data from the UserViews table
            int rows = this.activeObjects.deleteWithSQL(Data_UserViews.class, "DATE_KEY < ?", dateKey);

            logger.info("Number of rows deleted: " + rows);
        }
        catch(Exception e)
        {
            logger.error(e.toString());
        }
    }

    // Update the Migration Status for Ver5 data
    @Override
    public void updateVer5Status(String spaceKey, String status)
    {
        try
        {
            // The migration row is created on first use. Ver2, Ver3 and Ver5 statuses share one
            // row per space key.
            Data_MigratedSpaces[] data = this.activeObjects.find(Data_MigratedSpaces.class,
                Query.select().where("SPACE_KEY = ?", spaceKey));

            if (data.length == 0)
            {
                Data_MigratedSpaces insert = this.activeObjects.create(Data_MigratedSpaces.class);

                insert.setSpaceKey(spaceKey);
                insert.setVer5Data(status);

                insert.save();
                this.activeObjects.flush(insert);
            } else // One entry - do an update
            {
                data[0].setVer5Data(status);

                data[0].save();
                this.activeObjects.flush(data[0]);
            }
        }
        catch(Exception e)
        {
            logger.error(e.toString());
        }
    }

    // Should the Space be Upgraded?
    @Override
    public boolean shouldUpgradeVer5Data(String spaceKey)
    {
        Data_MigratedSpaces[] data = this.activeObjects.find(Data_MigratedSpaces.class,
            Query.select().where("SPACE_KEY = ?", spaceKey));

        // A space with no migration row has never been processed, so an upgrade is required. Any
        // non-null status, including "In Progress", means the upgrade is skipped.
        if (data.length == 0)
        {
            logger.info("Upgrade required for Space: " + spaceKey);
            return true;
        }

        String status = data[0].getVer5Data();
        logger.info("Upgrade status for Space: " + (status == null ? "null" : status));
        return status == null;
    }

    // Update the Migration Status for Ver2 data
    @Override
    public void updateVer2Status(String spaceKey, String status)
    {
        try
        {
            Data_MigratedSpaces[] data = this.activeObjects.find(Data_MigratedSpaces.class,
                    Query.select().where("SPACE_KEY = ?", spaceKey));

            if (data.length == 0)
            {
                Data_MigratedSpaces insert = this.activeObjects.create(Data_MigratedSpaces.class);

                insert.setSpaceKey(spaceKey);
                insert.setVer2Data(status);

                insert.save();
                this.activeObjects.flush(insert);
            } else // One entry - do an update
            {
                data[0].setVer2Data(status);

                logger.info(data[0].getVer2Data());

                data[0].save();
                this.activeObjects.flush(data[0]);
            }
        }
        catch(Exception e)
        {
            logger.error(e.toString());
        }

        logger.info("Done");
    }

    // Check Status to determine if we should Delete the Ver2 data
    @Override
    public boolean shouldDeleteVer2Data(String spaceKey)
    {
        Data_MigratedSpaces[] data = this.activeObjects.find(Data_MigratedSpaces.class,
                Query.select().where("SPACE_KEY = ?", spaceKey));

        // Same rule as for Ver5: no row or a null status means the Ver2 data is still to be
        // deleted.
        if (data.length == 0)
        {
            return true;
        }

        String status = data[0].getVer2Data();
        return status == null;
    }

    // Update the Migration Status for Ver3 data
    @Override
    public void updateVer3Status(String spaceKey, String status) {
        try
        {
            Data_MigratedSpaces[] data = this.activeObjects.find(Data_MigratedSpaces.class,
                    Query.select().where("SPACE_KEY = ?", spaceKey));

            if (data.length == 0)
            {
                Data_MigratedSpaces insert = this.activeObjects.create(Data_MigratedSpaces.class);

                insert.setSpaceKey(spaceKey);
                insert.setVer3Data(status);

                insert.save();
                this.activeObjects.flush(insert);
            } else // One entry - do an update
            {
                data[0].setVer3Data(status);

                data[0].save();
                this.activeObjects.flush(data[0]);
            }
        }
        catch(Exception e)
        {
            logger.error(e.toString());
        }
    }

    // Check Status to determine if we should Delete the Ver3 data
    @Override
    public boolean shouldDeleteVer3Data(String spaceKey)
    {
        Data_MigratedSpaces[] data = this.activeObjects.find(Data_MigratedSpaces.class,
                Query.select().where("SPACE_KEY = ?", spaceKey));

        // No row or a null Ver3 status means the Ver3 data is still to be deleted.
        if (data.length == 0)
        {
            return true;
        }

        String status = data[0].getVer3Data();
        return status == null;
    }

    // Callback classes for dumping data to a CSV file using streaming
    public class CsvWriterUserCallback
    {
        private final PrintWriter writer;

        CsvWriterUserCallback(PrintWriter writer)
        {
            // The header is written when the callback is built, so it precedes every streamed row.
            // The writer belongs to the caller and is not closed here.
            this.writer = writer;

            // Title row
            this.writer.println("ID,SPACE_KEY,CONTENT_ID,USER_KEY,DATE_KEY,USER_COUNT,LAST_VIEWED,LAST_VIEWED_TS");
        }

        public void writeRow(Data_UserViews data)
        {
            // %12d pads timestamps to width 12. A null argument is printed as "null" by
            // java.util.Formatter, so rows without a timestamp still produce a line.
            this.writer.println(String.format("%d,%s,%d,%s,%s,%d,%s,%12d",
                    data.getID(), data.getSpaceKey(), data.getContentId(), data.getUserKey(), data.getDateKey(),
                    data.getUserCount(), data.getLastViewed(), data.getLastViewedTS()));
        }
    }

    public class CsvWriterPageCallback
    {
        private final PrintWriter writer;

        CsvWriterPageCallback(PrintWriter writer)
        {
            this.writer = writer;

            // Title row
            this.writer.println("ID,SPACE_KEY,CONTENT_ID,FIRST_VIEWED,LAST_VIEWED,TOTAL_VIEWS,FIRST_VIEWED_TS,LAST_VIEWED_TS");
        }

        public void writeRow(Data_PageViews data)
        {
            this.writer.println(String.format("%d,%s,%d,%s,%s,%d,%12d,%12d",
                    data.getID(), data.getSpaceKey(), data.getContentId(), data.getFirstViewed(), data.getLastViewed(),
                    data.getTotalViews(), data.getFirstViewedTS(), data.getLastViewedTS()));
        }
    }

    // Write User Views
    @Override
    public void dumpUserViews(PrintWriter csvFile)
    {
        CsvWriterUserCallback callback = new CsvWriterUserCallback(csvFile);

        // Rows are written as Active Objects streams them, so the table is never held in memory as
        // a whole.
        this.activeObjects.stream(Data_UserViews.class, (Data_UserViews data) -> callback.writeRow(data));
    }

    // Write Page Views
    @Override
    public void dumpPageViews(PrintWriter csvFile)
    {
        CsvWriterPageCallback callback = new CsvWriterPageCallback(csvFile);

        this.activeObjects.stream(Data_PageViews.class, (Data_PageViews data) -> callback.writeRow(data));
    }

    // Create a trace String for a Data_UserViews object
    public String printUserView(Data_UserViews data)
    {
        return String.format("ID:%d, Space:%s, Content:%d, User:%s, Date:%s, Count:%d, Viewed:%12d",
                data.getID(), data.getSpaceKey(), data.getContentId(), data.getUserKey(), data.getDateKey(),
                data.getUserCount(), data.getLastViewedTS());
    }

    // Create a trace String for a Data_PageViews object
    public String printPageView(Data_PageViews data)
    {
        return String.format("ID:%d, Space:%s, Content:%d, Total:%d, First:%12d, Last:%12d",
                data.getID(), data.getSpaceKey(), data.getContentId(), data.getTotalViews(),
                data.getFirstViewedTS(), data.getLastViewedTS());
    }
}
