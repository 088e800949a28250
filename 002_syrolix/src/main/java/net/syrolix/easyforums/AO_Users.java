/*
 * Active Objects entity for table EF_Users. Each row links a user key to a page id and carries two
 * flags, moderator and show-hidden-content. The key column is unique, so each key value has at
 * most one row.
 */
package net.syrolix.easyforums;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Preload
@Table("EF_Users")
public interface AO_Users extends Entity
{

    @Unique
    public String getKey();
    public void setKey(String key);

    public String getUserKey();
    public void setUserKey(String userKey);

    public String getPageId();
    public void setPageId(String pageId);

    public boolean getIsModerator();
    public void setIsModerator(boolean isModerator);

    public boolean getShowHiddenContent();
    public void setShowHiddenContent(boolean showHidden);
}
