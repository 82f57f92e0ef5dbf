package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Attachment;
import com.mitevan.apps.agents.bic.BICException;
import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.util.StringUtils;
import com.mitevan.services.util.WildCardFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Attaches the listed files to the work item by copying them into the
 * work item's attachment directory.
 */

public class AttachFiles extends BaseCalloutBic 
{
	private static final String DIRECTORY_PATH = "directoryPath";
	private static final String FILE_NAMES = "fileNames";
	/**
	 * Number of numbered single-file parameters, read as fileName0 through fileName19.
	 */
	private static final int MAX_PROPERTIES = 20;
	private static final String FILE_NAME = "fileName";
	private static final String MESSAGES = "messages";
	private static final String FILES_LISTED = "filesListed";
	private static final String FILES_ATTACHED = "filesAttached";
	private static final String ATTACH_STATUS = "attachStatus";
	private static final String ATTACH_FILES_CHANNEL = "attachFilesChannel";
	/**
	 * Chunk size for each read and write of the copy loop. A 2500-byte file is copied as 1024 +
	 * 1024 + 452.
	 */
	public static final int FILE_TRANSFER_BYTES = 1024;
	/**
	 * @see com.mitevan.services.calloutbic.BaseCalloutBic#getDescription()
	 */
	public String getDescription() 
	{
		return "Attaches files to the work item.  Can either specify a newline or comma-delimited list of names.  If newline is used as the delimiter, file names do not have to be escaped if they include commas.  If comma is the delimiter, any file name containing a comma must be surrounded by double quotes.";
	}

	/**
	 * @see com.mitevan.services.calloutbic.BaseCalloutBic#setInputParameters()
	 */
	public void setInputParameters() 
	{
		addInputParameter(DIRECTORY_PATH, "Optional base directory for files.  If defined, it will be prefixed to each listed file.", null, null, null, false, 1, null);
		addInputParameter(FILE_NAMES, "Newline-delimited or comma-delimited list of files.  Only one delimiter can be used.  If a newline character is found, it will be used as the delimiter. If a file name contains a comma, the file name must be surrounded by double-quotes unless newline is the delimiter.  This includes when there is only one file being attached.", null, null, null, false, 1, null);
		
		// This loop must cover the same range as the read loop in processWorkItem, or some
		// registered parameters are never read.
		for (int p = 0; p < MAX_PROPERTIES; ++p)
		{
			addInputParameter(FILE_NAME + p, "Attach a single file.  File names with commas do NOT have to be surrounded by double quotes.", null, null, null, false, 1, null);
		}
	}

	/**
	 * @see com.mitevan.services.calloutbic.BaseCalloutBic#setOutputParameters()
	 */
	public void setOutputParameters() 
	{
		addOutputParameter(ATTACH_STATUS, "Attach files operation completely successful if SUCCESS.  Any failure will return FAIL.");
		addOutputParameter(MESSAGES, "Details for processing of the files");
		addOutputParameter(FILES_LISTED, "Number of files listed for attachment (reflects files found when wildcard is used in file name).");
		addOutputParameter(FILES_ATTACHED, "Number of files successfully attached.");
	}

	/**
	 * Process the work item.
	 */
	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters, StringBuffer errors) 
	{
		boolean processedWorkItem = true;
		String advancedWorkItem = "false";
		StringBuffer messages     = new StringBuffer(); // Statuses for each file attachment
		
		logDebug(ATTACH_FILES_CHANNEL, "AttachFiles:  Starting to process work item.  Input Properties=" + inputProperties );
		
		// Build a list of files to attach, using all supplied filenames
		ArrayList attachFiles = new ArrayList();
		
		// Directory Path
		String directoryPath = getParameter(inputProperties, DIRECTORY_PATH, "");
		
		// An empty path leaves the names as given. Otherwise a trailing slash is added, so
		// "/data/in" plus "a.txt" becomes "/data/in/a.txt".
		if (directoryPath.length() > 0)
		{
			// Ensure proper formatting of the path
			
			if (directoryPath.charAt(directoryPath.length() - 1) != '/')
			{
				directoryPath += "/";
			}
		}
		
		// Parameters for filenames/paths
		for (int p = 0; p < MAX_PROPERTIES; ++p)
		{
			// Numbered parameters are collected before the fileNames list, so they are processed
			// first. Blank or whitespace-only values are skipped.
			String numberedFileName = getParameter(inputProperties, FILE_NAME + p, null);
			logDebug(ATTACH_FILES_CHANNEL, "property(" + p + ") - " + FILE_NAME + p + " = " + numberedFileName);
			if (numberedFileName != null && numberedFileName.trim().length() > 0)
			{
				attachFiles.add(numberedFileName);
			}
		}
		
		String fileNames = getParameter(inputProperties, FILE_NAMES, null);
		
		if (fileNames != null && fileNames.trim().length() > 0)
		{
			// Parse out the file names
			String delimiter = ",";
			
			// See if there are newline characters, and use them as delimiter if present
			if (fileNames.contains("\n"))
			{
				delimiter = "\n";
			}
			
			// The double quote is passed as the quote character, so a quoted name may contain the
			// comma delimiter.
			String[] parsedFiles = StringUtils.parseCsvString(fileNames, delimiter, "\"");
			
			if (parsedFiles != null)
			{
				attachFiles.addAll(Arrays.asList(parsedFiles));
			}
		}
					
		// Now process each file
		int fileNumber = 0;
		int filesAttached = 0;
		String attachStatus = "SUCCESS";
					
		try
		{
			String baseAttachmentDirectory = getAsynchBIC().getBaseFileAttachmentPath();
			// A trailing slash is added so the base and the relative directory join as a path.
			if (baseAttachmentDirectory.charAt(baseAttachmentDirectory.length() - 1) != '/')
			{
				baseAttachmentDirectory += "/";
			}
			String relativeDir = getAsynchBIC().getRelativeFileAttachmentPath(work);
			String absoluteDir = baseAttachmentDirectory + relativeDir;
			// A null relative directory aborts the whole item in the outer catch before any file
			// is copied.
			if (relativeDir == null)
			{
				throw new BICException("RelativeFilePath not defined");				
			}
			logDebug(ATTACH_FILES_CHANNEL, "Absolute Directory: '" + absoluteDir + "'  Relative Directory: '" + relativeDir + "'");
			File dirName = new File(absoluteDir);
			boolean makeDirOK = true;
			// mkdirs also creates missing parents. If it fails, the outer catch runs and
			// processWorkItem returns false.
			if (dirName.exists() == false)
			{
				makeDirOK = dirName.mkdirs();
			}
			if (!makeDirOK)
			{
				logError("Attachment directory '" + absoluteDir + "' creation failed");
				throw new BICException("Attachment directory '" + absoluteDir + "' creation failed");
			}

			// This throws when a directory part contains '*'. That aborts every file, not just the
			// one with the wildcard.
			Vector fileList = getFileNames(directoryPath, attachFiles);

			for (Enumeration files = fileList.elements(); files.hasMoreElements(); )
			{
				String name = (String) files.nextElement();
				// Each file gets one line, such as "File: /data/in/a.txt - Attached".
				if (messages.length() > 0)
				{
					messages.append("\n");
				}
				messages.append("File: " + name + " - ");

				File file = new File(name);

				if (file.isFile())
				{
					if (file.canRead())
					{
						String simpleFileName = simpleFileName(name);
						directoryName(name);

						// Copy target: <absoluteDir>/<simpleFileName>; attachment name is relative to the base directory
						String targetFileName = absoluteDir + '/' + simpleFileName;
						String attachmentFileName = relativeDir + '/' + simpleFileName;

						logDebug(ATTACH_FILES_CHANNEL, "AttachFiles: Target File: '" + targetFileName +"'");
						File targetFile = new File(targetFileName);
						// An existing target with the same simple name is removed first, so it is
						// replaced. Two sources with the same simple name end in one target, and
						// the later one wins.
						if (targetFile.isFile() && targetFile.exists())
						{
							targetFile.delete();
						}
						try
						{
							// createNewFile returns false if the target still exists, for example
							// when the delete failed or the target is a directory. That case is
							// reported as "Unable to copy file".
							if (targetFile.createNewFile())
							{
								logDebug(ATTACH_FILES_CHANNEL, "AttachFiles: Moving " + simpleFileName + " to " + targetFileName + "...");
								FileInputStream fis = new FileInputStream(file);
								FileOutputStream fos = new FileOutputStream(targetFile);
								int bytesRead = 0;
								byte[] buffer = new byte[FILE_TRANSFER_BYTES];
								// read returns -1 at end of stream, which ends the loop.
								while ((bytesRead = fis.read(buffer, 0, FILE_TRANSFER_BYTES)) > 0)
								{
									fos.write(buffer, 0, bytesRead);
								}
								fis.close();
								fos.flush();
								fos.close();

								logDebug(ATTACH_FILES_CHANNEL, "AttachFiles: Attaching " + attachmentFileName + "...");
								// Add the attachment to the work item
								Attachment att = new Attachment(attachmentFileName, targetFile.length(), System.currentTimeMillis());
								logDebug(ATTACH_FILES_CHANNEL, "AttachFiles: Attachment: " + att);
								work.addAttachments(new Attachment[]{att});
								messages.append("Attached");
								++filesAttached;
							}
							else
							{
								// Something went wrong with the copy process
								messages.append("Unable to copy file");
								attachStatus = "FAIL";
							}
						}
						catch (Exception e)
						{
							e.printStackTrace(System.err);
							messages.append("Exception occurred during attachment copy: " + e.getMessage());
							attachStatus = "FAIL";
						}

					}
					else
					{
						// File unreadable
						messages.append("Unable to read file");
						attachStatus = "FAIL";
					}
				}
				else
				{
					// Not a file
					messages.append("Not a file");
					attachStatus = "FAIL";
				}

				++fileNumber;
			}
		}
		catch (Exception e)
		{
			// The outputs below are still written, with the counts reached before the failure.
			logError(errors, "Unexpected error: " + e.getMessage());
			e.printStackTrace();
			processedWorkItem = false;
		}
		
		outputParameters.put(ATTACH_STATUS, attachStatus);
		outputParameters.put(MESSAGES, messages.toString());
		outputParameters.put(FILES_LISTED, "" + fileNumber);
		outputParameters.put(FILES_ATTACHED, "" + filesAttached);
		
		return processedWorkItem;
	}
	
	//-------------------------------------------------------------------------

	/**
	 * Returns the directory name named in the file name, if available. If not,
	 * returns the empty string.  Assumes \ or / is the directory separator
	 * (whichever is present in the string).
	 * 
	 * @param fileName String containing fully-qualified file name
	 * @return String directory name, or the empty string if not present
	 */
	private String directoryName (String fileName)
	{
		int lastSlash = 0;
		String directoryName = "";
		
		// '/' is preferred whenever present, so "a\\b/c.txt" gives "a\\b".
		lastSlash = fileName.lastIndexOf("/");
		
		if (lastSlash < 0)
		{
			lastSlash = fileName.lastIndexOf("\\");
		}			
		
		if (lastSlash >= 0)
		{
			directoryName = fileName.substring(0, lastSlash);
		}
		
		return directoryName;
	}

	//-------------------------------------------------------------------------

	/**
	 * Iterate through the list of files provided, resolving directory name
	 * and also checking for any "*" characters in the name, and, if so,
	 * build a separate list of file names, essentially substituting all
	 * names matching the wildcard and slating them for attachment.
	 * 
	 * @param directoryPath Optional directory path to prefix before all file names (if non-blank)
	 * @param fileNames ArrayList containing only file names listed for attachment
	 * @return Vector containing the file names to attach
	 */
	 private Vector getFileNames (String directoryPath, ArrayList fileNames) throws BICException
	 {
		 logDebug(ATTACH_FILES_CHANNEL, "AttachFiles: Processing file names...");
		 Vector fnv = new Vector();
		 
		 for (Iterator files = fileNames.iterator(); files.hasNext(); )
		 {
			 String status = null;
			 // directoryPath is prefixed before splitting, so a '*' in directoryPath is also
			 // rejected below.
			 String fileName = directoryPath + (String) files.next();
			 
			 logDebug(ATTACH_FILES_CHANNEL, "AttachFiles:  File name: '" + fileName + "'");
			 
			 // If the fileName is a wildcard, then divide into parts and
			 // pick out the matching file names
			 String simpleFileName = simpleFileName(fileName);
			 String directoryName = directoryName(fileName);
			logDebug(ATTACH_FILES_CHANNEL, "AttachFiles: Directory: '"+directoryName+"' File: '"+simpleFileName+"'");
			 // Wildcards are allowed only in the last path component.
			 if (directoryName.indexOf("*") > -1)
			 {
				 throw new BICException("Directory named '" + directoryName + "' cannot have wildcards.");
			 }
			 
			 if (simpleFileName.indexOf("*") > -1)
			 {
				 // Wildcard detected
				 logDebug(ATTACH_FILES_CHANNEL, "AttachFiles: Has a wildcard...");
				 File attachDirectory = new File(directoryName);
				 String[] matchingNames = attachDirectory.list(new WildCardFilter(simpleFileName));
				 // A directory that cannot be listed yields no matches and no failure message.
				 if (matchingNames == null)
				 {
					 matchingNames = new String[0];
				 }
				 // For each matching name, add the full name to the fnv
				 for (int i = 0; i < matchingNames.length; i++)
				 {
					 File file = new File(attachDirectory, matchingNames[i]);
					 logDebug(ATTACH_FILES_CHANNEL, "AttachFiles:  Matched file: " + file.getAbsolutePath());
					 // Only regular files are kept. Matches are added as absolute paths.
					 if (file.isFile())
					 {
						 fnv.add(file.getAbsolutePath());
					 }
				 }
			 }
			 else
			 {
				 // Not a wildcard
				 logDebug(ATTACH_FILES_CHANNEL, "AttachFiles:  No wildcard");
				 // Names without a wildcard are passed through unchecked. A missing one is
				 // reported later as "Not a file".
				 fnv.add(fileName);
			 }
		 }
		 return fnv;
	 }
	 
	 /**
	  * Returns the text after the last '/', or after the last '\\' if there is no '/'.
	  * "a/b\\c.txt" gives "b\\c.txt". A name with no separator is returned whole.
	  */
	 private String simpleFileName (String fileName)
	 {
		 int lastSlash = 0;
		 String simpleFileName = fileName;
		 
		 lastSlash = fileName.lastIndexOf("/");
			
			if (lastSlash < 0)
			{
				lastSlash = fileName.lastIndexOf("\\");
			}			
			
			if (lastSlash >= 0)
			{
				simpleFileName = fileName.substring(lastSlash + 1);
			}
			
			return simpleFileName;
	 }
	 
}
