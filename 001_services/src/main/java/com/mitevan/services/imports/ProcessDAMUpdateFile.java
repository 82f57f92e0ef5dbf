package com.mitevan.services.imports;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.util.Debug;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeMap;

/**
 * Processes files containing updates for DAMLink records.  The attributes of this class
 * contain information that maps attributes from the incoming file to attributes to be written 
 * to the transformed file which is used for the import.
 */
public class ProcessDAMUpdateFile extends BaseCustomProcessFile {
  private static final String ENCODING = "encoding";
  private static final String REPOSITORY_NAME = "repositoryName";
  private static final String PK = "pk";
  private static final String ATTRIBUTE = "Attribute";
  private static final String ADDITIONAL_ATTRIBUTES = "additionalAttributes"; 
  private static final String DELETE_LINK_COLUMN = "deleteLinkColumn";
  private static final String DAMMASTER_ATTRIBUTES = "damMasterAttributes";
  private static final String DAMMASTER_FILE_NAME = "damMasterFileName";
  
  /**
   * These limits match the fixed PK1 to PK5 output columns and the five-slot key arrays below.
   */
  private static final int MAX_REPOSITORIES = 3;
  private static final int MAX_KEYS = 5;
  private static final String DELIMITER = ",";
  
  private static EpimHelper epimHelper = EpimHelper.getInstance();
  protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
  private static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
  private static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
  private static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
  private static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
  /**
   * The pool is built once, when the class loads, from the epim.db settings. Missing settings fall
   * back to "notFound".
   */
  private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
  /**
   * The delete lookup only needs the item id.
   */
  private static final String[] deleteProjectionList = {"itemId"};
  
  @Override
  public String getDescription() {
    return "Processes a multi-repository image update file, containing the primary key information for "
        + "each repostory, the image file name, and any other DAMLink fields to be updated.  "
        + "The primary key fields are converted to PKx and the target repository identified "
        + "by the highest repository for which the primary key is defined.  For example, if "
        + "a row has the primary key attributes for only the first repository, then the "
        + "first repository is the target.  If the row has the primary key attributes for the "
        + "first and second repositories, then the second repository is the target.  Additional "
        + "Designated attributes are added to the files.";
  }

  @Override
  public void defineArguments() {
    addArgument(DAMMASTER_FILE_NAME, "Name of file generated for the DAMMaster update.");
    addArgument(DAMMASTER_ATTRIBUTES, "Comma-delimited list of attributes to be included in DAMMaster import file");
    addArgument(ADDITIONAL_ATTRIBUTES, "Comma-delimited list of additional attributes to be included in file.");
    addArgument(DELETE_LINK_COLUMN, "Name of column indicating link should be deleted if value=Y or empty if no delete of links.");
    // Argument names join the key number and repository number, for example "pk1Attribute2" for
    // key 1 of repository 2.
    for (int i=1; i<=MAX_REPOSITORIES; i++) {
      addArgument(REPOSITORY_NAME + i, "Name of target repository.");
      for (int k=1; k<=MAX_KEYS; k++) {
        addArgument(PK + k + ATTRIBUTE + i, 
            "Primary key " + k + " for " + REPOSITORY_NAME+i + ".  This must match the PK"+k 
            + " in the DAMLink repository for the same target repository.");
      }
    }
    addArgument(ENCODING, "Encoding for file (default is UTF-8)");
  }

  /**
   * Validates the arguments and then converts the file into a DAMLink import file
   * (and optionally a DAMMaster import file). Rows marked for link deletion are
   * deleted from the DAMLink repository instead of being written out.
   * 
   * @param directoryName Directory containing the metadata file to be processed.
   * @param fileName Name of the file to be processed.
   * @param params Attributes for the custom class.
   * @param inactiveRecords Records in the metadata file that are marked for deletion.
   * @param primaryKeys Set of primary keys of the records in the metadata file.
   * @param errors Any errors or warnings are added to this StringBuffer.
   * @return Name of the generated DAMLink file, or null on failure.
   */
  @Override
  public String processFile(String directoryName, String fileName, HashMap params,
      HashMap inactiveRecords, TreeMap primaryKeys, StringBuffer errors) {
    String newFileName = null;
    boolean validArgs = true;
    
    DBQuery dbQuery = dbQueryPool.getQuery();
    
    String encoding = (String) params.get(ENCODING);
    // A missing or blank encoding falls back to UTF-8 for both output files.
    if ((encoding == null) || (encoding.trim().length() == 0)) {
      encoding = "UTF-8";
    }
    String repositories[] = new String[MAX_REPOSITORIES];
    String repositoryIds[] = new String[MAX_REPOSITORIES];
    String additionalAttributes[] = null;
    String pkAttributes[][] = new String[MAX_REPOSITORIES][MAX_KEYS];
    int numKeys[] = new int[MAX_REPOSITORIES];
    int numRepositories = 0;
    
    // Create DAMMaster update file if damMasterFileName defined.  damMasterAttributes
    // are required if damMasterFileName is defined;
    String damMasterFileName = (String) params.get(DAMMASTER_FILE_NAME);
    String damMasterAttributes = (String) params.get(DAMMASTER_ATTRIBUTES);
    // A DAMMaster file name without any DAMMaster attributes is rejected.
    if ((damMasterFileName != null) && (damMasterFileName.trim().length() > 0)
        && ((damMasterAttributes == null) || (damMasterAttributes.trim().length() == 0))) {
      logError(errors, "No attributes defined in " + DAMMASTER_ATTRIBUTES);
      validArgs = false;
    }
    
    String additionalAttributeList = (String) params.get(ADDITIONAL_ATTRIBUTES);
    if ((additionalAttributeList != null) && (additionalAttributeList.trim().length() > 0)) {
      additionalAttributes = additionalAttributeList.split(DELIMITER);
    }
    // An empty array lets the header-building loop run without a null check.
    if (additionalAttributes == null) {
      additionalAttributes = new String[0];
    }
    
    // Delete Link column
    String deleteLinkColumn = (String) params.get(DELETE_LINK_COLUMN);
    
    // Validate arguments for each of the repositories
    for (int i=0; i<MAX_REPOSITORIES; i++) {
      String repositoryName = (String) params.get(REPOSITORY_NAME + (i+1));
      String repositoryId = null;
      if (repositoryName != null && repositoryName.trim().length() > 0) {
        // Single quotes are doubled so the repository name stays inside the SQL string literal.
        dbQuery.setSql("SELECT MASTER_REPOSITORY_ID FROM B_MASTER_REPOSITORY WHERE NAME = '" 
              + repositoryName.replace("'", "''") + "'");
        try {
          DBResultSet results = dbQuery.executeQuery();
          if ((results != null) && results.next()) {
            repositoryId = results.getString(0);
          }
        } catch (SQLException ex) {
          dbQuery.close();
          ex.printStackTrace();
          Debug.err.println("Failed to process tagged e-mail records: " + ex.getMessage());
        }
        // A repository name that is given but has no matching id makes the whole run invalid, not
        // just that repository.
        if (repositoryId != null) {
          numRepositories++;
          repositories[i] = repositoryName;
          repositoryIds[i] = repositoryId;
          
          // Find the primary key attributes for this repository
          int keys = 0;
          for (int k=0; k<MAX_KEYS; k++) {
            String keyName = (String) params.get(PK + (k+1) + ATTRIBUTE + (i+1));
            if ((keyName != null) && (keyName.trim().length() > 0)) {
              keys++;
              pkAttributes[i][k] = keyName;
            }
          }
          // A configured repository needs at least one PK attribute. Otherwise no row could ever
          // be matched to it.
          if (keys > 0)  {
            numKeys[i] = keys;
          } else {
            logError(errors, "No PK attributes defined for repository" + repositoryName);
            validArgs = false;
          }
        } else {
          logError(errors, "Repository " + repositoryName + " not found.");
          validArgs = false;
        }
      }
    }
    
    // If any argument is invalid, no file is read or written and null is returned.
    if (validArgs) {
      BufferedReader br = newInput(directoryName, fileName);
      // The DAMLink output has the input name with a "DAMLink_" prefix and is written in the same
      // directory.
      newFileName = "DAMLink_" + fileName;
      PrintWriter output = newOutput(directoryName, newFileName, encoding);
      PrintWriter damMasterOutput = null;
      String[] damMasterHeaderColumns = null;
      if ((damMasterFileName != null) && (damMasterFileName.trim().length() > 0)) {
        damMasterOutput = newOutput(directoryName, damMasterFileName, encoding);
        // DAMMaster attribute names are split on "|", not on the comma delimiter. They are still
        // written to the header with commas.
        damMasterHeaderColumns = damMasterAttributes.split("\\|");
        logReport("DAMMaster file: " + damMasterFileName);
        logReport("DAMMaster columns: " + damMasterAttributes);
      }
      
      String header = null;
      
      // Read the header line
      try {
        header = br.readLine();
        String sourceColumns[] = null;
          if (header != null) {
            sourceColumns = parseHeader(header, DELIMITER);
          }
        
        // Create the header for the new file
        String damLinkBaseColumns[] = {
            "FileName", "DAMStatus", "Image Context", "Image Priority", 
            "PK1", "PK2", "PK3", "PK4", "PK5", "RepositoryId", "RepositoryName"
        };
        // Output columns are the 11 fixed DAMLink columns, followed by the additional attributes
        // in the order they were listed.
        String targetColumns[] = new String[damLinkBaseColumns.length + additionalAttributes.length];
        int index = 0;
        for (int i=0; i<damLinkBaseColumns.length; i++) {  
          targetColumns[index++] = damLinkBaseColumns[i];
        }
        for (int i=0; i<additionalAttributes.length; i++) {
          targetColumns[index++] = additionalAttributes[i];
        }

        outputHeaderLine(output, targetColumns, DELIMITER);
        if (damMasterOutput != null) {
          outputHeaderLine(damMasterOutput, damMasterHeaderColumns, DELIMITER);
        }
        
        long lineCount = 0;
        boolean processFile = true;
        String line = null;
        String oldRepository = "";
        String oldContext = "";
        // One slot per key, matching MAX_KEYS. Empty strings mean the first keyed row never
        // matches, so it always gets priority 1.
        String oldPks[] = {"","","","",""};
        int imagePriority = 1;
        try {
          while ((line = br.readLine()) != null) {
            lineCount++;
            HashMap values = parseLine(line, sourceColumns, DELIMITER);
            String imageFileName = (String) values.get("FileName");
            // Rows with an empty FileName are skipped without a message and do not affect
            // priority.
            if ((imageFileName != null) && (imageFileName.trim().length() > 0)) {
              boolean deleteLink = false;
              // With no delete column configured, no links are deleted. Only a value of "Y", in
              // any case, triggers a delete.
              if ((deleteLinkColumn != null)) {
                String deleteLinkVal = (String) values.get(deleteLinkColumn);
                if ((deleteLinkVal != null) && deleteLinkVal.equalsIgnoreCase("Y")) {
                  deleteLink = true;
                }
              }
              
              // Find the last repository whose key is defined in this line, falling
              // back to the earlier repositories if it is not
              int repoIndex = MAX_REPOSITORIES - 1;
              boolean findKey = true;
              while (repoIndex >= 0 && findKey) {
                for (int k=0; k<numKeys[repoIndex]; k++) {
                  String value = (String) values.get(pkAttributes[repoIndex][k]);
                  if ((value != null) && (value.trim().length() > 0)) {
                    findKey = false;
                    break;
                  }
                }
                if (findKey) {
                  repoIndex--;
                }
              }
              if (findKey) {
                logError("No key found for line " + lineCount + ": " + line);
                // Rows without any key leave the previous-row state unchanged, so the next row is
                // compared with the last keyed row.
                continue;
              }
              HashMap deleteLinkKey = new HashMap();
              
              // FileName is the key by which a delete is done
              if (deleteLink) {
                deleteLinkKey.put("FileName", imageFileName);
              }
              // If there's an image, then DAMStatus must be active
              values.put("DAMStatus", "Active");
              
              // Replace all the key attributes with the corresponding key attributes
              String newPks[] = {"","","","",""};
              for (int k=0; k<numKeys[repoIndex]; k++) {
                String key = (String) values.get(pkAttributes[repoIndex][k]);
                if (key == null) {
                  key = "";
                }
                values.put("PK" + (k+1), key);
                if (deleteLink) {
                  deleteLinkKey.put("PK" + (k+1), key);
                }
                newPks[k] = key;
              }
              
              // Add the target repository id and name to the set of values
              values.put("RepositoryId", repositoryIds[repoIndex]);
              values.put("RepositoryName", repositories[repoIndex]);
              if (deleteLink) {
                deleteLinkKey.put("RepositoryId", repositoryIds[repoIndex]);
              }
              
              // Compare current repository, context and key with the previous ones.
              // If they're the same, increment the image priority; otherwise set the image
              // priority at 1
              String newRepository = repositories[repoIndex];
              String newContext = (String) values.get("Image Context");
              if (newContext == null) {
                newContext = "";
              }
              boolean sameContext = true;
              logDebug("Comparing oldRepository=" + oldRepository + " to newRepository="
                  + newRepository + " oldContext=" + oldContext + " to newContext=" + newContext);
              // Priority counts up only while consecutive rows share the repository, Image Context
              // and every key. This relies on the input being grouped by those values. For
              // example, three matching rows in a row get priorities 1, 2 and 3, and a following
              // row with another context starts again at 1.
              if (!newRepository.equals(oldRepository) || !newContext.equals(oldContext)) {
                sameContext = false;
              } else {
                // Check the keys to see if they're different.  If so, then set sameContext=false
                // and break out of the loop
                for (int k=0; k<numKeys[repoIndex]; k++) {
                  logDebug("Comparing oldKey=" + oldPks[k] + " to newKey=" + newPks[k]);
                  if (!newPks[k].equals(oldPks[k])) {
                    sameContext = false;
                    break;
                  }
                }
              }
              logDebug("sameContext="+sameContext);

              if (sameContext) {
                imagePriority++;
              } else {
                imagePriority = 1;
              }
              // The priority is stored as text, like the other values in the row map.
              values.put("Image Priority", "" + imagePriority);
              
              if (deleteLink) {
                logReport("Delete Link with key=" + deleteLinkKey);
                // Look up the itemid for the key
                String deleteId = null;
                Hashtable deleteItem = epimHelper.getItemByKey("DAMLink", deleteLinkKey, deleteProjectionList);
                if (deleteItem != null) {
                  deleteId = (String) deleteItem.get("itemId");
                }
                long id = 0L;
                if (deleteId != null) {
                  try {
                    id = Long.parseLong(deleteId);
                  } catch (Exception ignore) {
                    logError("Failed to parse deleteId=" + deleteId + " for key=" + deleteLinkKey);
                    logReport("\tFailed to parse deleteId=" + deleteId + " for key=" + deleteLinkKey);
                  }
                }
                // An id of 0 covers both a missing item and an itemId that cannot be parsed. Both
                // cases are reported as not found, and nothing is deleted.
                if (id > 0L) {
                  StringBuffer errors2 = new StringBuffer();
                  if (epimHelper.deleteItem("DAMLink", id, errors2)) {
                    logReport("\tLink Deleted.");
                  } else {
                    logReport("\tLink Delete Failed: " + errors2);
                  }
                } else {
                  logReport("\tLink record not found.");
                }
              } else {
                // Write the new line out
                outputParsedLine(output, values, targetColumns, DELIMITER);
                if (damMasterOutput != null) {
                  outputParsedLine(damMasterOutput, values, damMasterHeaderColumns, DELIMITER);
                }
              }
              
              // Save attributes of the last key fields for comparison with the
              // next record
              oldRepository = newRepository;
              oldContext = newContext;
              for (int k=0; k<numKeys[repoIndex]; k++) {
                oldPks[k] = newPks[k];
              }
            } 
          }
        } catch (Exception ex) {
          logError(errors, "Unexpected error: " + ex.getMessage());
          // Any failure while processing rows makes the method return null. Both outputs are still
          // closed in the finally block.
          newFileName = null;
        } finally {
          closeOutput(output);
          if (damMasterOutput != null) {
            closeOutput(damMasterOutput);
          }
        }
        closeInput(br);
      } catch (Exception ex) {
        // Failure reading the header line
        logError(errors, "Unexpected error while reading header line: " + ex.getMessage());
        newFileName = null;
      } 
    }
    // The query is returned to the pool whether or not the arguments were valid.
    dbQueryPool.freeQuery(dbQuery);
    return newFileName;
  }
}
