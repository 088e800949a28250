/*
 * Active Objects entity for table EF_Forums, holding one row per forum page. The row stores the
 * forum's topic creators group, a status and the last update id. The moderator and hidden-access
 * columns are deprecated string columns.
 */
package net.syrolix.easyforums;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Preload
@Table("EF_Forums")
public interface AO_Forums extends Entity
{
    /**
     * A unique index allows at most one forum row per page id.
     */
    @Indexed
    @Unique
    public String getPageId();
    public void setPageId(String pageId);

    @Deprecated public String getModerators();
    @Deprecated public void setModerators(String users);

    public String getTopicCreatorsGroup();
    public void setTopicCreatorsGroup(String groupName);

    @Deprecated public String getHiddenAccessUsers();
    @Deprecated public void setHiddenAccessUsers(String users);

    public Integer getStatus();
    public void setStatus(Integer status);

    public Long getLastUpdatedId();
    public void setLastUpdatedId(Long lastUpdatedId);
}
