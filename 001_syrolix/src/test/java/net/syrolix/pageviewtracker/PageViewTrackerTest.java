/*
 * Exercises the tracker end to end on one host client shared by the class: recording views of
 * pages and blog posts in the tables and dropping them with trashed content or removed spaces, the
 * daily clean-up against the retention months, the page-view-tracker macro, the statistics REST
 * resource, the space statistics screen, and who may see the page statistics item. Pages are
 * created in space DS through the page helper and viewed by fetching viewpage.action as a given
 * user. Tests that change the retention or group names set them back in finally, so later tests
 * see the values they expect.
 */
package net.syrolix.pageviewtracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.PageManager;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.common.ConfluenceUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.HostClient;
import standin.Users;

public class PageViewTrackerTest {

	/**
	 * Base path of the statistics REST resource; views, all, userhistory, spacehistory, toppages,
	 * macrohistory and pagehistory are appended.
	 */
	private static final String STATISTICS = "/rest/pageviewtracker/1.0/statistics/";
	/**
	 * Storage format of the macro; %s takes the parameter elements built by param, or nothing for
	 * a macro without parameters.
	 */
	private static final String MACRO = "<ac:structured-macro ac:name=\"page-view-tracker\">%s</ac:structured-macro>";

	private static HostClient host_m;

	@BeforeAll
	public static void start() throws Exception {
		host_m = new HostClient(null);
	}

	@AfterAll
	public static void stop() throws Exception {
		host_m.stop();
	}

	/**
	 * The space, title and body fields come first; extra pairs such as type blogpost or labels are
	 * appended, and create returns the new content id.
	 */
	private static long page(String user, String title, String body, String... more) throws Exception {
		List<String> form = new LinkedList<>(Arrays.asList("spaceKey", "DS", "title", title, "body", body));
		form.addAll(Arrays.asList(more));
		return host_m.create(user, form.toArray(new String[0]));
	}

	/**
	 * Returns the rendered page so that macro output and menu items can be searched in it.
	 */
	private static String view(String user, long pageId) throws Exception {
		return host_m.get(user, "/pages/viewpage.action?pageId=" + pageId).body();
	}

	private static String param(String name, String value) {
		return "<ac:parameter ac:name=\"" + name + "\">" + value + "</ac:parameter>";
	}

	/**
	 * Each user view row of the page becomes userKey@dateKey, so a check can name both the user
	 * and the day.
	 */
	private static List<String> userKeys(long pageId) {
		return Arrays.stream(host_m.bean(PageViewDataServiceImpl.class).getUserViews(pageId))
				.map(v -> v.getUserKey() + "@" + v.getDateKey()).collect(Collectors.toList());
	}

	@Test
	public void startInitialisesTheSettingsVersionAndMacroCache() {
		AppConfigSettings settings = host_m.bean(AppConfigSettings.class);
		// The plug-in's start is expected to have stored version 5.0.0 and the showUserNames
		// default true, and built the macro cache.
		assertEquals("5.0.0", settings.getSetting(PageViewConstants.VERSION_KEY));
		assertEquals(true, settings.getSetting(PageViewConstants.showUserNamesKey));
		assertNotNull(host_m.bean(PageViewTracker.class).macroCache_m);
	}

	@Test
	public void viewsAreRecordedAndGoWithTrashedContentAndRemovedSpaces() throws Exception {
		PageViewDataServiceImpl data = host_m.bean(PageViewDataServiceImpl.class);
		long pageId = page("alice", "Recorded", "<p>text</p>");
		long blogId = page("alice", "Recorded blog", "<p>blog</p>", "type", "blogpost");
		assertTrue(view("bob", pageId).contains("<p>text</p>"));
		// A second view by the same user: the page total reaches 2 while the user still has a
		// single row, now of count 2.
		view("bob", pageId);
		view("bob", blogId);
		assertEquals(2L, data.getPageViews(pageId).getTotalViews().longValue());
		assertEquals(1L, data.getPageViews(blogId).getTotalViews().longValue());
		Data_UserViews[] rows = data.getUserViews(pageId);
		assertEquals(1, rows.length);
		assertEquals("key-bob", rows[0].getUserKey());
		assertEquals(2L, rows[0].getUserCount().longValue());

		// Trashing removes the page row and the user rows: getPageViews answers null, getUserViews
		// an empty array.
		host_m.post("alice", "/pages/trashpage.action", "pageId", String.valueOf(pageId));
		host_m.post("alice", "/pages/trashpage.action", "pageId", String.valueOf(blogId));
		assertNull(data.getPageViews(pageId));
		assertNull(data.getPageViews(blogId));
		assertEquals(0, data.getUserViews(pageId).length);

		// A page in a new space RS is viewed, then the space removed; the page's rows must go with
		// it.
		host_m.post("admin", "/spaces/createspace.action", "key", "RS", "name", "Removed");
		long inSpace = host_m.create("admin", "spaceKey", "RS", "title", "Doomed", "body", "x");
		view("bob", inSpace);
		assertNotNull(data.getPageViews(inSpace));
		host_m.post("admin", "/spaces/removespace.action", "key", "RS");
		assertNull(data.getPageViews(inSpace));
		assertEquals(0, data.getUserViews(inSpace).length);
	}

	@Test
	public void dailyCleanUpDeletesOnlyRowsOlderThanTheRetentionAndNotAtZero() throws Exception {
		AppConfigSettings settings = host_m.bean(AppConfigSettings.class);
		PageViewDataServiceImpl data = host_m.bean(PageViewDataServiceImpl.class);
		long pageId = page("alice", "Old views", "x");
		// Two day keys two days either side of six months back: older falls outside the six-month
		// retention, newer inside.
		String older = PageViewConstants.DATEKEY_FORMAT.format(ZonedDateTime.now().minusMonths(6).minusDays(2));
		String newer = PageViewConstants.DATEKEY_FORMAT.format(ZonedDateTime.now().minusMonths(6).plusDays(2));
		data.addUserView("DS", pageId, "key-old", older, new Date(), 1L);
		data.addUserView("DS", pageId, "key-new", newer, new Date(), 1L);
		// A next clean date of 0 lies in the past, so the next recorded view runs the clean-up,
		// which then sets the next date into the future.
		settings.setSetting(PageViewConstants.nextCleanDateKey, 0L);
		view("bob", pageId);
		List<String> kept = userKeys(pageId);
		assertFalse(kept.contains("key-old@" + older));
		assertTrue(kept.contains("key-new@" + newer));
		assertTrue(settings.<Long>getSetting(PageViewConstants.nextCleanDateKey) > System.currentTimeMillis());

		// With retention 0 the clean-up deletes nothing, so the re-added old row survives.
		settings.setSetting(PageViewConstants.retentionMonthsKey, 0L);
		try {
			data.addUserView("DS", pageId, "key-old", older, new Date(), 1L);
			settings.setSetting(PageViewConstants.nextCleanDateKey, 0L);
			view("bob", pageId);
			assertTrue(userKeys(pageId).contains("key-old@" + older));
		} finally {
			// Restores the six months the first half of this test relies on.
			settings.setSetting(PageViewConstants.retentionMonthsKey, 6L);
		}
	}

	@Test
	public void macroShowsOneItemSeveralItemsOrContentNotFound() throws Exception {
		// A macro without parameters reports on its own page: viewed once, one distinct viewer,
		// and a table row for the admin's view.
		long solo = page("admin", "Solo", String.format(MACRO, ""));
		String single = view("admin", solo);
		assertTrue(single.contains("Solo</a>: Viewed once, since"), single);
		assertTrue(single.contains("1 distinct viewers since"));
		assertTrue(single.contains("<td>Administrator</td><td>1</td>"));
		// Bob, neither creator nor admin, gets the page without the macro's history block.
		assertFalse(view("bob", solo).contains("page-view-tracker-page-history"));

		// Children true counts the page and its direct child, 2 pages; pointing at that parent
		// with Descendants true adds the grandchild, 3 pages; label macro-label matches the
		// grandchild and the blog post, 1 page and 1 blog post.
		long parent = page("admin", "Macro parent", String.format(MACRO, param("Children", "true")));
		long child = host_m.create("admin", "parentId", String.valueOf(parent), "title", "Macro child", "body", "c");
		host_m.create("admin", "parentId", String.valueOf(child), "title", "Macro grandchild", "body", "g", "labels", "macro-label");
		page("admin", "Macro blog", "b", "type", "blogpost", "labels", "macro-label");
		assertTrue(view("admin", parent).contains("<h2>Most viewed content</h2>\n<p>2 pages, 0 blog posts</p>"));
		long descendants = page("admin", "Macro descendants", String.format(MACRO,
				param("Content", "<ac:link><ri:page ri:content-title=\"Macro parent\"/></ac:link>") + param("Descendants", "true")));
		assertTrue(view("admin", descendants).contains("<p>3 pages, 0 blog posts</p>"));
		long labelled = page("admin", "Macro labels", String.format(MACRO, param("Labels", "macro-label")));
		assertTrue(view("admin", labelled).contains("Most viewed content: Labels in (macro-label)</h2>\n<p>1 pages, 1 blog posts</p>"));

		long missing = page("admin", "Macro missing", String.format(MACRO,
				param("Content", "<ac:link><ri:page ri:content-title=\"Nowhere\"/></ac:link>")));
		// A link to a title that doesn't exist gives an error paragraph; a title holding markup is
		// shown escaped, not rendered.
		assertTrue(view("admin", missing).contains("<p class=\"error\">Content not found: Nowhere</p>"));
		long marked = page("admin", "Macro marked", String.format(MACRO,
				param("Content", "<ac:link><ri:page ri:content-title=\"&lt;b&gt;Nowhere&lt;/b&gt;\"/></ac:link>")));
		assertTrue(view("admin", marked).contains("Content not found: &lt;b&gt;Nowhere&lt;/b&gt;</p>"));
	}

	@Test
	public void statisticsAnswerThoseAllowedAndRefuseOthers() throws Exception {
		long pageId = page("alice", "Rest page", "r", "labels", "rest-label");
		view("bob", pageId);
		view("bob", pageId);
		// The first view was today, so views answers plain text with today's date in
		// SUMMARY_FORMAT; alice as creator is answered, bob as a viewer refused.
		assertEquals("2 views since " + PageViewConstants.SUMMARY_FORMAT.format(LocalDate.now()),
				host_m.get("alice", STATISTICS + "views?pageId=" + pageId).body());
		assertEquals(401, host_m.get("bob", STATISTICS + "views?pageId=" + pageId).statusCode());
		JSONObject all = new JSONObject(host_m.get("alice", STATISTICS + "all?pageId=" + pageId).body());
		assertTrue(all.getString("html").contains("Rest page</a>: Viewed 2 times since"));
		// totalsDataSet has one entry per day of the current month, so today's count sits at day
		// of month minus 1, index 14 on the 15th.
		assertEquals(2, all.getJSONArray("totalsDataSet").getInt(LocalDate.now().getDayOfMonth() - 1));
		assertEquals(401, host_m.get("bob", STATISTICS + "all?pageId=" + pageId).statusCode());
		String history = host_m.get("alice", STATISTICS + "userhistory?pageId=" + pageId + "&userKey=key-bob").body();
		assertTrue(history.contains("Views by Bob Baker") && history.contains("<td>2</td>"), history);
		// spacehistory answers the admin but refuses alice, although she created the page.
		assertEquals(200, host_m.get("admin", STATISTICS + "spacehistory?spaceKey=DS").statusCode());
		assertEquals(401, host_m.get("alice", STATISTICS + "spacehistory?spaceKey=DS").statusCode());

		long unviewed = page("alice", "Never viewed", "n");
		// In space DS, All lists only content that has views and NotTracked only content without
		// any.
		String tracked = host_m.get("admin", STATISTICS + "toppages?spaceKey=DS&selected=All").body();
		String untracked = host_m.get("admin", STATISTICS + "toppages?spaceKey=DS&selected=NotTracked").body();
		assertTrue(tracked.contains("pageId=" + pageId + "\"") && !tracked.contains("pageId=" + unviewed + "\""));
		assertTrue(untracked.contains("pageId=" + unviewed + "\"") && !untracked.contains("pageId=" + pageId + "\""));

		long macroPage = page("admin", "Rest macro", String.format(MACRO, param("Children", "true")));
		long macroChild = host_m.create("admin", "parentId", String.valueOf(macroPage), "title", "Rest macro child", "body", "c");
		// The rendered macro carries its id in a link, hex digits and dashes, which toppages and
		// macrohistory take to answer for that macro's content; an unknown id gets 404.
		Matcher macroId = Pattern.compile("macroId=([0-9a-f-]+)").matcher(view("admin", macroPage));
		assertTrue(macroId.find());
		assertTrue(host_m.get("admin", STATISTICS + "toppages?macroId=" + macroId.group(1)).body().contains("pageId=" + macroPage + "\""));
		String macroUntracked = host_m.get("admin", STATISTICS + "toppages?macroId=" + macroId.group(1) + "&selected=NotTracked").body();
		// The child was never viewed, so it is listed under NotTracked, while the macro page,
		// viewed by the admin, is not.
		assertTrue(macroUntracked.contains("pageId=" + macroChild + "\"") && !macroUntracked.contains("pageId=" + macroPage + "\""));
		assertEquals(200, host_m.get("admin", STATISTICS + "macrohistory?macroId=" + macroId.group(1)).statusCode());
		assertEquals(401, host_m.get("bob", STATISTICS + "macrohistory?macroId=" + macroId.group(1)).statusCode());
		assertEquals(404, host_m.get("admin", STATISTICS + "macrohistory?macroId=unknown").statusCode());

		view("admin", page("admin", "Rest other", "o", "labels", "rest-label"));
		Matcher labelsId = Pattern.compile("macroId=([0-9a-f-]+)").matcher(view("admin", page("admin", "Rest labels", String.format(MACRO, param("Labels", "rest-label")))));
		assertTrue(labelsId.find());
		HttpResponse<String> creators = host_m.get("alice", STATISTICS + "macrohistory?macroId=" + labelsId.group(1));
		// alice is answered 200 for this labels macro, whereas bob is refused for the children
		// macro above.
		assertEquals(200, creators.statusCode());
		assertEquals(2, new JSONObject(creators.body()).getJSONArray("totalsDataSet").getInt(LocalDate.now().getDayOfMonth() - 1));
	}

	@Test
	public void pageHistoryRangesCoverTheirDays() throws Exception {
		long pageId = page("alice", "Ranges", "r");
		view("alice", pageId);
		LocalDate today = LocalDate.now();
		// Per range: the number of entries expected and today's index, or -1 when today lies
		// outside (last month); each range has one entry past today, so this month on the 15th
		// gives 16 entries with today at 14.
		int[][] expected = {{today.getDayOfMonth() + 1, today.getDayOfMonth() - 1}, {today.minusMonths(1).lengthOfMonth() + 1, -1},
				{94, 92}, {184, 182}, {367, 365}};
		String[] ranges = {"thisMonth", "lastMonth", "past03Months", "past06Months", "past12Months"};
		for (int i = 0; i < ranges.length; i++) {
			JSONObject json = new JSONObject(host_m.get("alice", STATISTICS + "pagehistory?pageId=" + pageId + "&range=" + ranges[i]).body());
			assertEquals(expected[i][0], json.getJSONArray("labels").length(), ranges[i]);
			assertEquals(expected[i][0], json.getJSONArray("totalsDataSet").length(), ranges[i]);
			int total = json.getJSONArray("totalsDataSet").toList().stream().mapToInt(n -> ((Number) n).intValue()).sum();
			// The single view counts 1 when today is inside the range, 0 for last month.
			assertEquals(expected[i][1] < 0 ? 0 : 1, total, ranges[i]);
			if (expected[i][1] >= 0) {
				assertEquals(1, json.getJSONArray("totalsDataSet").getInt(expected[i][1]), ranges[i]);
			}
		}
		// A range name not in the list gives 500.
		assertEquals(500, host_m.get("alice", STATISTICS + "pagehistory?pageId=" + pageId + "&range=lastYear").statusCode());
	}

	@Test
	public void spaceStatisticsListTheMostViewedContent() throws Exception {
		long pageId = page("alice", "Space listed", "s");
		view("bob", pageId);
		// The space statistics action for DS lists the viewed page and links to the NotTracked
		// list of the space.
		HttpResponse<String> screen = host_m.get("admin", "/plugins/pageviewtracker/space-statistics.action?key=DS");
		assertEquals(200, screen.statusCode());
		assertTrue(screen.body().contains("<h2>Most viewed content in this space</h2>"));
		assertTrue(screen.body().contains("pageId=" + pageId + "\""));
		assertTrue(screen.body().contains("toppages?spaceKey=DS&selected=NotTracked"));
	}

	@Test
	public void pageStatisticsItemShowsForAdminCreatorAndConfiguredGroupOnly() throws Exception {
		AppConfigSettings settings = host_m.bean(AppConfigSettings.class);
		long pageId = page("alice", "Permitted", "p");
		String item = "id=\"page-statistics\"";
		assertTrue(view("admin", pageId).contains(item));
		assertTrue(view("alice", pageId).contains(item));
		assertFalse(view("bob", pageId).contains(item));
		// A separate user directory where alice belongs to no group; shouldDisplay, asked directly
		// with the page and that user, still answers true since she created the page.
		Users others = new Users();
		others.addUser("alice", "alice", "Alice", "alice@example.com", List.of());
		assertTrue(new PageViewPermission(settings, host_m.bean(ConfluenceUtilities.class)).shouldDisplay(
				Map.of("page", host_m.bean(PageManager.class).getById(pageId), "user", others.getUserByName("alice"))));
		// A configured group bob isn't in still hides the item from him; confluence-users shows it
		// to him.
		settings.setSetting(PageViewConstants.groupNamesKey, new LinkedList<>(List.of("confluence-administrators")));
		try {
			assertFalse(view("bob", pageId).contains(item));
			settings.setSetting(PageViewConstants.groupNamesKey, new LinkedList<>(List.of("confluence-users")));
			assertTrue(view("bob", pageId).contains(item));
		} finally {
			// Restores an empty group list for the tests that follow.
			settings.setSetting(PageViewConstants.groupNamesKey, new LinkedList<String>());
		}
	}
}
