/*
 * Runs the current forum macros on a licensed host and checks their HTML and the data that page
 * and comment events store. The start method creates one space from the space blueprint and views
 * its forum home once; every test then builds its own forum and topics under that home. The macro
 * helper cuts each rendered page down to the part between the main-content and labels-section
 * markers. Tests that change a shared setting put its value back in a finally block, so the tests
 * that follow see it as before.
 */
package net.syrolix.easyforums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;

import java.util.Date;

import net.syrolix.common.AppConfigSettings;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.HostClient;

/** The forum home, forum and topic pages and the events that keep their data, licensed. */
public class ForumsTest {

    /**
     * The host and the forum home id are shared by every test, and pages created in one test stay
     * in place for the others.
     */
    private static HostClient host_m;
    private static long home_m;

    @BeforeAll
    public static void start() throws Exception {
        host_m = new HostClient(new Licensed());
        // A space from the space blueprint: its forum home page is labelled on its first view.
        String location = host_m.post("admin", "/spaces/createspace.action", "key", "EF", "name", "Forums",
                "blueprint", "net.syrolix.easy-forums:ef-space-home").headers().firstValue("Location").orElseThrow();
        // The Location header ends in "pageId=" followed by the space's home page id, and adding 7
        // skips that prefix. The forum home is taken to be the page with the next id, so a header
        // ending "pageId=41" gives 42. The topic test uses home_m - 1 to reach the space's home
        // page.
        home_m = Long.parseLong(location.substring(location.indexOf("pageId=") + 7)) + 1;
        view("admin", home_m);
    }

    @AfterAll
    public static void stop() throws Exception {
        host_m.stop();
    }

    private static String view(String user, long pageId) throws Exception {
        return host_m.get(user, "/pages/viewpage.action?pageId=" + pageId).body();
    }

    /** The macro's output alone, without the host's list of child pages. */
    private static String macro(String user, long pageId) throws Exception {
        String html = view(user, pageId);
        // Throws if the opening marker is missing, because indexOf then returns -1.
        return html.substring(html.indexOf("<div id=\"main-content\">"), html.indexOf("<div id=\"labels-section\">"));
    }

    private static long create(String user, long parent, String title, String blueprint) throws Exception {
        // Blueprint names get the plug-in key as their prefix, and the new page's id is returned.
        return host_m.create(user, "parentId", "" + parent, "title", title, "blueprint", "net.syrolix.easy-forums:" + blueprint);
    }

    private static Page page(long id) {
        // The cast fails if the id belongs to something other than a page, such as a comment.
        return (Page) host_m.host.content.getById(id);
    }

    private static boolean labelled(long id, String name) {
        // Compares by equality with a new Label, so only the label's name has to match.
        return page(id).getLabels().contains(new Label(name));
    }

    @Test
    public void forumHomeListsItsForumsWithSearchModeratorsAndCreateButton() throws Exception {
        long forum = create("admin", home_m, "Home forum", "ef-forum-blueprint");
        create("alice", forum, "Home topic", "ef-topic-blueprint");

        String html = macro("admin", home_m);
        assertTrue(labelled(home_m, ForumConstants.homeLabelStr_m));
        assertTrue(html.contains("Search the forums"));
        assertTrue(html.contains("No members in group easyforums-moderators"));
        assertTrue(html.contains("value=\"net.syrolix.easy-forums:ef-forum-blueprint\""));
        // (?s) lets the dot match line breaks. With one topic created, both cells right after the
        // forum link must read 1.
        assertTrue(html.matches("(?s).*>Home forum</a></td><td>1</td><td>1</td>.*"));
        // A null user views the page anonymously, and the forum must still be listed.
        assertTrue(macro(null, home_m).contains(">Home forum</a>"));
    }

    @Test
    public void forumPageListsTopicsModeratorsCreatorsGroupAndCreateButton() throws Exception {
        long forum = create("admin", home_m, "Forum page", "ef-forum-blueprint");
        create("alice", forum, "Forum topic", "ef-topic-blueprint");
        host_m.post("admin", "/plugins/servlet/easyforums/setmoderators", "pageId", "" + forum, "action", "add", "userKey", "key-bob");
        // A moderator key whose account is gone is left out of the list.
        assertTrue(host_m.post("admin", "/plugins/servlet/easyforums/setmoderators", "pageId", "" + forum, "action", "add", "userKey", "key-gone").body().startsWith("<span class=\"aui-label aui-label-closeable\" key=\"key-bob\">Bob Baker"));

        // With the limit at 1 and one moderator already in place, the add-moderator field must be
        // absent. The finally block puts back 3 so later tests see that value.
        AppConfigSettings settings = host_m.bean(AppConfigSettings.class);
        settings.setLong(ForumConstants.maxForumModerators_m, 1L);
        String html;
        try {
            html = macro("bob", forum);
        } finally {
            settings.setLong(ForumConstants.maxForumModerators_m, 3L);
        }
        // The moderator who views the page sees their own name with the remove control.
        assertTrue(html.contains("Bob Baker <span class=\"ef-remove-moderator\""));
        assertFalse(html.contains("ef-new-moderator"));
        assertTrue(html.contains("<option>confluence-users</option>"));
        assertTrue(html.contains("Show hidden topics"));
        assertTrue(html.contains("value=\"net.syrolix.easy-forums:ef-topic-blueprint\""));
        assertTrue(html.contains("Forum topic"));
        assertTrue(macro(null, forum).contains("Forum topic"));
    }

    @Test
    public void topicPageShowsTheMostLikedCommentAndHidesElementsByRole() throws Exception {
        long forum = create("admin", home_m, "Liked forum", "ef-forum-blueprint");
        long topic = create("alice", forum, "Liked topic", "ef-topic-blueprint");
        host_m.post("bob", "/pages/addcomment.action", "pageId", "" + topic, "body", "<p>first reply</p>");
        host_m.post("admin", "/pages/addcomment.action", "pageId", "" + topic, "body", "<p>best reply</p>");
        // Index 1 is the second comment, the one posted by admin.
        long best = page(topic).getComments().get(1).getId();
        // Two likes on the same comment make the count of 2 that the next check expects.
        host_m.post("alice", "/pages/likecomment.action", "commentId", "" + best);
        host_m.post("bob", "/pages/likecomment.action", "commentId", "" + best);

        String html = macro("alice", topic);
        assertTrue(html.contains("<div class=\"ef-most-popular\"><p>best reply</p></div>"));
        // Expects the heart icon with a count of 2, "You like this" because the viewer liked the
        // comment, and then the author's name and a date shaped like day, word, year.
        assertTrue(html.matches("(?s).*heart.png\" width=\"16\" height=\"16\"> 2 .*You like this.*<b>Administrator</b> \\d+ \\w+ \\d{4} .*"));
        // The topic's creator keeps the edit button; another member does not.
        assertFalse(html.contains("#editPageLink"));
        assertTrue(macro("bob", topic).contains("#editPageLink"));
        // The space's home page has no forum above it.
        host_m.post("admin", "/pages/editpage.action", "pageId", "" + (home_m - 1), "body", "<ac:structured-macro ac:name=\"topic-page\"/>");
        // On a page with no forum above it, the topic macro shows only the no-replies text.
        assertTrue(macro("admin", home_m - 1).contains("No replies yet."));
    }

    @Test
    public void eventsCountViewsKeepTheLastUpdateAndLabelNewTopics() throws Exception {
        long forum = create("admin", home_m, "Busy forum", "ef-forum-blueprint");
        // Watching the forum before the topic exists lets the check below see the watch copied
        // onto the new topic.
        host_m.post("bob", "/plugins/servlet/easyforums/setwatches", "pageId", "" + forum, "action", "Watch");
        long topic = create("alice", forum, "Busy topic", "ef-topic-blueprint");
        // Two views by the same user must count as 2.
        view("bob", topic);
        view("bob", topic);
        host_m.post("bob", "/pages/addcomment.action", "pageId", "" + topic, "body", "<p>reply</p>");
        ForumDataService data = host_m.bean(ForumDataService.class);

        assertEquals(2, data.getViewCount("" + topic));
        long reply = page(topic).getComments().get(0).getId();
        // A new reply becomes the last update of both the topic and its forum.
        assertEquals(reply, data.getLastUpdateId("" + topic));
        assertEquals(reply, data.getLastUpdateId("" + forum));
        assertTrue(host_m.host.content.isWatchingContent(host_m.host.users.getUserByName("bob"), page(topic)));
        // Topics are labelled with the ids of their forum and home, and replies with the forum id.
        assertTrue(labelled(topic, "" + forum) && labelled(topic, "" + home_m));
        assertTrue(page(topic).getComments().get(0).getLabels().contains(new Label("" + forum)));

        host_m.post("admin", "/pages/editpage.action", "pageId", "" + topic, "body", "<ac:structured-macro ac:name=\"topic-page\"/>");
        // After the topic is edited, its own id becomes its last update again.
        assertEquals(topic, data.getLastUpdateId("" + topic));
        // The forum's row now shows the editor's name followed by a cell reading 2.
        assertTrue(macro("admin", forum).matches("(?s).*Busy topic</a>.*Administrator</td><td>2</td>.*"));
    }

    @Test
    public void hiddenTopicIsListedOnlyForModeratorsWhoAskForIt() throws Exception {
        long forum = create("admin", home_m, "Hiding forum", "ef-forum-blueprint");
        long topic = create("alice", forum, "Secret topic", "ef-topic-blueprint");
        // Sets the status directly through the data service, without going through the servlet.
        host_m.bean(ForumDataService.class).setContentStatus("" + topic, StatusType.Hidden);

        assertFalse(macro("admin", forum).contains("Secret topic"));
        // Only the moderator's toggle reveals the hidden topic. The same toggle from the topic's
        // author leaves it out of that author's view.
        host_m.post("admin", "/plugins/servlet/easyforums/setstatus", "pageId", "" + forum, "action", "ToggleHidden", "value", "true", "macro", "forum-page");
        assertTrue(macro("admin", forum).contains("Secret topic"));
        host_m.post("alice", "/plugins/servlet/easyforums/setstatus", "pageId", "" + forum, "action", "ToggleHidden", "value", "true", "macro", "forum-page");
        assertFalse(macro("alice", forum).contains("Secret topic"));
    }

    @Test
    public void readOnlyForumRefusesNewTopicsAndMakesItsTopicsReadOnly() throws Exception {
        long forum = create("admin", home_m, "Closed forum", "ef-forum-blueprint");
        long topic = create("alice", forum, "Closed topic", "ef-topic-blueprint");
        host_m.bean(ForumDataService.class).setContentStatus("" + forum, StatusType.Read_Only);

        String html = macro("admin", forum);
        assertFalse(html.contains("Create topic"));
        // The forum's status link shows that it is active but read only.
        assertTrue(html.contains(">Active (Read Only)</a>"));
        assertTrue(macro("alice", topic).contains("#comments-section form"));
    }

    @Test
    public void topicsAreSortedByLastPostOrByName() throws Exception {
        long forum = create("admin", home_m, "Sorted forum", "ef-forum-blueprint");
        String[] titles = {"B older", "A newer", "C newest"};
        for (int i = 0; i < titles.length; i++) {
            // The dates rise with i: i=0 gives 1e12 ms, i=1 gives 2e12 and i=2 gives 3e12. "C
            // newest" is therefore the latest, though it is created last of the three.
            page(create("alice", forum, titles[i], "ef-topic-blueprint")).setLastModificationDate(new Date(1_000_000_000_000L * (i + 1)));
        }

        // By last post, newest first, the order is C, A, B. Sorting by NAME gives A, B, C.
        assertTrue(macro("admin", forum).matches("(?s).*C newest.*A newer.*B older.*"));
        AppConfigSettings settings = host_m.bean(AppConfigSettings.class);
        settings.setString(ForumConstants.defaultSortColumn_m, "NAME");
        try {
            assertTrue(macro("admin", forum).matches("(?s).*A newer.*B older.*C newest.*"));
        } finally {
            // Puts back the last-post sort so later tests list topics newest first.
            settings.setString(ForumConstants.defaultSortColumn_m, "LAST_POST");
        }
    }
}
