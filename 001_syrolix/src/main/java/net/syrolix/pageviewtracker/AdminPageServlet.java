/*
 * Exposes REST endpoints under /admin for reading and saving display and retention settings,
 * charting daily site users over a date range, exporting stored view data to CSV files,
 * downloading those files, and deleting legacy Bandana rows over a direct JDBC connection. Every
 * endpoint checks that the current user is an administrator, and saving is also refused while
 * Confluence is read-only. Export endpoints write into tempFolder and return an HTML link back to
 * the download endpoint, so the file names written there must match the names in those links.
 * After a successful delete the upgrade status becomes not-possible, and the admin page reads that
 * status.
 */
package net.syrolix.pageviewtracker;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.FileUtils;
import net.syrolix.common.StringUtil;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@Path("/admin")
public class AdminPageServlet {

	private final Logger logger = LoggerFactory.getLogger(AdminPageServlet.class);

	private final UserManager userManager;
	private final TransactionTemplate transactionTemplate;
	private final AppConfigSettings appConfigSettings;
	private final PageViewDataServiceImpl pageViewDataService;
	private final ConfluenceUtilities confluenceUtilities;
	private final BootstrapManager bootstrapManager;
	private final SpaceManager spaceManager;
	private final PageManager pageManager;
	private final BandanaManager bandanaManager;
	private final I18nResolver i18nResolver;
	/**
	 * Built once from the local home with a trailing slash, so file names can be appended
	 * directly. The export and download endpoints all resolve files against it.
	 */
	private final String tempFolder;

	@Inject
	public AdminPageServlet(@ComponentImport final UserManager userManager,
							@ComponentImport final TransactionTemplate transactionTemplate,
							@ComponentImport final BootstrapManager bootstrapManager,
							@ComponentImport final SpaceManager spaceManager,
							@ComponentImport final PageManager pageManager,
							@ComponentImport final BandanaManager bandanaManager,
							@ComponentImport final I18nResolver i18nResolver,
							final AppConfigSettings appConfigSettings,
							final PageViewDataServiceImpl pageViewDataService,
							final ConfluenceUtilities confluenceUtilities) {
		this.userManager = userManager;
		this.transactionTemplate = transactionTemplate;
		this.pageViewDataService = pageViewDataService;
		this.appConfigSettings = appConfigSettings;
		this.confluenceUtilities = confluenceUtilities;
		this.bootstrapManager = bootstrapManager;
		this.spaceManager = spaceManager;
		this.pageManager = pageManager;
		this.bandanaManager = bandanaManager;
		this.i18nResolver = i18nResolver;
		tempFolder = this.bootstrapManager.getLocalHome() + "/temp/";
	}

	@GET
	@Path("/retrieve")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getData() {
		// Runs on every request to this endpoint, before and regardless of the admin check below.
		pageViewDataService.resetOnStartup();

		if (!userManager.isAdmin(AuthenticatedUserThreadLocal.get().getKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		String json = createJsonData();

		return Response.status(Response.Status.OK).entity(json).build();
	}

	@POST
	@Path("/save")
	public Response saveData(@FormParam("showUserHistory") final boolean showUserHistory,
							 @FormParam("showUserNames") final boolean showUserNames,
							 @FormParam("showUsers") final boolean showUsers,
							 @FormParam("groupNames") final String groupNames,
							 @FormParam("retentionPeriod") final long retentionPeriod) {
		// Read-only mode is checked before permissions, so while Confluence is read-only a
		// non-admin gets 503 rather than 401.
		if (confluenceUtilities.isConfluenceReadOnly()) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
		}
		if (!userManager.isAdmin(AuthenticatedUserThreadLocal.get().getKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		// All five settings are written inside one transaction callback; its return value is
		// unused, hence null.
		transactionTemplate.execute(
				new TransactionCallback() {
					@Override
					public Object doInTransaction() {
						appConfigSettings.setSetting(PageViewConstants.showUserHistoryKey, showUserHistory);
						appConfigSettings.setSetting(PageViewConstants.showUserNamesKey, showUserNames);
						appConfigSettings.setSetting(PageViewConstants.showUserListKey, showUsers);
						appConfigSettings.setSetting(PageViewConstants.retentionMonthsKey, retentionPeriod);

						// A null or empty field stores an empty list instead of keeping the
						// previous groups, so clearing the field clears the setting. The escaped
						// text is split on commas and nothing here trims the parts: "a,b" gives
						// two entries, while "a, b" keeps a leading space on the second.
						if (groupNames != null && !groupNames.isEmpty()) {
							LinkedList<String> groups = new LinkedList<>(Arrays.asList(StringUtil.htmlEscape(groupNames).split(",")));
							appConfigSettings.setSetting(PageViewConstants.groupNamesKey, groups);
						} else {
							appConfigSettings.setSetting(PageViewConstants.groupNamesKey, new LinkedList<String>());
						}

						return null;
					}
				}
		);

		return Response.status(Response.Status.OK).build();
	}

	/**
	 * Each cast unboxes the stored Object, so a missing setting throws NullPointerException and a
	 * value of another type throws ClassCastException. The JSON keys mirror the form parameter
	 * names that saveData accepts.
	 */
	private String createJsonData() {
		JSONObject json = new JSONObject();

		json.put("showUserHistory", (boolean) appConfigSettings.getSetting(PageViewConstants.showUserHistoryKey));
		json.put("showUserNames", (boolean) appConfigSettings.getSetting(PageViewConstants.showUserNamesKey));
		json.put("showUsers", (boolean) appConfigSettings.getSetting(PageViewConstants.showUserListKey));
		json.put("groupNames", (LinkedList<String>) appConfigSettings.getSetting(PageViewConstants.groupNamesKey));
		json.put("retentionPeriod", (long) appConfigSettings.getSetting(PageViewConstants.retentionMonthsKey));

		return json.toString();
	}

	@GET
	@Path("/adminhistory")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAdminHistory(@DefaultValue("thisMonth") @QueryParam("range") String range,
			@QueryParam("timezone") String timezone) {
		if (!userManager.isAdmin(AuthenticatedUserThreadLocal.get().getKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		logger.info(" Range: " + range + " Timezone: " + timezone);

		// Without a timezone parameter, the server's default time zone ID is used to compute the
		// range.
		if (timezone == null) {
			Calendar now = Calendar.getInstance();
			timezone = now.getTimeZone().getID();
			logger.info("TimeZone from server: " + timezone);
		}

		Pair<Date, Date> dateRange = PageViewServlet.getRangeDates(range, timezone);

		JSONObject json = new JSONObject();

		json.put("labels", PageViewServlet.createLabels(dateRange.getLeft(), dateRange.getRight()));
		json.put("dataSet", getDailySiteUsers(dateRange.getLeft(), dateRange.getRight()));

		return Response.status(Response.Status.OK).entity(json.toString()).build();
	}

	/**
	 * Adds one value per PageViewConstants.ONE_DAY step starting at from, then one more after the
	 * loop, at the first step not before to. With to exactly two steps after from, the loop adds
	 * from and from plus one step, and the trailing call adds to, giving three values. from is
	 * copied first, so advancing the copy leaves the caller's date unchanged.
	 */
	private Long[] getDailySiteUsers(Date from, Date to) {
		logger.info(" Range: " + from + " to: " + to);
		ArrayList<Long> result = new ArrayList<>();
		Date date = new Date(from.getTime());

		while (date.before(to)) {
			result.add(pageViewDataService.getSiteUsers(Instant.ofEpochMilli(date.getTime())));
			date.setTime(date.getTime() + PageViewConstants.ONE_DAY);
		}
		// Add value for to date as well...
		result.add(pageViewDataService.getSiteUsers(Instant.ofEpochMilli(date.getTime())));

		return result.toArray(new Long[]{});
	}

	@GET
	@Path("/export/ao")
	@Produces(MediaType.TEXT_HTML)
	public Response exportData() {
		if (!userManager.isAdmin(AuthenticatedUserThreadLocal.get().getKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		String result = "";
		File directory = new File(tempFolder);

		// mkdir creates only the last directory level, so it relies on the local home already
		// existing.
		if (!directory.exists()) {
			directory.mkdir();
		}

		PrintWriter csvFile = null;

		try {
			String userTableFileName = tempFolder + "PVT_UserViews.csv";
			String pageTableFileName = tempFolder + "PVT_PageViews.csv";
			String zipFileName = tempFolder + "PVT_Export.zip";

			logger.info("Start export of PVT_UserViews table");
			File file = new File(userTableFileName);
			// Each writer is closed before the next file is opened and before zipping, so the CSV
			// data is on disk when zipFiles reads it.
			csvFile = new PrintWriter(file.getAbsoluteFile());
			pageViewDataService.dumpUserViews(csvFile);
			csvFile.close();

			logger.info("Start export of PVT_PageViews table");
			file = new File(pageTableFileName);
			csvFile = new PrintWriter(file.getAbsoluteFile());
			pageViewDataService.dumpPageViews(csvFile);
			csvFile.close();

			// A null result from zipFiles counts as failure and produces the error text instead of
			// a link.
			if (FileUtils.zipFiles(zipFileName, userTableFileName, pageTableFileName) != null) {
				Date now = new Date();
				// The six now arguments feed the six %t conversions, so the saved file is named by
				// year, month, day, hour, minute and second. The href targets downloadFile with
				// the same zip name written above.
				result = String.format("%s <a href=\"%s/rest/pageviewtracker/1.0/admin/download/PVT_Export.zip\" download=\"PVT_Export-%tY%tm%td-%tH%tM%tS.zip\">%s</a>",
					i18nResolver.getText("net.syrolix.page-view-tracker.admin.export.finished"),
					bootstrapManager.getWebAppContextPath(),
					now, now, now, now, now, now,
					i18nResolver.getText("net.syrolix.page-view-tracker.here")
				);
			} else {
				result = i18nResolver.getText("net.syrolix.page-view-tracker.admin.export.error");
			}
			logger.info("Export finished");
		} catch (Exception e) {
			logger.error(e.toString());

			if (csvFile != null) {
				csvFile.close();
			}
			result = i18nResolver.getText("net.syrolix.page-view-tracker.admin.export.error");
		}
		return Response.status(Response.Status.OK).entity(result).build();
	}

	@GET
	@Path("/download/{filename}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response downloadFile(@PathParam("filename") String filename) {
		if (!userManager.isAdmin(AuthenticatedUserThreadLocal.get().getKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		logger.info("Download file: " + filename);

		// Keep only the file name so the download stays inside the temp folder
		String zipFileName = tempFolder + new File(filename).getName();
		File file = new File(zipFileName);

		return Response.status(Response.Status.OK).entity(file).build();
	}

	@GET
	@Path("/export/bandana")
	@Produces(MediaType.TEXT_HTML)
	public Response exportBandanaData() {
		if (!userManager.isAdmin(AuthenticatedUserThreadLocal.get().getKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		String result = "";
		File directory = new File(tempFolder);

		if (!directory.exists()) {
			directory.mkdir();
		}

		PrintWriter csvFile = null;

		try {
			logger.info("Start export of PVT Bandana table entries");
			// This name matches the one embedded in the download link below, which is how
			// downloadFile later finds the file.
			File file = new File(tempFolder + "PVT_Bandana.csv");
			csvFile = new PrintWriter(file.getAbsoluteFile());
			dumpBandanaData(csvFile);
			csvFile.close();

			logger.info("Export finished");
			Date now = new Date();
			result = String.format("%s <a href=\"%s/rest/pageviewtracker/1.0/admin/download/PVT_Bandana.csv\" download=\"PVT_Bandana-%tY%tm%td-%tH%tM%tS.csv\">%s</a>",
				i18nResolver.getText("net.syrolix.page-view-tracker.admin.export.finished"),
				bootstrapManager.getWebAppContextPath(),
				now, now, now, now, now, now,
				i18nResolver.getText("net.syrolix.page-view-tracker.here")
			);
		} catch (Exception e) {
			logger.error(e.toString());

			if (csvFile != null) {
				csvFile.close();
			}
			result = i18nResolver.getText("net.syrolix.page-view-tracker.admin.export.error");
		}

		return Response.status(Response.Status.OK).entity(result).build();
	}

	@POST
	@Path("/delete/bandana")
	@Produces(MediaType.TEXT_HTML)
	public Response deleteBandanaData(@FormParam("dbUrl") String dbUrl,
			@FormParam("userName") String userName,
			@FormParam("password") String password) {

		if (!userManager.isAdmin(AuthenticatedUserThreadLocal.get().getKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		logger.error("Deleting all Old PVT Bandana table entries");

		// The driver class is chosen by a substring of the URL. A URL matching none of the four
		// branches loads nothing and depends on DriverManager already having a suitable driver,
		// and a missing class is only logged, so the connection attempt still runs.
		try {
			// handle the driver loading
			if (dbUrl.contains("mysql")) {
				Class.forName("com.mysql.jdbc.Driver");
			} else if (dbUrl.contains("jdbc:postgresql")) {
				Class.forName("org.postgresql.Driver");
			} else if (dbUrl.contains("jdbc:oracle")) {
				Class.forName("com.oracle.jdbc.driver.OracleDriver");
			} else if (dbUrl.contains("jdbc:sqlserver")) {
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			}
		} catch (ClassNotFoundException e) {
			logger.error(e.toString());
		}

		// try-with-resources closes the connection. The eight deletes run in order on one
		// statement, each removing the rows whose context starts with one tracker prefix. Under
		// the JDBC default auto-commit, earlier deletes stay applied if a later one fails.
		try (Connection conn = DriverManager.getConnection(dbUrl, userName, password)) {
			Statement stmt = conn.createStatement();
			stmt.execute("Delete FROM bandana WHERE bandanacontext LIKE 'net.syrolix.PageViewTracker.All%'");
			stmt.execute("Delete FROM bandana WHERE bandanacontext LIKE 'net.syrolix.PageViewTracker.Users%'");
			stmt.execute("Delete FROM bandana WHERE bandanacontext LIKE 'net.syrolix.PageViewTracker.LastViewed%'");
			stmt.execute("Delete FROM bandana WHERE bandanacontext LIKE 'net.syrolix.PageViewTracker.Daily%'");
			stmt.execute("Delete FROM bandana WHERE bandanacontext LIKE 'net.syrolix.PageViewTracker.UniqueDaily%'");
			stmt.execute("Delete FROM bandana WHERE bandanacontext LIKE 'net.syrolix.PageViewTracker.Space%'");
			stmt.execute("Delete FROM bandana WHERE bandanacontext LIKE 'net.syrolix.PageViewTracker.UniqueSpace%'");
			stmt.execute("Delete FROM bandana WHERE bandanacontext LIKE 'net.syrolix.PageViewTracker.Page%'");

			logger.error("All Old PVT Bandana table entries deleted!");
		} catch (Exception e) {
			// On failure this returns 400 with the exception text and leaves the upgrade status
			// unchanged.
			logger.error(e.toString());
			return Response.status(Response.Status.BAD_REQUEST).entity(e.toString()).build();
		}

		// Reached only after every delete succeeded; AdminPageLauncher reads this status to set
		// upgradePossible to false.
		appConfigSettings.setSetting(PageViewConstants.ver5UpgradeStatusKey, PageViewConstants.UPGRADE_STATUS_NOTPOSSIBLE);

		return Response.status(Response.Status.OK).entity("All old PVT Bandana data deleted - no going back now!").build();
	}


	/**
	 * Writes a header row, then walks every space. For each page id and each blog post in the
	 * space, it appends that content's rows through dumpBandanaPageData.
	 */
	private void dumpBandanaData(final PrintWriter csvFile) {
		csvFile.println("CONTENT_ID, USER_ID, DATE_KEY, NUM_VIEWS, FIRSTPAGE_OR_LASTUSER_VIEW");

		//1. For each Space...
		for (Space space : spaceManager.getAllSpaces()) {
			logger.info("Processing space: {}", space.getKey());

			//2. For each page in space get information from bandana
			for (Long pageId : pageManager.getPageIds(space)) {
				dumpBandanaPageData(csvFile, pageId);
			}
			//3. For each blog in space get information from bandana
			for (BlogPost post : pageManager.getBlogPosts(space, false)) {
				dumpBandanaPageData(csvFile, post.getId());

			}
		}
	}

	/**
	 * Reads three Bandana contexts, each named by a prefix plus the content id. Content without a
	 * stored total count writes no rows. Otherwise it writes one summary row, then one row for
	 * each user key and date key found in the nested per-user context, pairing that date's count
	 * with the user's last view time.
	 */
	private void dumpBandanaPageData(final PrintWriter csvFile, final Long contentId) {
		String pageIdStr = contentId.toString();
		BandanaContext pageContext = new ConfluenceBandanaContext(PageViewConstants.PAGE_VIEW_CONTEXT_STR + pageIdStr);
		BandanaContext summaryContext = new ConfluenceBandanaContext(PageViewConstants.SUMMARY_CONTEXT_STR + pageIdStr);
		BandanaContext lastViewedContext = new ConfluenceBandanaContext(PageViewConstants.LAST_VIEW_CONTEXT_STR + pageIdStr);

		Integer totalPageViews = (Integer) bandanaManager.getValue(summaryContext, PageViewConstants.TOTAL_COUNT_KEY);
		logger.info("Total Views {} for PageId {}", totalPageViews, pageIdStr);

		if (totalPageViews != null) {
			// In the summary row the user and date columns are empty, NUM_VIEWS holds the total,
			// and the last column holds the stored first-view value.
			csvFile.format("%d, %s, %s, %d, %s%n", contentId, "", "", totalPageViews, (String) bandanaManager.getValue(summaryContext, PageViewConstants.FIRST_VIEW_KEY));
			for (String userKey : bandanaManager.getKeys(pageContext)) {
				BandanaContext userCountContext = new ConfluenceBandanaContext(PageViewConstants.PAGE_VIEW_CONTEXT_STR + pageIdStr + "." + userKey);
				for (String dateKey : bandanaManager.getKeys(userCountContext)) {
					// The last-view lookup depends only on userKey, so every date row for one user
					// repeats the same time. It is printed as day, abbreviated month, year and
					// hh:mm:ss.
					Date lastViewed = (Date) bandanaManager.getValue(lastViewedContext, userKey);
					csvFile.format("%d, %s, %s, %d, %td %tb %tY %tT%n", contentId, userKey, dateKey, (Integer) bandanaManager.getValue(userCountContext, dateKey), lastViewed, lastViewed, lastViewed, lastViewed);
				}
			}
		}
	}
}
