/*
 * Serves a JAX-RS resource under /statistics that reports view counts for a Confluence page or
 * blog post, for a space, or for the content list cached for a macro. Each endpoint loads the
 * content or space, asks hasUserAccess before returning data, and falls back to the server's
 * timezone when the client sends none. Graph endpoints pair createLabels with one getDaily*
 * method; that method refills the shared totalList_m and uniqueList_m, which the caller copies
 * into the JSON straight after. The statistics, user-history and page-list endpoints render
 * Velocity templates and return the HTML.
 */
package net.syrolix.pageviewtracker;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneRulesException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.common.CalendarUtil;
import net.syrolix.common.ConfluenceUtilities;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.ranges.RangeException;

/* a REST API for Page View Tracker */
@Named
@Path("/statistics")
public class PageViewServlet {
    /* Confluence services*/
    private final PageManager pageManager_m;
    private final SpaceManager spaceManager_m;
    private final Logger logger_m = LoggerFactory.getLogger(PageViewServlet.class);
    private final I18nResolver i18nResolver_m;
    private final UserAccessor userAccessor_m;
    private final UserManager userManager_m;

    /* Plugin runtime classes */
    private final AppConfigSettings appConfigSettings_m;
    private final PageViewDataServiceImpl pageViewDataService_m;
    private final ConfluenceUtilities confluenceUtilities_m;
    private final PageViewTracker pageViewTracker_m;

    /**
     * Static so that the static createLabels can read the site date format; it stays null until
     * the constructor has run, so createLabels works only after an instance has been built.
     */
    private static FormatSettingsManager formatSettingsManager_m;

    /**
     * Range names accepted by getRangeDates, compared ignoring case; THIS_MONTH is also the
     * default range of the space and macro history endpoints.
     */
    static final String THIS_MONTH = "thisMonth";
    static final String LAST_MONTH = "lastMonth";
    static final String PAST_03_MONTHS = "past03Months";
    static final String PAST_06_MONTHS = "past06Months";
    static final String PAST_12_MONTHS = "past12Months";

    /**
     * Per-day unique and total counts for the graph being built; each getDaily* method clears and
     * refills both, and the caller reads them right after the fill, so entry i lines up with label
     * i from createLabels.
     */
    private ArrayList<Integer> uniqueList_m = new ArrayList<Integer>();
    private ArrayList<Long> totalList_m = new ArrayList<Long>();

    @Inject
    public PageViewServlet(@ComponentImport I18nResolver i18nResolver,
                           @ComponentImport PageManager pageManager,
                           @ComponentImport UserManager userManager,
                           @ComponentImport UserAccessor userAccessor,
                           @ComponentImport SpaceManager spaceManager,
                           @ComponentImport FormatSettingsManager formatSettingsManager,
                           AppConfigSettings appConfigSettings,
                           PageViewDataServiceImpl pageViewDataService,
                           ConfluenceUtilities confluenceUtilities,
                           PageViewTracker pageViewTracker) {
        this.i18nResolver_m = i18nResolver;
        this.pageManager_m = pageManager;
        this.spaceManager_m = spaceManager;
        this.userManager_m = userManager;
        this.userAccessor_m = userAccessor;

        this.appConfigSettings_m = appConfigSettings;
        this.pageViewDataService_m = pageViewDataService;
        this.confluenceUtilities_m = confluenceUtilities;
        this.pageViewTracker_m = pageViewTracker;
        // Written to the static field, so each new instance replaces the manager that createLabels
        // uses.
        formatSettingsManager_m = formatSettingsManager;
    }

    /* returns true if the Confluence page, space or global settings allow the user to view the data */
    private boolean hasUserAccess(ContentEntityObject ceo, ConfluenceUser user, String spaceKey) {
        // A new PageViewPermission is built for every check; shouldDisplay receives the page, user
        // and spaceKey entries, and callers pass null for page, and in the macro endpoints also
        // for spaceKey.
        PageViewPermission pageViewPermission = new PageViewPermission(appConfigSettings_m, confluenceUtilities_m);
        Map<String, Object> permissions = new HashMap<String, Object>();
        permissions.put("page", ceo);
        permissions.put("user", user);
        permissions.put("spaceKey", spaceKey);
        return pageViewPermission.shouldDisplay(permissions);
    }

    /* returns the content ids of the list whose data the user is allowed to view */
    private List<Long> getPermittedContentIds(List<Long> contentIds, ConfluenceUser user) {
        List<Long> permitted = new ArrayList<Long>();
        for (Long contentId : contentIds) {
            ContentEntityObject ceo;
            // A failed lookup is kept as null rather than aborting the loop, so the permission
            // check still runs for this id with a null page and the id's space key.
            try {
                ceo = pageManager_m.getById(contentId);
            } catch (Exception e) {
                ceo = null;
            }
            if (hasUserAccess(ceo, user, spaceManager_m.getSpaceFromPageId(contentId))) {
                permitted.add(contentId);
            }
        }
        return permitted;
    }

    /* returns the total views for a page or blog post */
    @GET
    @Path("/views")
    @Produces({"text/plain"})
    public Response getViews(@DefaultValue("0") @QueryParam("pageId") final Long pageId, @QueryParam("timezone") String timezone) {
        logger_m.info("PageID: " + pageId);
        // Runs on every call to this endpoint, before any check and even when pageId is 0.
        pageViewDataService_m.resetOnStartup();

        // A request without pageId gets 0 through @DefaultValue and falls through to the 204 at
        // the end.
        if (pageId != 0) { // pageid can't be "0"
            ContentEntityObject ceo;
            try {
                ceo = pageManager_m.getById(pageId);
            } catch (Exception e) { // just in case there is bad data in the pageid field
                return Response.status(Status.NO_CONTENT).build();
            }

            String spaceKey;
            try {
                // A null lookup result fails both instanceof tests and ends in 204, as does
                // content that is neither a Page nor a BlogPost; the surrounding catch also turns
                // a failing getSpace or getKey into 204.
                if (ceo instanceof Page) {
                    Page page = (Page) ceo;
                    spaceKey = page.getSpace().getKey();
                } else if (ceo instanceof BlogPost) {
                    BlogPost blog = (BlogPost) ceo;
                    spaceKey = blog.getSpace().getKey();
                } else { // content type not recognised
                    return Response.status(Status.NO_CONTENT).build();
                }
            } catch (Exception e) {
                return Response.status(Status.NO_CONTENT).build();
            }

            // AuthenticatedUserThreadLocal holds the user of the current request; this user drives
            // both the admin test and the permission check below.
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();

            // While the stored upgrade status equals UPGRADE_STATUS_PENDING, admins get 503 here;
            // other users go on to the permission check.
            String status = (String) appConfigSettings_m.getSetting(PageViewConstants.ver5UpgradeStatusKey);
            if (userManager_m.isAdmin(user.getKey()) && status.equals(PageViewConstants.UPGRADE_STATUS_PENDING)) {
                return Response.status(Status.SERVICE_UNAVAILABLE).build();
            }

            if (!hasUserAccess(ceo, user, spaceKey)) {
                return Response.status(Status.UNAUTHORIZED).build();
            }

            // set the timezone of the user
            if (timezone == null) {
                // Without a timezone parameter the JVM default zone id is used, so times are shown
                // in server time.
                timezone = ZoneId.systemDefault().getId();
                logger_m.info("TimeZone from server: " + timezone);
            }

            // Region ids that ZoneId does not know, other than Kyiv spellings, propagate as
            // exceptions from getUserZoneId.
            ZoneId userZone = getUserZoneId(timezone);
            String result;
            Data_PageViews data = pageViewDataService_m.getPageViews(pageId);
            // With no stored record the summary reports 0 views and the current moment as the
            // first-viewed time, formatted in the user's zone.
            if (data != null) {
                result = i18nResolver_m.getText("net.syrolix.page-view-tracker.summary-views", new Serializable[]{
                        data.getTotalViews(),
                        PageViewConstants.SUMMARY_FORMAT.format(Instant.ofEpochMilli(data.getFirstViewedTS()).atZone(userZone))
                });
            } else {
                result = i18nResolver_m.getText("net.syrolix.page-view-tracker.summary-views", new Serializable[]{0, PageViewConstants.SUMMARY_FORMAT.format(Instant.now().atZone(userZone))});
            }

            // The body is the localized summary sentence as plain text.
            return Response.status(Status.OK).entity(result).build();
        }

        return Response.status(Status.NO_CONTENT).build();
    }

    /**
     * ZoneId.of throws ZoneRulesException for a well-formed region id it does not know. Only then,
     * and only when the id contains the text "kyiv" in any case, Europe/Kiev is returned instead.
     * Any other unknown region is rethrown. Malformed ids raise DateTimeException, which is not
     * caught here.
     */
    private ZoneId getUserZoneId(String timezone){
        try {
            return ZoneId.of(timezone);
        } catch (ZoneRulesException ex) {
            if(timezone.toLowerCase().contains("kyiv"))
            { //specific handling of kyiv
                return ZoneId.of("Europe/Kiev");
            }
            throw ex;
        }
    }

    /* returns the page statistics html plus this month's page view graph */
    @GET
    @Path("/all")
    @Produces({"application/json"})
    public Response getAll(@QueryParam("pageId") final Long pageId, @QueryParam("timezone") String timezone) {
        logger_m.info("PageID: " + pageId + " Timezone: " + timezone);

        ContentEntityObject ceo;
        try {
            // Permission is checked before the null test below, so a lookup that returned null is
            // still passed to hasUserAccess and can produce 401 rather than 204.
            ceo = pageManager_m.getById(pageId);
        } catch (Exception e) { // just in case there is bad data in the pageid field
            return Response.status(Status.NO_CONTENT).build();
        }
        if (!hasUserAccess(ceo, AuthenticatedUserThreadLocal.get(), spaceManager_m.getSpaceFromPageId(pageId))) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        if (ceo != null) { //content does exist
            if (timezone == null) {
                timezone = ZoneId.systemDefault().getId();
                logger_m.info("TimeZone from server: " + timezone);
            }
            //  statistics.vm gets the page/blog post counts for the page list in the statistics page
            String html = createStatistics(ceo, "0000-0000", timezone, "templates/statistics.vm");

            // the rest constructs the graph
            Calendar from = Calendar.getInstance();
            // The graph window runs from the start of the current month to the end of today, both
            // set through CalendarUtil in the requested zone.
            CalendarUtil.setTimeToStartOfMonth(from, timezone);
            Calendar to = Calendar.getInstance();
            CalendarUtil.setTimeToEndOfDay(to, timezone);

            JSONObject json = new JSONObject();
            json.put("html", html);
            // Labels and both datasets are built from the same from and to dates, so each label
            // index matches the same index in totalsDataSet and uniqueDataSet.
            json.put("labels", createLabels(from.getTime(), to.getTime()));
            // Refills the shared lists that the next two lines copy; no other fill may run in
            // between.
            getDailyPageViews(pageId, from.getTime(), to.getTime());
            json.put("totalsDataSet", totalList_m.toArray(new Long[0]));
            json.put("uniqueDataSet", uniqueList_m.toArray(new Integer[0]));

            return Response.status(Status.OK).entity(json.toString()).build();
        }

        return Response.status(Status.NO_CONTENT).build();
    }

    /* returns page view graph for this month, last month, past 3, past 6 or past 12 months */
    @GET
    @Path("/pagehistory")
    @Produces({"application/json"})
    public Response getPageHistrory(@QueryParam("pageId") final Long pageId, @QueryParam("range") String range, @QueryParam("timezone") String timezone) {
        logger_m.info("PageID: " + pageId + " Range: " + range + " Timezone: " + timezone);

        ContentEntityObject ceo;
        try {
            ceo = pageManager_m.getById(pageId);
        } catch (Exception e) { // just in case there is bad data in the pageid field
            return Response.status(Status.NO_CONTENT).build();
        }
        if (!hasUserAccess(ceo, AuthenticatedUserThreadLocal.get(), spaceManager_m.getSpaceFromPageId(pageId))) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        if (ceo != null) { //content does exist
            if (timezone == null) {
                timezone = ZoneId.systemDefault().getId();
                logger_m.info("TimeZone from server: " + timezone);
            }
            // Throws RangeException for a range that is not one of the five names; nothing in this
            // method catches it.
            Pair<Date, Date> dateRange = getRangeDates(range, timezone);

            JSONObject json = new JSONObject();
            json.put("labels", createLabels(dateRange.getLeft(), dateRange.getRight()));
            // Same pairing as in getAll: the fill and the two puts below must stay together.
            getDailyPageViews(pageId, dateRange.getLeft(), dateRange.getRight());
            json.put("totalsDataSet", totalList_m.toArray(new Long[0]));
            json.put("uniqueDataSet", uniqueList_m.toArray(new Integer[0]));

            return Response.status(Status.OK).entity(json.toString()).build();
        }

        return Response.status(Status.NO_CONTENT).build();
    }

    /* returns a users page view history for this page.
       this is sent back in html for the dialog to display in a table
    */
    @GET
    @Path("/userhistory")
    @Produces({"text/html"})
    public Response getUserHistory(@QueryParam("pageId") final Long pageId, @QueryParam("userKey") String userKey, @QueryParam("macroId") String macroId) {
        logger_m.info("PageID: " + pageId + " UserKey: " + userKey + " MacroId: " + macroId);

        ContentEntityObject ceo;
        try {
            ceo = pageManager_m.getById(pageId);
        } catch (Exception e) { // just in case there is bad data in the pageid field
            return Response.status(Status.NO_CONTENT).build();
        }
        if (!hasUserAccess(ceo, AuthenticatedUserThreadLocal.get(), spaceManager_m.getSpaceFromPageId(pageId))) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        // Unlike the graph endpoints this one takes no timezone; the table comes from
        // templates/user-views.vm.
        if (ceo != null) { //content does exist
            String table = createUserHistory(pageId, userKey, macroId);
            return Response.status(Status.OK).entity(table).build();
        }

        return Response.status(Status.NO_CONTENT).build();
    }

    /* returns daily totals for views in a space */
    @GET
    @Path("/spacehistory")
    @Produces({"application/json"})
    public Response getSpaceHistory(@QueryParam("spaceKey") String spaceKey, @DefaultValue(THIS_MONTH) @QueryParam("range") String range, @QueryParam("timezone") String timezone) {
        logger_m.info("SpaceKey: " + spaceKey + " Range: " + range + " Timezone: " + timezone);
        // The check gets a null page and the requested space key; a missing spaceKey is only
        // detected after it, in the test below.
        if (!hasUserAccess(null, AuthenticatedUserThreadLocal.get(), spaceKey)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        if (spaceKey != null) { //space must exist
            if (timezone == null) {
                timezone = ZoneId.systemDefault().getId();
                logger_m.info("TimeZone from server: " + timezone);
            }
            Pair<Date, Date> dateRange = getRangeDates(range, timezone);
            JSONObject json = new JSONObject();
            json.put("labels", createLabels(dateRange.getLeft(), dateRange.getRight()));
            // Refills the shared lists with per-day space counts for the same window the labels
            // cover.
            getDailySpaceViews(spaceKey, dateRange.getLeft(), dateRange.getRight());
            json.put("totalsDataSet", totalList_m.toArray(new Long[0]));
            json.put("uniqueDataSet", uniqueList_m.toArray(new Integer[0]));
            return Response.status(Status.OK).entity(json.toString()).build();
        }

        return Response.status(Status.NO_CONTENT).build();
    }

    /* returns daily totals for views in a macros content list */
    @GET
    @Path("/macrohistory")
    @Produces({"application/json"})
    public Response getMacroHistory(@QueryParam("macroId") String macroId, @DefaultValue(THIS_MONTH) @QueryParam("range") String range, @QueryParam("timezone") String timezone) {
        logger_m.info("MacroId: " + macroId + " Range: " + range + " Timezone: " + timezone);
        // Page and space are both null here, so this check sees only the user; per-item checks
        // follow once the macro's ids are known.
        if (!hasUserAccess(null, AuthenticatedUserThreadLocal.get(), null)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        if (macroId != null) { //macroId must exist
            if (timezone == null) {
                timezone = ZoneId.systemDefault().getId();
                logger_m.info("TimeZone from server: " + timezone);
            }
            Pair<Date, Date> dateRange = getRangeDates(range, timezone);
            JSONObject json = new JSONObject();
            json.put("labels", createLabels(dateRange.getLeft(), dateRange.getRight()));

            // macroCache_m maps a macro id to the content ids held by PageViewTracker; the cast
            // expects the cached value to be a List of Long.
            List<Long> contentIds = (List<Long>) pageViewTracker_m.macroCache_m.get(macroId);
            if (contentIds != null) {
                List<Long> permittedIds = getPermittedContentIds(contentIds, AuthenticatedUserThreadLocal.get());
                // 401 only when the list has items and every one is hidden from the user; an empty
                // cached list passes and its counts are fetched for no ids.
                if (permittedIds.isEmpty() && !contentIds.isEmpty()) {
                    return Response.status(Status.UNAUTHORIZED).build();
                }
                getDailyContentViews(permittedIds, dateRange.getLeft(), dateRange.getRight());
                json.put("totalsDataSet", totalList_m.toArray(new Long[0]));
                json.put("uniqueDataSet", uniqueList_m.toArray(new Integer[0]));
                return Response.status(Status.OK).entity(json.toString()).build();
            } else {
                // A cache miss is logged and answered with 404.
                logger_m.error("Cache expired after 1 day - macroID does not exist - user needs to refresh page");
                return Response.status(Status.NOT_FOUND).build(); //user needs to refresh the page to update the data
            }
        }

        // Reached only when macroId is absent.
        return Response.status(Status.BAD_REQUEST).build();
    }

    /* returns a user selectable list for either the top N pages or Blog posts for a space or a list of selected pages/blogs in a macro
        It also displays unviewed pages/blogs with View Date as blank */
    @GET
    @Path("/toppages")
    @Produces({"text/html"})
    public Response getTopPages(@QueryParam("spaceKey") String spaceKey, @QueryParam("macroId") String macroId, @DefaultValue("20") @QueryParam("selected") String selected, @QueryParam("timezone") String timezone) {
        logger_m.info("SpaceKey: " + spaceKey + " Selected: " + selected);
        // spaceKey may be null when a macroId is sent; the check then runs without a space.
        if (!hasUserAccess(null, AuthenticatedUserThreadLocal.get(), spaceKey)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        if (timezone == null) {
            timezone = ZoneId.systemDefault().getId();
            logger_m.info("TimeZone from server: " + timezone);
        }
        // The zone is resolved before the branch, so an unknown timezone fails even for requests
        // that would end in 400.
        ZoneId userZone = getUserZoneId(timezone);

        if (spaceKey != null) { //space must exist
            // spaceKey takes precedence when both spaceKey and macroId are sent.
            return Response.status(Status.OK).entity(createTopViewedPages(spaceKey, null, selected, userZone)).build();
        } else if (macroId != null) {
            List<Long> contentIds = (List<Long>) pageViewTracker_m.macroCache_m.get(macroId);
            if (contentIds != null) {
                List<Long> permittedIds = getPermittedContentIds(contentIds, AuthenticatedUserThreadLocal.get());
                if (permittedIds.isEmpty() && !contentIds.isEmpty()) {
                    return Response.status(Status.UNAUTHORIZED).build();
                }
                return Response.status(Status.OK).entity(createTopViewedPages(null, permittedIds, selected, userZone)).build();
            } else {
                logger_m.error("Cache expired after 1 day - macroID does not exist - user needs to refresh page");
                return Response.status(Status.NOT_FOUND).build(); //user needs to refresh the page to update the data
            }
        }

        // Neither spaceKey nor macroId was given.
        return Response.status(Status.BAD_REQUEST).build();
    }

    /**
     * Returns start and end dates for a named range, both derived from the current time: thisMonth
     * runs from the start of this month to the end of today, lastMonth covers the previous
     * calendar month, and the past-N variants step back 92, 182 or 365 days.
     */
    public static Pair<Date, Date> getRangeDates(String range, String timezone) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();

        if (range.equalsIgnoreCase(THIS_MONTH)) {
            CalendarUtil.setTimeToStartOfMonth(start, timezone);
            CalendarUtil.setTimeToEndOfDay(end, timezone);
        } else if (range.equalsIgnoreCase(LAST_MONTH)) {
            // Both calendars move to day 1 before the month changes, so a shorter target month
            // cannot roll over; on 31 March, setting February on a lenient calendar would
            // otherwise give 3 March, or 2 March in a leap year.
            int month = start.get(Calendar.MONTH);
            start.set(Calendar.DAY_OF_MONTH, 1);
            end.set(Calendar.DAY_OF_MONTH, 1);
            // Calendar.MONTH runs from 0 for January to 11 for December in the Gregorian calendar,
            // so in January month becomes 11 and both years drop by one; otherwise it is
            // decremented, e.g. 2 (March) becomes 1 (February).
            if (month == start.getActualMinimum(Calendar.MONTH)) {
                month = start.getActualMaximum(Calendar.MONTH);
                /* In January the last month is December of the previous year */
                int year = start.get(Calendar.YEAR) - 1;
                start.set(Calendar.YEAR, year);
                end.set(Calendar.YEAR, year);
            } else {
                month--;
            }
            start.set(Calendar.MONTH, month);
            CalendarUtil.setTimeToStartOfMonth(start, timezone);
            end.set(Calendar.MONTH, month);
            CalendarUtil.setTimeToEndOfMonth(end, timezone);
            CalendarUtil.setTimeToEndOfDay(end, timezone);
        } else if (range.equalsIgnoreCase(PAST_03_MONTHS)) {
            // 92, 182 and 365 days stand for 3, 6 and 12 months; the start is then aligned with
            // setTimeToStartOfDay and the end with setTimeToEndOfDay in the given zone.
            start.add(Calendar.DAY_OF_MONTH, -92);
            CalendarUtil.setTimeToStartOfDay(start, timezone);
            CalendarUtil.setTimeToEndOfDay(end, timezone);
        } else if (range.equalsIgnoreCase(PAST_06_MONTHS)) {
            start.add(Calendar.DAY_OF_MONTH, -182);
            CalendarUtil.setTimeToStartOfDay(start, timezone);
            CalendarUtil.setTimeToEndOfDay(end, timezone);
        } else if (range.equalsIgnoreCase(PAST_12_MONTHS)) {
            start.add(Calendar.DAY_OF_MONTH, -365);
            CalendarUtil.setTimeToStartOfDay(start, timezone);
            CalendarUtil.setTimeToEndOfDay(end, timezone);
        } else {
            // Any other name, such as "lastWeek", throws RangeException with code 0.
            throw new RangeException((short) 0, "Invalid Range");
        }

        return Pair.of(start.getTime(), end.getTime());
    }

    /**
     * Renders the given template with the content's view summary, unique-user summary and per-user
     * view map; getAll passes macroId "0000-0000" and templates/statistics.vm.
     */
    public String createStatistics(ContentEntityObject ceo, String macroId, String timezone, String template) {
        Calendar from = Calendar.getInstance();
        CalendarUtil.setTimeToStartOfMonth(from, timezone);
        Calendar to = Calendar.getInstance();
        CalendarUtil.setTimeToEndOfDay(to, timezone);

        Long contentId = ceo.getId();
        Data_PageViews data = pageViewDataService_m.getPageViews(contentId);
        Long totalPageViews = 1L; // because trackView
        String firstViewed = i18nResolver_m.getText("net.syrolix.page-view-tracker.just-now");
        ZoneId userZone = getUserZoneId(timezone);
        // Without stored data the defaults stand: one view and the just-now text as first viewed.
        if (data != null) {
            totalPageViews = data.getTotalViews();
            firstViewed = PageViewConstants.SUMMARY_FORMAT.format(Instant.ofEpochMilli(data.getFirstViewedTS()).atZone(userZone));
        }
        String summary;
        // totalPageViews is unboxed for the comparison, so exactly one view picks the single-view
        // message; e.g. 1 gives summary-once and 2 gives summary-line with "2".
        if (totalPageViews == 1) { // adjust the message for only one view
            summary = i18nResolver_m.getText("net.syrolix.page-view-tracker.summary-once", new Serializable[]{firstViewed});
        } else {
            summary = i18nResolver_m.getText("net.syrolix.page-view-tracker.summary-line", new Serializable[]{totalPageViews.toString(), firstViewed});
        }

        // The count on the left and the string on the right become the two arguments of the
        // user-summary message.
        Pair<Long, String> uniqueViews = pageViewDataService_m.getCountOfUsers(contentId);
        String userSummary = i18nResolver_m.getText("net.syrolix.page-view-tracker.user-summary", new Serializable[]{uniqueViews.getLeft(), uniqueViews.getRight()});

        /* get list of users for this content */
        Map<String, PageViewDataService.UserViews> userViews = pageViewDataService_m.getAllUserViews(contentId, (Boolean) appConfigSettings_m.getSetting(PageViewConstants.showUserNamesKey), userZone);

        Map params = MacroUtils.defaultVelocityContext();
        params.put("userSummary", userSummary);
        params.put("summary", summary);
        params.put("userList", userViews);
        // The selected label is fixed to "This month", matching the current-month window that
        // getAll builds.
        params.put("selected", "This month");
        params.put("id", "");
        params.put("class", "page-view-tracker-page-history");
        // addLink and showUsers are taken from the app settings and passed to the template
        // unchanged.
        params.put("addLink", appConfigSettings_m.getSetting(PageViewConstants.showUserHistoryKey));
        params.put("showUsers", appConfigSettings_m.getSetting(PageViewConstants.showUserListKey));
        params.put("contentId", contentId);
        params.put("spaceKey", spaceManager_m.getSpaceFromPageId(contentId));
        params.put("title", ceo.getTitle());
        params.put("url", ceo.getUrlPath());
        params.put("macroId", macroId);  //provided by macro - useless for dialogs

        return VelocityUtils.getRenderedTemplate(template, params);
    }

    /* get view history for this page for a given user */
    private String createUserHistory(Long contentId, String userKey, String macroId) {
        // The name starts as the anonymous-users text and keeps it when names are enabled but no
        // user exists for the key; with names disabled the raw userKey is shown instead.
        String userName = i18nResolver_m.getText("net.syrolix.page-view-tracker.anonymoususers");
        UserKey key = new UserKey(userKey);

        if ((Boolean) appConfigSettings_m.getSetting(PageViewConstants.showUserNamesKey)) {
            ConfluenceUser user = userAccessor_m.getExistingUserByKey(key);
            if (user != null) {
                userName = user.getFullName();
            }
        } else {
            userName = userKey;
        }
        logger_m.info("ContentId: " + contentId + " UserKey: " + userKey);

        /* get the views of this user for this content */
        List<Data_UserViews> userViews = pageViewDataService_m.getUserViews(contentId, userKey);
        Map params = MacroUtils.defaultVelocityContext();

        params.put("userName", userName);
        params.put("userViews", userViews);
        // Both formatters are handed to the template for formatting each view's date key and
        // timestamp.
        params.put("dateFormatter", PageViewConstants.DATEKEY_FORMAT);
        params.put("userFormatter", PageViewConstants.SUMMARY_FORMAT);
        params.put("macroId", macroId);
        return VelocityUtils.getRenderedTemplate("templates/user-views.vm", params);
    }

    /**
     * Builds one label per day step from from up to to; if the loop takes k steps while the date
     * is still before to, the array holds k + 1 labels, the same count a getDaily* method produces
     * for the same pair, and a single label when from is not before to.
     */
    public static String[] createLabels(Date from, Date to) {
        Date date = new Date(from.getTime());
        // SimpleDateFormat formats in the JVM default timezone here, while from and to were
        // aligned in the requested zone.
        SimpleDateFormat df = new SimpleDateFormat(formatSettingsManager_m.getDateFormat());
        StringBuilder result = new StringBuilder(df.format(date.getTime()));
        String separator = "~";
        while (date.before(to)) {
            date.setTime(date.getTime() + PageViewConstants.ONE_DAY);
            result.append(separator).append(df.format(date.getTime()));
        }
        return result.toString().split(separator);
    }

    /**
     * Fills totalList_m and uniqueList_m with one entry per step from from onwards; each day is
     * looked up by a date key formatted in the server's default zone, not the requested one.
     */
    private void getDailyPageViews(Long contentId, Date from, Date to) {
        totalList_m.clear();
        uniqueList_m.clear();
        Date date = new Date(from.getTime());
        // Stops at the first date not before to, which the block after the loop then adds; e.g.
        // from equal to to gives no pass and exactly one entry.
        while (date.before(to)) {
            final Instant instant = Instant.ofEpochMilli(date.getTime());
            String dateKey = PageViewConstants.DATEKEY_FORMAT.format(instant.atZone(ZoneId.systemDefault()));
            Pair<Long, Integer> views = pageViewDataService_m.getPageViews(contentId, dateKey);
            totalList_m.add(views.getLeft());
            uniqueList_m.add(views.getRight());
            date.setTime(date.getTime() + PageViewConstants.ONE_DAY);
        }
        // these are the same as above to allow the graph to show the last day
        final Instant instant = Instant.ofEpochMilli(date.getTime());
        String dateKey = PageViewConstants.DATEKEY_FORMAT.format(instant.atZone(ZoneId.systemDefault()));
        Pair<Long, Integer> views = pageViewDataService_m.getPageViews(contentId, dateKey);
        totalList_m.add(views.getLeft());
        uniqueList_m.add(views.getRight());
    }

    /**
     * Same stepping as getDailyPageViews, but each day key is looked up for the whole space
     * through getSpaceViews.
     */
    private void getDailySpaceViews(String spaceKey, Date from, Date to) {
        totalList_m.clear();
        uniqueList_m.clear();
        Date date = new Date(from.getTime());
        while (date.before(to)) {
            final Instant instant = Instant.ofEpochMilli(date.getTime());
            String dateKey = PageViewConstants.DATEKEY_FORMAT.format(instant.atZone(ZoneId.systemDefault()));
            Pair<Long, Integer> views = pageViewDataService_m.getSpaceViews(spaceKey, dateKey);
            totalList_m.add(views.getLeft());
            uniqueList_m.add(views.getRight());
            date.setTime(date.getTime() + PageViewConstants.ONE_DAY);
        }
        // these are the same as above to allow the graph to show the last day
        final Instant instant = Instant.ofEpochMilli(date.getTime());
        String dateKey = PageViewConstants.DATEKEY_FORMAT.format(instant.atZone(ZoneId.systemDefault()));
        Pair<Long, Integer> views = pageViewDataService_m.getSpaceViews(spaceKey, dateKey);
        totalList_m.add(views.getLeft());
        uniqueList_m.add(views.getRight());
    }

    /**
     * Same stepping again; each day is fetched for the whole id list in one getContentViews call,
     * so an empty list still yields one entry per day.
     */
    private void getDailyContentViews(List<Long> contentIds, Date from, Date to) {
        totalList_m.clear();
        uniqueList_m.clear();
        Date date = new Date(from.getTime());
        while (date.before(to)) {
            final Instant instant = Instant.ofEpochMilli(date.getTime());
            String dateKey = PageViewConstants.DATEKEY_FORMAT.format(instant.atZone(ZoneId.systemDefault()));
            Pair<Long, Integer> views = pageViewDataService_m.getContentViews(contentIds, dateKey);
            totalList_m.add(views.getLeft());
            uniqueList_m.add(views.getRight());
            date.setTime(date.getTime() + PageViewConstants.ONE_DAY);
        }
        // these are the same as above to allow the graph to show the last day
        final Instant instant = Instant.ofEpochMilli(date.getTime());
        String dateKey = PageViewConstants.DATEKEY_FORMAT.format(instant.atZone(ZoneId.systemDefault()));
        Pair<Long, Integer> views = pageViewDataService_m.getContentViews(contentIds, dateKey);
        totalList_m.add(views.getLeft());
        uniqueList_m.add(views.getRight());
    }

    /**
     * Row for an untracked page or blog post in the space-page-list template; createTopViewedPages
     * always fills it with 0 views and no last-viewed time. As an inner class, each instance keeps
     * a reference to its servlet.
     */
    public class PageData {
        private Long contentId_m;
        private Long views_m;
        private String lastViewed_m;
        private String status_m;

        PageData(Long contentId, Long views, String lastViewed, String status) {
            this.contentId_m = contentId;
            this.views_m = views;
            this.lastViewed_m = lastViewed;
            this.status_m = status;
        }

        public Long getContentId() {
            return contentId_m;
        }

        public Long getTotalViews() {
            return views_m;
        }

        public String getLastViewedTS() {
            return lastViewed_m;
        }

        public String getStatus() {
            return status_m;
        }
    }

    /* the pages or blog posts among the content ids */
    private <T> List<T> getContentOfType(List<Long> contentIds, Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (Long contentId : contentIds) {
            // Class.isInstance is false for null, so ids with no content are dropped along with
            // content of any other type.
            ContentEntityObject ceo = pageManager_m.getById(contentId);
            if (type.isInstance(ceo)) {
                result.add(type.cast(ceo));
            }
        }
        return result;
    }

    /* top 20, 50, 100, 500 or all viewed pages, or the untracked pages of the space or of the macro's list */
    private String createTopViewedPages(String spaceKey, List<Long> contentIds, String limit, ZoneId userZone) {
        // The selected value maps to a count: "20", "50", "100" or "500" as given, "All" to -1,
        // "NotTracked" to 0, and anything else to 20; the match is case-sensitive.
        int topN;
        switch (limit) {
            case "20":
                topN = 20;
                break;
            case "50":
                topN = 50;
                break;
            case "100":
                topN = 100;
                break;
            case "500":
                topN = 500;
                break;
            case "All":
                topN = -1;
                break;
            case "NotTracked":
                topN = 0;
                break;
            default:
                topN = 20;
        }

        // Any non-zero topN, including -1 for All, goes to getTopNPages for the space or for the
        // permitted ids.
        if (topN != 0) {
            Map<String, Object> params = MacroUtils.defaultVelocityContext();
            Data_PageViews[] pages = null;
            if (spaceKey != null) {
                pages = pageViewTracker_m.getTopNPages(spaceKey, topN, userZone);
            } else {
                pages = pageViewTracker_m.getTopNPages(contentIds, topN, userZone);
            }
            params.put("pages", pages);

            return VelocityUtils.getRenderedTemplate("templates/space-page-list.vm", params);
        }

        /* topN == 0, so list untracked pages */
        ArrayList<PageData> missing = new ArrayList<>();
        // For a macro list there is no space; content is taken from contentIds instead.
        Space space = (spaceKey != null) ? spaceManager_m.getSpace(spaceKey) : null;

        /* handle pages*/
        List<Page> pages = (spaceKey != null) ? pageManager_m.getPages(space, true) : getContentOfType(contentIds, Page.class);
        // Content counts as untracked when getPageViews returns null for its id; such rows get 0
        // views, no last-viewed time and the content status as text.
        for (Page page : pages) {
            page.getContentStatus();
            if (pageViewDataService_m.getPageViews(page.getId()) == null) {
                missing.add(new PageData(page.getId(), 0L, null, page.getContentStatusObject().toString()));
            }
        }
        /* handle blogposts */
        List<BlogPost> blogs = (spaceKey != null) ? pageManager_m.getBlogPosts(space, true) : getContentOfType(contentIds, BlogPost.class);
        // Blog posts are checked the same way and appended after the pages, so pages come first in
        // the list.
        for (BlogPost blog : blogs) {
            if (pageViewDataService_m.getPageViews(blog.getId()) == null) {
                missing.add(new PageData(blog.getId(), 0L, null, blog.getContentStatusObject().toString()));
            }
        }

        Map<String, Object> params = MacroUtils.defaultVelocityContext();
        params.put("pages", missing);
        // Only this untracked branch passes userFormatter to the template.
        params.put("userFormatter", PageViewConstants.USER_FORMAT);
        return VelocityUtils.getRenderedTemplate("templates/space-page-list.vm", params);
    }
}
