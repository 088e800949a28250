/*
 * Serves and updates the page view tracker settings over HTTP for system administrators. A GET
 * with grab=configuration returns the current PageViewSettings values as a JSON object. A POST
 * with store=configuration writes the request parameters into PageViewSettings inside a SAL
 * transaction. Both methods answer 401 to an anonymous caller or a non-admin, and 400 to an
 * unknown or missing grab or store value. POST first answers 503 while the instance is read only,
 * before any user check.
 */
package net.syrolix.pageviewtracker;

import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.syrolix.common.ConfluenceUtilities;

import org.apache.log4j.Logger;

@Scanned
public class ConfigurationServlet extends HttpServlet{
	
	private static final Logger logger_m = Logger.getLogger(ConfigurationServlet.class);
	private final UserManager userManager_m;
    private final TransactionTemplate transactionTemplate_m;
    /**
     * Shared settings component: the values doPost writes are the same in-memory values
     * createJsonData reads back.
     */
    private final PageViewSettings pageViewSettings_m;
    private final ConfluenceUtilities confluenceUtilities_m;
    
    @Inject
    public ConfigurationServlet(@ComponentImport UserManager userManager, @ComponentImport TransactionTemplate transactionTemplate, PageViewSettings pageViewSettings, ConfluenceUtilities confluenceUtilities)
    {
        this.userManager_m = userManager;
        this.transactionTemplate_m = transactionTemplate;
        this.pageViewSettings_m = pageViewSettings;
        this.confluenceUtilities_m = confluenceUtilities;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	logger_m.info("doGet");
    	
    	/* Only system administrators may read the configuration */
    	UserProfile user = userManager_m.getRemoteUser(request);
        // A null profile means nobody is logged in, so the null check must come first or
        // getUserKey would fail.
        if (user != null && userManager_m.isSystemAdmin(user.getUserKey()))
        {	
        	//Find out what's being requested
        	final String requestData = request.getParameter("grab");
    		logger_m.info("request type: " + requestData);
    		
    		// The constant-first equals also covers a missing grab parameter, which falls to the
    		// 400 branch.
    		if ("configuration".equals(requestData)) {
    			//Respond with jsonData
    			final String json = createJsonData();
                response.setContentType("application/json; charset=UTF-8");
                response.getWriter().write(json);
                response.setStatus(200);
    		}
    		else
    		{
    			response.setStatus(400);
    		}
        }
        else
        {
        	response.setStatus(401);
        }   	    	    	
    }
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	logger_m.info("doPost");
    	
    	// The read-only check runs before authentication, so even an administrator gets 503 while
    	// writes are blocked.
    	if (confluenceUtilities_m.isConfluenceReadOnly())
        {
        	response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        	return;
        }
    	
    	/* Only system administrators may change the configuration */
    	UserProfile user = userManager_m.getRemoteUser(request);
        if (user != null && userManager_m.isSystemAdmin(user.getUserKey()))
        {	
        	/* Find out what's being stored */
        	final String updateData = request.getParameter("store");
	        if ("configuration".equals(updateData)) {
	        	
	        	/* Store the configuration data from the request */
	        	transactionTemplate_m.execute(new TransactionCallback() {
		            public Object doInTransaction()
		            {
		            	// Boolean.parseBoolean gives true only for a case-insensitive "true". A
		            	// missing or other value turns the setting off, so the form must always
		            	// send both flags.
		            	pageViewSettings_m.setShowUserHistory(Boolean.parseBoolean(request.getParameter("showUserHistory"))); 
		            	pageViewSettings_m.setShowUserNames(Boolean.parseBoolean(request.getParameter("showUserNames")));
		            	String groupNames = request.getParameter("groupNames");
		            	// A missing or empty parameter is passed as null, which PageViewSettings
		            	// stores as an empty list.
		            	if(groupNames == null || groupNames.isEmpty())
		            	{
		            		pageViewSettings_m.setGroupNames(null);
		            	}
		            	else
		            	{
			            	// The value is split on commas with no trimming. "a, b" gives "a" and
			            	// " b", "a,,b" keeps an empty entry, and trailing commas are dropped.
			            	List<String> groups = Arrays.asList(request.getParameter("groupNames").split(","));
			            	pageViewSettings_m.setGroupNames(groups);
		            	}
		                return null;
		            }
	            });
	        	
	        	response.setStatus(200);
	        }
	        else
	        {
	    		response.setStatus(400);
	    	}
        }
        else
        {
         	response.setStatus(401);
        }
    }
    
    /**
     * Reads the settings object's in-memory values rather than Bandana, so the reply shows what
     * was last loaded at startup or set by doPost.
     */
    private String createJsonData() 
    {
        JSONObject json = new JSONObject();
        json.put("showUserHistory", pageViewSettings_m.showUserHistory());
        json.put("showUserNames", pageViewSettings_m.showUserNames());
        json.put("groupNames", pageViewSettings_m.getGroupNames());
        
        return json.toString();
    }
}
