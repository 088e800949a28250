/*
 * Stores and reads per-page forum metadata through Active Objects in three tables: forum rows and
 * topic rows keyed by PAGE_ID, and user rows keyed by the page ID joined directly to a user key.
 * Writes run inside executeInTransaction and mostly follow a find-then-create-or-update pattern,
 * so the first write for a page or user creates its row. Reads fall back to a default (0, null,
 * false, an empty set or string, or Active) when no row matches. Most methods catch any exception,
 * log its message and return normally instead of throwing. copyDataToUsers moves list-valued
 * columns from forum and topic rows into per-user rows through the same add methods, and the
 * export methods stream each table out as CSV.
 */
package net.syrolix.easyforums;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class ForumDataServiceImpl implements ForumDataService {
    private final ActiveObjects activeObjects_m;
    private static final Logger logger_m = LoggerFactory.getLogger(ForumDataServiceImpl.class);

    @Inject
    public ForumDataServiceImpl(@ComponentImport final ActiveObjects activeObjects) {
        activeObjects_m = activeObjects;
    }

    @Override
    public void deleteAllData() {
        // Removes every row whose ID is above 0 from the forum, topic and user tables, all within
        // one transaction, so the three deletions run as a single unit.
        activeObjects_m.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                logger_m.error("Deleting Forums Data");
                activeObjects_m.deleteWithSQL(AO_Forums.class, "ID > ?", 0);
                logger_m.error("Deleting Topics Data");
                activeObjects_m.deleteWithSQL(AO_Topics.class, "ID > ?", 0);
                logger_m.error("Deleting Users Data");
                activeObjects_m.deleteWithSQL(AO_Users.class, "ID > ?", 0);

                return null;
            }
        });
    }

    @Override
    public void incrementTopicViewCount(final String pageId){
        activeObjects_m.executeInTransaction(()-> {
            try 
            {
                // Only the first matching row is ever used; the count is kept per PAGE_ID in the
                // topic table.
                AO_Topics[] data = activeObjects_m.find(AO_Topics.class, Query.select().where("PAGE_ID = ?", pageId));

                // A page with no topic row gets one created with a view count of 1, so the first
                // view is counted rather than lost.
                if (data.length == 0)
                {
                    DBParam primaryKey = new DBParam("PAGE_ID", pageId);
                    AO_Topics insert = activeObjects_m.create(AO_Topics.class, primaryKey);
                    insert.setViews(1L);
                    insert.save();
                }
                else 
                {
                    // For example, a stored count of 4 becomes 5, and save writes it back.
                    data[0].setViews(data[0].getViews() + 1L);
                    data[0].save();
                }
            }
            catch (Exception e)
            {
                // The exception is logged and swallowed, so the caller cannot tell that the count
                // was left unchanged.
                logger_m.error(e.getMessage());
            }

            return null;
        });
    }

    @Override
    public long getViewCount(final String pageId){
        try 
        {
            // Returns 0 both when the page has no topic row and when the lookup throws.
            AO_Topics[] data = activeObjects_m.find(AO_Topics.class, Query.select().where("PAGE_ID = ?", pageId));

            if (data.length > 0)
            {
                return (data[0].getViews());
            }
        }
        catch (Exception e)
        {
            logger_m.error(e.getMessage());
        }

        return 0;
    }

    @Override
    public void setLastUpdateId(final String pageId, final Long updateId, final boolean topic) {
        activeObjects_m.executeInTransaction(()-> {
            try 
            {
                // The topic flag alone picks the table; a page is never looked up in the other one
                // here.
                if (topic) {
                    AO_Topics[] topics = activeObjects_m.find(AO_Topics.class, Query.select().where("PAGE_ID = ?", pageId));

                    if (topics.length == 0)
                    {
                        // A new topic row starts with 0 views and Active status, so a later
                        // incrementTopicViewCount counts from 0.
                        DBParam primaryKey = new DBParam("PAGE_ID", pageId);
                        AO_Topics insert = activeObjects_m.create(AO_Topics.class, primaryKey);
                        insert.setViews(0L);
                        insert.setStatus(StatusType.Active);
                        insert.setLastUpdatedId(updateId);
                        insert.save();
                    }
                    else 
                    {
                        topics[0].setLastUpdatedId(updateId);
                        topics[0].save();
                    }
                }
                else {
                    AO_Forums[] forums = activeObjects_m.find(AO_Forums.class, Query.select().where("PAGE_ID = ?", pageId));

                    if (forums.length == 0)
                    {
                        // A new forum row gets Active status but no topic creators group.
                        DBParam primaryKey = new DBParam("PAGE_ID", pageId);
                        AO_Forums insert = activeObjects_m.create(AO_Forums.class, primaryKey);
                        insert.setLastUpdatedId(updateId);
                        insert.setStatus(StatusType.Active);
                        insert.save();
                    }
                    else 
                    {
                        forums[0].setLastUpdatedId(updateId);
                        forums[0].save();
                    }
                }
            }
            catch (Exception e)
            {
                logger_m.error(e.getMessage());
            }

            return null;
        });
    }

    @Override
    @Nullable
    public  Long getLastUpdateId(final String pageId){
        try 
        {
            // The forum table is searched first, so if a page has both a forum row and a topic
            // row, the forum's value is returned.
            AO_Forums[] forums = activeObjects_m.find(AO_Forums.class, Query.select().where("PAGE_ID = ?", pageId));

            if (forums.length == 0)
            {
                AO_Topics[] topics = activeObjects_m.find(AO_Topics.class, Query.select().where("PAGE_ID = ?", pageId));

                if (topics.length == 0)
                {    
                    // Null means neither table has a row for the page; the same null is returned
                    // when a lookup throws.
                    return null;
                }

                return (topics[0].getLastUpdatedId());
            }

            return(forums[0].getLastUpdatedId());
        }
        catch (Exception e)
        {
            logger_m.error(e.getMessage());
        }

        return null;
    }

    /**
     * Splits a stored list on LIST_SEPARATOR (a regular expression to String.split) and drops
     * empty pieces, such as those between two adjacent separators. The TreeSet sorts the values
     * and removes duplicates, and a null input gives an empty set.
     */
    private Set<String> getSetFromString(final String text)
    {
        if (text != null)
        {
            return Arrays.stream(text.split(LIST_SEPARATOR))
            .filter(value -> !value.isEmpty())
                .collect(Collectors.toCollection(TreeSet::new));
        }

        return new TreeSet<>();
    }

    @Override
    public Set<String> getForumModerators(final String pageId) {
        try 
        {
            // Collects user keys from every user row for the page whose moderator flag is set.
            // Rows that only grant hidden access are skipped, and the result is sorted because it
            // is a TreeSet.
            AO_Users[] data = activeObjects_m.find(AO_Users.class, Query.select().where("PAGE_ID = ?", pageId));

            if (data.length == 0)
            {
                return new TreeSet<>();
            }

            Set<String> moderators = new TreeSet<>();

            for (AO_Users user : data)
            {
                if (user.getIsModerator())
                {
                    moderators.add(user.getUserKey());
                }
            }

            return moderators;
        }
        catch (Exception e)
        {
            logger_m.error(e.getMessage());
        }

        return new TreeSet<>();
    }

    /** method to determine whether a given user is a moderator of the given forum */
    @Override
    public boolean isForumModerator(final String pageId, final String userKey) {
        try 
        {
            // The row key is the page ID followed directly by the user key, with no separator:
            // page "123" and user "abc" give "123abc".
            String key = pageId + userKey;
            AO_Users[] data = activeObjects_m.find(AO_Users.class, Query.select().where("KEY = ?", key));

            if (data.length == 0)
            {
                return false;
            }

            // The row may exist only to grant hidden access, so the moderator flag has to be read,
            // not just the presence of the row.
            return data[0].getIsModerator();
        }
        catch (Exception e)
        {
            logger_m.error(e.getMessage());
        }

        return false;
    }

    /** method to add a new moderator to a forum */
    @Override
    public void addForumModerator(final String pageId, final String userKey) {
        activeObjects_m.executeInTransaction(()-> {
            try 
            {
                String key = pageId + userKey;
                AO_Users[] data = activeObjects_m.find(AO_Users.class, Query.select().where("KEY = ?", key));

                if (data.length == 0)
                {
                    // A new row is created with the moderator flag on and hidden access off.
                    DBParam primaryKey = new DBParam("KEY", key);
                    AO_Users insert = activeObjects_m.create(AO_Users.class, primaryKey);
                    insert.setPageId(pageId);
                    insert.setUserKey(userKey);
                    insert.setIsModerator(true);
                    insert.setShowHiddenContent(false);
                    insert.save();
                }
                else 
                {
                    // An existing row keeps its hidden-content flag; only the moderator flag is
                    // set.
                    data[0].setIsModerator(true);
                    data[0].save();
                }
            }
            catch (Exception e)
            {
                logger_m.error(e.getMessage());
            }                

            return null;
        });
    }

    @Override
    public void removeForumModerator(final String pageId, final String userKey) {
        activeObjects_m.executeInTransaction(()-> {
            try 
            {
                String key = pageId + userKey;
                AO_Users[] data = activeObjects_m.find(AO_Users.class, Query.select().where("KEY = ?", key));

                // A row that still grants hidden-content access is kept with the moderator flag
                // cleared. Nothing is changed unless exactly one row matches.
                if (data.length == 1)
                {
                    if (data[0].getShowHiddenContent())
                    {
                        data[0].setIsModerator(false);
                        data[0].save();
                    }
                    else
                    {
                        // With hidden access also off, the row carries nothing more and is
                        // deleted.
                        activeObjects_m.delete(new RawEntity[]{data[0]});
                    }
                }
            }
            catch (Exception e)
            {
                logger_m.error(e.getMessage());
            }

            return null;
        });
    }

    @Override
    public void allowHiddenAccess(final String pageId, final String userKey, final boolean allow) {
        activeObjects_m.executeInTransaction(()-> {
            try 
            {
                String key = pageId + userKey;
                AO_Users[] users = activeObjects_m.find(AO_Users.class, Query.select().where("KEY = ?", key));

                if (users.length == 0)
                {
                    // Revoking access for a user who has no row does nothing; no row is created
                    // just to hold false.
                    if (allow)
                    {
                        DBParam primaryKey = new DBParam("KEY", key);
                        AO_Users insert = activeObjects_m.create(AO_Users.class, primaryKey);
                        insert.setPageId(pageId);
                        insert.setUserKey(userKey);
                        insert.setIsModerator(false);
                        insert.setShowHiddenContent(true);
                        insert.save();
                    }
                }
                else 
                {
                    // An existing row keeps its moderator flag and is not deleted, even when both
                    // flags end up false.
                    users[0].setShowHiddenContent(allow);
                    users[0].save();
                }
            }
            catch (Exception e)
            {
                logger_m.error(e.getMessage());
            }        
            
            return null;
        });
    }

    @Override
    public boolean showHiddenContent(final String pageId, final String userKey) {
        try 
        {
            String key = pageId + userKey;
            AO_Users[] users = activeObjects_m.find(AO_Users.class, Query.select().where("KEY = ?", key));

            if (users.length == 0)
            {
                // A user with no row for the page has no hidden access.
                return false;
            }

            return (users[0].getShowHiddenContent());
        }
        catch (Exception e)
        {
            logger_m.error(e.getMessage());
        }                

        return false;
    }

    @Override
    public void setContentStatus(final String pageId, final int status) {
        activeObjects_m.executeInTransaction(()-> {
            try 
            {
                AO_Forums[] forums = activeObjects_m.find(AO_Forums.class, Query.select().where("PAGE_ID = ?", pageId));

                // The status goes to the forum row if one exists, otherwise to the topic row.
                if (forums.length == 0)
                {
                    AO_Topics[] topics = activeObjects_m.find(AO_Topics.class, Query.select().where("PAGE_ID = ?", pageId));

                    // When the page is in neither table, a forum row is created to hold the
                    // status, so an unknown page from then on counts as a forum.
                    if (topics.length == 0)
                    {
                        DBParam primaryKey = new DBParam("PAGE_ID", pageId);
                        AO_Forums insert = activeObjects_m.create(AO_Forums.class, primaryKey);
                        insert.setStatus(status);
                        insert.save();
                    }
                    else 
                    {
                        topics[0].setStatus(status);
                        topics[0].save();
                    }
                }
                else 
                {
                    forums[0].setStatus(status);
                    forums[0].save();
                }
            }
            catch (Exception e)
            {
                logger_m.error(e.getMessage());
            }                

            return null;
        });
    }

    @Override
    public Integer getContentStatus(final String pageId) {
        // Starts at Active (-1), which is returned when neither table has a row, when a lookup
        // throws, or when the stored status is null.
        Integer status = StatusType.Active;

        try 
        {
            AO_Forums[] forums = activeObjects_m.find(AO_Forums.class, Query.select().where("PAGE_ID = ?", pageId));

            if (forums.length == 0)
            {
                AO_Topics[] topics = activeObjects_m.find(AO_Topics.class, Query.select().where("PAGE_ID = ?", pageId));

                if (topics.length == 0)
                {
                    return (StatusType.Active);
                }

                status = topics[0].getStatus();
            }
            else 
            {
                status = forums[0].getStatus();
            }
        }
        catch (Exception e)
        {
            logger_m.error(e.getMessage());
        }                

        // For example, a topic row whose status was never set yields null here and is reported as
        // Active.
        return (status == null) ? StatusType.Active : status;
    }

    @Override
    public void setTopicCreatorsGroup(final String pageId, final String groupName) {
        activeObjects_m.executeInTransaction(()-> {
            try 
            {
                AO_Forums[] forums = activeObjects_m.find(AO_Forums.class, Query.select().where("PAGE_ID = ?", pageId));

                // Unlike the other setters, this never creates a row: a page without a forum row
                // is only logged.
                if (forums.length == 0)
                {
                    logger_m.error("PageId {} is not a Forum", pageId);
                    return null;
                }
                else 
                {
                    forums[0].setTopicCreatorsGroup(groupName);
                    forums[0].save();
                }
            }
            catch (Exception e)
            {
                logger_m.error(e.getMessage());
            }                

            return null;
        });
    }

    @Override
    public String getTopicCreatorsGroup(final String pageId) {
        try 
        {
            AO_Forums[] forums = activeObjects_m.find(AO_Forums.class, Query.select().where("PAGE_ID = ?", pageId));

            if (forums.length == 0)
            {
                logger_m.error("PageId {} is not a Forum", pageId);
                // An empty string stands for "not a forum"; for a forum the stored value is
                // returned as is.
                return "";
            }
            else 
            {
               return forums[0].getTopicCreatorsGroup();
            }
        }
        catch (Exception e)
        {
            logger_m.error(e.getMessage());
        }                

        return "";
    }

    @Override
    public void addForumData(String pageId, String topicCreatorsGroup, Integer status, Long lastUpdatedId)
    {
        activeObjects_m.executeInTransaction(()-> {
            try 
            {
                logger_m.info("Adding Forum data pageID: {} Creators Group: {} status: {} lastUpdatedID: {}", pageId, topicCreatorsGroup, status, lastUpdatedId);

                // Creates the row without first looking for an existing one; any exception from
                // create or save is logged and the call returns normally.
                DBParam primaryKey = new DBParam("PAGE_ID", pageId);
                AO_Forums insert = activeObjects_m.create(AO_Forums.class, primaryKey);
                insert.setTopicCreatorsGroup(topicCreatorsGroup);
                insert.setLastUpdatedId(lastUpdatedId);
                insert.setStatus(status);
                insert.save();
            }
            catch (Exception e)
            {
                logger_m.error(e.getMessage());
            }
            return null;
        });
    }

    @Override
    public void addTopicData(String pageId, Long views, Integer status, Long lastUpdatedId) 
    {
        activeObjects_m.executeInTransaction(()-> {
            try 
            {
                logger_m.info("Migrating Topic data pageID: {} Views: {} status: {} lastUpdatedID: {}", pageId, views, status, lastUpdatedId);

                // Like addForumData, this inserts unconditionally and does no find first.
                DBParam primaryKey = new DBParam("PAGE_ID", pageId);
                AO_Topics insert = activeObjects_m.create(AO_Topics.class, primaryKey);
                insert.setViews(views);
                insert.setStatus(status);
                insert.setLastUpdatedId(lastUpdatedId);
                insert.save();
            }
            catch (Exception e)
            {
                logger_m.error(e.getMessage());
            }
            return null;
        });
    }

    /** method to copy data from Forums/Topics into users */
    @Override
    public void copyDataToUsers(Long max) {
        activeObjects_m.executeInTransaction(()-> {
            try 
            {
                // copy forum users
                AO_Forums[] forums = activeObjects_m.find(AO_Forums.class);

                for (AO_Forums forum : forums)
                {
                    // The legacy moderators column holds a separator-joined list of user keys,
                    // which is parsed into a sorted set.
                    Set<String> moderators = getSetFromString(forum.getModerators());
                    String pageId = forum.getPageId();

                    for (String moderator: moderators)
                    {
                        logger_m.info("copying moderator {} to new Table with pageId {}", moderator, pageId);
                        // Each call runs its own executeInTransaction and does a
                        // find-then-create-or-update on the combined key, so rerunning the copy
                        // updates the existing user rows instead of adding duplicates.
                        addForumModerator(pageId, moderator);
                    }

                    Set<String> userKeys = getSetFromString(forum.getHiddenAccessUsers());

                    for (String userKey: userKeys)
                    {
                        logger_m.info("copying userkey {} to new Table with pageId {}", userKey, pageId);
                        // Hidden access copied from a forum is stored under the forum's page ID.
                        allowHiddenAccess(pageId, userKey, true);
                    }
                }

                // copy topic users
                AO_Topics[] topics = activeObjects_m.find(AO_Topics.class);

                for (AO_Topics topic: topics)
                {
                    // Topics only carry hidden-access users; topic rows have no moderators to
                    // copy.
                    Set<String> userKeys = getSetFromString(topic.getHiddenAccessUsers());

                    String pageId = topic.getPageId();
                    for (String userKey: userKeys)
                    {
                        logger_m.info("copying userkey {} to new Table with pageId {}", userKey, pageId);
                        allowHiddenAccess(pageId, userKey, true);
                    }
                }
            }
            catch (Exception e)
            {
                logger_m.error(e.getMessage());
            }
            return null;
        });
    }

    /** method to export the topic metadata table */
    @Override
    public void exportTopics(final PrintWriter csvFile)
    {
        // The constructor prints the header, so it must run before stream to put the header ahead
        // of the rows.
        CsvWriterTopics callback = new CsvWriterTopics(csvFile);
        // stream calls writeRow once for each topic row.
        activeObjects_m.stream(AO_Topics.class, callback::writeRow);
    }

    private class CsvWriterTopics
    {
        private final PrintWriter writer_m;

        CsvWriterTopics (PrintWriter writer)
        {
            writer_m = writer;
            // CSV header
            writer_m.println("ID,PAGE_ID,VIEWS,STATUS,LAST_UPDATED_ID");
        }

        public void writeRow(AO_Topics data)
        {
            // Columns follow the header order; a null Views, Status or LastUpdatedId prints as
            // "null", because %d renders a null argument that way.
            writer_m.println(String.format("%d,%s,%d,%d,%d",
                data.getID(),
                data.getPageId(),
                data.getViews(),
                data.getStatus(),
                data.getLastUpdatedId()
            ));
        }
    }

    /** method to export the forum metadata table */
    @Override
    public void exportForums(final PrintWriter csvFile)
    {
        CsvWriterForums callback = new CsvWriterForums(csvFile);
        // Same pattern as exportTopics: the header is printed first, then one line per forum row.
        activeObjects_m.stream(AO_Forums.class, callback::writeRow);
    }

    private class CsvWriterForums
    {
        private final PrintWriter writer_m;

        CsvWriterForums (PrintWriter writer)
        {
            writer_m = writer;
            // CSV header
            writer_m.println("ID,PAGE_ID,TOPIC_CREATORS_GROUP,STATUS,LAST_UPDATED_ID");
        }

        public void writeRow(AO_Forums data)
        {
            // The group name is written as is; if it was never set it appears as "null".
            writer_m.println(String.format("%d,%s,%s,%d,%d",
                data.getID(),
                data.getPageId(),
                data.getTopicCreatorsGroup(),
                data.getStatus(),
                data.getLastUpdatedId()
            ));
        }
    }

    /** method to export the user table */
    @Override
    public void exportUsers(final PrintWriter csvFile)
    {
        CsvWriterUsers callback = new CsvWriterUsers(csvFile);
        // Same pattern as the other exports: the header is printed first, then one line per user
        // row.
        activeObjects_m.stream(AO_Users.class, callback::writeRow);
    }

    private class CsvWriterUsers
    {
        private final PrintWriter writer_m;

        CsvWriterUsers (PrintWriter writer)
        {
            writer_m = writer;
            // CSV header
            writer_m.println("ID,PAGE_ID,USER_KEY,IS_MODERATOR,SHOW_HIDDEN_CONTENT");
        }

        /**
         * A null flag also prints false, because %b maps a null argument to false.
         */
        public void writeRow(AO_Users data)
        {
            // The flags are written as true or false.
            writer_m.println(String.format("%d,%s,%s,%b,%b",
                data.getID(),
                data.getPageId(),
                data.getUserKey(),
                data.getIsModerator(),
                data.getShowHiddenContent()
            ));
        }
    }
}
