/*
 * Tests the older forum generation: ForumListener, which stores topic data in Bandana, the daily
 * usage report, and the forum, topic and most-popular-comment macros. Before the host starts, an
 * appender on the analytics logger copies every rendered message into a list, and analytics looks
 * up the first message for a given event there. The listener handles content events on its own
 * pool, so checks on stored values go through await, which polls until the expected value appears.
 * The report runs as one scheduled job under the plug-in key; runReportNow moves that job to the
 * present and waits for the job it schedules next.
 */
package net.syrolix.easyforums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.segment.analytics.Analytics;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.common.UsageAnalytics;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.HostClient;

/** The older forum generation: ForumListener, its daily usage report and the macros forum, topic and most-popular-comment. */
public class LegacyForumsTest {
    /**
     * A copy-on-write list, because report messages can be logged on scheduler or listener threads
     * while a test reads or clears the list.
     */
    private static final List<String> analytics_m = new CopyOnWriteArrayList<>();
    private static HostClient host_m;
    private static long home_m;
    /**
     * Taken right after start, before any test clears the list, so it holds the report sent at
     * start-up.
     */
    private static String startReport_m;

    @BeforeAll
    public static void start() throws Exception {
        // Attached before the host is built, so the start-up report is already captured.
        Logger.getLogger(Analytics.class).addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) { analytics_m.add(event.getRenderedMessage()); }
            public void close() { }
            public boolean requiresLayout() { return false; }
        });
        host_m = new HostClient(new Licensed());
        startReport_m = analytics("plugin_info");
        home_m = host_m.create("admin", "spaceKey", "DS", "title", "Forums", "body", "<ac:structured-macro ac:name=\"forum\"/>");
    }

    @AfterAll
    public static void stop() throws Exception {
        host_m.stop();
    }

    private static long forum(String title) throws Exception {
        // The older blueprint keys, easy-forums-forum-blueprint and easy-forums-topic-blueprint,
        // differ from the ef- keys used in ForumsTest.
        return host_m.create("admin", "parentId", "" + home_m, "title", title, "blueprint", "net.syrolix.easy-forums:easy-forums-forum-blueprint");
    }

    private static long topic(String user, long forum, String title) throws Exception {
        return host_m.create(user, "parentId", "" + forum, "title", title, "blueprint", "net.syrolix.easy-forums:easy-forums-topic-blueprint");
    }

    private static Page page(long id) {
        return host_m.bean(PageManager.class).getPage(id);
    }

    private static ConfluenceUser user(String name) {
        return host_m.bean(UserAccessor.class).getUserByName(name);
    }

    private static String view(String user, long id) throws Exception {
        return host_m.get(user, "/pages/viewpage.action?pageId=" + id).body();
    }

    /** The cell texts of the table row that links to the title, or null. */
    private static List<String> row(String html, String title) {
        // Takes the first row in #ef-page-list that holds a link whose own text contains the
        // title. Returns that row's cell texts in order, or null when no row matches.
        for (Element row : Jsoup.parse(html).select("#ef-page-list tr")) {
            if (!row.select("a:containsOwn(" + title + ")").isEmpty()) {
                return row.select("td").stream().map(Element::text).collect(Collectors.toList());
            }
        }
        return null;
    }

    /** The event handlers run on the listener's pool: waits until the value is there. */
    private static void await(Object expected, Supplier<Object> actual) throws InterruptedException {
        // Polls up to 50 times at 100 ms, then asserts once more so a timeout fails with both
        // values. The comparison uses equals, so types must match too: await(2L, ...) passes only
        // if the stored value is a Long 2.
        for (int i = 0; i < 50 && !expected.equals(actual.get()); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, actual.get());
    }

    private static Object lastUpdate(long id) {
        // The last-update id that the listener stores, keyed by the page id as a string.
        return host_m.bean(BandanaManager.class).getValue(ForumConstants.bandanaContext_m, "" + id);
    }

    private static String analytics(String event) {
        // Matching "[event=NAME," with the trailing comma means asking for "forum" finds
        // "[event=forum," but not "[event=forum_home,".
        return analytics_m.stream().filter(m -> m.contains("[event=" + event + ",")).findFirst().orElse(null);
    }

    private static List<JobDetails> jobs() {
        return host_m.host.scheduler.getJobsByJobRunnerKey(JobRunnerKey.of("net.syrolix.easy-forums"));
    }

    /** The one scheduled report, checked to run 24 hours on. */
    private static JobDetails reportJob() {
        List<JobDetails> jobs = jobs();
        // Exactly one report job must exist, and its one-off run must fall 24 hours (86,400,000
        // ms) from now, give or take a minute.
        assertEquals(1, jobs.size());
        long delay = jobs.get(0).getSchedule().getRunOnceTime().getTime() - System.currentTimeMillis();
        assertTrue(Math.abs(delay - 24 * 3600_000L) < 60_000, "next run in " + delay + " ms");
        return jobs.get(0);
    }

    /** Moves the scheduled report to now, as if its day had passed, and waits for the run that it schedules next. */
    private static void runReportNow() throws Exception {
        JobDetails job = reportJob();
        // Reschedules the same job id to run now, which replaces its earlier schedule.
        host_m.host.scheduler.scheduleJob(job.getJobId(), JobConfig.forJobRunnerKey(job.getJobRunnerKey()).withSchedule(Schedule.runOnce(new Date())));
        // A job with a different id shows that the run has finished and scheduled its successor.
        // The call to reportJob then also checks that only that successor is left.
        await(true, () -> jobs().stream().anyMatch(next -> !next.getJobId().equals(job.getJobId())));
        reportJob();
    }

    @Test
    public void startBuildsTheColumnsAndSendsTheFirstReport() {
        ForumListener listener = host_m.bean(ForumListener.class);
        // The column maps give each column's display name.
        assertEquals("Forum", listener.getSummaryMap().get(ForumConstants.SummaryColumns.NAME).Name());
        assertEquals("Views", listener.getForumMap().get(ForumConstants.ForumColumns.NUM_VIEWS).Name());
        assertTrue(startReport_m.contains("license_type=COMMERCIAL"), startReport_m);
        reportJob();
    }

    @Test
    public void contentEventsKeepTheTopicsData() throws Exception {
        long forum = forum("Events forum");
        // The forum gets an extra label and a watcher before the topic exists. The topic must copy
        // the label and the watcher, but not the forum label.
        host_m.bean(LabelManager.class).addLabel(page(forum), new Label("news"));
        host_m.bean(NotificationManager.class).addContentNotification(user("bob"), page(forum));
        long topic = topic("alice", forum, "Events topic");
        // Copying the forum's watchers is the handler's last step: wait for it, then check the rest.
        await(true, () -> host_m.bean(NotificationManager.class).isWatchingContent(user("bob"), page(topic)));
        // Creating a topic records the topic as the last update of both itself and its forum.
        assertEquals(topic, lastUpdate(forum));
        assertEquals(topic, lastUpdate(topic));
        List<String> labels = page(topic).getLabels().stream().map(Label::getName).collect(Collectors.toList());
        assertTrue(labels.contains("news") && !labels.contains(ForumConstants.forumLabelStr_m), labels.toString());

        view("alice", topic);
        view("bob", topic);
        // Two views, by two different users, give a stored count of 2L.
        await(2L, () -> host_m.bean(BandanaManager.class).getValue(ForumConstants.pageViewContext_m, "" + topic));

        host_m.post("bob", "/pages/addcomment.action", "pageId", "" + topic, "body", "First reply");
        long comment = page(topic).getComments().get(0).getId();
        // A new reply becomes the forum's last update. Editing the topic then makes the topic its
        // own last update again, and editing the reply makes the reply the topic's last update.
        await(comment, () -> lastUpdate(forum));
        host_m.post("alice", "/pages/editpage.action", "pageId", "" + topic, "body", "Edited");
        await(topic, () -> lastUpdate(topic));
        host_m.post("bob", "/pages/editcomment.action", "commentId", "" + comment, "body", "Edited reply");
        await(comment, () -> lastUpdate(topic));
    }

    @Test
    public void theDailyReportSendsTheUsageAndSchedulesTheNextRun() throws Exception {
        // A page template with two forum macros, added before the report runs, which must then
        // count 3 forum macros.
        host_m.host.content.addPageTemplate("Two forums", "<ac:structured-macro ac:name=\"forum\"/><ac:structured-macro ac:name=\"forum\"/>");
        // The first run takes in whatever earlier tests rendered. The count of 1 in the second
        // report then comes from the single view in between.
        runReportNow();
        analytics_m.clear();
        view("alice", home_m);
        runReportNow();
        assertTrue(analytics("plugin_info") != null);
        assertTrue(analytics("forum").contains("count=3"), analytics("forum"));
        assertTrue(analytics("ForumHomeMacro_Rendered").contains("count=1"), analytics("ForumHomeMacro_Rendered"));
    }

    @Test
    public void usageCountsOfZeroAreNotSent() {
        UsageAnalytics usage = host_m.bean(UsageAnalytics.class);
        analytics_m.clear();
        // A null count and a zero count must each send nothing.
        usage.sendMacroUsage("no-such-macro", null);
        usage.sendEventMetrics("Nothing_Rendered", 0L);
        assertEquals(List.of(), analytics_m);
        usage.sendMacroUsage("no-such-macro", 2L);
        // Hyphens in the macro name become underscores in the event, so "no-such-macro" is sent as
        // no_such_macro.
        assertTrue(analytics("no_such_macro").contains("count=2"), analytics_m.toString());
    }

    @Test
    public void theOlderMacrosShowForumsTopicsAndTheMostLikedReply() throws Exception {
        long forum = forum("Macro forum");
        long topic = topic("alice", forum, "Macro topic");
        host_m.post("bob", "/pages/addcomment.action", "pageId", "" + topic, "body", "Bob's reply");
        // Waits after each reply because the listener writes the forum's last update on its own
        // pool.
        await(page(topic).getComments().get(0).getId(), () -> lastUpdate(forum));
        host_m.post("admin", "/pages/addcomment.action", "pageId", "" + topic, "body", "Admin's reply");
        long liked = page(topic).getComments().get(1).getId();
        host_m.post("alice", "/pages/likecomment.action", "commentId", "" + liked);
        // Liking the second reply also makes it the forum's last update.
        await(liked, () -> lastUpdate(forum));

        String topicPage = view("alice", topic);
        assertTrue(topicPage.contains("Admin's reply") && topicPage.contains("#comment-" + liked) && topicPage.contains("You like this"), topicPage);
        // The single view above gives a stored count of 1L.
        await(1L, () -> host_m.bean(BandanaManager.class).getValue(ForumConstants.pageViewContext_m, "" + topic));

        List<String> topicRow = row(view("bob", forum), "Macro topic");
        // Picks cells 0, 1, 3, 4, 6 and 7 of the topic row and leaves out cells 2 and 5.
        assertEquals(List.of("Active", "Macro topic", "Alice Able", "2", "Administrator", "1"),
                List.of(topicRow.get(0), topicRow.get(1), topicRow.get(3), topicRow.get(4), topicRow.get(6), topicRow.get(7)));
        List<String> forumRow = row(view("bob", home_m), "Macro forum");
        assertEquals(List.of("Active", "Macro forum", "1", "3", "Administrator"),
                List.of(forumRow.get(0), forumRow.get(1), forumRow.get(2), forumRow.get(3), forumRow.get(5)));
    }

    @Test
    public void theTablesFollowTheSettings() throws Exception {
        long forum = forum("Settings forum");
        topic("alice", forum, "Beta");
        topic("alice", forum, "Alpha");
        AppConfigSettings settings = host_m.bean(AppConfigSettings.class);
        try {
            // The lowercase sort name is accepted. With at most one item, sorted by name, only
            // Alpha is listed, and the tables-only setting drops the search box and the moderator
            // list.
            settings.setString(ForumConstants.defaultSortColumn_m, "name");
            settings.setLong(ForumConstants.maxTableItems_m, 1L);
            settings.setBoolean(ForumConstants.renderTablesOnly_m, true);
            String forumPage = view("bob", forum);
            assertTrue(row(forumPage, "Alpha") != null && row(forumPage, "Beta") == null, forumPage);
            String homePage = view("bob", home_m);
            assertFalse(homePage.contains("Search the forums") || homePage.contains("Moderators:"), homePage);
        } finally {
            // Puts back all three values so the following checks and later tests see the defaults
            // again.
            settings.setString(ForumConstants.defaultSortColumn_m, "LAST_POST");
            settings.setLong(ForumConstants.maxTableItems_m, 100L);
            settings.setBoolean(ForumConstants.renderTablesOnly_m, false);
        }
        String homePage = view("bob", home_m);
        assertTrue(homePage.contains("Search the forums") && homePage.contains("Moderators:"), homePage);
    }

    @Test
    public void statusAndCreatorGroupDecideWhoSeesAndCreatesTopics() throws Exception {
        long forum = forum("Status forum");
        long hidden = topic("alice", forum, "Hidden topic");
        // Before any creator group is set, an ordinary member can create topics.
        assertTrue(view("bob", forum).contains("Create topic"));
        // Limiting creators to the administrators group takes the button away from the member but
        // keeps it for admin.
        host_m.bean(BandanaManager.class).setValue(ForumConstants.topicCreatorsContext_m, "" + forum, "confluence-administrators");
        assertFalse(view("bob", forum).contains("Create topic"));
        assertTrue(view("admin", forum).contains("Create topic"));

        host_m.post("admin", "/plugins/servlet/easyforums/setstatus", "pageId", "" + hidden, "action", "" + StatusType.Hidden);
        assertEquals(null, row(view("bob", forum), "Hidden topic"));
        // Even admin does not see the hidden topic until the show-hidden flag is set for admin's
        // user key.
        assertEquals(null, row(view("admin", forum), "Hidden topic"));
        host_m.bean(BandanaManager.class).setValue(ForumConstants.showHiddenContext_m, user("admin").getKey().getStringValue(), "true");
        assertEquals("Hidden", row(view("admin", forum), "Hidden topic").get(0));

        topic("alice", forum, "Open topic");
        // Making the forum read only removes the create button. Its topics then show "Active (Read
        // Only)" to admin and "Read Only" to the member.
        host_m.post("admin", "/plugins/servlet/easyforums/setstatus", "pageId", "" + forum, "action", "" + StatusType.Read_Only);
        String forumPage = view("admin", forum);
        assertFalse(forumPage.contains("Create topic"), forumPage);
        assertEquals("Active (Read Only)", row(forumPage, "Open topic").get(0));
        assertEquals("Read Only", row(view("bob", forum), "Open topic").get(0));
    }
}
