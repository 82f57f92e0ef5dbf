/*
 * Imports a spreadsheet template from the first sheet of an .xls workbook and writes it into
 * either a publication merge node or an automated sort node of one taxonomy node. processFile
 * checks the arguments, then reads labelled header rows in a fixed order: Layout Map Order,
 * Display Name, Sort Order, Pivot (Y), Sort Rule, and one or more Sort Group rows. It then reads
 * the attribute-name row and the first data row, collecting per-column settings into maps keyed by
 * the column index as a string. Each stage runs only while processFile is still true, so the first
 * missing label stops the remaining stages. The collected maps then drive creating, updating and
 * deleting the node's attributes and, on the sort path, their sort groups, with counts reported
 * through updateImportStatus.
 */
package com.mitevan.services.imports;

import com.mitevan.epim.webservice.Attribute;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.publish.PublicationMergeAttribute;
import com.mitevan.services.publish.PublicationMergeNode;
import com.mitevan.services.publish.PublicationMergeSpecification;
import com.mitevan.services.sort.AutomatedSortAttribute;
import com.mitevan.services.sort.AutomatedSortGroup;
import com.mitevan.services.sort.AutomatedSortNode;
import com.mitevan.services.sort.AutomatedSortSpecification;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.util.Debug;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Merge Sort Template import process.
 */
public class ImportMergeSortTemplate extends BaseCustomProcessFile
{
	/**
	 * Argument names; defineArguments registers each one and processFile looks it up by the same
	 * string in its arguments map.
	 */
	public static final String DELIMITER = "delimiter";
	public static final String COMMA = ",";
	public static final String FILE_ENCODING = "fileEncoding";
	public static final String MERGE_SPEC_ID = "mergeSpecId";
	public static final String SORT_SPEC_ID = "sortSpecId";
	public static final String TAXONOMY_COLUMN_NAME = "taxonomyColumnName";

	/**
	 * Shared helper, used only during sort-group auto-detection to look up whether an attribute is
	 * repeatable and what its separator is.
	 */
	private static final EpimHelper epimHelper = EpimHelper.getInstance();
	/**
	 * Configuration source, read in the constructor for the debug.enabled setting.
	 */
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();

	/**
	 * When true, the group-expression parser prints each key it processes to Debug.err.
	 */
	private boolean debugEnabled;

	public ImportMergeSortTemplate()
	{
		// A missing setting defaults to "true"; any value other than "true", ignoring case, turns
		// the tracing off.
		debugEnabled = servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");
		return;
	}


	/**
	 * Returns description of this process.
	 *
	 * @return this process description
	 */
	@Override
	public String getDescription()
	{
		return ("Processes a Merge Sort Template and updates a Merge Spec. ");
	}
	/**
	 * Defines the arguments needed by this process.
	 */
	@Override
	public void defineArguments()
	{
		// optional arguments
		addArgument(DELIMITER, "delimiter for export file (default is ',')");
		// processFile falls back to UTF-8 when this argument is missing or blank.
		addArgument(FILE_ENCODING, "Encoding for file, such as UTF-8 (default), UTF-16, etc.");

		// Exactly one of mergeSpecId and sortSpecId must be non-blank; processFile rejects a run
		// that has neither or both.
		addArgument(MERGE_SPEC_ID, "Merge Spec ID of the Merge Spec to which this template is being imported if importing a Merge Template.");

		// A non-blank sortSpecId with no mergeSpecId selects the sort path, which also builds sort
		// groups for each attribute.
		addArgument(SORT_SPEC_ID, "Sort Spec ID of the Merge Spec to which this template is being imported if importing a Sort Template.");

		// The value must equal a cell's text in the attribute-name row exactly, with case and
		// spacing included, or processing stops.
		addArgument(TAXONOMY_COLUMN_NAME, "Name of the column containing the taxonomy node values.");
	}

	/**
	 * Placeholder group given to a column that has a Sort Rule but no Sort Group entries; on the
	 * sort path it is replaced by an expression detected from that column's first non-blank data
	 * value.
	 */
	private static final String DETECT_GROUP = "[Detect]";
	/**
	 * Processes the passed in file.
	 *
	 * @param  directoryName  contains the file to be processed
	 * @param  fileName  name (without path) of the input file
	 * @param  arguments  list of arguments used by process
	 * @param  inactiveRecords  not used
	 * @param  primaryKey  not used
	 * @param  messages  (OUT) if errors occurred they are returned in this StringBuffer
	 * @return the adjusted file name
	 */
	@Override
	public String processFile(String directoryName, String fileName,
		HashMap arguments, HashMap inactiveRecords, TreeMap primaryKey,
		StringBuffer messages)
	{
		// Stays null when the arguments are invalid, the file or workbook cannot be opened, or a
		// template row is missing; it becomes fileName once the first data row yields a taxonomy
		// node.
		String resultFile = null;
		logReport("Import Merge Template.");
		logReport("directory = "+directoryName);
		logReport("file = "+fileName);
		logReport("arguments = "+arguments);

		ArrayList data = new ArrayList();
	    String record = null;
	    //
		//  Process the arguments
		//
		boolean validArgs = true;

		// check for delimiter
		String delimiter = (String)arguments.get(DELIMITER);
		// A missing, empty or whitespace-only delimiter falls back to a comma.
		if(delimiter == null || delimiter.trim().length() == 0)
		{
			delimiter = COMMA;
		}

		// check for fileEncoding
		String fileEncoding = (String)arguments.get(FILE_ENCODING);
		if(fileEncoding == null || fileEncoding.trim().length() == 0)
		{
			// set to UTF-8 as default
			fileEncoding = "UTF-8";
		}

		// check for mergeSpecId
		String mergeSpecId = (String)arguments.get(MERGE_SPEC_ID);

		// check for sortSpecId
		String sortSpecId = (String)arguments.get(SORT_SPEC_ID);

		// Can have only one
		boolean isMergeImport = false;
		boolean isSortImport = false;
		// A whitespace-only id counts as absent, the same as null.
		if(mergeSpecId != null && mergeSpecId.trim().length() > 0)
		{
			isMergeImport = true;
		}
		if(sortSpecId != null && sortSpecId.trim().length() > 0)
		{
			isSortImport = true;
		}
		// The two flags are checked here so that exactly one branch is taken later: isMergeImport
		// true means the merge path, otherwise the sort path.
		if(!isMergeImport && !isSortImport)
		{
			logError("Arguments mergeSpecId and sortSpecId not defined (one is required).");
			validArgs = false;
		}
		else if(isMergeImport && isSortImport)
		{
			logError("Arguments mergeSpecId and sortSpecId are both defined (one is required).");
			validArgs = false;
		}




		// check for taxonomyColumnName
		String taxonomyColumnName = (String)arguments.get(TAXONOMY_COLUMN_NAME);
		// The taxonomy column name is required because the first data row's cell in that column
		// names the node to update.
		if(taxonomyColumnName == null || taxonomyColumnName.trim().length() == 0)
		{
			logError("Arguments taxonomyColumnName not defined.");
			validArgs = false;
		}

		// With invalid arguments, nothing is opened, the errors go only to the log, and null is
		// returned.
		if(validArgs)
		{		    
			// The path is built as directoryName + "/" + fileName.
			InputStream is = null;
			try
			{
				is = new FileInputStream(directoryName+"/"+fileName);
			}
			catch(FileNotFoundException e)
			{
				logError("Failed to open "+directoryName+"/"+fileName);
				// Leaving the stream null skips all workbook handling.
				resultFile = null;
			}
			if(is != null)
			{
				HSSFWorkbook wb = null;
				try
				{
					// HSSFWorkbook reads the binary .xls format, so other spreadsheet formats fail
					// here and are logged.
					wb =  new HSSFWorkbook(is);
				}
				catch(IOException e)
				{
					logError("Failed to read workbook: "+e.getMessage());
					resultFile = null;
				}
				if(wb != null)
				{
					// Only the first sheet is read; rownum starts at row 0 and advances by exactly
					// one row per header stage, so the labelled rows must be consecutive.
					Sheet sh = wb.getSheetAt(0);
					int rownum = 0;
					boolean processFile = true;
					Row row = sh.getRow(rownum);
					Cell cell = null;
					// The formatter returns each cell's displayed text, so numeric cells reach
					// Integer.parseInt as strings and labels are compared as text.
					HSSFDataFormatter hssfDataFormatter =  new HSSFDataFormatter();
					String value = null;
					// Index of the attribute-name cell whose text equals taxonomyColumnName; it
					// stays -1 until found, and -1 stops processing.
					int taxonomyColumn = -1;
					String taxonomyNode = null;
					// Both TreeMaps are sorted by order number, so iterating them later yields
					// columns in ascending order no matter where the columns sit on the sheet.
					TreeMap<Integer,String> layoutMapOrderMap = new TreeMap<Integer,String>();  // key=order, value = column
					TreeMap<Integer,String> sortOrderMap = new TreeMap<Integer,String>();  // key=order, value = column
					// Any non-blank Pivot cell adds an entry, because later code only checks
					// containsKey and never compares the text to "Y".
					HashMap pivotMap = new HashMap();  // key=column, value = "Y"
					HashMap displayNameMap = new HashMap();  // key=column, value = Display Name
					HashMap sortRuleMap = new HashMap();  // key=column, value = Rule
					HashMap sortGroupMap = new HashMap();  // key=column, list of Group strings
					// Filled from the attribute-name row; it maps a column index to the attribute
					// name that the layout and sort maps resolve through.
					HashMap attributeMap = new HashMap();  // key=column, attribute name
					// These two reverse maps act as filters: layoutMapColumns limits which columns
					// the Display Name, Sort Order and Pivot rows are read for, and sortColumns
					// limits the Sort Rule and Sort Group rows.
					HashMap layoutMapColumns = new HashMap();  // key=column, order
					HashMap sortColumns = new HashMap();  // key=column, order

					// Attribute counters and group counters are kept separately; the sort path
					// reports them together as "attributes/groups".
					int numCreated = 0;
					int numGroupsCreated = 0;
					int numUpdated = 0;
					int numGroupsUpdated = 0;
					int numErrors = 0;
					int numGroupErrors = 0;
					int numProcessed = 0;
					int numGroupsProcessed = 0;
					int numDeleted = 0;
					int numGroupsDeleted = 0;

					Integer orderValue = null;
					// Column that holds the row labels; every header row must carry its label in
					// this same column, and the values start in the column to its right.
					int headerColumn = -1;
					// the first row contains 'Layout Map Order' in the header column
					int numColumns = row.getLastCellNum();
					logReport("Number of Layout Map Order columns: "+numColumns);
					// Scans from the left and stops at the first cell whose text is exactly
					// "Layout Map Order".
					for(int c=0; c<numColumns; c++)
					{
						cell = row.getCell(c);
						value = null;
						if(cell != null)
						{
							value = hssfDataFormatter.formatCellValue(cell);
						}
						if(value != null && value.equals("Layout Map Order"))
						{
							// process this row
							headerColumn = c;
							break;
						}
					}
					// Without the label column no other row can be located, so every later stage
					// is skipped.
					if(headerColumn < 0)
					{
						logError(messages, "Could not find 'Layout Map Order' column in row "+(rownum+1));
						processFile = false;
					}

					// skip header column
					if(processFile)
					{
						// Only positive integers are taken as orders. For example, with the label
						// in column 0 and cells "2", "1", "", "2" in columns 1 to 4, the map
						// becomes {1:"2", 2:"1"}, column 3 is skipped, and column 4 is rejected as
						// a duplicate.
						for(int c=headerColumn+1; c<numColumns; c++)
						{
							cell = row.getCell(c);
							orderValue = null;
							int intVal = 0;
							if(cell != null)
							{
								value = hssfDataFormatter.formatCellValue(cell);
								try
								{
									// A non-numeric cell leaves intVal at 0, so the column is
									// skipped after the error is logged.
									intVal = Integer.parseInt(value);
								}
								catch(Exception e)
								{
									logError("Failed to parse Layout Map Order value="+value);
								}
								if(intVal > 0)
								{
									orderValue = new Integer(intVal);
								}
							}
							if(orderValue != null)
							{
								// The first column to claim an order keeps it. A later duplicate
								// is counted in numErrors and left out of layoutMapColumns, so its
								// display name, sort order and pivot cells are ignored as well.
								if(layoutMapOrderMap.containsKey(orderValue))
								{
									logReport("	ERROR: Duplicate layout map order: "+orderValue+" found in column: "+c);
									numErrors++;
								}
								else
								{
									layoutMapOrderMap.put(orderValue,""+c);
									layoutMapColumns.put(""+c,orderValue);
								}
							}
						}
					}

					// next row is Display Name
					if(processFile)
					{
						// Each header stage reads the next row down and checks its label in
						// headerColumn with an exact, case-sensitive match.
						rownum++;
						row = sh.getRow(rownum);
						numColumns = row.getLastCellNum();
						value = null;
						// If the row ends before headerColumn, value stays null and the label
						// check fails, which stops processing.
						if(headerColumn < numColumns)
						{
							cell = row.getCell(headerColumn);
							if(cell != null)
							{
								value = hssfDataFormatter.formatCellValue(cell);
							}
						}
						if(value != null && value.equals("Display Name"))
						{
							// process this row
							logReport("Number of Display Name columns: "+numColumns);

							for(int c=headerColumn+1; c<numColumns; c++)
							{
								// only if this column is in layoutMapColumns
								if(layoutMapColumns.get(""+c) != null)
								{
									cell = row.getCell(c);
									value = null;
									if(cell != null)
									{
										value = hssfDataFormatter.formatCellValue(cell);
									}
									if(value != null && value.trim().length() > 0)
									{
										displayNameMap.put(""+c,value);
									}
								}
							}
						}
						else
						{
							logError(messages, "Could not find 'Display Name' column in row "+(rownum+1));
							processFile = false;
						}
					}

					// next row is Sort Order
					if(processFile)
					{
						rownum++;
						row = sh.getRow(rownum);
						numColumns = row.getLastCellNum();
						value = null;
						if(headerColumn < numColumns)
						{
							cell = row.getCell(headerColumn);
							if(cell != null)
							{
								value = hssfDataFormatter.formatCellValue(cell);
							}
						}
						if(value != null && value.equals("Sort Order"))
						{
							// process this row
							logReport("Number of Sort Order columns: "+numColumns);

							// Sort orders are read only for columns that already have a layout
							// order, so a column needs a layout order before it can be sorted.
							for(int c=headerColumn+1; c<numColumns; c++)
							{
								// only if this column is in layoutMapColumns
								if(layoutMapColumns.get(""+c) != null)
								{
									cell = row.getCell(c);
									orderValue = null;
									int intVal = 0;
									if(cell != null)
									{
										value = hssfDataFormatter.formatCellValue(cell);
										try
										{
											intVal = Integer.parseInt(value);
										}
										catch(Exception e)
										{
											logError("Failed to parse Sort Order vaue="+value);
										}
										if(intVal > 0)
										{
											orderValue = new Integer(intVal);
										}
									}
									if(orderValue != null)
									{
										// As with layout order, the first column wins and later
										// duplicates are counted as errors and dropped from
										// sortColumns.
										if(sortOrderMap.containsKey(orderValue))
										{
											logReport("	ERROR: Duplicate sort order: "+orderValue+" found in column: "+c);
											numErrors++;
											// continue processing
										}
										else
										{
											sortOrderMap.put(orderValue,""+c);
											sortColumns.put(""+c,orderValue);
										}
									}
								}
							}
						}
						else
						{
							logError(messages, "Could not find 'Sort Order' column in row "+(rownum+1));
							processFile = false;
						}
					}

					// next row is Pivot (Y)
					if(processFile)
					{
						rownum++;
						row = sh.getRow(rownum);
						numColumns = row.getLastCellNum();
						value = null;
						if(headerColumn < numColumns)
						{
							cell = row.getCell(headerColumn);
							if(cell != null)
							{
								value = hssfDataFormatter.formatCellValue(cell);
							}
						}
						if(value != null && value.equals("Pivot (Y)"))
						{
							// process this row
							logReport("Number of Pivot columns: "+numColumns);

							// Pivot marks are collected for every layout column, but the merge
							// path only applies them to the columns at sort orders 1 and 2.
							for(int c=headerColumn+1; c<numColumns; c++)
							{
								// only if this column is in layoutMapColumns
								if(layoutMapColumns.get(""+c) != null)
								{
									cell = row.getCell(c);
									value = null;
									if(cell != null)
									{
										value = hssfDataFormatter.formatCellValue(cell);
									}
									if(value != null && value.trim().length() > 0)
									{
										pivotMap.put(""+c,value);
									}
								}
							}
						}
						else
						{
							logError(messages, "Could not find 'Pivot (Y)' column in row "+(rownum+1));
							processFile = false;
						}
					}

					// next row is Sort Rule
					if(processFile)
					{
						rownum++;
						row = sh.getRow(rownum);
						numColumns = row.getLastCellNum();
						value = null;
						if(headerColumn < numColumns)
						{
							cell = row.getCell(headerColumn);
							if(cell != null)
							{
								value = hssfDataFormatter.formatCellValue(cell);
							}
						}
						if(value != null && value.equals("Sort Rule"))
						{
							// process this row
							logReport("Number of Sort Rule columns: "+numColumns);

							// Rule text is stored as given; later only "Descending", trimmed and
							// ignoring case, turns a column's direction to DESC, and anything else
							// sorts ascending.
							for(int c=headerColumn+1; c<numColumns; c++)
							{
								// only if this column is in sortColumns
								if(sortColumns.get(""+c) != null)
								{
									cell = row.getCell(c);
									value = null;
									if(cell != null)
									{
										value = hssfDataFormatter.formatCellValue(cell);
									}
									if(value != null && value.trim().length() > 0)
									{
										sortRuleMap.put(""+c,value);
									}
								}
							}
						}
						else
						{
							logError(messages, "Could not find 'Sort Rule' column in row "+(rownum+1));
							processFile = false;
						}
					}

					// next row is Sort Group (there can be more than one!)
					if(processFile)
					{
						// Reads consecutive Sort Group rows, appending each non-blank cell to that
						// column's list in row order. The loop stops at the first row whose label
						// is not "Sort Group", and that row becomes the current row and is treated
						// as the attribute-name row. At least one Sort Group row is required.
						boolean getSortGroups = true;
						boolean foundSortGroup = false;
						while(getSortGroups)
						{
						    rownum++;
							row = sh.getRow(rownum);
							numColumns = row.getLastCellNum();
							value = null;
							if(headerColumn < numColumns)
							{
								cell = row.getCell(headerColumn);
								if(cell != null)
								{
									value = hssfDataFormatter.formatCellValue(cell);
								}
							}
							if(value != null && value.equals("Sort Group"))
							{
								foundSortGroup = true;
								// process this row
								if(sortGroupMap.size() == 0)
								{
									logReport("Number of Sort Group columns: "+numColumns);
								}

								for(int c=headerColumn+1; c<numColumns; c++)
								{
									// only if this column is in sortColumns
									if(sortColumns.get(""+c) != null)
									{
										cell = row.getCell(c);
										value = null;
										if(cell != null)
										{
											value = hssfDataFormatter.formatCellValue(cell);
										}
										if(value != null && value.trim().length() > 0)
										{
											// The position in this list becomes the group number
											// passed when a new source group is created, starting
											// at 1.
											ArrayList groups = (ArrayList)sortGroupMap.get(""+c);
											if(groups == null)
											{
												groups = new ArrayList();
												sortGroupMap.put(""+c,groups);
											}
											groups.add(value);
										}
									}
								}
							}
							else
							{
								if(!foundSortGroup)
								{
									logError(messages, "Could not find 'Sort Group' column in row "+(rownum+1));
									processFile = false;
								    getSortGroups = false;
								}
								else
								{
									// finish up
									getSortGroups = false;
								}
							}
						}

						// Check sortRuleMap to see if there is an entry with no corresponding groups
						Iterator col = sortRuleMap.keySet().iterator();
						while(col.hasNext())
						{
							String column = (String)col.next();
							ArrayList groups = (ArrayList)sortGroupMap.get(column);
							if(groups == null)
							{
								groups = new ArrayList();
								groups.add(DETECT_GROUP);
								sortGroupMap.put(column, groups);
							}
						}
					}

					// The row that ended the Sort Group loop is scanned from column 0 for the
					// taxonomy column title, so that title may also sit in or left of
					// headerColumn.
					if(processFile)
					{
						// the current row holds the attribute names and the taxonomy column title

						// scan for the taxonomy column
						value = null;
						for(int c=0; c<numColumns; c++)
						{
							cell = row.getCell(c);
							if(cell != null)
							{
								value = hssfDataFormatter.formatCellValue(cell);
							}
							logDebug("Comparing '"+value+"' to expected '"+taxonomyColumnName+"'");
							if(value != null && value.equals(taxonomyColumnName))
							{
								// process this row
								taxonomyColumn = c;
								logReport("Taxonomy column="+(taxonomyColumn+1));
								break;
							}
						}
						if(taxonomyColumn < 0)
						{
							logError(messages, "Could not find Taxonomy column: "+taxonomyColumnName+" in row "+(rownum+1));
							processFile = false;
						}
					}

					// scan attribute names
					if(processFile)
					{
						// save the attribute names
						for(int c=headerColumn+1; c<numColumns; c++)
						{
							cell = row.getCell(c);
							value = null;
							if(cell != null)
							{
								value = hssfDataFormatter.formatCellValue(cell);
							}
							if(value != null && value.trim().length() > 0)
							{
								attributeMap.put(""+c,value);
							}
						}
					}

					// next row is the data
					if(processFile)
					{
						// The first data row is the row directly below the attribute-name row. A
						// missing row gives numColumns 0, which leaves value null and stops
						// processing.
						rownum++;
						row = sh.getRow(rownum);
						numColumns = (row != null) ? row.getLastCellNum() : 0;
						value = null;
						if(taxonomyColumn < numColumns)
						{
							cell = row.getCell(taxonomyColumn);
							if(cell != null)
							{
								value = hssfDataFormatter.formatCellValue(cell);
							}
						}
						// Only this first data row's taxonomy cell is used, and the whole template
						// applies to that one node; its other cells are read only by
						// auto-detection.
						if(value != null && value.trim().length() > 0)
						{
							// process this row

							taxonomyNode = value;

							logReport("Taxonomy Node: "+taxonomyNode);
						}
						if(taxonomyNode == null)
						{
							logError(messages, "Taxonomy node not defined in first data row: "+(rownum+1));
							processFile = false;
						}
					}

					// From here the template is fully parsed; the logged summary shows order,
					// attribute name and zero-based column index, for example "1 - Color(3)".
					if(processFile)
					{
						logReport("\nData extracted from template:");
						StringBuffer displaySb = null;
						Iterator display = layoutMapOrderMap.keySet().iterator();
						displaySb = new StringBuffer();
						while(display.hasNext())
						{
							Integer order = (Integer)display.next();
							String column = layoutMapOrderMap.get(order);
							String attributeName = (String)attributeMap.get(column);
							if(displaySb.length() > 0)
							{
								displaySb.append(", ");
							}
							displaySb.append(order + " - "+attributeName+"("+column+")");
						}
						logReport("\tLayout Order:\t"+displaySb);
						display = sortOrderMap.keySet().iterator();
						displaySb = new StringBuffer();
						while(display.hasNext())
						{
							Integer order = (Integer)display.next();
							String column = sortOrderMap.get(order);
							String attributeName = (String)attributeMap.get(column);
							if(displaySb.length() > 0)
							{
								displaySb.append(", ");
							}
							displaySb.append(order + " - "+attributeName+"("+column+")");
						}
						logReport("\tSort Order: \t"+displaySb);
						logReport("\tpivotMap="+pivotMap);
						logReport("\tdisplayNameMap="+displayNameMap);
						logReport("\tsortRuleMap="+sortRuleMap);
						logReport("\tsortGroupMap="+sortGroupMap);
						logReport("\tattributeMap="+attributeMap);

						if(isMergeImport)
						{
							logReport("Process Merge Template");
						    // A null result is logged only: no status update is made, yet
						    // resultFile is still set to fileName further down.
						    PublicationMergeSpecification mergeSpec = PublicationMergeSpecification.loadSpecificationById(mergeSpecId, taxonomyNode);
						    if(mergeSpec != null)
						    {
								// get the merge node for the order
						    	// if not found then create one
								logReport("\nPublication Merge Spec retrieved");
								// Every attribute already on the node starts as "Exists"; those
								// that are not re-saved from the template keep that status and are
								// deleted afterwards, so the node ends up matching the layout
								// order columns.
								PublicationMergeNode mergeNode = mergeSpec.getNode(taxonomyNode);
								HashMap existingAttributes = new HashMap();  // key=attribute name, value = 'Exists' or 'Updated'
								if(mergeNode != null)
								{
								    logReport("\nPublication Merge Node exists for "+taxonomyNode);
								    // get list of existing attribute names
	                                Iterator attr = mergeNode.getAttributes().iterator();
	                                while(attr.hasNext())
	                                {
	                                	PublicationMergeAttribute attribute = (PublicationMergeAttribute)attr.next();
	                                	existingAttributes.put(attribute.getDynamicAttributeName(), "Exists");
	                                }
								}
								else
								{
									logReport("\nPublication Merge Node does not exist for "+taxonomyNode+" - creating...");
									StringBuffer errors = new StringBuffer();
									// If creation fails, the error is counted and the whole
									// attribute step, including the deletions and
									// updateImportStatus, is skipped.
									mergeNode = mergeSpec.createNode(taxonomyNode, errors);
									if(mergeNode != null)
									{
									    logReport("	Successfully created Merge Node ");
									}
									else
									{
									    logError(messages, "Failed to create Merge Node "+taxonomyNode+": "+errors);
									    logReport("	ERROR: Failed to create Merge Node "+taxonomyNode+": "+errors);
									    numErrors++;
									}
								}
								if(mergeNode != null)
								{
                                    // Sequence numbers are consecutive from 1 in ascending layout
                                    // order, whatever gaps the order values have: orders 2, 5 and
                                    // 9 become sequences 1, 2 and 3.
                                    Iterator attr = layoutMapOrderMap.keySet().iterator();
                                    int sequence = 1;
									logReport("\nProcessing attributes");
                                    while(attr.hasNext())
                                    {
                                    	Integer order = (Integer)attr.next();
                                    	String column = layoutMapOrderMap.get(order);
                                    	String attributeName = (String)attributeMap.get(column);
                                    	logReport("	Attribute("+order+") '"+attributeName+"' in column "+column);

                                    	// see if it exists and update it
                                    	PublicationMergeAttribute mergeAttribute = mergeNode.getAttributeByName(attributeName);
                                    	boolean createAttribute = false;
                                    	if(mergeAttribute != null)
                                    	{
                                    		logReport("		Attribute exists");
                                    	}
                                    	else
                                    	{
                                    		logReport("		Attribute does not exist - adding.");
                                    		createAttribute = true;
                                    		// A new attribute is tied to the node's taxonomy node
                                    		// id and the template's attribute name, and it becomes
                                    		// persistent only through the save below.
                                    		mergeAttribute = new PublicationMergeAttribute();
                                    		mergeAttribute.setTaxonomyNodeId(mergeNode.getTaxonomyNodeId());
                                    		mergeAttribute.setDynamicAttributeName(attributeName);
                                    	}
	                            	    // set the sequence number
                                    	mergeAttribute.setSequence(sequence++);

	                            	    // set the pivot - default to 'table element'
                                        String elementName = "[Table Element]";
	                            	    // first check for pivot 1
                                        String sortColumn = sortOrderMap.get(new Integer(1));
                                        if(sortColumn != null && sortColumn.equals(column) && pivotMap.containsKey(sortColumn))
                                        {
                                        	elementName = "Pivot";
    										logReport("		Attribute set to Pivot 1");
                                        }
                                        sortColumn = sortOrderMap.get(new Integer(2));
	                            	    // else check for pivot 2
                                        if(sortColumn != null && sortColumn.equals(column) && pivotMap.containsKey(sortColumn))
                                        {
                                        	elementName = "Pivot_2";
    										logReport("		Attribute set to Pivot 2");
                                        }
                                        mergeAttribute.setPublicationElementName(elementName);

                                        // set the display name
                                        String displayName = (String)displayNameMap.get(column);
                                        mergeAttribute.setDisplayName(displayName);

                                        // A successful save marks the attribute "Updated" so the
                                        // deletion pass keeps it; a failed save removes it from
                                        // the map, so it is neither counted as kept nor deleted.
                                        if(mergeAttribute.save())
                                        {
                                        	if(createAttribute)
                                        	{
                                        		logReport("		Attribute created");
                                        		numCreated++;
                                        	}
                                        	else
                                        	{

                                        		numUpdated++;
                                        		logReport("		Attribute updated");
                                        	}
                                        	existingAttributes.put(mergeAttribute.getDynamicAttributeName(),"Updated");
                                        }
                                        else
                                        {
                                        	numErrors++;
                                        	logReport("		ERROR: Faild to save attribute");
                                        	existingAttributes.remove(mergeAttribute.getDynamicAttributeName());
                                        }
                                        numProcessed++;
                                    }
							        // now delete any attributes that have not been updated
                                    logReport("	Attributes to be deleted");
                                    // Deletes only the node's attributes still marked "Exists",
                                    // which are the ones with no layout order in the template.
                                    attr = existingAttributes.keySet().iterator();
                                    while(attr.hasNext())
                                    {
                                    	String attributeName = (String)attr.next();
                                    	String status = (String)existingAttributes.get(attributeName);
                                    	if(status != null && status.equals("Exists"))
                                    	{
                                    		logReport("		Deleting Attribute "+attributeName);
                                    		if(mergeNode.deleteAttribute(attributeName))
                                    		{
                                    			numDeleted++;
                                    		}
                                    		else
                                    		{
                        						logReport("			ERROR: Delete failed ");
                                    			numErrors++;
                                    		}
                                    	}
                                    }
                                    // The status strings are processed, updated, created, deleted
                                    // and errors, followed by "Completed" and the accumulated
                                    // messages.
                                    updateImportStatus(""+numProcessed, ""+numUpdated, ""+numCreated, ""+numDeleted,
                                    		""+numErrors, "Completed", messages.toString());
                                    logReport("Attributes Processed: "+numProcessed+" Updated: "+numUpdated+" Created: "+numCreated+
                                    		" Deleted: "+numDeleted+" Errors: "+numErrors+" Msgs: "+messages);
								}
						    }
						    else
						    {
						        logReport("Failed to load merge specification id="+mergeSpecId);
						    }
						}
						else
						{
							logReport("Process Sort Template");
						    // The sort path follows the same node lookup or creation as the merge
						    // path, keyed by the same taxonomy node.
						    AutomatedSortSpecification sortSpec = AutomatedSortSpecification.loadSpecificationById(sortSpecId, taxonomyNode);
						    if(sortSpec != null)
						    {
								// get the sort node for the order
						    	// if not found then create one
								logReport("\nAutomated Sort Spec retrieved");
								AutomatedSortNode sortNode = sortSpec.getNode(taxonomyNode);
								// The same "Exists"/"Updated" bookkeeping as the merge path: sort
								// attributes left out of the Sort Order row are deleted at the
								// end.
								HashMap existingAttributes = new HashMap();  // key=attribute name, value = 'Exists' or 'Updated'
								if(sortNode != null)
								{
								    logReport("\nAutomated Sort Node exists for "+taxonomyNode);
								    // get list of existing attribute names
	                                Iterator attr = sortNode.getAttributes().iterator();
	                                while(attr.hasNext())
	                                {
	                                	AutomatedSortAttribute attribute = (AutomatedSortAttribute)attr.next();
	                                	existingAttributes.put(attribute.getAttributeName(), "Exists");
	                                }
								}
								else
								{
									logReport("\nAutomated Sort Node does not exist for "+taxonomyNode+" - creating...");
									StringBuffer errors = new StringBuffer();
									sortNode = sortSpec.createNode(taxonomyNode, errors);
									if(sortNode != null)
									{
									    logReport("	Successfully created Sort Node ");
									}
									else
									{
									    logError(messages, "Failed to create Sort Node "+taxonomyNode+": "+errors);
									    logReport("	ERROR: Failed to create Sort Node "+taxonomyNode+": "+errors);
									    numErrors++;
									}
								}
								if(sortNode != null)
								{
                                    // Sort attributes come from the Sort Order row rather than the
                                    // layout order, with their sequence numbered 1, 2, 3 in
                                    // ascending sort order.
                                    Iterator attr = sortOrderMap.keySet().iterator();
                                    int sequence = 1;

									logReport("\nProcessing attributes");
                                    while(attr.hasNext())
                                    {
                                    	Integer order = (Integer)attr.next();
                                    	String column = sortOrderMap.get(order);
                                    	String attributeName = (String)attributeMap.get(column);
                                    	logReport("	Attribute("+order+") '"+attributeName+"' in column "+column);

                                    	// see if it exists and update it
                                    	AutomatedSortAttribute sortAttribute = sortNode.getAttributeByName(attributeName);
                                    	boolean createAttribute = false;
                                    	if(sortAttribute != null)
                                    	{
                                    		logReport("		Attribute exists");
                                    	}
                                    	else
                                    	{
                                    		logReport("		Attribute does not exist - adding.");
                                    		createAttribute = true;
                                    		StringBuffer errors = new StringBuffer();
                                    		// If the node cannot create the attribute, it stays
                                    		// null and the column is counted below as an error
                                    		// without any group processing.
                                    		sortAttribute = sortNode.createAttribute(attributeName, errors);
                                        }
                                        if(sortAttribute != null)
                                        {
	                                		// set the sequence number
                                			sortAttribute.setSequence(sequence++);
		                            	    
                                        	// The attribute is saved before its groups, and groups
                                        	// are handled only after a successful save.
                                        	if(sortAttribute.save())
                                        	{
                                        		if(createAttribute)
                                        		{
                                        			logReport("		Attribute created");
                                        			numCreated++;
                                        		}
                                        		else
                                        		{

                                        			numUpdated++;
                                        			logReport("		Attribute updated");
                                        		}
                                        		existingAttributes.put(sortAttribute.getAttributeName(), "Updated");

                                        		// set the sort direction
                                        		String sortDirection = "ASC";  // default
                                        		String sortRule = (String)sortRuleMap.get(column);
                                        		if(sortRule != null && sortRule.trim().equalsIgnoreCase("Descending"))
                                        		{
                                        			sortDirection = "DESC";
                                        		}
                                        		logReport("		Sort Direction: "+sortDirection);

                                        		// get existing sort groups
                                        		Iterator existingGroup = sortAttribute.getSourceGroups().iterator();
                                        		HashMap existingGroups = new HashMap(); //key=group expression, value=status
                                        		while(existingGroup.hasNext())
                                        		{
                                        			AutomatedSortGroup group = (AutomatedSortGroup)existingGroup.next();
                                        			existingGroups.put(group.getGroupName(), "Exists");
                                        		}
												
												// set the merge group - this may require more than one group
												int groupNumber = 1;
												ArrayList groups = (ArrayList)sortGroupMap.get(column);
												// A null list leaves the attribute's existing groups
												// untouched, because the deletion pass below also
												// sits inside this check.
												if(groups != null)
												{
													logReport("		Update Groups for attribute");
													Iterator group = groups.iterator();
													while(group.hasNext())
													{
														String groupExpression = (String)group.next();
														logReport("			Group: "+groupExpression);

														// check for auto-detect
														if(groupExpression != null && groupExpression.equals(DETECT_GROUP))
														{
															logReport("				Attempting to auto-detect.");
															// scan for data - quit scanning when a value is found
															//    - do the column parsing on the data then set expression
															ArrayList sortValues = null;
															// Scanning starts at the first data row (rownum) and
															// moves down this column until it finds a non-blank
															// cell or reaches a row that getRow returns as null.
															int dataRow = rownum;  // next available data row
															int dataCol = 0;
															try
															{
																// Column keys are always built as ""+c, so this
																// parse yields the sheet column index.
																dataCol = Integer.parseInt(column);
															}
															catch(Exception e)
															{
																Debug.err.println("Failed to parse column="+column);
															}
															boolean findData = true;
															String dataValue = null;
															while(findData)
															{
																// POI returns null for rows that were never written,
																// so an empty row gap ends the scan even if data
																// follows it.
																row = sh.getRow(dataRow++);
																if(row != null)
																{
																	numColumns = row.getLastCellNum();
																	value = null;
																	if(dataCol < numColumns)
																	{
																		cell = row.getCell(dataCol);
																		value = null;
																		if(cell != null)
																		{
																			value = hssfDataFormatter.formatCellValue(cell);
																		}
																		if(value != null && value.trim().length() > 0)
																		{
																			dataValue = value;
																			findData = false;
																		}
																	}
																}
																else
																{
																	findData = false; // no more data
																}
																// Once a value is found, findData is already false,
																// so classification runs exactly once, on that
																// value.
																if(dataValue != null)
																{
																	logReport("				Found data value="+dataValue);
																	String repeatSeparator = null;
																	// For a repeatable attribute, its separator is
																	// passed to parseValues so that the multi-valued
																	// cell is split before matching.
																	Attribute attribute = epimHelper.getAttribute(sortSpec.getChildRepositoryName(), attributeName);
																	if(attribute != null)
																	{
																		if(attribute.getRepeatableIndicator())
																		{
																			repeatSeparator = attribute.getSeparator();
																		}
																	}
																	AutomatedSortGroup sortGroup = new AutomatedSortGroup();
																	// Probes the value against one Number field, and if
																	// that fails against Number followed by Text; a
																	// non-null result counts as a match, giving
																	// "[Number]", then "[Number] [Text]", and otherwise
																	// "[Text]".
																	sortGroup.addField("0", "Number", "ASC", null);
																	sortValues = sortGroup.parseValues(dataValue, repeatSeparator);
																	if(sortValues != null)
																	{
																		// column is number
																		groupExpression = "[Number]";
																	}
																	else
																	{
																		// test for column is number, text
																		sortGroup.addField("1", "Text", "ASC", null);
																		sortValues = sortGroup.parseValues(dataValue, repeatSeparator);
																		if(sortValues != null)
																		{
																			// column is number text
																			groupExpression = "[Number] [Text]";
																		}
																		else
																		{
																			// column is by default text
																			groupExpression = "[Text]";
																		}
																	}
																}
															}
															// A column with no non-blank data defaults to a
															// single Text group.
															if(dataValue == null)
															{
																logReport("				No data found for column - setting to text.");
																groupExpression = "[Text]";
															}
															logReport("				Detected Group: "+groupExpression);
														}

														// create the parts
														boolean newGroup = false;
														// Groups are matched by their expression text, so
														// editing an expression in the template creates a
														// new group, and the old one is deleted as not
														// updated.
														AutomatedSortGroup sortGroup = sortAttribute.getSourceGroup(groupExpression);
														if(sortGroup == null)
														{
															sortGroup = sortAttribute.addSourceGroup(groupExpression, groupNumber);
															newGroup = true;
														}

														// clear all the fields in this group
														sortGroup.clearFields();

														// parse the group expression and update the group
														StringBuffer sb = new StringBuffer();

														// parse the group expression to create the fields
														boolean inKey = false;
														int fieldNumber = 0;
														for(int startIndex=0; startIndex<groupExpression.length(); startIndex++)
														{
															char c = groupExpression.charAt(startIndex);

															if(inKey)
															{
																// check for end of key
																if(c == ']')
																{
																	sb.append(c);
																	String key = sb.toString();
																	if(debugEnabled)
																	{
																		Debug.err.println("Process key: '"+key+"'");
																	}
																	// Key names match ignoring case, so "[text]" and
																	// "[TEXT]" both become Text fields.
																	if(key.equalsIgnoreCase("[Text]"))
																	{
																		if(debugEnabled)
																		{
																			Debug.err.println("Key is text");
																		}
																		sortGroup.addField(""+fieldNumber, "Text", sortDirection, "NA");
																		fieldNumber++;
																		sb = new StringBuffer();
																	}
																	else if(key.equalsIgnoreCase("[Number]"))
																	{
																		if(debugEnabled)
																		{
																			Debug.err.println("Key is number");
																		}
																		sortGroup.addField(""+fieldNumber, "Number", sortDirection, "NA");
																		fieldNumber++;
																		sb = new StringBuffer();
																	}
																	else if(key.equalsIgnoreCase("[Ignore]"))
																	{
																		if(debugEnabled)
																		{
																			Debug.err.println("Key is ignore");
																		}
																		sortGroup.addField(""+fieldNumber, "Ignore", sortDirection, "NA");
																		fieldNumber++;
																		sb = new StringBuffer();
																	}
																	else
																	{
																		// invalid key
																		if(debugEnabled)
                                                                        {
                                                                           Debug.err.println("Key is invalid");
                                                                        }
                                                                        logReport("			ERROR: Group key: "+key+" is invalid");
																		// An unrecognised key adds no field and is counted
																		// only as a group error; the group is still saved.
																		numGroupErrors++;
																	}
											   					    inKey = false;
																}
																else
																{
																	// continue in key
																	sb.append(c);
																}
															}
															else
															{
																// Whitespace ends a buffered literal only when the
																// next character opens a key or the whitespace is
																// the last character, so "[Number] cm " ends with
																// Literal "cm".
																if(Character.isWhitespace(c) && (sb.length() > 0) && ((startIndex+1 < groupExpression.length()
																	&& groupExpression.charAt(startIndex+1) == '[')|| (startIndex+1 == groupExpression.length())))
																{
																	// save off the literal and continue
																	if(!Character.isWhitespace(c))
																	{
																		sb.append(c);
																	}
																	sortGroup.addField(""+fieldNumber, "Literal", sortDirection, sb.toString());
																	fieldNumber++;
																	sb = new StringBuffer();
																}
																else
																{

																	// An opening bracket first flushes any buffered
																	// literal as its own field, then starts buffering
																	// the key text including the bracket.
																	if(c == '[')
																	{
																		// save off the literal and continue
																		if(sb.length() > 0)
																		{
																			sortGroup.addField(""+fieldNumber, "Literal", sortDirection, sb.toString());
																			fieldNumber++;
																			sb = new StringBuffer();
																		}
																		// continue in key
																		inKey = true;
																		sb.append(c);
																	}
																	else if(!Character.isWhitespace(c) || sb.length() > 0)
																	{
																		sb.append(c);
																	}
																}
															}
														}
														// Text still buffered at the end is either an
														// unclosed key such as "[Number", counted as a group
														// error, or a trailing literal that becomes the last
														// field.
														if(sb.length() > 0)
														{
															// check for incomplete key
															if(sb.charAt(0) == '[')
															{
																logReport("		ERROR: Incomplete key: "+sb);
																numGroupErrors++;
															}
															else
															{
																// save off the literal
																sortGroup.addField(""+fieldNumber, "Literal", sortDirection, sb.toString());
																fieldNumber++;
															}
														}
														logReport("			Saving Group: "+groupExpression);
														// As with attributes, a saved group is marked
														// "Updated" and a group that fails to save is
														// removed from the map, so it is not deleted.
														if(sortGroup.save())
														{
														    if(newGroup)
														    {
														    	logReport("				Group created.");
														    	numGroupsCreated++;
														    }
														    else
														    {
														    	logReport("				Group updated.");
														    	numGroupsUpdated++;
														    }
														    existingGroups.put(groupExpression, "Updated");
														}
														else
														{
															existingGroups.remove(groupExpression);
														}
														// The group number and the processed count advance
														// for every listed expression, including expressions
														// whose save failed.
														groupNumber++;
														numGroupsProcessed++;
													}

													// now delete any groups that have not been updated
													logReport("		Deleting groups.");
													// Deletes only the groups still marked "Exists",
													// which are the ones whose names are no longer
													// produced by the template's list.
													group = existingGroups.keySet().iterator();
													while(group.hasNext())
													{
														String oldGroupName = (String)group.next();
														String groupStatus = (String)existingGroups.get(oldGroupName);
														if(groupStatus.equals("Exists"))
														{
															logReport("			Deleting group: "+oldGroupName);
																AutomatedSortGroup deleteGroup = sortAttribute.getSourceGroup(oldGroupName);
																if(deleteGroup != null)
																{
																	if(deleteGroup.delete())
																	{
																		logReport("				Deleted.");
																		numGroupsDeleted++;
																	}
																	else
																	{
																		logReport("				ERROR: Failed to Delete group.");
																		numGroupErrors++;
																	}
																}
														}
													}
												}
                                        	}
                                        	else
                                        	{
                                        		// When the attribute save fails, its groups are not
                                        		// touched, and removing it from the map keeps it out
                                        		// of the deletion pass.
                                        		numErrors++;
                                        		logReport("		ERROR: Failed to save attribute");
                                        		existingAttributes.remove(sortAttribute.getAttributeName());
                                        	}
                                        }
                            	    	else
                                        {
                                        	numErrors++;
                                        	logReport("		ERROR: Sort Attribute not defined.");
                                        }
                                        numProcessed++;
                                    }
                                    // now delete any attributes that have not been updated
                                    logReport("	Attributes to be deleted");
                                    // Removes the node's sort attributes still marked "Exists",
                                    // which are those with no Sort Order in the template.
                                    attr = existingAttributes.keySet().iterator();
                                    while(attr.hasNext())
                                    {
                                    	String attributeName = (String)attr.next();
                                    	String status = (String)existingAttributes.get(attributeName);
                                    	if(status != null && status.equals("Exists"))
                                    	{
                                    		logReport("		Deleting Attribute "+attributeName);
                                    		if(sortNode.deleteAttribute(attributeName))
                                    		{
                                    			numDeleted++;
                                    		}
                                    		else
                                    		{
                        						logReport("			ERROR: Delete failed ");
                                    			numErrors++;
                                    		}
                                    	}
                                    }
                                    // Each status value pairs the attribute count with the group
                                    // count, for example "3/5" for three attributes and five
                                    // groups processed.
                                    updateImportStatus(""+numProcessed+"/"+numGroupsProcessed,
                                    		""+numUpdated+"/"+numGroupsUpdated,
                                    		""+numCreated+"/"+numGroupsCreated,
                                    		""+numDeleted+"/"+numGroupsDeleted,
                                    		""+numErrors+"/"+numGroupErrors,
                                    		"Completed", messages.toString());
                                    logReport("Attributes Processed: "+numProcessed+" Updated: "+numUpdated+" Created: "+numCreated+
                                    		" Deleted: "+numDeleted+" Errors: "+numErrors+" Msgs: "+messages);
                                    logReport("Groups Processed: "+numGroupsProcessed+" Updated: "+numGroupsUpdated+" Created: "+numGroupsCreated+
                                    		" Deleted: "+numGroupsDeleted+" Errors: "+numGroupErrors+" Msgs: "+messages);

								}
		                    }
						    else
						    {
						        logReport("Failed to load sort specification id="+sortSpecId);
						    }
						}
					    // return the file name
					    resultFile = fileName;
					}
				}
				else
				{
					// Reached when the workbook could not be built from the opened stream.
					logError(messages, "Failed to open Workbook.");
					logReport("Failed to open Workbook.");
				}
				// close the file
				try { is.close();} catch(IOException e){}
			}
		}
		// Null means the import stopped before the taxonomy node was found; otherwise this is the
		// input file name, unchanged.
		return resultFile;
	}
}
