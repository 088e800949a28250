/*
 * Storage contract for per-page forum data: topic view counts, last update ids, moderators,
 * hidden-content access, status and topic creators group. It also has bulk inserts for forum and
 * topic rows, a copy step into user rows, and exports of each table to a PrintWriter.
 */
package net.syrolix.easyforums;

import java.io.PrintWriter;
import java.util.Set;

import javax.annotation.Nullable;

public interface ForumDataService
{
    /**
     * Interface fields are implicitly public static final.
     */
    static final String LIST_SEPARATOR = ";";

    public void deleteAllData();

    public void incrementTopicViewCount(String topicId);
    public long getViewCount(String topicId);

    /**
     * topic picks the table: true for the topic row, false for the forum row.
     */
    public void setLastUpdateId(String forumId, Long updateId, boolean topic);
    /**
     * Null means no update id is stored.
     */
    public @Nullable Long getLastUpdateId(String forumId);

    public Set<String> getForumModerators(String forumId);
    public boolean isForumModerator(String forumId, String userId);
    public void addForumModerator(String forumId, String userId);
    public void removeForumModerator(String forumId, String userId);

    public void allowHiddenAccess(String topicId, String userId, boolean show);
    public boolean showHiddenContent(String topicId, String userId);

    public void setContentStatus(String topicId, int status);
    /**
     * Null means no status is stored for that page.
     */
    public @Nullable Integer getContentStatus(String topicId);

    public void setTopicCreatorsGroup(String forumId, String userGroup);
    public String getTopicCreatorsGroup(String forumId);

    public void addForumData(String forumId, String topicCreatorsGroup, Integer status, Long updateId);    
    public void addTopicData(String topicId, Long views, Integer status, Long updateId);

    /**
     * Copies data into user rows; max bounds the copy.
     */
    public void copyDataToUsers(Long max);
    
    public void exportTopics(PrintWriter writer);
    public void exportForums(PrintWriter writer);
    public void exportUsers(PrintWriter writer);
}
