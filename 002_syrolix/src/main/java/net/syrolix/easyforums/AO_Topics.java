/*
 * Active Objects entity for table EF_Topics, holding one row per topic page keyed by page id. The
 * row stores a view count, a status and the last update id, plus a deprecated hidden-access
 * column.
 */
package net.syrolix.easyforums;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Preload
@Table("EF_Topics")
public interface AO_Topics extends Entity
{

    /**
     * A unique index allows at most one topic row per page id.
     */
    @Indexed
    @Unique
    public String getPageId();
    public void setPageId(String pageId);

    public Long getViews();
    public void setViews(Long views);

    @Deprecated public String getHiddenAccessUsers();
    @Deprecated public void setHiddenAccessUsers(String ids);

    public Integer getStatus();
    public void setStatus(Integer status);

    public Long getLastUpdatedId();
    public void setLastUpdatedId(Long lastUpdatedId);
}
