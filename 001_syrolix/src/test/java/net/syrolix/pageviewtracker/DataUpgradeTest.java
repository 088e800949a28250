/*
 * Checks the older page view records kept in Bandana: their migration into the Active Objects
 * tables through the upgrade REST commands, their removal when content is trashed or a space
 * removed, and their export followed by deletion. Views are made over HTTP on a host client shared
 * by the class, and since the older listener may count a view only after the request returns, the
 * view and waitFor helpers poll Bandana until the expected value shows. Bandana is also written
 * directly to plant data the listener wouldn't produce, such as a day far back or a first view
 * date in German.
 */
package net.syrolix.pageviewtracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.HostClient;

/** The older recording in Bandana, its export and deletion, and its migration into the tables. */
public class DataUpgradeTest {

	/**
	 * Base path of the REST resources; upgrade/... and admin/... commands are appended.
	 */
	private static final String REST = "/rest/pageviewtracker/1.0/";
	private static HostClient host_m;
	/**
	 * Bandana manager of the shared host, used to read what the older listener counted and to
	 * plant older data.
	 */
	private static BandanaManager bandana_m;

	@BeforeAll
	public static void start() throws Exception {
		host_m = new HostClient(null);
		bandana_m = host_m.bean(BandanaManager.class);
	}

	@AfterAll
	public static void stop() throws Exception {
		host_m.stop();
	}

	/**
	 * A context name is the prefix constant followed by the id, so page 42 with ".key-bob" gives
	 * the page view prefix followed by "42.key-bob".
	 */
	private static BandanaContext context(String prefix, Object id) {
		return new ConfluenceBandanaContext(prefix + id);
	}

	/**
	 * Polls at most 100 times, 100 ms apart, about ten seconds, then asserts once more so a
	 * timeout fails the test instead of passing silently.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Views the page as the user and waits until the older listener has counted the view of today. */
	private static void view(String user, long pageId, int total) throws Exception {
		host_m.get(user, "/pages/viewpage.action?pageId=" + pageId);
		// The daily context keys each day by DATEKEY_FORMAT; total is the page's running count for
		// today, so successive views pass 1, 2, 3.
		String today = PageViewConstants.DATEKEY_FORMAT.format(LocalDate.now());
		waitFor(() -> Integer.valueOf(total).equals(bandana_m.getValue(context(PageViewConstants.DAILY_CONTEXT_STR, pageId), today)));
	}

	private static String status() throws Exception {
		return new JSONObject(host_m.get("admin", REST + "upgrade/status").body()).getString("status");
	}

	@Test
	public void oneViewedPagesBandanaDataIsMigratedIntoTheTables() throws Exception {
		long pageId = host_m.create("admin", "spaceKey", "DS", "title", "Migrated", "body", "<p>text</p>");
		view("alice", pageId, 1);
		view("alice", pageId, 2);
		view("bob", pageId, 3);
		// A day further back than the retention months is left behind.
		bandana_m.setValue(context(PageViewConstants.PAGE_VIEW_CONTEXT_STR, pageId + ".key-bob"), "20000101", 5);

		// upgrade/delete empties the tables first, so the migration starts from nothing: the
		// status is pending again and the page has no row yet.
		assertEquals(200, host_m.post("admin", REST + "upgrade/delete").statusCode());
		assertEquals(PageViewConstants.UPGRADE_STATUS_PENDING, status());
		PageViewDataServiceImpl tables = host_m.bean(PageViewDataServiceImpl.class);
		assertNull(tables.getPageViews(pageId));

		// upgrade/start answers only once the migration has run, as the status read right after is
		// already complete at 100 percent, with the upgrade controls disabled.
		assertEquals(200, host_m.post("admin", REST + "upgrade/start").statusCode());
		JSONObject status = new JSONObject(host_m.get("admin", REST + "upgrade/status").body());
		assertEquals(PageViewConstants.UPGRADE_STATUS_COMPLETE, status.getString("status"));
		assertEquals(100, status.getInt("percentComplete"));
		assertTrue(status.getBoolean("disabled"));

		// The three views of today move over as a total of 3; the 5 views of the planted old day
		// are not in it.
		assertEquals(3L, tables.getPageViews(pageId).getTotalViews().longValue());
		String today = PageViewConstants.DATEKEY_FORMAT.format(LocalDate.now());
		Map<String, Long> perUserAndDay = new TreeMap<>();
		for (Data_UserViews row : tables.getUserViews(pageId)) {
			perUserAndDay.put(row.getUserKey() + " " + row.getDateKey(), row.getUserCount());
		}
		// User rows are keyed by user and day: alice's two views of today become one row of count
		// 2, bob's single view a row of count 1.
		assertEquals(Map.of("key-alice " + today, 2L, "key-bob " + today, 1L), perUserAndDay);
	}

	@Test
	public void rowsOfAnOlderVersionAndAGermanFirstViewAreMergedIntoTheTables() throws Exception {
		long pageId = host_m.create("admin", "spaceKey", "DS", "title", "Older", "body", "<p>text</p>");
		view("alice", pageId, 1);
		// The first view is stored as text with a German month abbreviation; the migration must
		// still complete with it present.
		bandana_m.setValue(context(PageViewConstants.SUMMARY_CONTEXT_STR, pageId), PageViewConstants.FIRST_VIEW_KEY, "5 Okt 2019");
		assertEquals(200, host_m.post("admin", REST + "upgrade/delete").statusCode());
		// Rows of an older version: no timestamps, and no first view that can be read.
		String today = PageViewConstants.DATEKEY_FORMAT.format(LocalDate.now());
		ActiveObjects activeObjects = host_m.bean(ActiveObjects.class);
		// Rows are written straight through ActiveObjects as an older version left them: a text
		// lastViewed and a page row with only a total.
		Data_UserViews userRow = activeObjects.create(Data_UserViews.class);
		userRow.setContentId(pageId);
		userRow.setUserKey("key-alice");
		userRow.setDateKey(today);
		userRow.setUserCount(2L);
		userRow.setLastViewed("05 Oct 2019, 9:30 AM");
		userRow.save();
		Data_PageViews pageRow = activeObjects.create(Data_PageViews.class);
		pageRow.setContentId(pageId);
		pageRow.setTotalViews(5L);
		pageRow.save();

		// Merging adds the Bandana counts to the existing rows: page total 5 plus 1 view gives 6,
		// alice's row for today 2 plus 1 gives 3.
		assertEquals(200, host_m.post("admin", REST + "upgrade/start").statusCode());
		assertEquals(PageViewConstants.UPGRADE_STATUS_COMPLETE, status());
		PageViewDataServiceImpl tables = host_m.bean(PageViewDataServiceImpl.class);
		assertEquals(6L, tables.getPageViews(pageId).getTotalViews().longValue());
		assertEquals(3L, tables.getUserViews(pageId, "key-alice").get(0).getUserCount().longValue());
	}

	@Test
	public void anUpgradeStoppedWithThePlugInIsNotMarkedComplete() throws Exception {
		// A host of its own, so destroying its servlet leaves the shared host of the other tests
		// untouched; it is stopped in finally.
		HostClient own = new HostClient(null);
		try {
			// The start call blocks until the upgrade ends, so it runs on the common pool while
			// this thread waits for the upgrade to begin.
			Future<HttpResponse<String>> upgrade = ForkJoinPool.commonPool().submit(() -> own.post("admin", REST + "upgrade/start"));
			PageViewDataServiceImpl tables = own.bean(PageViewDataServiceImpl.class);
			// shouldUpgradeVer5Data turning false for space DS is taken as the sign that the
			// upgrade is under way.
			waitFor(() -> !tables.shouldUpgradeVer5Data("DS"));
			// As the host does when the plug-in is disabled
			own.bean(DataUpgradeServlet.class).destroy();
			// Waits for the start request to return after the destroy; the status must then stay
			// in progress, not complete.
			upgrade.get();
			assertEquals(PageViewConstants.UPGRADE_STATUS_INPROGRESS, new JSONObject(own.get("admin", REST + "upgrade/status").body()).getString("status"));
		} finally {
			own.stop();
		}
	}

	@Test
	public void trashedContentAndRemovedSpacesLoseTheirBandanaViews() throws Exception {
		long pageId = host_m.create("admin", "spaceKey", "DS", "title", "Trashed", "body", "<p>text</p>");
		view("alice", pageId, 1);
		BandanaContext viewers = context(PageViewConstants.PAGE_VIEW_CONTEXT_STR, pageId);
		waitFor(() -> bandana_m.getKeys(viewers).iterator().hasNext());
		// Trashing is posted as a form; the page's per-user and per-day contexts must both become
		// empty, polled since the removal may lag.
		host_m.post("admin", "/pages/trashpage.action", "pageId", String.valueOf(pageId));
		waitFor(() -> !bandana_m.getKeys(viewers).iterator().hasNext()
				&& !bandana_m.getKeys(context(PageViewConstants.DAILY_CONTEXT_STR, pageId)).iterator().hasNext());

		host_m.post("admin", "/spaces/createspace.action", "key", "RS", "name", "Removed");
		long spacePage = host_m.create("admin", "spaceKey", "RS", "title", "Gone", "body", "<p>text</p>");
		view("bob", spacePage, 1);
		BandanaContext spaceViews = context(PageViewConstants.SPACE_CONTEXT_STR, "RS");
		waitFor(() -> bandana_m.getKeys(spaceViews).iterator().hasNext());
		// Removing space RS must empty its space context, after a page in it was viewed.
		host_m.post("admin", "/spaces/removespace.action", "key", "RS");
		waitFor(() -> !bandana_m.getKeys(spaceViews).iterator().hasNext());
	}

	@Test
	public void theOldBandanaDataIsExportedAndThenDeletedForGood() throws Exception {
		long pageId = host_m.create("admin", "spaceKey", "DS", "title", "Deleted", "body", "<p>text</p>");
		view("alice", pageId, 1);
		// export/bandana writes PVT_Bandana.csv and answers with a download link; the CSV rows
		// hold the page id and user key separated by comma and space.
		String answer = host_m.get("admin", REST + "admin/export/bandana").body();
		assertTrue(answer.contains("<a href=\"/rest/pageviewtracker/1.0/admin/download/PVT_Bandana.csv\""), answer);
		assertTrue(host_m.get("admin", REST + "admin/download/PVT_Bandana.csv").body().contains(pageId + ", key-alice, "));

		// A database URL that can't be used gives 400; with the host database's URL, user SA and
		// empty password the deletion goes through with 200.
		assertEquals(400, host_m.post("admin", REST + "admin/delete/bandana", "dbUrl", "jdbc:none:x", "userName", "SA", "password", "").statusCode());
		assertEquals(200, host_m.post("admin", REST + "admin/delete/bandana", "dbUrl", host_m.host.database.getUrl(), "userName", "SA", "password", "").statusCode());
		assertNull(bandana_m.getValue(context(PageViewConstants.SUMMARY_CONTEXT_STR, pageId), PageViewConstants.TOTAL_COUNT_KEY));
		// With the data deleted nothing is left to migrate: the status becomes not possible and
		// the admin page stops offering upgrade/start.
		assertEquals(PageViewConstants.UPGRADE_STATUS_NOTPOSSIBLE, status());
		assertFalse(host_m.get("admin", "/plugins/servlet/pageviewtracker/admin").body().contains("upgrade/start"));
	}
}
