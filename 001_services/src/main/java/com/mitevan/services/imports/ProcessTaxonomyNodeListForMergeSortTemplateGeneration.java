package com.mitevan.services.imports;

import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.util.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeMap;

/** 
 * This class reads the first line in a file to retrieve a taxonomy node.  The items for that taxonomy 
 * node will be added to a designated saved set.  This saved set will then be used by an export to generate the 
 * merge/sort templates.
 * 
 * Arguments:
 * * savedSetName (required) - the name of the saved set that contains the items for a single taxonomy node.
 * * repositoryName (required) - name of the repository containing the items
 * * taxonomyAttributeName (required) - name of the attribute used to navigate the taxonomy node
 * 
 *
 */
public class ProcessTaxonomyNodeListForMergeSortTemplateGeneration extends BaseCustomProcessFile {
    private static final String SAVED_SET_NAME = "savedSetName";
    private static final String REPOSITORY_NAME = "repositoryName";
    private static final String TAXONOMY_ATTRIBUTE_NAME = "taxonomyAttributeName";
    private static final String VALUE = "value";	// Value for the update.

    private static final int MAX_ATTRIBUTES = 10;

    /**
     *  Gets the description of the method.
     *
     *  @return a string describing the method.
     */
    public String getDescription() {
        return "Reads the first value from a file containing a list of taxonomy node values and generates a saved set in the designated repository containing the items matching the taxonomy node value.  This saved set would then be used by an export to generate the Merge/Sort spreadsheets.  The first value is removed from the file so when the import is processed again, the next taxonomy node is used.  Once the file is empty, the processing will effectively stop.. ";
    }

    /**
     * Define the arguments understood by this method.
     *
     */
    public void defineArguments() {
        addArgument(SAVED_SET_NAME, "Name of Saved Set to be created and populated (existing saved set will be cleared)");
        addArgument(REPOSITORY_NAME, "name of the repository containing the items to be added to the saved set.");
        addArgument(TAXONOMY_ATTRIBUTE_NAME, "Name of the attribute containing the taxonomy node values");
    }

    /**
     *
     * Perform the file processing.
     *
     * @returns the updated name of the file once it has been processed.
     */
    public String processFile(String directoryName, String fileName, HashMap args,
                              HashMap inactiveRecords, TreeMap primaryKey,
                              StringBuffer msgs)  {
       
    	// Stays null when any argument is missing, so the caller sees a failed run.
    	String newFileName = null;
		
        boolean validArgs = true;
        String savedSetName = (String) args.get(SAVED_SET_NAME);
        if (savedSetName == null || savedSetName.trim().length() == 0) {
            logError(msgs, "Argument " + SAVED_SET_NAME + " not defined.");
            validArgs = false;
        }
        String repositoryName = (String) args.get(REPOSITORY_NAME);
        if (repositoryName == null || repositoryName.trim().length() == 0) {
            logError(msgs, "Argument " + REPOSITORY_NAME +  " not defined.");
            validArgs = false;
        }
        String taxonomyAttributeName = (String) args.get(TAXONOMY_ATTRIBUTE_NAME);
        if (taxonomyAttributeName == null || taxonomyAttributeName.trim().length() == 0) {
            logError(msgs, "Argument " + TAXONOMY_ATTRIBUTE_NAME + " not defined.");
            validArgs = false;
        }
        
        if (validArgs) {
        	String line;
        	boolean findNextPopulatedNode = true;
        	boolean updateFile = false, copyFile = true;
        	BufferedReader br = newInput(directoryName, fileName);
        	
        	// The remainder of the list is written beside the input with _PP before the extension,
        	// so nodes.txt becomes nodes_PP.txt. A name with no dot, or only a leading dot, gets
        	// _PP appended, so .list becomes .list_PP.
        	int extensionIndex = fileName.lastIndexOf(".");
			if (extensionIndex > 0) {
				newFileName = fileName.substring(0, extensionIndex) + "_PP" + fileName.substring(extensionIndex);
			} else {
				newFileName = fileName + "_PP";
			}
			PrintWriter output = newOutput(directoryName, newFileName);

			int numProcessed = 0, numCreated = 0, numUpdated = 0, numErrors = 0;
			
        	// Nodes are consumed from the top until one matches at least one item. Nodes that
        	// match nothing are read but not copied, so they drop out of the file only when a
        	// later node succeeds.
        	while (findNextPopulatedNode) {
        		String taxonomyNode = null;
        		try {
					// A read error leaves taxonomyNode null and is handled like the end of the
					// file.
					taxonomyNode = br.readLine();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if (taxonomyNode != null) {
					updateImportStatus("", "0", taxonomyNode, "0", "0", null, null);	// For progress bar
					
					// Generate the saved set for this entry.
					EpimHelper epimHelper = EpimHelper.getInstance();
					logReport("Deleting old saved set: " + savedSetName);
					// A failed delete is only logged, as the saved set may not exist yet.
					if (epimHelper.deleteSavedSet(repositoryName, savedSetName)) {
						logReport("\tSuccess");
					} else {
						logReport("\tDelete failed.");
					}

					ArrayList itemIds = new ArrayList();
					String[] projectionList = new String[] {"itemId"};
					SearchCondition[] searchConditions = new SearchCondition[1];
					searchConditions[0] = new SearchCondition(taxonomyAttributeName, "=", taxonomyNode, "VARCHAR", new Boolean(false));
					int startRow = 1;
					int endRow;
					int i;
					Hashtable[] items;
					boolean retrieveResults = true;
					String itemId = null;
					
					logReport("Search for taxonomy node: " + taxonomyAttributeName + " = " + taxonomyNode);
					while (retrieveResults) {
						// Results are fetched in pages of 1000 rows: 1-1000, 1001-2000 and so on.
						// An empty or null page ends the search, so a failed call looks the same
						// as having no more results.
						endRow = startRow + 999;
						items = epimHelper.getItems(repositoryName, projectionList, searchConditions, startRow, endRow);
						if (items != null && items.length > 0) {
							for (i = 0; i < items.length; i++) {
								itemId = (String) items[i].get("itemId");
								if (itemId != null) {
									itemIds.add(itemId);
								}
							}
							startRow += 1000;
						} else {
							retrieveResults = false;
						}
					}
					logReport("Found " + itemIds.size() + " records.");
					long ids[] = new long[itemIds.size()];
					for (i = 0; i < ids.length; i++) {
						ids[i] = 0;
						try {
							ids[i] = Long.parseLong((String) itemIds.get(i));
						} catch (Exception e) {
							Debug.err.println("Failed to parse item id: " + itemIds.get(i));
						}
					}
					
					
					numUpdated = ids.length;

					if (ids.length > 0) {
						if (epimHelper.createSavedSet(repositoryName, savedSetName, true)) {
							logReport("Saved set created.");
							if (epimHelper.addItemsToSavedSet(repositoryName, savedSetName, ids)) {
								logReport("Items added to saved set");
								updateFile = true;	// Flag to indicate that we need to save a new file reflecting updated values.
							} else {
								logError(msgs, "Failed to add items (" + itemIds.size() + ") to saved set " + savedSetName);
								newFileName = null;
							}
						} else {
							logError(msgs, "Failed to create saved set " + savedSetName);
							newFileName = null;
						}
						
						// Only one node is handled per run, even when creating or filling the
						// saved set fails. In that case updateFile stays false and the original
						// file, node included, is kept for the next run.
						findNextPopulatedNode = false;
						copyFile = true;
						
						// We need to write out the rest of the file to the new file.
						line = null;
						
						while (copyFile) {
							try {
								line = br.readLine();
							} catch (IOException e) {
								e.printStackTrace();										
								numErrors++;
							}
							if (line != null) {
								numProcessed++;
								output.println(line);
							} else {
								copyFile = false;
							}
						}
						
						// Close the file.
						closeOutput(output);
						closeInput(br);
						// numProcessed counts the lines copied, which are the nodes still waiting
						// for later runs.
						updateImportStatus("Nodes Left: " + numProcessed, "" + numUpdated, taxonomyNode, "0", "" + numErrors, null, null);

						if (updateFile) {
							File newFile = new File(directoryName, newFileName);
							File originalFile = new File(directoryName, fileName);
							// File.renameTo does not reliably replace an existing file, so the
							// original is deleted first. If the rename then fails, the remaining
							// list survives only under the _PP name.
							if (originalFile.delete()) {
	                            if (newFile.renameTo(originalFile)) {
	                                newFileName = fileName;
	                            } else {
	                                logError(msgs, "Failed to save " + newFileName + " as " + fileName);
	                                newFileName = null;
	                            }
	                        } else {
	                            logError(msgs, "Failed to remove " + fileName);
	                            newFileName = null;
							}
	                	}
					} else {
						logReport("No records found for taxonomy node: " + taxonomyNode );
					}
				} else {
					// Reached at end of input, either because the file is empty or because no
					// remaining node matched an item. The partial _PP file is removed and the
					// original stays unchanged, skipped nodes included.
					logError(msgs, "First line in file is empty.");
					closeOutput(output);
					closeInput(br);
					new File(directoryName, newFileName).delete();
					newFileName = null;
					findNextPopulatedNode = false;
					numErrors++;
				}
        	}
        	
        }

        return newFileName;
    }
}
