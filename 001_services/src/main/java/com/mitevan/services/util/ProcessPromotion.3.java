package com.mitevan.services.util;

import bsh.NameSpace;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.util.Debug;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.TreeSet;

public class ProcessPromotion
{

	//////////////////////////////////////////////////////////////////////////////
	// Fields
	//////////////////////////////////////////////////////////////////////////////
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
	protected static EmailUtil emailUtil = EmailUtil.getInstance();

	protected static final SimpleDateFormat timestampFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));
	private HashMap properties = null;
	private EpimHelper epimHelper = null;
	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

	/**
	 * Identifies the repository and selected items for the workflow and creates a named saved set
	 * for the selected items.  If the selected repository is not the root of the package, the related
	 * records of each parent package are identified and named saved sets are created for them.  Then
	 * named saved sets are created for all remaining packages, filled with the records related to
	 * their parent package.
	 * @param nameSpace The BSH Name Space.
	 * @return A Hashtable with attributes of the result to pass along.
	 */
	public Hashtable packagePromotionDefineSavedSets(NameSpace nameSpace)
	{
		epimHelper = EpimHelper.getInstance();

		Hashtable ht = new Hashtable();

		properties = retrieveWorkItemProperties(nameSpace);

		String reportDirectoryName = getProperty("reportDirectoryName");
		String reportWorkingDirectoryName = getProperty("reportWorkingDirectoryName");
		String reportFileName = getProperty("reportFileName");

		ht.put("startTime", ""+System.currentTimeMillis());
		String workItemUid = getProperty("sys.workitem.uid");
		if (workItemUid == null)
		{
			Debug.err.println("Work Item ID not found.  Using current time instead.");
			workItemUid = "" + System.currentTimeMillis();
		}
		String requestId = getProperty("savedSetId");
		boolean validateOnly = false;
		String wfType = getProperty("workflowType");
		if (wfType != null && wfType.equals("Validate"))
		{
			validateOnly = true;
		}
		else
		{
			String tmp = getProperty("validateOnly");
			if (tmp != null && tmp.equalsIgnoreCase("Yes"))
			{
				validateOnly= true;
			}
		}

		// Setup the report file and the PrintWriter for output to it
		FileOutputStream reportFos = null;
		OutputStreamWriter reportOsw = null;
		try
		{
			reportFos = new FileOutputStream(reportWorkingDirectoryName + "/" + reportFileName, true);
		}
		catch(FileNotFoundException e)
		{
			Debug.err.println("Unable to open a file output stream for: " + reportWorkingDirectoryName + "/" + reportFileName + ": " + e.getMessage());
		}
		PrintWriter report = null;
		if (reportFos != null)
		{
			try
			{
				reportOsw = new OutputStreamWriter(reportFos, "UTF-8");
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}

			if (reportOsw != null)
			{
				report = new PrintWriter(reportOsw);
			}
		}
		if (report == null)
		{
			report = new PrintWriter(Debug.err.getErr());
		}

		report.println("\nPackage Promotion Started: " + timestampFormat.format(new Date()) + "\n");

		String action = "success";
		if (validateOnly)
		{
			action = "validate";
		}

		boolean processPromotion = true;

		DBQuery dbQuery = dbQueryPool.getQuery();

		long[] itemIds = null;
		String repositoryName = null;
		String repositoryId = null;

		// Send an email
		String popErrorList = "";

		String emailSubject = "";

		String jobErrors = "";

		String emailTo = null;

		String epimUserLoginId = getProperty("epimUserLoginId");
		if (epimUserLoginId != null)
		{
			EmailUtil emailUtil = EmailUtil.getInstance();
			emailTo = emailUtil.getEmailAddressesForUserOrRole(epimUserLoginId);
		}

		if (emailTo == null)
		{
			emailTo = servicesProperties.getConfig("default.email", "DEFAULT_EMAIL_NOT_DEFINED");
		}

		ht.put("email.to", emailTo);

		String emailSubjectPrefix = servicesProperties.getConfig("email.notice", "");
		ht.put("email.notice", emailSubjectPrefix);

		PackagePromotionSpecification[] packagePromotionSpecs = null;
		HashMap ppsMap = new HashMap();
		String packageName = getProperty("Package Name");

		if (packageName != null)
		{
			// Only the first listed package is used.
			String[] packageNames = packageName.split(",");
			if (packageNames != null && packageNames.length > 0)
			{
				packageName = packageNames[0];  // Any extras listed we blow away
				ht.put("Package Name", packageName);
			}
			
			packagePromotionSpecs = PackagePromotionSpecification.getPackagePromotionSpecification(packageName, report);
		}
		
		if (debugEnabled)
		{
			Debug.err.println("Creating promotion job.");
		}
		ImportData importData = new ImportData();
		StringBuffer errors = new StringBuffer();
		String workflowId = "200";
		String deleteInactiveContentFlag = null;
		String jobNumber = importData.createProcessingJob("Promote Package " + packageName + "_" + System.currentTimeMillis(), "", "admin", "Package Promotion", workflowId, deleteInactiveContentFlag, errors);
		if (jobNumber != null)
		{
			ht.put("jobId", jobNumber);
			if (jobNumber != null)
			{
				importData.updateImportJobStatus(jobNumber, "0", "0", "0", "0", "0", null, "Processing", null);
			}
		}

		if (packagePromotionSpecs != null)
		{
			
			// Loop through the packages and find higher level packages that
			// have child packages.
			int maxLevel = 0;
			HashMap parentMap = new HashMap();
			for (int i=0; i<packagePromotionSpecs.length; i++)
			{
				ppsMap.put(packagePromotionSpecs[i].getChildRepositoryName(), packagePromotionSpecs[i]);
				
				if (packagePromotionSpecs[i].getPackageLevel() > maxLevel)
				{
					maxLevel = packagePromotionSpecs[i].getPackageLevel();
				}
				
				if (packagePromotionSpecs[i].getParentRepositoryName() != null)
				{
					TreeSet childSet = (TreeSet) parentMap.get(packagePromotionSpecs[i].getParentRepositoryName());
					if (childSet == null)
					{
						childSet = new TreeSet();
						parentMap.put(packagePromotionSpecs[i].getParentRepositoryName(), childSet);
					}
					childSet.add(packagePromotionSpecs[i].getChildRepositoryName());
				}
			}
			
			report.println("\nPackage: " + packageName + " has " + (maxLevel+1) + " levels:\n");
			String rootRepo = packagePromotionSpecs[0].getChildRepositoryName();  // Assume the first item is the top level repository
			int level = 0;
			printPackageTree("\t", parentMap, packagePromotionSpecs[0].getChildRepositoryName(), report);
			report.println();
		}
		else
		{
			report(report, "No Package Promotion specification found for " + packageName);
			jobErrors = "No Package Promotion specification found for " + packageName;
			Debug.err.println("Package Promotion Job Failed (1)");
			action = "error";
			processPromotion = false;
		}

		String ids = null;
		String packageSavedSetName = null;
		HashSet processedPackages = new HashSet();
		if (processPromotion)
		{
			if (debugEnabled)
			{
				Debug.err.println("Generate saved set.");
			}
			ids = getProperty("itemIds");
			packageSavedSetName = getProperty("savedSetName");
			repositoryName = getProperty("repositoryName");

			repositoryId = getProperty("repositoryId");
			if (debugEnabled)
			{
				Debug.err.println("ids="+ids+"  packageSavedSetName="+packageSavedSetName+"  repositoryName="+repositoryName+"  repositoryId="+repositoryId);
			}

			if (repositoryName == null || repositoryName.trim().length() == 0)
			{
				long repoId = 0l;
				try
				{
					repoId = Long.parseLong(repositoryId);
				}
				catch (Exception e)
				{
					Debug.err.println("Failed to parse repositoryId="+repositoryId);
				}
				repositoryName = epimHelper.getRepositoryNameById(repoId);
				if (repositoryName == null)
				{
					report(report, "Repository Name not defined.");
					processPromotion = false;
				}
				if (debugEnabled)
				{
					Debug.err.println("repositoryName="+repositoryName);
				}
			}
		}

		if (debugEnabled)
		{
			Debug.err.println("ids="+ids+" packageSavedSetName="+packageSavedSetName+" repositoryName="+repositoryName);
		}
		StringBuffer selectedBuf = new StringBuffer();
		selectedBuf.append("Repository: " + repositoryName);
		if (processPromotion)
		{
			if (ids != null && ids.trim().length() > 0)
			{
				selectedBuf.append(" individual items selected: " + ids);

				String[] id = ids.split(",");
				if (id != null)
				{
					itemIds = new long[id.length];
					for (int i=0; i<id.length; i++)
					{
						itemIds[i] = 0l;
						try
						{
							itemIds[i] = Long.parseLong(id[i]);
						}
						catch (Exception e)
						{
							Debug.err.println("Failed to parse ID: "+id[i]+": "+e.getMessage());
						}
					}
				}
			}
			else if (packageSavedSetName != null && packageSavedSetName.trim().length() > 0)
			{
				selectedBuf.append(" saved set selected: " + packageSavedSetName);
				itemIds = epimHelper.getItemIdsForSavedSet(repositoryName, packageSavedSetName);
				if (itemIds == null || itemIds.length == 0)
				{
					report(report, "Saved set " + packageSavedSetName + " is not found or is empty.");
					jobErrors = "Saved set " + packageSavedSetName + " not found or is empty.";
					Debug.err.println("Package Promotion Job Failed (2)");
					action = "error";
					processPromotion = false;
				}
			}
			else
			{
				report(report, "\t\tNo records in repository " + repositoryName + " have been defined.");
				jobErrors = "No records in repository " + repositoryName + " have been defined.";
				Debug.err.println("Package Promotion Job Failed (3)");
				action = "error";
				processPromotion = false;
			}
		}

		report.println(selectedBuf + "\n");

		// Clear the workflow state of the selected records, in batches.
		if (processPromotion)
		{
			int MAX_SIZE = 1000;
			int numItems = 0;
			int startIndex = 0;
			int numRows = 0;
			StringBuffer sql = new StringBuffer();
			boolean clearRecordLocks = true;
			if (debugEnabled)
			{
				Debug.err.println("Clearing workflow locks in items");
			}
			while (startIndex < itemIds.length)
			{
				sql = new StringBuffer();
				sql.append("update b_master_repository_item set workflow_state=0 where item_id in (");
				numItems = 0;
				boolean notFirst = false;
				for (int i = startIndex; i < startIndex + MAX_SIZE && i < itemIds.length; i++)
				{
					if (notFirst)
					{
						sql.append(",");
					}
					sql.append(itemIds[i]);
					numItems++;
					notFirst = true;
				}
				sql.append(")");

				try
				{
					dbQuery.setSql(sql.toString());
					numRows = dbQuery.executeUpdate();
					if (numRows != numItems)
					{
						Debug.err.println("Expected to update " + numItems + " but updated " + numRows + " using SQL=" + sql);
					}
				}
				catch (Exception e)
				{
					Debug.err.println("Clearing of workflow lock using sql: " + sql + " failed: " + e.getMessage());
					e.printStackTrace();
					dbQuery.close();
				}

				startIndex = startIndex + MAX_SIZE;
			}
		}

		int startingLevel = 0;
		
		PackagePromotionSpecification packagePromotionSpec = (PackagePromotionSpecification) ppsMap.get(repositoryName);

		String pkgSavedSetName = null;

		if (packagePromotionSpec != null)
		{
			pkgSavedSetName = "PP" + requestId + repositoryName + packagePromotionSpec.getId();

			if (processPromotion)
			{
				if (debugEnabled)
				{
					Debug.err.println("Create saved set " + pkgSavedSetName + " in repository: " + repositoryName + " for query access");
				}
				action = createSavedSet(pkgSavedSetName, report, itemIds, repositoryName, jobNumber, action);
				if (!action.equals("error"))
				{
					processedPackages.add(packagePromotionSpec);  // Save this for later and to trace child packages
				}
				else
				{
					report(report, "\tSaved not created for " + repositoryName);
					Debug.err.println("Package Promotion Job Failed (4)");
					processPromotion = false;
				}
			}
		}
		else
		{
			report(report, "\tNo Package Promotion Spec found for repository: " + repositoryName);
			processPromotion = false;
		}

		if (processPromotion)
		{

			if (debugEnabled)
			{
				Debug.err.println("Found "+itemIds.length+" items.");
				StringBuffer buf = new StringBuffer();
				buf.append("itemIds=");
				for (int i=0; i<itemIds.length; i++)
				{
					if (i > 0)
					{
						buf.append(", ");
					}
					buf.append(itemIds[i]);
				}
				Debug.err.println(buf);
			}

			// If the item IDs are not from the parent repository (i.e. the repository that has no
			// listed parent, save of the item list for the root, parent repository must be generated
			// by traversing from the current package up to the top of the chain by looking at the
			// join SQL for each package and building the select sql as well as adding each repository
			// alias to the list.   As we generate the select SQL we can also identify the repository
			// names and the aliases which makes it easier for processing through the data once we
			// are able to execute the query.  Steps:
			//   - Start with current package and append current package join SQL
			//   - Save current package alias and current package repository name (makes this easier to pass into routines later)
			//   - Loop while parent package has a value
			//       - Append current package alias.ItemID as "current package repository name" opening each section with a comma
			//       - append parent join SQL to the new select SQL
			if (!repositoryName.equals(packagePromotionSpecs[0].getChildRepositoryName()))
			{
				report.println("\nRepository " + repositoryName + " not root-level.  Identifying packages from selected items.\n");
				// Cycle through packages from current package to root package (repo with null parent repository name)
				// generating the SELECT and FROM portion of the query as you go

				String tableAliasPrefix = packagePromotionSpecs[0].getChildRepositoryAlias();

				StringBuffer sql = new StringBuffer();
				StringBuffer selectSql = new StringBuffer();
				boolean findTopLevel = true;
				
				Stack specStack = new Stack();
				
				String cAlias = packagePromotionSpec.getChildRepositoryAlias();

				startingLevel = packagePromotionSpec.getPackageLevel();

				if (packagePromotionSpec != null)
				{
					specStack.push(packagePromotionSpec);
					
					while (findTopLevel)
					{
						PackagePromotionSpecification pps = (PackagePromotionSpecification) ppsMap.get(packagePromotionSpec.getParentRepositoryName());
						if (pps != null)
						{
							if (debugEnabled)
							{
								Debug.err.println("Adding promotion spec for repo: " + pps.getChildRepositoryName());
							}
							specStack.push(pps);
							packagePromotionSpec = pps;
						}
						else
						{
							findTopLevel = false;
						}
					}

					// Examine the specs in reverse order
					while (!specStack.empty())
					{
						PackagePromotionSpecification pps = (PackagePromotionSpecification) specStack.pop();
						
						sql.append(pps.getJoinSql());

						if (!specStack.empty())
						{
							if (selectSql.length() > 0)
							{
								selectSql.append(", ");
							}
							selectSql.append(pps.getChildRepositoryAlias() + "." + dbQuery.identifiers("InternalRecordId") + " as [" + pps.getChildRepositoryName() + "]");
						}
						
						processedPackages.add(pps);
					}

					// Link that saved set to the selected items in the root repository
					sql.append(" LEFT OUTER JOIN B_MASTER_REPOSITORY_ITEM mri" + cAlias + " ON mri" + cAlias + ".ITEM_ID = " + cAlias + "." + dbQuery.identifiers("InternalRecordId"));
					sql.append(" JOIN B_SAVED_SET_ITEM ssi ON " + cAlias + "." + dbQuery.identifiers("InternalRecordId") + " = ssi.ITEM_ID");
					sql.append(" JOIN B_SAVED_SET ss on ssi.SAVED_SET_ID = ss.SAVED_SET_ID");
					sql.append(" WHERE ss.NAME = '" + pkgSavedSetName.replace("'", "''") + "'");
					
					if (debugEnabled)
					{
						Debug.err.println("Root Item ID SQL=SELECT DISTINCT "+selectSql+sql);
					}
					dbQuery.setSql("SELECT DISTINCT " + selectSql + sql.toString());
					DBResultSet results = null;
					try
					{
						results = dbQuery.executeQuery();
						if (results != null)
						{
							// Setup HashSets that will hold the specific, distinct records for each level of the hierarchy
							HashSet[] validIds = new HashSet[results.getColumnCount()];
							String repositories[] = new String[results.getColumnCount()];
							// Setup a HashSet for each column.  Column headings are repo names.
							for (int c = 0; c < results.getColumnCount(); c++)
							{
								validIds[c] = new HashSet();
								repositories[c] = results.getColumnName(c);
							}

							while (results.next())
							{
								for (int c = 0; c < results.getColumnCount(); c++)
								{
									String idString = results.getString(c);
									if (idString != null && !idString.equalsIgnoreCase("NULL"))
									{
										validIds[c].add(idString);
									}
								}
							}

							// Loop through all of the columns (repositories) and add the records from validIds to the respective repository and saved set
							for (int c = 0; c < results.getColumnCount(); c++)
							{
								PackagePromotionSpecification pps = (PackagePromotionSpecification) ppsMap.get(repositories[c]);
								String savedSetName = "PP" + requestId + pps.getChildRepositoryName() + pps.getId();
								report(report, "\t Repository: " + pps.getChildRepositoryName() + " [" + savedSetName + "]");
								if (jobNumber != null)
								{
									int statCount = c + 1;
									importData.updateImportJobStatus(jobNumber, "" + statCount, "0", "0", "0", null, null, "Create Saved Set " + savedSetName, null);
								}

								// Delete any exiting saved set for this process and recreate it
								if (debugEnabled)
								{
									Debug.err.println("Deleting saved set: " + savedSetName + " for repository: " + pps.getChildRepositoryName());
								}
								epimHelper.deleteSavedSet(pps.getChildRepositoryName(), savedSetName);
								if (epimHelper.createSavedSet(pps.getChildRepositoryName(), savedSetName, false))
								{
									SavedSet savedSet = epimHelper.getSavedSet(pps.getChildRepositoryName(), savedSetName);
									if (savedSet == null)
									{
										report(report, "\t\tCreated saved set with different name than " + savedSetName);
										Debug.err.println("Package Promotion Job Failed (5)");
										action = "error";
									}
								}
								else
									{
									report(report, "\t\tFailed to create saved set " + savedSetName);
									jobErrors = "Failed to create saved set " + savedSetName;
									Debug.err.println("Package Promotion Job Failed (6)");
									action = "error";
								}
								itemIds = new long[validIds[c].size()];
								if (debugEnabled)
								{
									Debug.err.println("Found " + validIds[c].size() + " records for repository " + pps.getChildRepositoryName());
								}
								int index = 0;
								Iterator vids = validIds[c].iterator();
								while (vids.hasNext())
								{
									itemIds[index] = 0l;
									String id = (String) vids.next();
									try
									{
										itemIds[index++] = Long.parseLong(id);
									}
									catch (Exception e)
									{
										Debug.err.println("Failed to parse ID: " + id + ": " + e.getMessage());
									}
								}

								if (itemIds != null && itemIds.length > 0)
								{
									report(report, "\t\tAdding " + itemIds.length + " records (" + timestampFormat.format(new Date()) + ").");
									if (!epimHelper.addItemsToSavedSet(pps.getChildRepositoryName(), savedSetName, itemIds))
									{
										report(report, "\t\t\tFailed to add " + itemIds.length + " items to saved set.");
										jobErrors = "Failed to add " + itemIds.length + " items to saved set.";
										Debug.err.println("Package Promotion Job Failed (7)");
										action = "error";
									}
								}
								else
								{
									report(report, "\t\tNo records added to saved set.");
								}
							}
						}
					}
					catch (Exception e)
					{
						report.println("Failed to retrieve items for root repository: " + e.getMessage());
						Debug.err.println("Failed to retrieve items for root repository: " + e.getMessage());
						jobErrors = "Failed to retrieve items for root repository: " + e.getMessage();
						Debug.err.println("Package Promotion Job Failed (8)");
						action = "error";
						processPromotion = false;
						e.printStackTrace();
						dbQuery.close();
					}
				}

				if (debugEnabled)
				{
					Debug.err.println("Root records Found "+itemIds.length+" items.");
					StringBuffer buf = new StringBuffer();
					buf.append("itemIds=");
					for (int i=0; i<itemIds.length; i++)
					{
						if (i > 0)
						{
							buf.append(", ");
						}
						buf.append(itemIds[i]);
					}
					Debug.err.println(buf);
				}
			}
		}

		if (processPromotion)
		{
			report.println("\nCreate Saved Sets for Remaining Packages:\n");
			for (int i=0; i<packagePromotionSpecs.length; i++)
			{
				if (!processedPackages.contains(packagePromotionSpecs[i]))
				{
					String savedSetName = "PP" + requestId + packagePromotionSpecs[i].getChildRepositoryName() + packagePromotionSpecs[i].getId();
					report(report, "\tRepository: " + packagePromotionSpecs[i].getChildRepositoryName() + " [" + savedSetName + "]");
					if (jobNumber != null)
					{
						importData.updateImportJobStatus(jobNumber, "" + (i + 1), "0", "0", "0", null, null, "Create Saved Set " + savedSetName, null);
					}
					SavedSet savedSet = epimHelper.getSavedSet(packagePromotionSpecs[i].getChildRepositoryName(), savedSetName);
					if (savedSet == null)
					{
						if (epimHelper.createSavedSet(packagePromotionSpecs[i].getChildRepositoryName(), savedSetName, false))
						{
							savedSet = epimHelper.getSavedSet(packagePromotionSpecs[i].getChildRepositoryName(), savedSetName);
							if (savedSet == null)
							{
								report(report, "\t\tCreated saved set with different name than " + savedSetName);
								Debug.err.println("Package Promotion Job Failed (9)");
								action = "error";
							}
						}
						else
							{
							report(report, "\t\tFailed to create saved set " + savedSetName);
							jobErrors = "Failed to create saved set " + savedSetName;
							Debug.err.println("Package Promotion Job Failed (10)");
							action = "error";
						}
					}
					itemIds = null;
					PackagePromotionSpecification parentSpec = (PackagePromotionSpecification) ppsMap.get(packagePromotionSpecs[i].getParentRepositoryName());
					if (parentSpec != null)
					{
						String pAlias = parentSpec.getChildRepositoryAlias();
						String cAlias = packagePromotionSpecs[i].getChildRepositoryAlias();
						StringBuilder sql = new StringBuilder();
						sql.append(String.format(
								"SELECT DISTINCT %s.%s " +
								"FROM B_SAVED_SET ss " +
								"JOIN B_SAVED_SET_ITEM ssi ON ss.SAVED_SET_ID = ssi.SAVED_SET_ID " +
								"JOIN B_MASTER_REPOSITORY_ITEM mri %s ON ssi.ITEM_ID = mri.ITEM_ID " +
								"JOIN %s %s ON mri.ITEM_ID = %s.%s " +
								"%s " +
								"WHERE ss.NAME = '%s'",
								dbQuery.identifiers(cAlias), dbQuery.identifiers("InternalRecordId"),
								dbQuery.withNoLock(),
								dbQuery.identifiers(parentSpec.getChildRepositoryName()), pAlias, pAlias, dbQuery.identifiers("InternalRecordId"),
								packagePromotionSpecs[i].getJoinSql(),
								("PP" + requestId + packagePromotionSpecs[i].getParentRepositoryName() + parentSpec.getId()).replace("'", "''")));  // Saved Set Name

						if (debugEnabled)
						{
							Debug.err.println("SavedSet Identification SQL=" + sql);
						}
						dbQuery.setSql(sql.toString());
						DBResultSet results = null;
						try
						{
							results = dbQuery.executeQuery();
							if (results != null)
							{
								ArrayList validIds = new ArrayList();
								while (results.next())
								{
									String idString = results.getString(0);
									if (idString != null && !idString.equalsIgnoreCase("NULL"))
									{
										validIds.add(idString);
									}
								}

								itemIds = new long[validIds.size()];
								if (debugEnabled)
								{
									Debug.err.println("Found " + validIds.size() + " records.");
								}
								for (int index = 0; index < validIds.size(); index++)
								{
									itemIds[index] = 0l;
									try
									{
										itemIds[index] = Long.parseLong((String) validIds.get(index));
									}
									catch (Exception e)
									{
										Debug.err.println("Failed to parse ID: " + validIds.get(index) + ": " + e.getMessage());
									}
								}
							}
						}
						catch (Exception e)
						{
							Debug.err.println("Failed to retrieve items for repository " + packagePromotionSpecs[i].getChildRepositoryName() + ": " + e.getMessage());
							report.println("Failed to retrieve items for repository " + packagePromotionSpecs[i].getChildRepositoryName() + ": " + e.getMessage());
							jobErrors = "Failed to retrieve items for repository " + packagePromotionSpecs[i].getChildRepositoryName() + ": " + e.getMessage();
							Debug.err.println("Package Promotion Job Failed (11)");
							action = "error";
							e.printStackTrace();
							dbQuery.close();
						}
					}

					if (itemIds != null && itemIds.length > 0)
					{
						report(report, "\t\tAdding " + itemIds.length + " records (" + timestampFormat.format(new Date()) + ").");
						if (!epimHelper.addItemsToSavedSet(packagePromotionSpecs[i].getChildRepositoryName(), savedSetName, itemIds))
						{
							report(report, "\t\t\tFailed to add " + itemIds.length + " items to saved set.");
							jobErrors = "Failed to add " + itemIds.length + " items to saved set.";
							Debug.err.println("Package Promotion Job Failed (12)");
							action = "error";
						}
					}
					else
					{
						report(report, "\t\tNo records added to saved set.");
					}
				}
			}
		}

		dbQueryPool.freeQuery(dbQuery);
		ht.put("action", action);
		if (action.equals("error"))
		{
			ht.put("email.body", "Package Promotion process failed on package "+packageName+".  Please see the attached report for details.");
			ht.put("email.subject", "Failed to process Package Promotion for "+packageName);

			if (jobNumber != null)
			{
				importData.updateImportJobStatus(jobNumber, "0", "0", "0", "0", "" + jobErrors, null, "Error", null);
			}
		}
		closeReport(report, reportFos);
		return ht;
	}

}
