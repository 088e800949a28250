/*
 * Runs end-to-end checks of the plug-in's servlets and admin REST resource against one HostClient,
 * started once for the class with the Licensed manager, on which admin creates a forum home page
 * in space DS. Tests that need forums or topics create them under that home page from the
 * plug-in's blueprints, then post or get as admin, alice or bob. Each check reads back both the
 * HTTP answer (body or status code) and the state behind it, through host beans such as
 * ForumDataService and StatusType or through the host's user and content stores. Because the host
 * and home page are shared, whatever one test stores, such as configuration or custom statuses,
 * stays for the tests after it; forum titles differ per test so that checks on the home page list
 * can tell them apart.
 */
package net.syrolix.easyforums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.HostClient;

/** The servlets and the admin REST resource, licensed. */
public class ServletsTest {

    /**
     * Prefix for every servlet call; the action name such as "setwatches" or "configuration" is
     * appended.
     */
    private static final String SERVLET = "/plugins/servlet/easyforums/";
    /**
     * Shared by all tests; set up in start and shut down in stop, so no test may stop it.
     */
    private static HostClient host_m;
    /**
     * Page id of the forum home; every test forum hangs under it, and several tests render it to
     * check the forum list.
     */
    private static long home_m;

    @BeforeAll
    public static void start() throws Exception {
        host_m = new HostClient(new Licensed());
        // After the user, the arguments read as name/value pairs; the body is storage format
        // holding only the forum-home macro.
        home_m = host_m.create("admin", "spaceKey", "DS", "title", "Forums", "body", "<ac:structured-macro ac:name=\"forum-home\"/>");
    }

    @AfterAll
    public static void stop() throws Exception {
        host_m.stop();
    }

    private static long create(long parent, String title, String blueprint) throws Exception {
        // The id becomes a string through concatenation, and the blueprint gains the plug-in key
        // prefix, so "ef-forum-blueprint" becomes "net.syrolix.easy-forums:ef-forum-blueprint",
        // the key that Licensed also reports.
        return host_m.create("admin", "parentId", "" + parent, "title", title, "blueprint", "net.syrolix.easy-forums:" + blueprint);
    }

    private static String page(String user, long pageId) throws Exception {
        // Gives the rendered HTML the named user sees, so tests can check what is shown or hidden
        // for that user.
        return host_m.get(user, "/pages/viewpage.action?pageId=" + pageId).body();
    }

    @Test
    public void setWatchesOnAForumWatchesItsTopicsAndTogglesBack() throws Exception {
        long forum = create(home_m, "Watched forum", "ef-forum-blueprint");
        long topic = create(forum, "Watched topic", "ef-topic-blueprint");

        ConfluenceUser bob = host_m.host.users.getUserByName("bob");
        ContentEntityObject watched = host_m.host.content.getById(topic);

        // Watching the forum answers with the toggled link text "Watching" and a count of 1, and
        // the next line shows the watch reaches the topic under the forum.
        assertTrue(host_m.post("bob", SERVLET + "setwatches", "pageId", "" + forum, "action", "Watch").body().contains(">Watching</a> (1)"));
        assertTrue(host_m.host.content.isWatchingContent(bob, watched));
        // Posting the current label "Watching" as the action switches back: the link reads
        // "Watch", the count drops to 0 and the topic is unwatched.
        assertTrue(host_m.post("bob", SERVLET + "setwatches", "pageId", "" + forum, "action", "Watching").body().contains(">Watch</a> (0)"));
        assertFalse(host_m.host.content.isWatchingContent(bob, watched));
    }

    @Test
    public void setModeratorsAddsAndRemovesAndRefusesAnEmptyUserKey() throws Exception {
        long forum = create(home_m, "Moderated forum", "ef-forum-blueprint");

        String added = host_m.post("admin", SERVLET + "setmoderators", "pageId", "" + forum, "action", "add", "userKey", "key-alice").body();
        assertTrue(added.contains("Alice Able"));
        assertTrue(host_m.bean(ForumDataService.class).isForumModerator("" + forum, "key-alice"));
        // Bob is no moderator here, so he is refused with 403, and the next line shows his key was
        // not added either.
        assertEquals(403, host_m.post("bob", SERVLET + "setmoderators", "pageId", "" + forum, "action", "add", "userKey", "key-bob").statusCode());
        assertFalse(host_m.bean(ForumDataService.class).isForumModerator("" + forum, "key-bob"));
        // Alice, made a moderator just above, may remove herself; her name then no longer appears
        // in the returned list.
        String removed = host_m.post("alice", SERVLET + "setmoderators", "pageId", "" + forum, "action", "remove", "userKey", "key-alice").body();
        assertFalse(removed.contains("Alice Able"));
        // An empty user key is rejected with 406 rather than stored.
        assertEquals(406, host_m.post("admin", SERVLET + "setmoderators", "pageId", "" + forum, "action", "add", "userKey", "").statusCode());
    }

    @Test
    public void removingAModeratorKeepsTheirHiddenContentAccess() throws Exception {
        long forum = create(home_m, "Moderator's hidden forum", "ef-forum-blueprint");

        // Admin becomes a moderator first so the hidden toggle below is allowed and records the
        // hidden-content flag for that key.
        host_m.post("admin", SERVLET + "setmoderators", "pageId", "" + forum, "action", "add", "userKey", "key-admin");
        host_m.post("admin", SERVLET + "setstatus", "pageId", "" + forum, "action", "ToggleHidden", "value", "true", "macro", "forum-page");
        host_m.post("admin", SERVLET + "setmoderators", "pageId", "" + forum, "action", "remove", "userKey", "key-admin");
        assertFalse(host_m.bean(ForumDataService.class).isForumModerator("" + forum, "key-admin"));
        // The flag outlives the moderator role: after removal isForumModerator is false but
        // showHiddenContent stays true.
        assertTrue(host_m.bean(ForumDataService.class).showHiddenContent("" + forum, "key-admin"));
    }

    @Test
    public void setTopicCreatorsLimitsWhoMayCreateTopics() throws Exception {
        long forum = create(home_m, "Admins' forum", "ef-forum-blueprint");

        // Limiting topic creation to the administrators group hides the "Create topic" entry from
        // alice.
        host_m.post("admin", SERVLET + "settopiccreators", "pageId", "" + forum, "groupName", "confluence-administrators");
        assertFalse(page("alice", forum).contains("Create topic"));
        // Alice may not change the group (403), and the stored group stays as admin set it.
        assertEquals(403, host_m.post("alice", SERVLET + "settopiccreators", "pageId", "" + forum, "groupName", "confluence-users").statusCode());
        assertEquals("confluence-administrators", host_m.bean(ForumDataService.class).getTopicCreatorsGroup("" + forum));
        // Setting this label as the group restores the rule that anyone allowed to create pages
        // may create topics.
        host_m.post("admin", SERVLET + "settopiccreators", "pageId", "" + forum, "groupName", "Anyone who may create pages");
        assertTrue(page("alice", forum).contains("Create topic"));
    }

    @Test
    public void setStatusListsStatusesSetsOneAndTogglesHiddenForums() throws Exception {
        long forum = create(home_m, "Hidden forum", "ef-forum-blueprint");

        JSONObject statuses = new JSONObject(host_m.get("admin", SERVLET + "setstatus").body());
        // Expects exactly three status ids in the order -3, -2, -1; spaces are stripped because
        // List.toString puts one after each comma.
        assertEquals("[-3,-2,-1]", statuses.getJSONArray("results").toList().stream().map(s -> ((java.util.Map<?, ?>) s).get("id")).toList().toString().replace(" ", ""));
        // The answer is the status's display text, and the hidden forum then drops out of admin's
        // view of the home page list.
        assertEquals("Hidden", host_m.post("admin", SERVLET + "setstatus", "pageId", "" + forum, "action", "" + StatusType.Hidden).body());
        assertFalse(page("admin", home_m).contains("Hidden forum</a></td>"));
        long topic = create(forum, "Locked topic", "ef-topic-blueprint");
        // Bob is refused on a topic until he moderates its parent forum; once added, he may set
        // the topic's status.
        assertEquals(403, host_m.post("bob", SERVLET + "setstatus", "pageId", "" + topic, "action", "" + StatusType.Read_Only).statusCode());
        host_m.bean(ForumDataService.class).addForumModerator("" + forum, "key-bob");
        // The enum name Read_Only comes back as the display text "Read Only".
        assertEquals("Read Only", host_m.post("bob", SERVLET + "setstatus", "pageId", "" + topic, "action", "" + StatusType.Read_Only).body());

        // Toggling hidden on the home page's forum-home macro answers with the re-rendered list,
        // which now includes the hidden forum.
        String list = host_m.post("admin", SERVLET + "setstatus", "pageId", "" + home_m, "action", "ToggleHidden", "value", "true", "macro", "forum-home").body();
        assertTrue(list.contains("Hidden forum</a></td>"));
        // A fresh render of the home page still lists it, so the toggle is stored and not only
        // applied to that one answer.
        assertTrue(page("admin", home_m).contains("Hidden forum</a></td>"));
    }

    @Test
    public void configurationIsStoredAndCustomStatusesAddedRenamedAndDeleted() throws Exception {
        // Reading the configuration is refused for a non-administrator.
        assertEquals(403, host_m.get("alice", SERVLET + "configuration?grab=configuration").statusCode());
        // Every setting is posted as text, including numbers and booleans; the read-back below
        // shows them stored with their types.
        host_m.post("admin", SERVLET + "configuration", "store", "configuration", "showAvatar", "true", "renderTablesOnly", "false",
                "forumTemplate", "EasyForums-Forum", "maxTableItems", "50", "defaultSortColumn", "LAST_POST", "showLabels", "false",
                "showSidebar", "false", "maxForumModerators", "4", "showTopContributors", "false", "showPageViews", "true");
        JSONObject configuration = new JSONObject(host_m.get("admin", SERVLET + "configuration?grab=configuration").body());
        assertEquals(4, configuration.getInt("maxForumModerators"));
        assertFalse(configuration.getBoolean("showTopContributors"));
        // The stored setting takes effect at once in the rendered home page.
        assertFalse(page("admin", home_m).contains("Top contributors"));

        // Each answer is the re-rendered status table; the new custom status gets id 1.
        assertTrue(host_m.post("admin", SERVLET + "configuration", "store", "status", "action", "add", "value", "Solved").body().contains("<td>1</td><td>Solved</td>"));
        // Renaming keeps the id: row 1 now reads "Answered".
        assertTrue(host_m.post("admin", SERVLET + "configuration", "store", "status", "action", "modify", "oldValue", "Solved", "newValue", "Answered").body().contains("<td>1</td><td>Answered</td>"));
        // Deleting removes the row entirely from the returned table.
        assertFalse(host_m.post("admin", SERVLET + "configuration", "store", "status", "action", "delete", "value", "Answered").body().contains("Answered"));
        // The system statuses can be neither renamed nor deleted.
        assertEquals("", host_m.post("admin", SERVLET + "configuration", "store", "status", "action", "delete", "value", "Active").body());
        assertEquals("Active", host_m.bean(StatusType.class).getValue(StatusType.Active));
    }

    @Test
    public void adminPageIsForSystemAdministratorsOnly() throws Exception {
        // The (?s) flag lets .* cross line breaks, so the match needs only "Upgrade status: "
        // followed by upper-case letters or underscores and then a tag.
        assertTrue(host_m.get("admin", SERVLET + "admin").body().matches("(?s).*Upgrade status: [A-Z_]+<.*"));
        assertEquals(403, host_m.get("alice", SERVLET + "admin").statusCode());
    }

    @Test
    public void adminRestExportsTheTablesForDownloadAndUpgrades() throws Exception {
        long forum = create(home_m, "Exported forum", "ef-forum-blueprint");
        // Adding bob as moderator gives the users table a row to look for in the export.
        host_m.post("admin", SERVLET + "setmoderators", "pageId", "" + forum, "action", "add", "userKey", "key-bob");

        // The export answer holds a download link rather than the data itself.
        String answer = host_m.get("admin", "/rest/easyforums/1.0/admin/export/ao").body();
        assertTrue(answer.contains("/rest/easyforums/1.0/admin/download/EF_Export.zip"));
        // Fetched with the JDK client and a byte-array handler because the zip is binary; admin's
        // credentials go in a Basic auth header.
        HttpResponse<byte[]> zip = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host_m.host.getBaseUrl() + "/rest/easyforums/1.0/admin/download/EF_Export.zip"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes())).build(), HttpResponse.BodyHandlers.ofByteArray());
        List<String> entries = new ArrayList<>();
        String forums = null, users = null;
        // Walks the entries in order, recording every name and keeping the text of the two CSVs
        // checked below; readAllBytes reads only up to the end of the current entry.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.add(entry.getName());
                String text = new String(in.readAllBytes());
                forums = entry.getName().equals("EF_Forums.csv") ? text : forums;
                users = entry.getName().equals("EF_Users.csv") ? text : users;
            }
        }
        // Exactly four entries, in this order.
        assertEquals(List.of("EF_Forums.csv", "EF_Topics.csv", "EF_Users.csv", "EF_Bandana.csv"), entries);
        // The forum's row holds its page id followed by the fields null and -1.
        assertTrue(forums.contains("," + forum + ",null,-1,"));
        assertTrue(users.startsWith("ID,PAGE_ID,USER_KEY,IS_MODERATOR,SHOW_HIDDEN_CONTENT"));
        // Bob's row for this forum shows him as moderator without the hidden-content flag,
        // matching the header's column order.
        assertTrue(users.contains("," + forum + ",key-bob,true,false"));
        assertEquals(403, host_m.get("alice", "/rest/easyforums/1.0/admin/export/ao").statusCode());

        // The upgrade call answers with plain text, checked word for word.
        assertEquals("Upgrade finished successfully", host_m.post("admin", "/rest/easyforums/1.0/admin/upgrade").body());
    }
}
