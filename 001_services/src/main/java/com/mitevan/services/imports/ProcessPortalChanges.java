package com.mitevan.services.imports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.util.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

/**
* Processes the portal changes file.  The portal changes file
* contains details on changes made and submitted portal users.  These changes
* are placed in a report and then e-mailed to the members of the Portal_Changes role.
*/

public class ProcessPortalChanges extends BaseCustomProcessFile
{

	/**
	 * Unlike the other import class, this constant is the argument name; the delimiter value comes
	 * from args and defaults to a comma.
	 */
	public static final String DELIMITER = "delimiter";
	public static final String FILE_ENCODING = "fileEncoding";

	/** Cached ServicesProperties singleton */
	protected static final ServicesProperties	servicesProperties	= ServicesProperties.getInstance();

	/** A single instance of an SimpleDateFormat used to timestamp the directory a compressed file is extracted into */
	protected static final SimpleDateFormat fileTimestampFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.fileTimestampFormat", "yyyy-MM-dd_HH-mm-ss"));

	protected static EpimHelper epimHelper = EpimHelper.getInstance();

	// For debugging and tracing
	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

	protected static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");

	protected static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");

	protected static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");

	protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");

	private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

	/** A single instance of an SimpleDateFormat used to format timestamps for report file names */
	protected static final SimpleDateFormat datetimeFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.compactTimestampFormat", "yyyyMMddHHmmss"));

	/**
	 * Provide a basic label and description.
	 *
	 * @return description of this class
	 */
	public String getDescription()
	{
		return "Processes the portal changes file.  The portal changes file "
		+ "contains details on changes made and submitted portal users.  These changes"
		+ " are placed in a report and then e-mailed to the members of the Portal_Changes role.";
	}

	/**
	 * Defines the arguments (parameters) that can be passed to the Java class. Also allows for the defining of a description for each argument.
	 */
	public void defineArguments()
	{
		addArgument(DELIMITER, "Delimiter for changes file (default is ',')");
		addArgument(FILE_ENCODING, "Encoding for file, such as UTF-8, UTF-16 (default), etc.");
	}

	/**
	 * Method processFile.
	 *
	 * @param directoryName
	 * @param fileName
	 * @param args
	 * @param inactiveRecords
	 * @param primaryKey
	 * @param msgs
	 *
	 * @return the name of the file to use, or null if processing failed
	 */
	public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs)
	{
		logDebug("directoryName=" + directoryName + " fileName=" + fileName + " args=" + args + " primaryKey=" + primaryKey);

		DBQuery dbQuery = dbQueryPool.getQuery();

		String newFileName = fileName;
		String uncompressDirectory = directoryName;

		EmailUtil emailUtil = EmailUtil.getInstance();

		logReport("Process Portal Review Feedback.");
		logReport("directory = " + directoryName);
		logReport("file = " + fileName);

		logReport("arguments = " + args);

		// Counters for the import status
		long lineCount = 0;
		long messageCount = 0;
		long errorCount = 0;

		String line = null;

		String delimiter = (String)args.get(DELIMITER);
		if (delimiter == null || delimiter.trim().length() == 0)
			delimiter = ",";
		logReport("delimiter = " + delimiter);

		// Get the File Encoding
		String fileEncoding = (String)args.get(FILE_ENCODING);
		// This default differs from the other import class; the encoding is used to read the
		// source file.
		if (fileEncoding == null || fileEncoding.trim().length() == 0)
			fileEncoding = "UTF-16";
	    
		logDebug(" delimiter="+delimiter+" fileEncoding="+fileEncoding);

		boolean validArgs = true;

		if (validArgs)
		{
			// see if the file is compressed
			if (fileName.endsWith(".zip"))
			{
				logReport("Source file is compressed - uncompressing...");
				logDebug("Source file is compressed - uncompressing...");
				// Get rid of the extension
				int index = fileName.lastIndexOf('.');
				String newName = fileName;
				// The index must be greater than 0, so a name that starts with its only dot is
				// kept whole.
				if (index > 0)
				{
					newName = fileName.substring(0, index);
				}

				// Build the target directory name
				String targetDirectoryName = directoryName + "/" + newName + fileTimestampFormat.format(new Date());

				// Attempt to uncompress the file
				uncompressDirectory = emailUtil.uncompressFile(fileName, directoryName, targetDirectoryName);
				if (uncompressDirectory != null)
				{
					File uncompressFile = new File(uncompressDirectory);
					File files[] = uncompressFile.listFiles();
					// Only the first entry returned by listFiles is read, and File.listFiles does
					// not guarantee any order.
					if (files != null && files.length > 0)
					{
						// Assume a single file in the archive and read that one
						fileName = files[0].getName();
					}
					else
					{
						logError(msgs, "Unable to find file in compressed file.");
						// On extraction failure the original directory and file name are read
						// instead.
						uncompressDirectory = directoryName;
					}
				}
				else
				{
					logError(msgs, "Failed to uncompress the file: " + fileName + ".");
					uncompressDirectory = directoryName;
				}
			}

			// Get the file stream
			BufferedReader br = newInput(uncompressDirectory, fileName, fileEncoding);
			if (br != null)
			{
				String headerLine = null;

				// Read the header line
				try
				{
					headerLine = br.readLine();
				}
				catch (IOException e1)
				{
					logError(msgs, "Failed to read header line from " + fileName + ": " + e1.getMessage() + ".");
				}

				logReport("Header line: " + headerLine);

				String header[] = parseHeader(headerLine, delimiter);
				if (header != null)
				{
					logReport("File contains " + header.length + " columns");

					String lastRepositoryName = "";
					PrintWriter report = null;
					String reportName = null;
					reportName = "PortalChangeNotification_" + datetimeFormat.format(new Date()) + ".txt";
					// The report is written to the original directory, not the extraction
					// directory; its name is timestamped to the second.
					report = newOutput(directoryName, reportName);
					report.println("Detailed portal change notification");
					
					try
					{
						while ((line = br.readLine()) != null)
					    {
							lineCount++;

							// Parse the line obtaining the row values
							HashMap values = parseLine(line, header, delimiter);
							logDebug("Processing line: " + line + " values: " + values);

							// Extract the change details
							String id = (String)values.get("itemId");
							
							String portalMember = (String)values.get("Portal Member");
							if (portalMember == null) portalMember = "";
							
							String portalUser = (String)values.get("Portal Pending Approval Submitted By");
							if (portalUser == null) portalUser = "";
							
							String portalSendDatetime = (String)values.get("Portal Send Datetime");
							String portalSendId = (String)values.get("Portal Send Id");
							
							String portalSendLevel = (String)values.get("Portal Send Level");
							String repositoryName = (String)values.get("Repository Name");
							
							String portalSendMessage = (String)values.get("Portal Send Message");
							
							// Level sets the number of leading tabs and stays 1 when the value is
							// missing or not a number.
							int level = 1;
							try
							{
								level = Integer.parseInt(portalSendLevel);
							}
							catch (Exception e)
							{
								Debug.err.println("Failed to parse level: " + portalSendLevel);
							}
							
							// A repository heading is printed only when the name changes, so rows
							// must be grouped by repository or the headings repeat.
							if (!repositoryName.equals(lastRepositoryName))
							{
								report.print("\n" + "Repository: " + repositoryName + "\n");
								lastRepositoryName = repositoryName;
							}
							// Indent the message by its level
							for (int tab=0; tab<level; tab++)
								report.print("\t");
							report.println("Datetime: " + portalSendDatetime 
										+ " User: " + portalUser 
										+ " Member: " + portalMember
										+ ": " + portalSendMessage
										);
					    }
						
						// Save the report and send it as an attachment
						if (report != null)
						{
							String emailTo = emailUtil.getEmailAddressesForRole("Portal_Changes");
							// With no addresses for the role, the default.email property is used
							// and noted in the report.
							if (emailTo == null)
							{
								emailTo = servicesProperties.getConfig("default.email");
								report.println("\nEmail not found for Portal_Changes - using default: " + emailTo);
							}

							report.println("\nSending report: " + reportName + " to: " + "Portal_Changes" + " at: " + emailTo);
							// The report is closed before saving the email, so the attachment is
							// complete.
							closeOutput(report);

							if (EmailUtil.saveEmail(emailTo, "Portal Changes", "The attached document contains the detailed changes made by Portal users", directoryName + "/" + reportName))
							{
								if (debugEnabled)
									Debug.err.println("Successfully sent e-mail to " + emailTo + " with attachment: " + directoryName + "/" + reportName);
							}
							else
								Debug.err.println("Failed to send e-mail to " + emailTo + " with attachment: " + directoryName + "/" + reportName);
							
							// The count goes up whether or not saveEmail succeeded.
							messageCount++;
						}

					}
					catch (Exception e)
					{
						logError("Error when reading line from file: " + e.getMessage());
						newFileName = null;
					}
				}
				else
				{
					logError(msgs, "Header line not found in " + fileName + ".");
					newFileName = null;
				}

				closeInput(br);
			}
			else
			{
				logError(msgs, "Unable to read file " + fileName + ".");
				newFileName = null;
			}
		}
		else
		{
			newFileName = null;
		}

		// The query taken from the pool at the start is returned here on every path through the
		// method.
		dbQueryPool.freeQuery(dbQuery);

		// Status is recorded even when processing failed; lineCount counts data lines only,
		// excluding the header.
		updateImportStatus("" + lineCount, "" + messageCount, "0", "0", "" + errorCount, "Completed", null);

		return newFileName;
	}

}
