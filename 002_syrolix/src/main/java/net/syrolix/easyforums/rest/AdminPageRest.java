/*
 * Serves three admin REST endpoints under /admin. The export writes forum, topic, user and Bandana
 * data to four CSV files in a temp folder under the Confluence home, zips them and returns an HTML
 * link. The download returns a file from that same folder. The manual upgrade empties the AO
 * tables and migrates Bandana data into them. Export and download share the temp folder and the
 * fixed zip name, so the link from one export is good only until the next export overwrites that
 * zip. The upgrade records its progress in the upgradeStatus setting, which the admin page shows.
 */
package net.syrolix.easyforums.rest;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.FileUtils;
import net.syrolix.common.LicenseCheck;
import net.syrolix.easyforums.EasyForums;
import net.syrolix.easyforums.ForumConstants;
import net.syrolix.easyforums.ForumDataService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to handle Administration page REST calls
 */
@Named
@Path("/admin")
public class AdminPageRest {
	private final Logger logger_m = LoggerFactory.getLogger(AdminPageRest.class);
	private final UserManager userManager_m;
	private final AppConfigSettings appConfigSettings_m;
	private final ForumDataService forumDataService_m;
	private final ConfluenceUtilities confluenceUtilities_m;
	private final GlobalSettingsManager settingsManager_m;
	private final EasyForums easyForums_m;
	private final I18nResolver i18nResolver_m;
	private final LicenseCheck licenseCheck_m;
	/**
	 * Folder path ending in a slash, shared by the export and download endpoints.
	 */
	private final String tempFolder_m;
	
	@Inject
    public AdminPageRest(
			@ComponentImport UserManager userManager, 
			@ComponentImport BootstrapManager bootstrapManager,
			@ComponentImport GlobalSettingsManager settingsManager,
			@ComponentImport I18nResolver i18nResolver,
			AppConfigSettings appConfigSettings,
			ForumDataService forumDataService,
			ConfluenceUtilities confluenceUtilities,
			EasyForums easyForums,
			LicenseCheck licenseCheck) {
		this.userManager_m = userManager;
		this.forumDataService_m = forumDataService;
		this.appConfigSettings_m = appConfigSettings;
		this.confluenceUtilities_m = confluenceUtilities;
		this.settingsManager_m = settingsManager;
		this.i18nResolver_m = i18nResolver;
		this.licenseCheck_m = licenseCheck;
		this.easyForums_m = easyForums;
		// Built once from the application home plus "/temp/"; the trailing slash lets plain file
		// names be appended directly.
		this.tempFolder_m = bootstrapManager.getApplicationConfig().getApplicationHome() + "/temp/";
	}
	
	/**
	 * HTML GET of the admin/export/ao URL to export the database tables
	 * 
	 * @return
	 */
	@GET
	@AdminOnly
	@Path("/export/ao")
	@Produces({MediaType.TEXT_HTML})
	public Response exportData() {
		// Each endpoint checks admin rights in code as well as through @AdminOnly; a non-admin
		// gets 401 with no body.
		if (!userManager_m.isAdmin(AuthenticatedUserThreadLocal.get().getKey())) return Response.status(Status.UNAUTHORIZED).build();
		
		// Check for a valid license
		if(!licenseCheck_m.isLicenseOK()) {
			logger_m.info("Easy Forums: License Invalid");
			// An invalid license yields 402 with no body, before any file is written.
			return Response.status(402).build();
		}

		String result = "";
		File directory = new File(tempFolder_m);
		if(!directory.exists()) {
			// mkdir creates only the last folder level, so the application home itself must
			// already exist; its result is not checked, and a failure surfaces when the first
			// writer opens.
			directory.mkdir();
		}

		// Declared outside the try so the catch can close whichever writer was open when a step
		// threw.
		PrintWriter csvFile = null;
		try {
			// File names to export our data to
			String topicsFileName = tempFolder_m + "EF_Topics.csv";
			String forumsFileName = tempFolder_m + "EF_Forums.csv";
			String usersFileName = tempFolder_m + "EF_Users.csv";
			String bandanaFileName = tempFolder_m + "EF_Bandana.csv";
			String zipFileName = tempFolder_m + "EF_Export.zip";
			
			logger_m.info("Start export of EF_Forums table");
			File file = new File(forumsFileName);
			// Each table gets its own writer, which is closed before the variable is reused, so
			// every CSV is flushed to disk before zipFiles reads it; opening a PrintWriter on an
			// existing file truncates it, so a re-export replaces the old CSVs.
			csvFile = new PrintWriter(file.getAbsoluteFile());
			forumDataService_m.exportForums(csvFile);
			csvFile.close();
			
			logger_m.info("Start export of EF_Topics table");
			file = new File(topicsFileName);
			csvFile = new PrintWriter(file.getAbsoluteFile());
			forumDataService_m.exportTopics(csvFile);
			csvFile.close();
			
			logger_m.info("Start export of EF_Users table");
			file = new File(usersFileName);
			csvFile = new PrintWriter(file.getAbsoluteFile());
			forumDataService_m.exportUsers(csvFile);
			csvFile.close();
			
			logger_m.info("Start export of Bandana table");
			file = new File(bandanaFileName);
			csvFile = new PrintWriter(file.getAbsoluteFile());
			easyForums_m.exportBandanaData(csvFile);
			csvFile.close();
			
			// A null return from zipFiles is treated as failure; the four CSVs are passed in the
			// order forums, topics, users, Bandana.
			if(FileUtils.zipFiles(zipFileName, forumsFileName, topicsFileName, usersFileName, bandanaFileName) != null) {
				// Provide a link to the HTML that handles the file download
				Date now = new Date();
				// Each of the six %t conversions consumes one of the six now arguments, so the
				// saved name has the form EF_Export-YYYYMMDD-HHMMSS.zip. The first %s is the
				// finished text, the second the base URL and the last the link text. The href
				// always points at the fixed name EF_Export.zip served by downloadFile.
				result = String.format("%s <a href=\"%s/rest/easyforums/1.0/admin/download/EF_Export.zip\" "
						+ "download=\"EF_Export-%tY%tm%td-%tH%tM%tS.zip\">%s</a>", 
						i18nResolver_m.getText("net.syrolix.easy-forums.admin.export.finished"), 
						settingsManager_m.getGlobalSettings().getBaseUrl(), 
						now, now, now, now, now, now, 
						i18nResolver_m.getText("net.syrolix.easy-forums.here"));
			} else {
				result = i18nResolver_m.getText("net.syrolix.easy-forums.admin.export.error");
			}
			logger_m.info("Export finished");
		} catch(Exception e){ 
			logger_m.error(e.toString());
			logger_m.error(ConfluenceUtilities.getStackTrace(e));
			// Any exception ends the export with the error text, but the caller still gets 200, so
			// the UI must read the message rather than the status.
			result = i18nResolver_m.getText("net.syrolix.easy-forums.admin.export.error");
			if(csvFile != null) {
				csvFile.close();
			}
		}
		
		return Response.status(Status.OK).entity(result).build();
	}
	
	/**
	 * REST path that the exported ZIP file is downloaded from
	 * 
	 * @param filename
	 * @return
	 */
	@GET
	@AdminOnly
	@Path("/download/{filename}")
	@Produces({"application/octet-stream"})
	public Response downloadFile(@PathParam("filename") String filename){
		if (!userManager_m.isAdmin(AuthenticatedUserThreadLocal.get().getKey())) return Response.status(Status.UNAUTHORIZED).build();

		logger_m.info("Download file: " + filename);
		// Only the plain file name is used so the download stays inside the temp folder
		String zipFileName = tempFolder_m + (filename == null ? null : new File(filename).getName());
		// For "EF_Export.zip" this resolves to the zip the last export wrote; the File itself
		// becomes the octet-stream entity.
		File file = new File(zipFileName);
		
		// Retrieves the file
		return Response.status(Status.OK).entity(file).build();
	}
	
	@POST
	@AdminOnly
	@Path("upgrade")
	public Response startManualUpgrade() {
		// Read-only mode is checked before the admin check, so every caller gets 503 while
		// Confluence is read-only.
		if (confluenceUtilities_m.isConfluenceReadOnly())
			return Response.status(Status.SERVICE_UNAVAILABLE).build();
		else if (!userManager_m.isAdmin(AuthenticatedUserThreadLocal.get().getKey()))
			return Response.status(Status.UNAUTHORIZED).build();

		// The status is set to IN_PROGRESS before any data is touched, so the admin page, which
		// renders this setting, shows a running upgrade. All AO data is then deleted so the
		// migration fills empty tables.
		appConfigSettings_m.setString(ForumConstants.upgradeStatus_m, ForumConstants.UpgradeStatus.IN_PROGRESS.name());
		
		// Delete everything from the AO tables
		forumDataService_m.deleteAllData();
			
		// Migrate the bandana data to AO
		boolean result = easyForums_m.migrateBandanaToAO();
		
		// Send the result to the user interface
		if(result) {
			// On success the status is left as COMPLETE and the response is 200 with a plain text
			// message.
			appConfigSettings_m.setString(ForumConstants.upgradeStatus_m, ForumConstants.UpgradeStatus.COMPLETE.name());
			return Response.status(Status.OK).entity("Upgrade finished successfully").build();
		}
		
		// A false result from the migration marks the status FAILED and returns 500; the AO tables
		// have already been emptied by this point.
		appConfigSettings_m.setString(ForumConstants.upgradeStatus_m, ForumConstants.UpgradeStatus.FAILED.name());
		return Response.status(Status.INTERNAL_SERVER_ERROR).entity("Upgrade failed, please refer to Confluence log file for errors").build();
	}
}
