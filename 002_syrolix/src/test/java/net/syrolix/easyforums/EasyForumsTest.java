/*
 * Starts the plug-in on a HostClient with no licence, once for every test in the class, and checks
 * what its start and upgrade steps leave behind. The start test reads the group, labels, status
 * names and default settings that exist before any test has run. Each upgrade test first writes
 * data in an older layout: Bandana values, semicolon-joined strings in the forum table, or pages
 * that carry macros but no labels. It then calls upgradeFrom and checks that the data reads back
 * through ForumDataService or through the pages' labels. Labelling finishes after the upgrade call
 * returns, so those checks poll for up to about five seconds.
 */
package net.syrolix.easyforums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

import net.java.ao.Query;
import net.syrolix.common.AppConfigSettings;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.HostClient;

/** The plug-in's start and upgrade steps, and the answers without a licence, as the host runs it. */
public class EasyForumsTest {

    /**
     * One host is shared by all tests and is never reset, so pages from one test stay in place for
     * the others; each test therefore uses its own page titles.
     */
    private static HostClient host_m;

    @BeforeAll
    public static void start() throws Exception {
        // Passing null, where ForumsTest passes a Licensed object, starts the host with no
        // licence; the unlicensed test depends on this.
        host_m = new HostClient(null);
    }

    @AfterAll
    public static void stop() throws Exception {
        host_m.stop();
    }

    /**
     * Creates a page as admin in space DS and returns its id. A parent of 0 sends an empty
     * parentId, which makes a top-level page, and a null blueprint sends an empty key. Any other
     * blueprint name gets the plug-in key as its prefix, so "ef-forum-blueprint" is sent as
     * "net.syrolix.easy-forums:ef-forum-blueprint".
     */
    private static long page(long parent, String title, String body, String blueprint) throws Exception {
        return host_m.create("admin", "spaceKey", "DS", "parentId", parent == 0 ? "" : "" + parent, "title", title, "body", body,
                "blueprint", blueprint == null ? "" : "net.syrolix.easy-forums:" + blueprint);
    }

    /** Starts the plug-in again as if it had been upgraded from the given version. */
    private static void upgradeFrom(String version) {
        // Storing an older version and then publishing the enable event runs the plug-in's start
        // path again as if after an upgrade. The check that follows expects the stored version to
        // read 5.0.0 again by the time publish returns.
        host_m.bean(AppConfigSettings.class).setString(ForumConstants.pluginVersion_m, version);
        host_m.host.events.publish(new PluginEnabledEvent(host_m.host.plugin));
        assertEquals("5.0.0", host_m.bean(AppConfigSettings.class).getString(ForumConstants.pluginVersion_m));
    }

    @Test
    public void startMakesTheModeratorsGroupTheLabelsTheStatusesAndTheDefaultSettings() {
        assertNotNull(host_m.bean(UserAccessor.class).getGroup(ForumConstants.moderatorGroupName_m));
        assertEquals(ForumConstants.forumLabelStr_m, ForumConstants.forumLabel_m.getName());
        assertEquals(ForumConstants.homeLabelStr_m, ForumConstants.homeLabel_m.getName());
        // The map's toString lists the status codes in the order -3, -2, -1 with their display
        // names.
        assertEquals("{-3=Hidden, -2=Read Only, -1=Active}", host_m.bean(StatusType.class).typeValues_m.toString());
        assertEquals(100L, host_m.bean(AppConfigSettings.class).getLong(ForumConstants.maxTableItems_m).longValue());
        assertEquals("5.0.0", host_m.bean(AppConfigSettings.class).getString(ForumConstants.pluginVersion_m));
    }

    @Test
    public void withoutALicenceTheMacrosWarnAndTheLicensedCallsAreRefused() throws Exception {
        long home = page(0, "Unlicensed", "<ac:structured-macro ac:name=\"forum-home\"/>", null);

        // Each refused call has its own status code: the servlet answers 401 and the REST export
        // answers 402.
        assertTrue(host_m.get("admin", "/pages/viewpage.action?pageId=" + home).body().contains("Easy Forums has no valid licence."));
        assertEquals(401, host_m.get("admin", "/plugins/servlet/easyforums/setstatus").statusCode());
        assertEquals(402, host_m.get("admin", "/rest/easyforums/1.0/admin/export/ao").statusCode());
    }

    @Test
    public void upgradeFromBefore46MovesTheBandanaDataIntoTheTables() throws Exception {
        long forum = page(0, "Old forum", "", "ef-forum-blueprint");
        long topic = page(forum, "Old topic", "", "ef-topic-blueprint");
        BandanaManager bandana = host_m.bean(BandanaManager.class);
        // The older layout keys each value by the page id as a string. Moderators sit in a context
        // of their own for each forum, named by the prefix plus the forum id.
        bandana.setValue(ForumConstants.topicCreatorsContext_m, "" + forum, "confluence-users");
        bandana.setValue(new ConfluenceBandanaContext(ForumConstants.moderatorContentPrefix_m + forum), "key-bob", "true");
        bandana.setValue(ForumConstants.statusContext_m, "" + topic, StatusType.Read_Only);
        bandana.setValue(ForumConstants.pageViewContext_m, "" + topic, 7L);
        bandana.setValue(ForumConstants.showHiddenContext_m, "key-admin", "TRUE");
        // This home page carries the forum macro but has no home label, so the upgrade has to add
        // the label.
        long home = page(0, "Home of 4.5", "<ac:structured-macro ac:name=\"forum\"/>", null);

        upgradeFrom("4.5");
        ForumDataService data = host_m.bean(ForumDataService.class);
        assertEquals("confluence-users", data.getTopicCreatorsGroup("" + forum));
        assertTrue(data.isForumModerator("" + forum, "key-bob"));
        assertEquals(StatusType.Read_Only, data.getContentStatus("" + topic));
        assertEquals(7L, data.getViewCount("" + topic));
        assertTrue(data.showHiddenContent("" + topic, "key-admin"));
        assertEquals("COMPLETE", host_m.bean(AppConfigSettings.class).getString(ForumConstants.upgradeStatus_m));
        // Labelling happens after upgradeFrom returns, so this loop polls up to 50 times at 100 ms
        // before the final check.
        for (int wait = 0; wait < 50 && !host_m.host.content.getPage(home).getLabels().contains(ForumConstants.homeLabel_m); wait++) {
            Thread.sleep(100);
        }
        assertTrue(host_m.host.content.getPage(home).getLabels().contains(ForumConstants.homeLabel_m));
    }

    @Test
    public void upgradeFromBefore48CopiesModeratorsAndHiddenAccessIntoTheUserTable() throws Exception {
        long forum = page(0, "Forum of 4.7", "", "ef-forum-blueprint");
        ActiveObjects ao = host_m.bean(ActiveObjects.class);
        // Creating the page from the forum blueprint made this row, which is found by PAGE_ID;
        // index 0 throws if the row is missing.
        AO_Forums row = ao.find(AO_Forums.class, Query.select().where("PAGE_ID = ?", "" + forum))[0];
        // The older format joins moderator keys with semicolons. The upgrade splits them, in
        // order, into the list checked below.
        row.setModerators("key-alice;key-bob");
        row.setHiddenAccessUsers("key-admin");
        row.save();

        upgradeFrom("4.7");
        ForumDataService data = host_m.bean(ForumDataService.class);
        assertEquals("[key-alice, key-bob]", data.getForumModerators("" + forum).toString());
        assertTrue(data.showHiddenContent("" + forum, "key-admin"));
    }

    @Test
    public void upgradeFromBefore49LabelsHomesTopicsAndCommentsWithTheirForumAndHome() throws Exception {
        long home = page(0, "Home of 4.8", "<ac:structured-macro ac:name=\"forum\"/>", null);
        long forum = page(home, "Forum of 4.8", "", null);
        long topic = page(forum, "Topic of 4.8", "<ac:structured-macro ac:name=\"most-popular-comment\"/>", null);
        // The reply is posted by a second user, so the upgrade has to label a comment as well as
        // the pages.
        host_m.post("bob", "/pages/addcomment.action", "pageId", "" + topic, "body", "<p>old reply</p>");

        upgradeFrom("4.8");
        com.atlassian.confluence.pages.Page page = host_m.host.content.getPage(topic);
        // Waits until the first comment has at least two labels, the forum id and the home id, or
        // until about five seconds have passed.
        for (int wait = 0; wait < 50 && page.getComments().get(0).getLabels().size() < 2; wait++) {
            Thread.sleep(100);
        }
        assertTrue(host_m.host.content.getPage(home).getLabels().contains(ForumConstants.homeLabel_m));
        assertTrue(page.getLabels().containsAll(java.util.List.of(new Label("" + forum), new Label("" + home))));
        assertTrue(page.getComments().get(0).getLabels().containsAll(java.util.List.of(new Label("" + forum), new Label("" + home))));
    }
}
