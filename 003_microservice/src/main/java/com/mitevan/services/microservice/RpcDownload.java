/*
 * Resolves a requested file type and file name to a path under one of several configured output or
 * log directories. It answers with a relative download link when that path stays inside its
 * directory and the file exists. All directories and the slave list are read once into static
 * fields when the class loads, so later configuration changes are not seen here. processRequest
 * picks the directory and calls isWithinDirectory to confine the resolved path. The result is
 * wrapped in a JSON envelope with StatusCode, a stringified Body and a JSON content-type header.
 * Several file types share one directory; for example, syncIn.output.path backs six of the fields.
 */
package com.mitevan.services.microservice;

import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.services.common.ServicesProperties;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class RpcDownload extends RpcBase {
	private static ServicesProperties servicesProperties = ServicesProperties.getInstance();

	private static String hostName = servicesProperties.getConfig("enable2020.serverName", "enable2020.serverName not defined");
	
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
	/**
	 * Each directory is the configured value passed through FileUtility.getValidPathString. The
	 * file name is later appended by plain string concatenation, and no separator is added in this
	 * class.
	 */
	private static String customJobLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("custom.log.path"));
	private static String updateAllLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path"));
	private static String replaceAllLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path"));
	private static String withdrawLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path"));
	private static String copyDataLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path"));
	private static String importLinksLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path"));
	private static String syncInLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("syncIn.output.path"));

	private static String syncOutLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("sync.out.output.path"));
	private static String syncOutDirectory = FileUtility.getValidPathString(envMgr.getConfig("sync.out.output.path"));
	private static String validationLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("validation.output.path"));
	private static String migrationDirectory = FileUtility.getValidPathString(envMgr.getConfig("epim.migration.path"));
	private static String migrationInLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("migration.in.output.path"));
	private static String migrationOutLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("migration.out.output.path"));
	private static String exportDirectory = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));
	private static String exportLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("export.log.path"));
	private static String publishDirectory = FileUtility.getValidPathString(envMgr.getConfig("publish.output.path"));
	private static String publishLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("publish.log.path"));
	private static String publishLogErrorDirectory = FileUtility.getValidPathString(envMgr.getConfig("publish.log.path"));
	private static String snapshotLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("snapshot.log.path"));
	private static String textIndexLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("text.index.output.path"));
	private static String codeSetLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("codeSet.log.path"));
	
	private static String pendingRequestLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("pendingRequest.output.path"));
	private static String pendingRequestExportDirectory = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));
	private static String pendingRequestExportLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("export.log.path"));
	private static String pendingRequestImportLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("pendingRequest.output.path"));
	
	private static String cleanupLogDirectory = FileUtility.getValidPathString(envMgr.getConfig("cleanup.log.dir"));
	
	
	/**
	 * A comma-separated list, of which only the first entry goes into download links. When the key
	 * is missing, the literal default text is used as the slave name.
	 */
	private static String slaveList = envMgr.getConfig("job.controller.slave.list", "job.controller.slave.list_notFound");
	
	/**
	 * constructor
	 */
	protected RpcDownload() {
		super();
	}
	
	/**
	 * Builds a download link for a file of the requested type, if the file exists.
	 * @param body
	 * @param requestUserLogin
	 * @param requestUserId
	 * @param ewToken
	 * @return response
	 */
	@Override
	public JSONObject processRequest(JSONObject body, String requestUserLogin, long requestUserId, String ewToken) {
		// respStatus starts as Success and is flipped to Failed by any validation step. Later
		// steps test it by string equality, so the literal must stay the same.
		String respMessage = null;
		String respStatus = "Success";
		
		String downloadPath = null;
		String fileType = "fileType_notFound";
		String fileName = "fileName_notFound";
		String slaveJndi = "job.controller.slave.list_notFound";
		
		JSONObject response = null;
		HashMap<String, String[]> headers = null;
		String url = null;

		try {
			// check required parameters
			if (body != null) {
				// org.json getString throws when the key is absent. A body missing fileType or
				// fileName therefore lands in the catch block and yields a Failed response.
				fileType = body.getString("fileType");
				fileName = body.getString("fileName");

				// get first slave name for link
				String [] slaves = slaveList.split(",");
				if (slaves != null && slaves.length > 0) {
					slaveJndi = slaves[0];
				}
				
				// Type names are matched case-insensitively. Each branch only chooses a directory,
				// so a new type needs just one more branch here; the link below uses fileType as
				// given.
				if (fileType != null && ! fileType.equals("")) {
					// set path based on file type
					if (fileType.equalsIgnoreCase("exportFile")) {
						downloadPath = exportDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("exportLog")) {
						downloadPath = exportLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("generateVariantsFile")) {
						downloadPath = exportDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("generateVariantsLog")) {
						downloadPath = exportLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("migrationInLog")) {
						downloadPath = migrationInLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("migrationOutFile")) {
						downloadPath = migrationDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("migrationOutLog")) {
						downloadPath = migrationOutLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("publishFile")) {
						downloadPath = publishDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("publishLog")) {
						downloadPath = publishLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("publishLogError")) {
						downloadPath = publishLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("copyDataLog")) {
						downloadPath = copyDataLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("importLinksLog")) {
						downloadPath = importLinksLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("pendingRequestExportLog")) {
						downloadPath = pendingRequestExportLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("pendingRequestExportFile")) {
						downloadPath = pendingRequestExportDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("pendingRequestLog")) {
						downloadPath = pendingRequestLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("pendingRequestImportLog")) {
						downloadPath = pendingRequestImportLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("replaceAllLog")) {
						downloadPath = replaceAllLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("snapshotLog")) {
						downloadPath = snapshotLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("syncInLog")) {
						downloadPath = syncInLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("errorExportFile")) {
						downloadPath = syncInLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("syncOutLog")) {
						downloadPath = syncOutLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("syncOutFile")) {
						downloadPath = syncOutDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("updateAllLog")) {
						downloadPath = updateAllLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("validationLog")) {
						downloadPath = validationLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("validationCorrectionFile")) {
						downloadPath = validationLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("withdrawLog")) {
						downloadPath = withdrawLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("importDynAssocLog")) {
						downloadPath = codeSetLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("createCodeSetFromRepoLog")) {
						downloadPath = codeSetLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("copyHierarchyLog")) {
						downloadPath = codeSetLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("multiLangImportLog")) {
						downloadPath = syncInLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("textIndexLog")) {
						downloadPath = textIndexLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("repoPromoteLog")) {
						downloadPath = replaceAllLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("customJobLog")) {
						downloadPath = customJobLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("customJobOutput")) {
						downloadPath = exportDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("customJobError")) {
						downloadPath = exportDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("codeSetImportLog")) {
						downloadPath = codeSetLogDirectory + fileName;
					}
					else if (fileType.equalsIgnoreCase("cleanupLog")) {
						downloadPath = cleanupLogDirectory + fileName;
					}
					else {
						// An unrecognised type leaves downloadPath null, and the Failed status
						// makes the existence check below skip it.
						respMessage = "fileType path unknown=" + fileType;
						respStatus = "Failed";
					}
				}
				else {
					respMessage = "fileType not defined";
					respStatus = "Failed";
				}
			}
			else {
				respMessage = "body not defined";
				respStatus = "Failed";
			}
			
			// This is printed on every request, including failures where the value is still null.
			System.out.println("downloadPath=" + downloadPath);
			
			// check for file type path
			if (respStatus.equals("Success")) {
				File checkFile = new File(downloadPath);
				// downloadPath is the directory string followed by fileName, so cutting fileName's
				// length off the end recovers the directory exactly. For example, "/data/export/"
				// plus "a.csv" gives "/data/export/a.csv", which yields "/data/export/" again.
				String baseDirectory = downloadPath.substring(0, downloadPath.length() - fileName.length());
				// Both conditions must hold. A name such as "../other.csv" can point to a file
				// that exists but canonicalises outside the directory, and it is reported as not
				// found, just like a missing file.
				if (isWithinDirectory(baseDirectory, downloadPath) && checkFile.exists()) {
					
					// The link carries only the name, the first slave and the type, not the
					// resolved path.
					url = "/webcm/DisplayFile.mvs?" +
							"fileName=" + fileName + 
							"&serverJndi=" + slaveJndi +
							"&fileType=" + fileType;
				
					respMessage = "Click on Link to download file";
				}
				else {
					// "#" gives the caller a link value that goes nowhere when the file cannot be
					// offered.
					url = "#";
					respMessage = "File " + downloadPath + " not fouund.";
					respStatus = "Failed";
				}
			}
			
 		} catch (Exception e) {
			// This catches JSON errors from missing keys as well as IOException from
			// canonicalisation, and the exception text is passed back in the message.
			System.out.println("Unexpected error with download: " + e.getMessage());
			e.printStackTrace();
			respMessage = "Unexpected error with download: " + e.getMessage();
			respStatus = "Failed";
		}

		// build response
		JSONObject resp = new JSONObject();
		// Message and url may still be null here. org.json's put removes the key for a null value,
		// so early failures return a body without a url entry.
		resp.put("message", respMessage);
		resp.put("url", url);
		resp.put("status", respStatus);

		response = new JSONObject();
        // StatusCode is always 200, so success or failure is carried only by the status field
        // inside the Body string.
        response.put("StatusCode", 200);
        response.put("Body",resp.toString());
        headers = new HashMap<String, String[]>();
        headers.put("content-type", new String[] { "application/json" });
        response.put("Headers", headers);
		
		return response;
	}

	/**
	 * Checks that the given path resolves to a location inside the given base directory.
	 * @param baseDirectory
	 * @param path
	 * @return true if the path is inside the base directory
	 * @throws IOException
	 */
	private static boolean isWithinDirectory(String baseDirectory, String path) throws IOException {
		// An empty base means the current working directory. Canonicalising both sides resolves
		// ".." segments and symbolic links before they are compared.
		File base = new File(baseDirectory.isEmpty() ? "." : baseDirectory).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		// Path.startsWith compares whole name elements, so "/data/exports/x" is not treated as
		// inside "/data/export".
		return target.toPath().startsWith(base.toPath());
	}
}
