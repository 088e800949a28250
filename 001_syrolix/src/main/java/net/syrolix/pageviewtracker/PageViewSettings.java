/*
 * Holds the tracker's three settings in memory and persists each change to the Bandana context
 * named by SETTINGS_CONTEXT_STR. The fields start with defaults: names shown, history hidden and
 * no groups. afterPropertiesSet overwrites them with any stored values once the bean is built.
 * Every setter updates its field and writes it back at once, and readers get the in-memory values
 * shared by all callers of this bean.
 */
package net.syrolix.pageviewtracker;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

@Named
public class PageViewSettings implements InitializingBean {
    private final Logger logger_m = Logger.getLogger(PageViewSettings.class);
	private final BandanaManager bandanaManager_m;
	private final BandanaContext bandanaContext_m;
    private Boolean showUserNames_m = true;
    /**
     * Each key string pairs with one field. getValue and storeValue must use the same key for a
     * setting to round-trip.
     */
    private String showUserNamesKey_m = "showUserNames";
    private Boolean showUserHistory_m = false;
    private String showUserHistoryKey_m = "showUserHistory";
    private List<String> groupNames_m = new LinkedList<String>();
    private String groupNamesKey_m = "groupNames";
    
    
    @Inject
    private PageViewSettings(@ComponentImport BandanaManager bandanaManager)
    {
        this.bandanaManager_m = bandanaManager;
        bandanaContext_m = new ConfluenceBandanaContext(PageViewConstants.SETTINGS_CONTEXT_STR);
    }  
    
    @Override
    public void afterPropertiesSet()
    {
    	//Load settings from bandana
    	showUserHistory_m = getValue(showUserHistoryKey_m, showUserHistory_m);
       	// A setting never stored keeps its default here, so a fresh install shows user names and
       	// hides history.
       	showUserNames_m = getValue(showUserNamesKey_m, showUserNames_m);
    	groupNames_m = getValue(groupNamesKey_m, groupNames_m);
    	
    }

    /**
     * The cast is unchecked, so a stored value of another type only fails where the result is
     * used. A missing value yields defaultVal.
     */
    private <Type> Type getValue(String name, Type defaultVal) {
    	Type val = (Type)bandanaManager_m.getValue(bandanaContext_m, name);

    	if (val == null) {
    		return defaultVal;
    	}
    	return val;
    }
    
    private <Type> void storeValue(String name, Type value) {
    	bandanaManager_m.setValue(bandanaContext_m, name, value);
    }
    
    
    public void setShowUserNames(Boolean show)
    {
    	showUserNames_m = show;
    	
    	storeValue(showUserNamesKey_m, showUserNames_m);
    }
    
    public Boolean showUserNames() 
    {
    	return showUserNames_m;
    }

    public void setShowUserHistory(Boolean show)
    {
    	showUserHistory_m = show;
    	storeValue(showUserHistoryKey_m, showUserHistory_m);
    }
    
    public Boolean showUserHistory() 
    {
    	return showUserHistory_m;
    }
    
    public void setGroupNames(List<String> groupNames)
    {
    	// Null is stored as an empty list, so getGroupNames does not return null after a set.
    	// Other lists are copied, so later changes to the caller's list are not stored.
    	if (groupNames == null) {
    		groupNames_m = new LinkedList<String>();
    	}
    	else
    	{
    		groupNames_m = new LinkedList<>(groupNames);
    	}
    	
    	storeValue(groupNamesKey_m, groupNames_m);
    }
    
    /**
     * Returns the live field list. Changes made to it are not written to Bandana until a setter
     * runs.
     */
    public List<String> getGroupNames() 
    {
    	return groupNames_m;
    }
}
