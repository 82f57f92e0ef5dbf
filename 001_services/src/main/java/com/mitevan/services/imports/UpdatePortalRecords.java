/*
 * Splits a delimited import file into two outputs, depending on each record's Portal Status in the
 * target repository. processFile first reads every record's Portal Status from the database into a
 * map keyed by its joined primary-key values. It then streams the input file and matches each line
 * against that map. Lines whose record is Modified or Submitted - Request Pending, and not
 * Inactive, go to the partial file, with portal-editable columns removed; every other line goes
 * unchanged to the full file. Zipped input is uncompressed first. The connection pool and the date
 * format are static and shared by all calls.
 */
package com.mitevan.services.imports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBCursorResultSet;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Moves records with Portal Status = Modified or Submitted - Request Pending
 * to a separate file so that only non-portal attributes are updated.
 * 
 */
public class UpdatePortalRecords extends BaseCustomProcessFile {

	/**
	 * Keys looked up in the args map passed to processFile. defineArguments registers each one
	 * with its help text.
	 */
	public static final String DELIMITER = "delimiter";
	public static final String REPOSITORY_NAME = "repositoryName";
	public static final String PARTIAL_FILE_NAME = "partialFileName";
	public static final String FULL_FILE_NAME = "fullFileName";
	public static final String FILE_ENCODING = "fileEncoding";

	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	/**
	 * Used only to make the uncompressed-zip directory name unique, for example by appending
	 * "2024-01-31_10-15-00" in the default pattern.
	 */
	protected static final SimpleDateFormat fileTimestampFormat = new SimpleDateFormat(servicesProperties
			.getConfig("epim.fileTimestampFormat", "yyyy-MM-dd_HH-mm-ss"));

	protected static EpimHelper epimHelper = EpimHelper.getInstance();

	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase(
			"true");

	/**
	 * JDBC driver name for the database.
	 */
	protected static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");

	/**
	 * JDBC connection string for the database.
	 */
	protected static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");

	/**
	 * DB User logon for the database.
	 */
	protected static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");

	/**
	 * DB Password for the database.
	 */
	protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");

	/**
	 * Built once from the epim.db settings and shared by every call. Each processFile call takes
	 * one query from it and must return that query with freeQuery on every exit path.
	 */
	private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

	/**
	 * Description of what the custom job does.
	 */
	@Override
	public String getDescription() {
		StringBuffer buf = new StringBuffer();
		buf.append("Splits the syndication file into two separate files.  The main file for Staging records not currently Portal Status = Modified.  ");
		buf.append("The second file for the Staging records with Portal Status = Modified.  This second file excludes all IsPortalEditable attributes.  ");
		buf.append("The original file is loaded into the Production repository as-is.  The secondary (partial) file is imported by a dependent import ");
		buf.append("(defined separately).");
		return buf.toString();
	}

	@Override
	public void defineArguments() {
		this.addArgument(DELIMITER, "delimiter for export file (default is ',')");
		this.addArgument(REPOSITORY_NAME, "Name of target repository (e.g., PIM_Item_Staging)");
		this.addArgument(PARTIAL_FILE_NAME, "Name of the file to be created containing only partial update records.");
		this.addArgument(FULL_FILE_NAME, "Name of file to be created containing only full update records.");
		this.addArgument(FILE_ENCODING, "encoding for file such as: UTF-8, UTF-16 (default), etc.");
	}

	/**
	 * Returns the file name the next import step should load: the input name if fullFileName was
	 * given, the derived _PP.csv name if not, or null after any failure. Along the way it
	 * overwrites the primary-key values in the caller's primaryKey map with those of each line
	 * read.
	 */
	@Override
	public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords,
			TreeMap primaryKey, StringBuffer msgs) {

		logDebug("directoryName=" + directoryName + " fileName=" + fileName + " args=" + args + " primaryKey="
				+ primaryKey);

		DBQuery dbQuery = dbQueryPool.getQuery();

		String newFileName = fileName;

		String originalFileName = fileName;

		// The target name used when a zipped input is unpacked: "items.zip" becomes "items.csv",
		// and "items" becomes "items.csv".
		int index = fileName.lastIndexOf('.');
		if (index < 0) {
			originalFileName = fileName + ".csv";
		} else {
			originalFileName = fileName.substring(0, index) + ".csv";
		}

		String uncompressDirectory = directoryName;

		EmailUtil emailUtil = EmailUtil.getInstance();

		logReport("Generate update file to update attribute values in items.");
		logReport("directory = " + directoryName);
		logReport("file = " + fileName);
		logReport("primary key = " + primaryKey);
		logReport("arguments = " + args);

		String line = null;

		String delimiter = (String) args.get(DELIMITER);
		if ((delimiter == null) || (delimiter.trim().length() == 0)) {
			delimiter = ",";
		}

		logReport("delimiter = " + delimiter);

		String partialFileName = (String) args.get(PARTIAL_FILE_NAME);
		String fullFileName = (String) args.get(FULL_FILE_NAME);
		String repositoryName = (String) args.get(REPOSITORY_NAME);
		String fileEncoding = (String) args.get(FILE_ENCODING);
		if ((fileEncoding == null) || (fileEncoding.trim().length() == 0)) {
			fileEncoding = "UTF-16";
		}

		logDebug("partialFileName=" + partialFileName + "fullFileName=" + fullFileName + " repositoryName="
				+ repositoryName + " fileEncoding=" + fileEncoding);

		boolean validArgs = true;

		if ((partialFileName == null) || (partialFileName.trim().length() == 0)) {
			this.logError(msgs, "Argument " + PARTIAL_FILE_NAME + " not defined.");
			validArgs = false;
		}

		// A missing full-file name is derived from the input name, for example "items.zip" becomes
		// "items_PP.csv". That derived name also becomes the return value, so the full file is
		// what gets imported next.
		if ((fullFileName == null) || (fullFileName.trim().length() == 0)) {

			index = fileName.lastIndexOf('.');
			if (index < 0) {
				fullFileName = fileName + "_PP.csv";
			} else {
				fullFileName = fileName.substring(0, index) + "_PP.csv";
			}
			newFileName = fullFileName;

		}

		if ((repositoryName == null) || (repositoryName.trim().length() == 0)) {
			this.logError(msgs, "Argument " + REPOSITORY_NAME + " not defined.");
			validArgs = false;
		}

		// Validation errors are all logged before returning null, so a caller sees every missing
		// argument at once.
		if (validArgs) {

			HashMap targetPrimaryKey = epimHelper.getPrimaryKeyForRepository(repositoryName);

			logReport("Target Primary Key: " + targetPrimaryKey);
			logDebug("Target Primary Key: " + targetPrimaryKey);

			// Attributes editable in the portal are left out of the partial file.
			String[] portalAttributes = epimHelper.getAttributesWithProperty(repositoryName, "IsPortalEditable", "true");

			HashMap portalAttributeMap = new HashMap();
			if (portalAttributes != null) {
				for (int i = 0; i < portalAttributes.length; i++) {
					portalAttributeMap.put(portalAttributes[i], "Y");
				}
			}
			// Portal Status is always dropped from the partial file, even if it is not flagged
			// portal-editable.
			portalAttributeMap.put("Portal Status", "Y");

			logDebug("portalAttributeMap=" + portalAttributeMap);

			epimHelper.allAttributesForRepository(repositoryName);

			// Only the first entry listed in the unpacked directory is used. It is copied beside
			// the archive under originalFileName, and reading then happens from directoryName.
			if (fileName.endsWith(".zip")) {

				logReport("Source file is compressed - uncompressing...");
				logDebug("Source file is compressed - uncompressing...");

				index = fileName.lastIndexOf('.');
				String newName = fileName;
				if (index > 0) {
					newName = fileName.substring(0, index);
				}

				String targetDirectoryName = directoryName + "/" + newName + fileTimestampFormat.format(new Date());

				uncompressDirectory = emailUtil.uncompressFile(fileName, directoryName, targetDirectoryName);

				if (uncompressDirectory != null) {
					File uncompressFile = new File(uncompressDirectory);

					File[] files = uncompressFile.listFiles();

					if ((files != null) && (files.length > 0)) {
						fileName = files[0].getName();

						if (EmailUtil.copyFile(uncompressDirectory + "/" + fileName, directoryName + "/"
								+ originalFileName, false)) {
							fileName = originalFileName;
							uncompressDirectory = directoryName;
						} else {
							this.logError(msgs, "Failed to move " + fileName + " from " + uncompressDirectory + " to "
									+ directoryName + ".");
							newFileName = null;
						}
					} else {
						this.logError(msgs, "Unable to find file in compressed file.");
						// On this error path, and in the else branch below, reading falls back to
						// directoryName with the unchanged .zip name.
						uncompressDirectory = directoryName;
					}
				} else {
					this.logError(msgs, "Failed to uncompress the file: " + fileName + ".");
					uncompressDirectory = directoryName;
				}
			}

			HashMap portalStatusMap = new HashMap();

			StringBuffer sql = new StringBuffer();
			// Builds a two-column query: the Portal Status column, then every primary-key column
			// cast to VARCHAR and joined with '|'. PostgreSQL joins strings with ||; other
			// databases use +. For keys A and B this gives "SELECT ps, cast(A as VARCHAR) ||'|'||
			// cast(B as VARCHAR)  FROM repo".
			sql.append("SELECT " + dbQuery.identifiers(epimHelper.viewNameForAttribute(repositoryName, "Portal Status")));

			// The primaryKey TreeMap iterates in sorted key order. This must match the sorted
			// order used to build keyBuf below, or the lookups in portalStatusMap will miss.
			Iterator key = primaryKey.keySet().iterator();
			boolean notFirstAttribute = false;
			while (key.hasNext()) {

				String attributeName = (String) key.next();

				if (notFirstAttribute) {
					sql.append(dbQuery.getDatabaseType().equals("PostgreSQL") ? "||'|'||" : "+'|'+");
				} else {
					// The first key column is preceded by a comma that ends the select list's
					// first column. Later key columns are concatenated onto it.
					sql.append(", ");
				}

				sql.append("cast("
						+ dbQuery.identifiers(epimHelper.viewNameForAttribute(repositoryName, attributeName))
						+ " as VARCHAR) ");

				notFirstAttribute = true;
			}

			sql.append(" FROM " + dbQuery.identifiers(repositoryName));

			dbQuery.setSql(sql.toString());

			logDebug("Get portal status SQL=" + dbQuery.getSql());

			try {

				DBCursorResultSet results = dbQuery.executeCursorQuery();

				if (results != null) {

					while (results.next()) {

						// A record with no Portal Status is treated as Approved, so it goes to the
						// full file.
						String portalStatus = results.getString(0);
						if (portalStatus == null) {
							portalStatus = "Approved";
						}

						String recordKey = results.getString(1);

						portalStatusMap.put(recordKey, portalStatus);
					}

				}

			} catch (Exception e) {
				Debug.err.println("Failed to retrive portal status from: " + repositoryName + ": " + e.getMessage());
				this.logError(msgs, "Failed to retrieve portal status from: " + repositoryName + ": " + e.getMessage() + ".");
				dbQueryPool.freeQuery(dbQuery);
				// A query failure returns the query to the pool and aborts before any output file
				// is created.
				return null;
			}

			logReport("Target directory: " + directoryName + " Full file: " + fullFileName + " Partial File: "
					+ partialFileName);

			PrintWriter fullTarget = newOutput(directoryName, fullFileName);
			PrintWriter partialTarget = newOutput(directoryName, partialFileName);

			// Both writers must open, or no input is read at all.
			if ((fullTarget != null) && (partialTarget != null)) {

				BufferedReader br = newInput(uncompressDirectory, fileName, fileEncoding);

				if (br != null) {

					String headerLine = null;
					try {
						headerLine = br.readLine();
					} catch (IOException e) {

						this.logError(msgs, "Failed to read header line from " + fileName + ": " + e.getMessage() + ".");

					}

					logReport("Header line: " + headerLine);

					String[] header = parseHeader(headerLine, delimiter);

					if (header != null) {

						logReport("File contains " + header.length + " columns");

						ArrayList partialHeaderList = new ArrayList();

						boolean notFirstColumn = false;
						for (int i = 0; i < header.length; i++) {

							// A column is kept in the partial file if it is a primary-key column
							// or is not portal-editable. Key columns stay so the partial import
							// can still find each record.
							if (primaryKey.containsKey(header[i]) || (!portalAttributeMap.containsKey(header[i]))) {

								partialHeaderList.add(header[i]);

								if (notFirstColumn) {
									partialTarget.print(delimiter);
								}

								String value = header[i];
								if (value == null) {
									value = "";
								}

								// Quotes the header in CSV style when it holds a comma or a quote,
								// doubling the inner quotes: a"b becomes "a""b". The check is for
								// a comma even when another delimiter is in use.
								if ((value.indexOf(',') >= 0) || (value.indexOf('"') >= 0)) {
									value = '"' + value.replaceAll("\\\"", "\"\"") + '"';
								}

								partialTarget.print(value);

								notFirstColumn = true;
							}

						}

						partialTarget.println();

						String[] partialHeader = new String[partialHeaderList.size()];
						for (int i = 0; i < partialHeader.length; i++) {
							partialHeader[i] = (String) partialHeaderList.get(i);
						}

						// The full file gets the original header text, unparsed, because its lines
						// are written with the complete header.
						fullTarget.println(headerLine);

						try {

							while ((line = br.readLine()) != null) {

								HashMap values = parseLine(line, header, delimiter);

								logDebug("Processing line: " + line + " values: " + values);

								// The key is rebuilt in sorted order from the repository's own
								// primary key, joined with '|' the same way as the SQL, for
								// example "100|EA". A value missing from the line appends the text
								// null.
								key = new TreeMap(targetPrimaryKey).keySet().iterator();

								notFirstAttribute = false;

								StringBuffer keyBuf = new StringBuffer();

								while (key.hasNext()) {

									String attributeName = (String) key.next();
									String value = (String) values.get(attributeName);

									primaryKey.put(attributeName, value);

									if (notFirstAttribute) {
										keyBuf.append("|");
									}

									keyBuf.append(value);

									notFirstAttribute = true;
								}

								// A line with no Status column counts as Active.
								String status = (String) values.get("Status");
								if (status == null) {
									status = "Active";
								}

								String portalStatus = (String) portalStatusMap.get(keyBuf.toString());
								if (portalStatus == null) {
									portalStatus = "Approved";
								}

								boolean updateFull = true;

								// Example: Modified with Status Active goes to the partial file,
								// but Modified with Status Inactive goes to the full file. Any
								// other Portal Status, including the default Approved, goes to the
								// full file.
								if ((portalStatus.equals("Modified") || portalStatus
										.equals("Submitted - Request Pending"))
										&& (!status.equals("Inactive"))) {
									updateFull = false;
								}

								if (updateFull) {
									outputParsedLine(fullTarget, values, header, delimiter);
								} else {
									// Partial lines are written using only the filtered column
									// list built from the header.
									outputParsedLine(partialTarget, values, partialHeader, delimiter);
								}

							}

						} catch (Exception e) {
							// This error goes to the log only, not to msgs, but the null return
							// still marks the run as failed.
							this.logError("Error when reading line from file: " + e.getMessage());
							newFileName = null;
						}

					} else {
						this.logError(msgs, "Header line not found in " + fileName + ".");
						newFileName = null;
					}

				}
				// Runs after both a successful read and a failed one. A br that failed to open is
				// also passed here.
				closeInput(br);
				closeOutput(fullTarget);
				closeOutput(partialTarget);
			} else {
				this.logError(msgs, "Unable to read file " + fileName + ".");
				newFileName = null;
			}

		} else {
			newFileName = null;
		}

		// This is the single release point for every path except the early return after a query
		// failure.
		dbQueryPool.freeQuery(dbQuery);

		return newFileName;
	}

}
