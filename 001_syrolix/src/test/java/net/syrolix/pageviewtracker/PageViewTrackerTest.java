package net.syrolix.pageviewtracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import net.syrolix.common.AppConfigSettings;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.HostClient;

public class PageViewTrackerTest {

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
	public void startInitialisesTheSettingsAndEachViewIsRecorded() throws Exception {
		AppConfigSettings settings = host_m.bean(AppConfigSettings.class);
		assertEquals(6L, (Long) settings.getSetting(PageViewConstants.retentionMonthsKey));
		assertEquals("5.0.0", settings.getSetting(PageViewConstants.VERSION_KEY));

		long pageId = host_m.create("admin", "spaceKey", "DS", "title", "Viewed", "body", "<p>text</p>");
		HttpResponse<String> view = host_m.get("alice", "/pages/viewpage.action?pageId=" + pageId);
		assertEquals(200, view.statusCode());
		assertTrue(view.body().contains("<p>text</p>"));

		Data_PageViews row = host_m.bean(PageViewDataServiceImpl.class).getPageViews(pageId);
		assertEquals(1L, row.getTotalViews().longValue());
	}
}
