/*
 * An Active Objects entity for PVT_UserViews, holding a view count per space, content item, user
 * key and date key, plus the last-viewed timestamp. The content id, user key, date key and both
 * last-viewed columns are indexed, and the String last-viewed column is deprecated.
 */
package net.syrolix.pageviewtracker;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Preload
@Table("PVT_UserViews")
public interface Data_UserViews extends Entity {

    public String getSpaceKey();
    public void setSpaceKey(String spaceKey);
    
    @Indexed
	public Long getContentId();
	public void setContentId(Long contentId);

    @Indexed
    public String getUserKey();
    public void setUserKey(String userKey);

    @Indexed
    public String getDateKey();
    public void setDateKey(String dateKey);
    
    public Long getUserCount();
    public void setUserCount(Long userCount);
        
    @Indexed
    @Deprecated
    public String getLastViewed();
    
    @Deprecated
    public void setLastViewed(String lastViewed);
    
    @Indexed
    public Long getLastViewedTS();
    public void setLastViewedTS(Long lastViewedTS);
}
