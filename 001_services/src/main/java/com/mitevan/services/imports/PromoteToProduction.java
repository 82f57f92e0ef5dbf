/*
 * Promotes records named in a delimited import file from a staging repository to a production
 * repository. processFile reads the arguments and an optional configured list of attributes to
 * exclude, then reads the file's header line and each data line. For each line it builds a primary
 * key from the column values, looks the item up in staging and validates it. If the item is valid,
 * its non-excluded data attributes are written to production by that key, and the record is then
 * read back from production and validated again, with the outcome logged. All repository work goes
 * through BsessionEpimHelper, and the counts go to updateImportStatus at the end.
 */
package com.mitevan.services.imports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.BsessionEpimHelper;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

public class PromoteToProduction extends BaseCustomProcessFile 
{
	/**
	 * Keys looked up in the args map; EXLUSION_LIST_PROPERTY's argument names a configuration
	 * property, not the list itself.
	 */
	public static final String DELIMITER = "delimiter";
	public static final String REPOSITORY_NAME = "repositoryName";
	public static final String REPOSITORY_VIEW = "repositoryView";
	public static final String PRODUCTION_REPOSITORY_NAME = "productionRepositoryName";

	public static final String EXLUSION_LIST_PROPERTY = "exclusionListProperty";
	
	
	protected static final ServicesProperties servicesProperties;

    
	static {
    	servicesProperties = ServicesProperties.getInstance();
    }

	/**
	 * Read once at class load from the debug.enabled configuration value, compared
	 * case-insensitively with "true"; it gates the console output in processFile.
	 */
	private static boolean debugEnabled;
	static
	{
		debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");
	}
	
	public PromoteToProduction()
	{
		super();
	}
	
	public String getDescription()
	{
		return "Promotes the valid records listed in the import file to Production.";
	}
	
	public void defineArguments()
	{
		addArgument(DELIMITER, "delimiter for export file ('comma' = ',' and is the default)");
		addArgument(REPOSITORY_NAME, "name of staging repository containing saved set");
		addArgument(PRODUCTION_REPOSITORY_NAME, "name of projection repository");
		addArgument(REPOSITORY_VIEW, "name of view for the staging repository");
		addArgument(EXLUSION_LIST_PROPERTY, "name of configuration property containing comma-delimited list of attributes to be excluded from the promotion to Production");
	}
	
	/**
	 * Returns fileName when the run finishes with valid arguments and a readable file with a
	 * header. Returns null on a missing argument, an unopenable file, a missing header or any
	 * exception. Each data line only supplies the lookup key; the promoted values come from the
	 * staging item.
	 */
	public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs) 
	{
		String newFileName = fileName;
		// Any exception, including one from reading the file, lands in the catch below, which
		// skips the status update and summary and returns null.
		try
		{
			BsessionEpimHelper bsessionEpimHelper = BsessionEpimHelper.getInstance();
		
			if (debugEnabled) System.out.println("PromoteToProduction.processFile:  bsessionEpimHelper=" + bsessionEpimHelper + " bsessionEpimHelper=" + bsessionEpimHelper);
		
			
		String uncompressDirectory = directoryName;
		EmailUtil emailUtil = EmailUtil.getInstance();
		
		String jobStatus = "Completed";
		
		if (debugEnabled) System.out.println("PromoteToProduction.processFile:  directoryName=" + directoryName + " fileName=" + fileName + " msgs=" + msgs);
		
		logReport("Promote valid records in saved set.");		

		logReport("arguments = " + args);
		String delimiter = (String)args.get(DELIMITER);
		// A missing, blank or "comma" value becomes ","; anything else is used as given, e.g. "|"
		// stays "|".
		if (delimiter == null || delimiter.trim().length() == 0 || delimiter.equalsIgnoreCase("comma"))
			delimiter = ",";
		logReport("delimiter = " + delimiter);		
		String repositoryName = (String)args.get(REPOSITORY_NAME);
		String repositoryView = (String)args.get(REPOSITORY_VIEW);
		String productionRepositoryName = (String)args.get(PRODUCTION_REPOSITORY_NAME);
		String exclusionListProperty = (String)args.get(EXLUSION_LIST_PROPERTY);

		logDebug("repositoryName=" + repositoryName + " repositoryView=" + repositoryView + " productionRepositoryName=" + productionRepositoryName);

		logReport("Staging Repository: " + repositoryName);
		logReport("Production Repository: " + productionRepositoryName);
		
		// All three checks run, so msgs names every missing argument; the file is opened only when
		// they all pass.
		boolean validArgs = true;
		if (repositoryName == null || repositoryName.trim().length() == 0)
		{
			logError(msgs, "Argument " + REPOSITORY_NAME + " not defined.");			
			validArgs = false;
		}
		if (repositoryView == null || repositoryView.trim().length() == 0)
		{
			logError(msgs, "Argument " + REPOSITORY_VIEW + " not defined.");			
			validArgs = false;
		}
		if (productionRepositoryName == null || productionRepositoryName.trim().length() == 0)
		{
			logError(msgs, "Argument " + PRODUCTION_REPOSITORY_NAME + " not defined.");			
			validArgs = false;
		}

		int processCount = 0;
		int updateCount = 0;
		int errorCount = 0;
		
		if (validArgs)
		{
			HashSet exclusionList = new HashSet();
			// The property value is split on commas and each piece is stored as it stands, so an
			// attribute is excluded only when its name matches a piece exactly.
			if (exclusionListProperty != null && exclusionListProperty.trim().length() > 0)
			{
				String exclusionListStr = servicesProperties.getConfig(exclusionListProperty);
				if (exclusionListStr != null && exclusionListStr.trim().length() > 0)
				{
					String [] exclusions = exclusionListStr.split(",");
					if (exclusions != null && exclusions.length > 0)
					{
						logReport("Attributes excluded from promotion to Production: " + exclusionListStr);
						for (int i = 0; i < exclusions.length; i++)
							exclusionList.add(exclusions[i]);
					}
				}					
			}

			// Only this map's key names are used, to choose which parsed columns form the lookup
			// key.
			HashMap targetPrimaryKey = bsessionEpimHelper.getPrimaryKey(repositoryName);
			logDebug("PromoteToProduction.processFile: targetPrimaryKey=" + targetPrimaryKey);

			String [] bsessionProjectionList = bsessionEpimHelper.allAttributesForRepository(repositoryName);
			if (bsessionProjectionList == null)
			{
				logDebug("PromoteToProduction.processFile: bsession no attributes found");
			}
			
			
			
			BufferedReader br = newInput(directoryName, fileName);
			if (br != null)
			{
				logReport("Retrieving items in update file.");
				String [] headerColumns = null;
				
				// get the header
				String headerLine = br.readLine();
				logReport("Header line=" + headerLine);

				if (headerLine != null)
					headerColumns = parseHeader(headerLine, delimiter);					

				
				if (headerColumns != null)
				{
					String line = null;

					while ((line = br.readLine()) != null)
					{
						HashMap values = parseLine(line, headerColumns, delimiter);
						
						// construct primaryKey
						Hashtable bsessionItem = null;
						HashMap key = null;
						Iterator attr =targetPrimaryKey.keySet().iterator();
						key = new HashMap();
						// With primary key {sku} and a line parsed to {sku=A1, price=5}, key
						// becomes {sku=A1}; the other columns are ignored.
						while (attr.hasNext())
						{
							String attributeName = (String)attr.next();						
							String value = (String)values.get(attributeName);
							key.put(attributeName, value);
						}
						
						
						logReport("Processing record: " + key);
						
						// look up the item in the staging repository using the key values from the file
						bsessionItem = bsessionEpimHelper.getItemByKey(repositoryName, key, bsessionProjectionList);
						
						// Lines whose key finds no staging item are logged but not counted as
						// processed or as errors.
						if (bsessionItem != null)
						{
							processCount++;			
						
							// found item - validate
							TreeMap bsessionValidationErrors = bsessionEpimHelper.validateItem(repositoryName, (String)bsessionItem.get("itemId"));
							
							if (bsessionValidationErrors.size() == 0)
							{
								// no validation errors by bsession - promote to Production
								logReport("\tNo validation errors - promoting to Production");
								
								// collect the values of all data attributes of the item that are not excluded
								HashMap update = new HashMap();
								// Walks the full attribute list rather than the item's own keys,
								// so an attribute absent from the item is sent with a null value.
								for (int a=0; a < bsessionProjectionList.length;a++)
								{
									if (bsessionEpimHelper.isDataAttribute(repositoryName,bsessionProjectionList[a]) && !exclusionList.contains(bsessionProjectionList[a]))
									{
										String value = (String)bsessionItem.get(bsessionProjectionList[a]);
										update.put(bsessionProjectionList[a], value);
									}								
								}
								
								// send the collected values to Production
								StringBuffer errors = new StringBuffer();
								// Only a false return counts toward errorCount; updateCount rises
								// on success however the re-validation below turns out.
								if (bsessionEpimHelper.updateItemByKey(productionRepositoryName, key, update, true, false, errors))
								{
									logReport("\t\tRecord promoted successfully - validating");
									updateCount++;
									
									// The read-back fetches just the key attributes, e.g. key
									// {sku=A1} gives the projection [sku]; itemId is then taken
									// from the returned item to validate it in production.
									String [] productionProjectionList = new String[key.size()];
									Iterator keys = key.keySet().iterator();
									int p = 0; 
									while (keys.hasNext())
										productionProjectionList[p++] = (String)keys.next();
																		
									Hashtable productionItem = bsessionEpimHelper.getItemByKey(productionRepositoryName, key, productionProjectionList);
									if (productionItem != null)
									{
										String itemId = (String)productionItem.get("itemId");
										TreeMap productionErrors = bsessionEpimHelper.validateItem(productionRepositoryName, itemId);
										// Re-validation results are only logged; they change no
										// count and not the job status.
										if (productionErrors.size() == 0)
										{
												logReport("\t\tPromoted record is valid.");
										}
										else
										{
											logReport("\t\tUnexpected errors found in promoted record.");
										}
									}
									else
									{
									logReport("\t\tFailed to find record in Production for validation.");
									}
								}
								else
								{
									logReport("\t\tFailed to promote record: " + errors);
									errorCount++;
								}
							}
							else
							{
								// validation errors - don't promote
								logReport("\tValidation errors found - record not promoted");
								
								for (Iterator errorAttr = bsessionValidationErrors.keySet().iterator(); errorAttr.hasNext();)
								{
									String attributeName = (String)errorAttr.next();
									String errorMessage = (String)bsessionValidationErrors.get(attributeName);
									
									logReport("\t\t" + attributeName + " - " + errorMessage);
								}
							}
						}
						else
						{
							logReport("\tItem not found");
						}
					}
				}
				else
				{
					// A file with no header line ends the run as Error and returns null, yet the
					// counts and status are still reported below.
					logReport("Updated file doesn't contain any columns.");
					logError(msgs, "Update file doesn't contain any columns.");
					jobStatus = "Error";			
					newFileName = null;
		
				}
			}
			else
			{
				logReport("Failed to open update file");
				logError(msgs, "Failed to open update file");
				jobStatus = "Error";			
				newFileName = null;
			}
			
		}
		else
		{
			jobStatus = "Error";			
			newFileName = null;

		}
		// Every path that reaches here reports status, so an Error from bad arguments or an
		// unreadable file is recorded just like a normal Completed run.
		updateImportStatus(""+processCount, ""+updateCount, "0", "0", ""+errorCount,jobStatus, msgs.toString());

		logReport("Promoted " + updateCount + " out of " + processCount + " records with " + errorCount + " errors.");
		
		}
		catch (Exception e)
		{
			logError(msgs, "Unexpected error: " + e.getMessage());
			logDebug("Unexpected error: " + e.getMessage());
			newFileName = null;
			e.printStackTrace();
		}

		return newFileName;
		
	}
	
}
