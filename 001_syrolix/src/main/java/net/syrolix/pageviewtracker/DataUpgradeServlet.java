/*
 * Runs the ver5 data upgrade as a REST resource and reports its progress. startUpgrade counts the
 * pages and blog posts of every space, queues the spaces and starts six MigrateDataThread workers
 * that share that queue. It then loops on the request thread, every two seconds reading each
 * worker's pending action and making the PageViewDataService call the worker asked for, so all
 * such calls run on this one thread. The run ends when every worker has terminated. upgradeStatus
 * turns the stored status and the counters that workers raise into JSON, and destroy sets the stop
 * flags that end the workers' loops.
 */
package net.syrolix.pageviewtracker;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.common.ConfluenceUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

@Named
@Path("/upgrade")
public class DataUpgradeServlet implements DisposableBean {
	
    private final SpaceManager spaceManager_m;
    private final PageManager pageManager_m;
    private final BandanaManager bandanaManager_m;
	private final AppConfigSettings appConfigSettings_m;
	private final PageViewDataService pageViewDataService_m;
	private final ConfluenceUtilities confluenceUtilities_m;
	
	private final Logger logger_m = LoggerFactory.getLogger(DataUpgradeServlet.class);
	/**
	 * Sum of countContentInSpace over all spaces for the current run; the denominator for both the
	 * progress percentage and the time estimate.
	 */
	private long totalContent_m = 0;
	
	/**
	 * Raised by each worker through updateTotals after it finishes a space; public and volatile so
	 * upgradeStatus, running on another request thread, sees the new value.
	 */
	public volatile long contentUpgraded_m = 0;
	
	/**
	 * Set when a run starts; while it is null, upgradeStatus reports 0 seconds elapsed.
	 */
	private Calendar upgradeStartTime_m = null;
	private Calendar upgradeFinishTime_m = null;
	/**
	 * Assumed items migrated per second, used for timeRemaining: 6000 items left gives 6000/30 =
	 * 200 seconds.
	 */
	private final long completionRate_m = 30;
	
	/**
	 * Workers of the current run; startUpgrade removes each one once it has terminated, and
	 * destroy flags and clears the rest.
	 */
	private List<MigrateDataThread> threads_m = new LinkedList<MigrateDataThread>();
	/**
	 * Set only by destroy; it stops the stored status from being set to complete when a run ended
	 * because the plug-in was stopped.
	 */
	private volatile boolean stopped_m = false;
	
	@Inject
	public DataUpgradeServlet(@ComponentImport SpaceManager spaceManager, @ComponentImport PageManager pageManager,
			@ComponentImport BandanaManager bandanaManager, AppConfigSettings appConfigSettings, 
			PageViewDataService pageViewDataService,  ConfluenceUtilities confluenceUtilities) {
		
		spaceManager_m = spaceManager;
		pageManager_m = pageManager;
		bandanaManager_m = bandanaManager;
		appConfigSettings_m = appConfigSettings;
		pageViewDataService_m = pageViewDataService;
		confluenceUtilities_m = confluenceUtilities;
	}	
	
	@Override
	public void destroy() throws Exception {

		stopped_m = true;
		stopAllThreads();
		
		threads_m.clear();
	}
	
	private void stopAllThreads() {
		for (MigrateDataThread t : threads_m) {
			// Workers check this flag between items and inside their wait loops, so each one stops
			// at its next check, not at once.
			t.stop_m = true;
		}
	}
	
	@POST
	@Path("/start")
	public synchronized Response startUpgrade() {
		
		// A read-only instance gets 503 and nothing is changed.
		if (confluenceUtilities_m.isConfluenceReadOnly()) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
		}
		
		// Shared by all six workers; the concurrent queue lets each one poll a distinct space.
		Queue<Space> spaces = new ConcurrentLinkedQueue<Space>();
		
		// The counters are reset so a second run reports only its own progress.
		totalContent_m=0;
		contentUpgraded_m=0;		
		
		appConfigSettings_m.setSetting(PageViewConstants.ver5UpgradeStatusKey, PageViewConstants.UPGRADE_STATUS_INPROGRESS);

		upgradeStartTime_m = Calendar.getInstance();
		
		// Every space is queued, even one a worker later finds needs no upgrade; its content still
		// counts toward the total.
		for (Space space : spaceManager_m.getAllSpaces()) {
			
			long contentCount = countContentInSpace(space);
			
			spaces.add(space);
			
			totalContent_m = totalContent_m + contentCount; 
		}
		
		logger_m.info("Total Spaces: " + spaces.size());
		logger_m.info("Total Content to migrate: " + totalContent_m);
		
		int numThreads = 6;
		
		for (int i=0;i<numThreads;i++) {
			MigrateDataThread thread = new MigrateDataThread(spaces, pageManager_m, 
					bandanaManager_m, appConfigSettings_m, this);
			thread.start();
			threads_m.add(thread);
		}

		// Each pass sleeps two seconds, then serves or removes each worker, so a worker waits
		// roughly that long for every answer it asks for.
		while (threads_m.size()>0) {
			
			try {
				
				TimeUnit.SECONDS.sleep(2);

				for (Iterator<MigrateDataThread> iterator = threads_m.iterator(); iterator.hasNext(); ) {
				    
				    MigrateDataThread thread = iterator.next();
				    logger_m.info(thread.getName() + " " + thread.getState() + " (" + thread.getAOAction() + ")");
				    
				    // Removing terminated workers through the iterator is what lets this loop end
				    // once all six are done.
				    if (thread.getState()==Thread.State.TERMINATED) {
				    	iterator.remove();
				    } else {
						switch(thread.getAOAction()) {
						
							case MigrateDataThread.GetSpaceStatus: {
								// The answer goes back through upgradeSpace_m; the worker spinning
								// in shouldUpgradeVer5Data leaves its wait once the value is
								// present.
								boolean upgrade = pageViewDataService_m.shouldUpgradeVer5Data(thread.spaceKey_m);
								thread.upgradeSpace_m= Optional.of(upgrade);
								
								if (upgrade==true) {
									pageViewDataService_m.updateVer5Status(thread.spaceKey_m, "In Progress");
								}
								break;
							}
							case MigrateDataThread.UpdateSpaceStatus: {
								// Emptying spaceStatus_m after the write is the signal that
								// releases the worker waiting in updateVer5Status.
								pageViewDataService_m.updateVer5Status(thread.spaceKey_m, thread.spaceStatus_m.get());
								
								thread.spaceStatus_m = Optional.empty();
								
								break;
							}
							case MigrateDataThread.AddingViews: {
								
								// Drains whatever the worker has queued so far; a null userKey
								// marks the page-total record, which goes to addPageView.
								for (MigrateDataThread.AddUserData data = thread.userData_m.poll(); data != null; data = thread.userData_m.poll()) {
									
									if (data.userKey != null) {
										pageViewDataService_m.addUserView(data.spaceKey, data.contentId, data.userKey, data.dateKey, data.lastViewed, data.count);
									} else {
										pageViewDataService_m.addPageView(data.spaceKey, data.contentId, data.dateKey, data.lastViewed, data.count);
									}
									
								}

								break;
							}
							case MigrateDataThread.GetV2SpaceStatus: {
								// Same handshake as GetSpaceStatus, this time asking whether the
								// space's old ver2 data should be deleted.
								boolean delete = pageViewDataService_m.shouldDeleteVer2Data(thread.spaceKey_m);
								thread.deleteV2Data_m= Optional.of(delete);
								if (delete) {
									pageViewDataService_m.updateVer2Status(thread.spaceKey_m, "In Progress");
								}
								break;
							}
							case MigrateDataThread.UpdateV2SpaceStatus: {
								// Emptying deleteStatus_m releases the worker waiting in
								// updateVer2Status.
								pageViewDataService_m.updateVer2Status(thread.spaceKey_m, thread.deleteStatus_m.get());
								thread.deleteStatus_m = Optional.empty();
								break;
							}
							default: {
							
								break;
							}
						
						}
				    }
				}
				
			} catch (Exception e) {
				// A failure skips the rest of that pass; the loop carries on after the next sleep.
				logger_m.error(e.toString());
			}
		}
		
		upgradeFinishTime_m = Calendar.getInstance();
		
		// Whole seconds from start to finish of the run, used for the two log lines below.
		long totalTimeSec =(upgradeFinishTime_m.getTimeInMillis() - upgradeStartTime_m.getTimeInMillis())/1000l;

		logger_m.info("Upgrade Finished, and took (mins): " + totalTimeSec/60);
		logger_m.info("Upgrade Process rate pages per sec: " + totalContent_m/totalTimeSec);

		// An upgrade stopped with the plug-in stays in progress, which the next start sets back to pending
		if (!stopped_m) {
			appConfigSettings_m.setSetting(PageViewConstants.ver5UpgradeStatusKey, PageViewConstants.UPGRADE_STATUS_COMPLETE);
		}
						
		return Response.status(Response.Status.OK).build();
	}
		
	@GET
	@Path("/status")
	@Produces("application/json")
	public Response upgradeStatus () {
		
		// The status string kept in app settings, set by startUpgrade, by deleteAllData and at the
		// end of a run.
		String status = (String) appConfigSettings_m.getSetting(PageViewConstants.ver5UpgradeStatusKey);
		
		// disabled is true when no upgrade is left to run, meaning the status is complete or not
		// required.
		boolean disabled = (status.equals(PageViewConstants.UPGRADE_STATUS_COMPLETE) || (status.equals(PageViewConstants.UPGRADE_STATUS_NOTREQUIRED)));
		
		JSONObject json = new JSONObject();
		
		if (!disabled) {
			json.put("statusHTML", "<span style=\"color:red\">" + status + "<span>");
		} else {
			json.put("statusHTML", "<span style=\"color:forestgreen\">" + status + "<span>");
		}
		
		json.put("disabled", disabled);		
		json.put("status", status);
		
		if (status.equals(PageViewConstants.UPGRADE_STATUS_INPROGRESS)) {
			
			//need statistics for percent complete
			upgradeFinishTime_m = Calendar.getInstance();
			
			if (totalContent_m!=0) {
				
				// Capped at 99 until the stored status becomes complete: 3000 of 9000 items gives
				// 300000/9000 = 33.
				long percent = Math.min((contentUpgraded_m * 100)/totalContent_m, (long)99);
				json.put("percentComplete", percent);
			
			} else {
				json.put("percentComplete","unknown");
			}
			
			json.put("timeElapsed", upgradeStartTime_m == null ? 0 : (upgradeFinishTime_m.getTimeInMillis() - upgradeStartTime_m.getTimeInMillis())/1000l);
			
			//estimate based on the expected completion rate (content per second)
			json.put("timeRemaining",Math.max((totalContent_m-contentUpgraded_m)/completionRate_m,1l));
		
		} else if (status.equals(PageViewConstants.UPGRADE_STATUS_COMPLETE)) {
			json.put("percentComplete", 100);
			
			// Reports the last run's duration only if a run has taken place since this instance
			// was created.
			if ((upgradeFinishTime_m != null) && (upgradeStartTime_m != null)) {
				json.put("timeElapsed", (upgradeFinishTime_m.getTimeInMillis() - upgradeStartTime_m.getTimeInMillis())/1000l);
			} else {
				json.put("timeElapsed", 0);
			}
			json.put("timeRemaining",0);
			
		} else {
			json.put("percentComplete", 0);
			json.put("timeElapsed", 0);
			json.put("timeRemaining",0);
		}
				
		return Response.status(Response.Status.OK).entity(json.toString()).build();
	}
		
	public long countContentInSpace(Space space) {
		
		long blogCount = 0;

		String spaceKey = space.getKey();
		
		// Pages plus blog posts; the same count feeds both the run total and each worker's
		// progress step, so the two sums match once every space has been upgraded.
		long numPages = pageManager_m.getPageCount(spaceKey);
		logger_m.info(String.format("Num of pages in Space [%s]: %d",spaceKey, numPages));
		
		blogCount = pageManager_m.getBlogPosts(space, true).size();
		logger_m.info(String.format("Num of blogs in Space [%s]: %d",spaceKey, blogCount));

		return blogCount + numPages;
	}

	//REST End point to reset AO Data
	@POST
	@Path("/delete")
	public Response deleteAllData() {
		
		if (confluenceUtilities_m.isConfluenceReadOnly()) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
		}
		
		logger_m.error("Deleting All PVT Tables");
		
		pageViewDataService_m.deleteAllData();
		
		// Setting the status back to pending makes the status endpoint show the upgrade as
		// runnable again.
		appConfigSettings_m.setSetting(PageViewConstants.ver5UpgradeStatusKey, PageViewConstants.UPGRADE_STATUS_PENDING);
		
		return Response.status(Response.Status.OK).build();
	}	
}
