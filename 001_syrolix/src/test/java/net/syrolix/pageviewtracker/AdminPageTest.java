/*
 * Drives the page view tracker's admin screen, admin REST resource and configuration servlet over
 * HTTP against one host client that all tests of the class share, started before them and stopped
 * after. Each request names the acting user: admin, a user without admin rights, or null for an
 * anonymous call. The tests check status codes, JSON answers and files written under the host's
 * local home. Nothing is reset between tests, so state one test writes, such as the saved
 * retention of 3 months, stays for the tests that run after it.
 */
package net.syrolix.pageviewtracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.setup.BootstrapManager;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import net.syrolix.common.AppConfigSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.HostClient;

/** The admin page, the admin REST resource and the configuration servlet. */
public class AdminPageTest {

	/**
	 * Base path of the admin REST resource; commands such as save, retrieve, adminhistory, export
	 * and download are appended to it.
	 */
	private static final String ADMIN = "/rest/pageviewtracker/1.0/admin/";
	private static final String CONFIGURATION = "/plugins/servlet/pageviewtracker/configuration";
	/**
	 * One host for the whole class, so every test reads and writes the same settings and tables.
	 */
	private static HostClient host_m;

	@BeforeAll
	public static void start() throws Exception {
		host_m = new HostClient(null);
	}

	@AfterAll
	public static void stop() throws Exception {
		host_m.stop();
	}

	@Test
	public void theAdminPageIsShownToSystemAdminsAndOthersAreSentToLogin() throws Exception {
		HttpResponse<String> page = host_m.get("admin", "/plugins/servlet/pageviewtracker/admin");
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("id=\"page-view-tracker-admin-history\""));
		// A signed-in user without admin rights and an anonymous call (null user) are both
		// redirected to the login action with a destination parameter, not refused with 401.
		for (String user : new String[] {"alice", null}) {
			HttpResponse<String> refused = host_m.get(user, "/plugins/servlet/pageviewtracker/admin");
			assertEquals(302, refused.statusCode());
			assertTrue(refused.headers().firstValue("Location").orElseThrow().contains("/login.action?os_destination="));
		}
	}

	@Test
	public void settingsAreSavedAndRetrievedUnlessTheHostIsReadOnly() throws Exception {
		// Form fields follow the path as name/value pairs; groupNames goes out comma separated and
		// comes back from retrieve as a JSON array of two names.
		assertEquals(200, host_m.post("admin", ADMIN + "save", "showUserNames", "false", "showUsers", "true", "groupNames", "a,b", "retentionPeriod", "3").statusCode());
		JSONObject settings = new JSONObject(host_m.get("admin", ADMIN + "retrieve").body());
		assertEquals(3, settings.getLong("retentionPeriod"));
		assertEquals(List.of("a", "b"), settings.getJSONArray("groupNames").toList());
		assertFalse(settings.getBoolean("showUserNames"));
		assertTrue(settings.getBoolean("showUsers"));

		// The property is cleared in finally so that a failed assertion can't leave the host
		// read-only for the other tests.
		System.setProperty("standin.readOnly", "true");
		try {
			assertEquals(503, host_m.post("admin", ADMIN + "save", "retentionPeriod", "1").statusCode());
		} finally {
			System.clearProperty("standin.readOnly");
		}
		// Reads the stored setting directly to show the refused save of 1 changed nothing: it is
		// still the 3 saved above.
		assertEquals(3L, (Long) host_m.bean(AppConfigSettings.class).getSetting(PageViewConstants.retentionMonthsKey));
	}

	@Test
	public void todaysViewersAreCountedAndTheTablesExportedForDownload() throws Exception {
		long pageId = host_m.create("admin", "spaceKey", "DS", "title", "Exported", "body", "<p>text</p>");
		host_m.get("alice", "/pages/viewpage.action?pageId=" + pageId);

		// The per-day dataSet for this month is summed over all days, so the single view counts as
		// 1 whichever day today is.
		JSONArray perDay = new JSONObject(host_m.get("admin", ADMIN + "adminhistory?range=thisMonth").body()).getJSONArray("dataSet");
		assertEquals(1, perDay.toList().stream().mapToInt(n -> ((Number) n).intValue()).sum());

		// export/ao answers with HTML holding a download link, while the files are written to the
		// temp folder of the local home: a zip of two entries whose user views CSV has a row with
		// the page id and alice's key.
		String answer = host_m.get("admin", ADMIN + "export/ao").body();
		assertTrue(answer.contains("<a href=\"/rest/pageviewtracker/1.0/admin/download/PVT_Export.zip\""), answer);
		Path temp = Path.of(host_m.bean(BootstrapManager.class).getLocalHome(), "temp");
		try (ZipFile zip = new ZipFile(temp.resolve("PVT_Export.zip").toFile())) {
			assertEquals(2, zip.size());
			assertTrue(new String(zip.getInputStream(zip.getEntry("PVT_UserViews.csv")).readAllBytes()).contains("," + pageId + ",key-alice,"));
		}
		// Downloading one CSV must return exactly the text of the file written to the temp folder.
		HttpResponse<String> download = host_m.get("admin", ADMIN + "download/PVT_PageViews.csv");
		assertEquals(Files.readString(temp.resolve("PVT_PageViews.csv")), download.body());
		assertTrue(download.body().contains("," + pageId + ","));
	}

	@Test
	public void everyAdminCommandRefusesOtherUsers() throws Exception {
		for (String path : Arrays.asList("retrieve", "adminhistory", "export/ao", "export/bandana", "download/PVT_Export.zip")) {
			assertEquals(401, host_m.get("alice", ADMIN + path).statusCode(), path);
		}
		assertEquals(401, host_m.post("alice", ADMIN + "save", "retentionPeriod", "1").statusCode());
		// delete/bandana is refused even with the host database's own URL and credentials, so the
		// 401 doesn't depend on the connection details.
		assertEquals(401, host_m.post("alice", ADMIN + "delete/bandana", "dbUrl", host_m.host.database.getUrl(), "userName", "SA", "password", "").statusCode());
		// An anonymous call here gets 401, whereas the admin page servlet redirects it to login.
		assertEquals(401, host_m.get(null, ADMIN + "retrieve").statusCode());
	}

	@Test
	public void theConfigurationServletKeepsThePageViewSettingsForAdmins() throws Exception {
		// The servlet picks its action from the query: store saves the posted fields, grab returns
		// them as JSON; showUserNames isn't posted here and reads false.
		assertEquals(200, host_m.post("admin", CONFIGURATION + "?store=configuration", "showUserHistory", "true", "groupNames", "g1,g2").statusCode());
		JSONObject configuration = new JSONObject(host_m.get("admin", CONFIGURATION + "?grab=configuration").body());
		assertTrue(configuration.getBoolean("showUserHistory"));
		assertFalse(configuration.getBoolean("showUserNames"));
		// The posted group names reach the PageViewSettings bean as a list split at the comma.
		assertEquals(List.of("g1", "g2"), host_m.bean(PageViewSettings.class).getGroupNames());

		// Without grab or store, or with a store value other than configuration, the answer is
		// 400; users without admin rights get 401 for both GET and POST.
		assertEquals(400, host_m.get("admin", CONFIGURATION).statusCode());
		assertEquals(400, host_m.post("admin", CONFIGURATION + "?store=other").statusCode());
		assertEquals(401, host_m.get("alice", CONFIGURATION + "?grab=configuration").statusCode());
		assertEquals(401, host_m.post("bob", CONFIGURATION + "?store=configuration", "showUserHistory", "false").statusCode());
	}
}
