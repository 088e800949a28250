/*
 * An Active Objects entity for PVT_PageViews, holding one row per content item with its total view
 * count. First and last view times are stored as Long timestamps next to the deprecated String
 * columns, and the content id is indexed for lookups.
 */
package net.syrolix.pageviewtracker;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Preload
@Table("PVT_PageViews")
public interface Data_PageViews extends Entity {

    public String getSpaceKey();
    public void setSpaceKey(String spaceKey);

	@Indexed
	public Long getContentId();
	public void setContentId(Long contentId);

	@Deprecated
	public String getFirstViewed();
    
	@Deprecated
    public void setFirstViewed(String firstViewed);

	@Deprecated
    public String getLastViewed();
    
	@Deprecated
    public void setLastViewed(String lastViewed);
    
    public Long getTotalViews();
    public void setTotalViews(Long totalViews);
        
    public Long getFirstViewedTS();
    public void setFirstViewedTS(Long firstViewedTS);

    public Long getLastViewedTS();
    public void setLastViewedTS(Long lastViewedTS);
}
