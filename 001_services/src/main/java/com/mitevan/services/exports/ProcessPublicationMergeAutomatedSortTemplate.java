/*
 * Converts a delimited template export, either plain or inside a zip, into an XLS workbook for the
 * taxonomy node of the first data record. processFile checks its arguments and opens the source.
 * It finds the last global column in the header. On the first record with a taxonomy node, it
 * loads the automated sort spec and the publication merge spec linked to it, queries the dynamic
 * attributes assigned to that node, and builds the target header and the template rows. Every
 * record is then written as a data row. The finished file is copied to the download directory and
 * the outcome goes to updateExportStatus. The database pool and configuration are static and
 * shared by all instances.
 */
package com.mitevan.services.exports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.publish.PublicationMergeAttribute;
import com.mitevan.services.publish.PublicationMergeNode;
import com.mitevan.services.publish.PublicationMergeSpecification;
import com.mitevan.services.sort.AutomatedSortAttribute;
import com.mitevan.services.sort.AutomatedSortField;
import com.mitevan.services.sort.AutomatedSortGroup;
import com.mitevan.services.sort.AutomatedSortNode;
import com.mitevan.services.sort.AutomatedSortSpecification;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.EpimUtils;
import com.mitevan.util.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Custom Process Plugin that converts a Publication Merge and Automated Sort Template export file into a formatted XLS.
 */
public class ProcessPublicationMergeAutomatedSortTemplate extends BaseCustomProcessFile {
	private EpimHelper epimHelper = null;
	
	/**
	 * Configuration values fall back to "notFound" when a property is missing, and the pool is
	 * built once from them when the class loads.
	 */
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	protected static String dbDriver 			= servicesProperties.getConfig("epim.db.driver", "notFound");
	protected static String dbUrl				= servicesProperties.getConfig("epim.db.url", "notFound");
	protected static String dbUserName			= servicesProperties.getConfig("epim.db.userName", "notFound");
	protected static String dbUserPassword 		= servicesProperties.getConfig("epim.db.userPassword", "notFound");
	private static DBQueryPool dbQueryPool 		= new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);


	/**
	 * Per-instance download settings; the generated file is copied into downloadDirectory, and
	 * downloadUrl prefixes the link reported in the export status.
	 */
	String downloadUrl 			= servicesProperties.getConfig("mergeSortTemplate.downloadUrl", "notFound");
	String downloadDirectory	= servicesProperties.getConfig("mergeSortTemplate.downloadDirectory", "notFound");

	
	/**
	 * Keys looked up in the args map passed to processFile; defineArguments registers each one
	 * with its description.
	 */
	public static final String DELIMITER			 	= "delimiter";
	public static final String DYNAMIC_ASSOCIATIONS_NAME= "dynamicAssociationName";
	public static final String TAXONOMY_COLUMN_NAME		= "taxonomyColumnName";
	public static final String LAST_GLOBAL_ATTRIBUTE_NAME= "lastGlobalAttributeName";
	public static final String SORT_SPEC_ID			 	= "sortSpecId";
	public static final String FILE_ENCODING		 	= "fileEncoding";

	/**
	 * Characters that validFileName replaces with an underscore when it turns a taxonomy node
	 * value into a file name.
	 */
	protected static final String INVALID_CHARACTERS = "\\/:?*\"<>|,";
	
	/**
	 * Labels written in the last global column of the template rows; each array index matches the
	 * ROW_ constant of the same row, and the switch in processFile relies on that.
	 */
	protected static final String[] TEMPLATE_ROWS = {"Layout Map Order", // 0
			"Display Name", // 1
			"Sort Order", // 2
			"Pivot (Y)", // 3
			"Sort Rule", // 4
			"Sort Group"}; // 5
	
	protected static final int ROW_LAYOUT_MAP_ORDER = 0;
	protected static final int ROW_DISPLAY_NAME 	= 1;
	protected static final int ROW_SORT_ORDER		= 2;
	protected static final int ROW_PIVOT			= 3;
	protected static final int ROW_SORT_RULE		= 4;
	protected static final int ROW_SORT_GROUP		= 5;
	
	/**
	 * Defaults to enabled when the property is absent; it only controls whether the attribute SQL
	 * is echoed to Debug.err.
	 */
	private boolean debugEnabled 		= servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");


	/**
	 * Returns a description of this export.
	 */
	public String getDescription() {
		return("Converts a Publication Merge and Automated Sort template export in CSV format to XLS with the dynamic attributes reduced to only those in the taxonomy " +
			   "node (assumes all records are for the same taxonomy node) and inserts placeholders for the Publication Merge and Automated Sort entries.");
	}
	
	
	/**
	 * Defines the arguments for this export.
	 */
	public void defineArguments() {
		addArgument(DYNAMIC_ASSOCIATIONS_NAME, 		"Name of the Dynamic Associations object associated with the Taxonomy (e.g., 'Dynamic Associations').");
		addArgument(TAXONOMY_COLUMN_NAME, 			"Name of the column containing the taxonomy node values.");
		addArgument(LAST_GLOBAL_ATTRIBUTE_NAME, 	"Name of the last global attribute column (remaining columns are for dynamic attributes).");
		addArgument(SORT_SPEC_ID, 					"ID of the Automated Sort Specification to be used for population of the input fields from the crrent spec.");
		addArgument(DELIMITER,				 		"Delimiter for export file (default is COMMA: ',')");
		addArgument(FILE_ENCODING,				 	"Encoding for file such as: UTF-8 (default), UTF-16, etc.");
	}

	
	/**
	 * Converts the exported template file into an XLS file.
	 * 
	 * @param directoryName		The name of the directory containing the file.
	 * @param fileName			The name of the exported file.
	 * @param args				The arguments for the export.
	 * @param inactiveRecords	The inactive records.
	 * @param primaryKey		The string primary key for which to put information in the log file.
	 * @param msgs				A buffer in which to return errors messages about the plugin execution.
	 * @return					The name of the generated file, or null on error.
	 */
	public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs) {
		// Starts as the input name, is replaced by the generated XLS name when the first record is
		// handled, and is set to null by the exception handlers and the argument, header and
		// last-column failure branches.
		String newFileName = fileName;
		int rowNum = 0;
		int recordsProcessed = 0;
		int recordsWithErrors = 0;
		String exportErrors = null;
		String jobStatus = "Processing";
		String downloadLink = null;
		
		try {
			String originalFileName = null;
			int maxParts = 0;
			EmailUtil emailUtil = EmailUtil.getInstance(); 
			logReport("Process Publication Merge and Automated Sort template export.");
			logReport("directory = " + directoryName);
			logReport("file = " + fileName);
			logReport("arguments = " + args);
			
			String globalLine = null;
			String dynamicLine = null;
			boolean validArgs = true;
			
			String delimiter = (String)args.get(DELIMITER);
			// A missing or blank delimiter, or the word COMMA in any case, all resolve to a
			// literal comma.
			if(delimiter == null || delimiter.trim().length() == 0 || delimiter.equalsIgnoreCase("COMMA")) {
				delimiter = ",";
			}
			logReport("delimiter = " + delimiter);

			AutomatedSortSpecification sortSpec = null;
			PublicationMergeSpecification mergeSpec = null;
			
			String sortSpecId = (String)args.get(SORT_SPEC_ID);
			// Each missing argument sets validArgs false and overwrites exportErrors, so when
			// several are missing only the last one checked is reported.
			if(sortSpecId == null || sortSpecId.trim().length() == 0) {
				logReport("Argument " + SORT_SPEC_ID + " not defined.");
				validArgs = false;
				jobStatus = "Error";
				exportErrors = "Argument " + SORT_SPEC_ID + " not defined.";
			}
			
			String dynamicAssociationsName = (String)args.get(DYNAMIC_ASSOCIATIONS_NAME);
			if(dynamicAssociationsName == null || dynamicAssociationsName.trim().length() == 0) {
				logReport("Argument " + DYNAMIC_ASSOCIATIONS_NAME + " not defined.");
				validArgs = false;
				jobStatus = "Error";
				exportErrors = "Argument " + DYNAMIC_ASSOCIATIONS_NAME + " not defined.";
			} else {
				logReport("dynamicAssociationName = " + dynamicAssociationsName);
			}
			String taxonomyColumnName = (String)args.get(TAXONOMY_COLUMN_NAME);
			if(taxonomyColumnName == null || taxonomyColumnName.trim().length() == 0) {
				logReport("Argument " + TAXONOMY_COLUMN_NAME + " not defined.");
				validArgs = false;
				jobStatus = "Error";
				exportErrors = "Argument " + TAXONOMY_COLUMN_NAME + " not defined.";
			} else {
				logReport("taxonomyColumnName = " + taxonomyColumnName);
			}
			String lastGlobalAttributeName = (String)args.get(LAST_GLOBAL_ATTRIBUTE_NAME);
			if(lastGlobalAttributeName == null || lastGlobalAttributeName.trim().length() == 0) {
				logReport("Argument " + LAST_GLOBAL_ATTRIBUTE_NAME + " not defined.");
				validArgs = false;
				jobStatus = "Error";
				exportErrors = "Argument " + LAST_GLOBAL_ATTRIBUTE_NAME + " not defined.";
			} else {
				logReport("lastGlobalAttributeName = " + lastGlobalAttributeName);
			}			
			String fileEncoding = (String)args.get((FILE_ENCODING));
			// The encoding is handed to newInput when the source is opened; UTF-8 is used when
			// none is given.
			if(fileEncoding == null || fileEncoding.trim().length() == 0) {
				fileEncoding = "UTF-8";
			}
			logReport("fileEncoding = " + fileEncoding);
			if(validArgs) {
				FileOutputStream output 		= null;
				Workbook workbook 				= null;
				Sheet sheet 					= null;
				int dataRowCount 				= 0;
				int groupNumber 				= 1;
				boolean newTargetFiles 			= true;
				String sourceHeaderLine 		= null;
				String targetHeaderLine 		= null;
				String line 					= null;
				String taxonomyNode 			= null;
				
				int lastGlobalColumn 			= -1;
				
				HashMap values					= null;
				Row row							= null;
				Cell cell						= null;
				String value					= null;
				
				CellStyle textFormatStyle		= null;
				CellStyle boldFormatStyle		= null;
				CellStyle selectedTextFormatStyle	= null;
				CellStyle selectedBoldFormatStyle	= null;
				Font boldFont					= null;
				
				int sourceRow = 0;
				String[] targetHeader 		 	= null;
				
				boolean insertTemplateHeader 	= true;
				
				String uncompressDirectory 			= null;
				String sourceDirectoryName 		= directoryName;
				
				// For a zip source, the archive is unpacked into a timestamped folder named after
				// the zip without its extension. The first entry ending in .csv becomes the
				// source, and sourceDirectoryName then points at the unpacked folder. If no entry
				// ends in .csv, fileName keeps the zip name.
				if(fileName.endsWith(".zip")) {
					logReport("Source file is compressed - uncompressing...");
					logDebug("Source file is compressed - uncompressing...");
					int index = fileName.lastIndexOf('.');
					String newName = fileName;
					if(index > 0) {
						newName = fileName.substring(0, index);
					}
					
					String targetDirectoryName = directoryName + "/" + newName + fileTimestampFormat.format(new Date());
					uncompressDirectory = emailUtil.uncompressFile(fileName, directoryName, targetDirectoryName);
					if(uncompressDirectory != null) {
						File uncompressFile = new File(uncompressDirectory);
						File[] files = uncompressFile.listFiles();
						if(files != null && files.length > 0) {
							for (int f = 0; f < files.length; f++) {
								if(files[f].getName().endsWith(".csv")) {
									fileName = files[f].getName();
									sourceDirectoryName = uncompressDirectory;
									break;
								}
							}
						} else {
							logError(msgs, "Unable to find file in compressed file.");
							fileName = null;
						}
					} else {
						logError(msgs, "Failed to uncompress the file: " + fileName + ".");
						fileName = null;
					}
				}				
				
				ArrayList<PublicationMergeAttribute> mergeAttributes = null;
				BufferedReader br = newInput(sourceDirectoryName, fileName, fileEncoding);
				
				if(br != null) {
					try {
						sourceHeaderLine 	= br.readLine();
					} catch (IOException e) {
						logReport("Failed to read header line from " + fileName + ": " + e.getMessage());
					}
	
					logReport("Source File Header line: " + sourceHeaderLine);
					
					// The header gives the column names that parseLine uses as keys for each
					// record's values map, so data cells are later matched by name rather than by
					// position.
					String[] sourceHeader 		= parseHeader(sourceHeaderLine, delimiter);
					
					if(sourceHeader != null) {
						logReport("Source File contains " + sourceHeader.length + " columns");
						
						// The first column whose name exactly equals the lastGlobalAttributeName
						// argument marks the end of the global columns. Columns 0 through that
						// index are copied to the target unchanged. Everything after it in the
						// source is replaced by merge and dynamic attribute columns.
						for (int c = 0; c < sourceHeader.length; c++) {
							if(sourceHeader[c].equals(lastGlobalAttributeName)) {
								lastGlobalColumn = c;
								break;
							}
						}

						if(lastGlobalColumn >= 0) {
							int mergeAttributesSize = 0;
							
							try {
								while((line = br.readLine()) != null) {
									values = parseLine(line, sourceHeader, delimiter);
									taxonomyNode	= (String)values.get(taxonomyColumnName);

									// Header and template work runs only once. The flag is cleared
									// only after a workbook has been created, so a first record
									// with no taxonomy node leaves it set and the next record
									// tries again. That makes the taxonomy node of the first
									// usable record decide the specs and columns for the whole
									// file.
									if(insertTemplateHeader) {
										sortSpec = AutomatedSortSpecification.loadSpecificationById(sortSpecId, taxonomyNode);
										logReport("Sort Spec = " + sortSpec);
										if(sortSpec == null) {
											logReport("Unable to retrieve Automated Sort Spec with id=" + sortSpecId);
											validArgs = false;
											jobStatus = "Error";
											exportErrors = "Unable to retrieve Automated Sort Spec with id=" + sortSpecId;
											// Thrown failures land in the inner catch, which
											// clears newFileName and records the error for the
											// status update.
											throw new Exception(exportErrors);
										} else {
											// The merge spec is found by the name stored on the
											// sort spec, which ties the two specifications
											// together for this node.
											mergeSpec = PublicationMergeSpecification.loadSpecification(sortSpec.getPublicationMergeName(), taxonomyNode);
											logReport("Merge Spec = " + mergeSpec);
											if(mergeSpec == null) {
												logReport("Failed to load Publication Merge Spec named " + sortSpec.getPublicationMergeName());
												validArgs = false;
												jobStatus = "Error";
												exportErrors = "Failed to load Publication Merge Spec named " + sortSpec.getPublicationMergeName();
												throw new Exception(exportErrors);
											} else {
												logDebug("Merge Spec: " + mergeSpec);
											}
										}
										
										PublicationMergeNode mergeNode = null; 
										if(mergeSpec != null) {
											mergeNode = mergeSpec.getNode(taxonomyNode);
										}
										// Without a merge node, mergeAttributes stays null. No
										// merge columns are added, and the template rows get only
										// their labels.
										if(mergeNode != null) {
											mergeAttributes = mergeNode.getAttributes();
										}
										logDebug("taxonomyNode=" + taxonomyNode + "  mergeNode=" + mergeNode + "  mergeAttributes=" + mergeAttributes);
										
										AutomatedSortNode sortNode = null; 
										if(sortSpec != null) {
											sortNode = sortSpec.getNode(taxonomyNode);
										}
										
										StringBuffer sql = new StringBuffer();
										sql.append("SELECT f.NAME");
										sql.append(" FROM [B_DYN_ASSOC_ATTR_MAP] dm");
										sql.append(" join B_DYN_ASSOC d on dm.DYN_ASSOC_ID = d.DYN_ASSOC_ID");
										sql.append(" join B_FORMAT_ATTR f on dm.FORMAT_ATTR_ID = f.FORMAT_ATTR_ID");
										// Apostrophes are doubled so each value can sit inside a
										// single-quoted SQL string literal.
										sql.append(" where d.NAME = '" + dynamicAssociationsName.replaceAll("'", "''") + "'");
										sql.append(" and dm.CODE_SET_DETAIL_CODE = '" + taxonomyNode.replaceAll("'", "''") + "'");
										sql.append(" order by f.NAME");
										
										DBQuery dbQuery = dbQueryPool.getQuery();
										// Both the bracketed statement and a copy with the
										// brackets around the mapping table name removed are
										// handed to the query.
										dbQuery.setSql(sql.toString(), sql.toString().replace("[B_DYN_ASSOC_ATTR_MAP]", "B_DYN_ASSOC_ATTR_MAP"));
										if(debugEnabled) {
											Debug.err.println("Dynamic Attributes for Taxonomy Node SQL=" + sql);
										}

										try {
											DBResultSet results = dbQuery.executeQuery();
											
											if(results != null) {
												int mergeCount = (mergeAttributes != null) ? mergeAttributes.size() : 0;
												// The array is sized for the worst case: global
												// columns plus merge attributes plus every database
												// row. Database names already used as merge columns
												// are skipped, so it is trimmed afterwards. Example:
												// last global column 4, three merge attributes and
												// ten query rows of which two are merge attributes
												// gives 5+3+10=18 slots, headerIndex ends at 16, and
												// the copy keeps 16.
												targetHeader = new String[lastGlobalColumn + 1 + mergeCount + results.getRowCount()];
												for (int h = 0; h < lastGlobalColumn + 1; h++) {
													targetHeader[h] = sourceHeader[h];
												}
												int headerIndex = lastGlobalColumn + 1;
												// Collects the merge attribute names so that the
												// query loop below adds only the dynamic attributes
												// not already placed in layout order.
												HashSet<String> layoutAttributes = new HashSet<String>();
												if(mergeAttributes != null && mergeAttributes.size() > 0) {
													for (int m = 0; m < mergeAttributes.size(); m++) {
														PublicationMergeAttribute mergeAttribute = mergeAttributes.get(m);
														targetHeader[headerIndex++] = mergeAttribute.getDynamicAttributeName();
														layoutAttributes.add(mergeAttribute.getDynamicAttributeName());
													}
												}
												while (results.next()) {
													String attributeName = results.getString(0);
													if(!layoutAttributes.contains(attributeName)) {
														targetHeader[headerIndex++] = results.getString(0);
													}
												}
												targetHeader = Arrays.copyOf(targetHeader, headerIndex);
											}
										} catch (SQLException e) {
											Debug.err.println("Failed to retrieve assigned attributes: " + e.getMessage());
											logReport("Failed to retrieve attributes for taxonomy node: " + taxonomyNode);
											// After a query failure the query is closed and still
											// returned to the pool in the finally block;
											// targetHeader keeps its previous value.
											dbQuery.close();
										} finally {
											dbQueryPool.freeQuery(dbQuery);
										}
										
										// Create the target file for the taxonomy node of the first record.
										rowNum 		= 0;
										dataRowCount = 0;
										if(taxonomyNode != null) {
											// The taxonomy node, with its invalid characters
											// replaced, names the output file. For example, a node
											// of "Pumps/Valves" becomes "Pumps_Valves_" followed
											// by the timestamp and ".xls".
											newFileName = validFileName(taxonomyNode) + "_" + fileTimestampFormat.format(new Date()) + ".xls";
											output = new FileOutputStream(directoryName + "/" + newFileName);		
											
											workbook = new HSSFWorkbook();
											// All four styles use the built-in text format so that
											// values are kept as strings. The two selected styles
											// add a solid fill with colour index 42 and centre
											// alignment, and mark the merge attribute columns.
											textFormatStyle = workbook.createCellStyle();
											textFormatStyle.setDataFormat((short)BuiltinFormats.getBuiltinFormat("text"));
						
											
											boldFormatStyle = workbook.createCellStyle();
											boldFormatStyle.setDataFormat((short)BuiltinFormats.getBuiltinFormat("text"));
											boldFont = workbook.createFont();
											boldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
											boldFormatStyle.setFont(boldFont);
						
											selectedTextFormatStyle = workbook.createCellStyle();
											selectedTextFormatStyle.setDataFormat((short)BuiltinFormats.getBuiltinFormat("text"));
											selectedTextFormatStyle.setFillForegroundColor((short)42);
											selectedTextFormatStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
											selectedTextFormatStyle.setAlignment(CellStyle.ALIGN_CENTER);							
											
											selectedBoldFormatStyle = workbook.createCellStyle();
											selectedBoldFormatStyle.setDataFormat((short)BuiltinFormats.getBuiltinFormat("text"));
											// A separate bold font object is created for the
											// selected style, and boldFont is reassigned to it.
											boldFont = workbook.createFont();
											boldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
											selectedBoldFormatStyle.setFont(boldFont);
											selectedBoldFormatStyle.setFillForegroundColor((short)42);
											selectedBoldFormatStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
											selectedBoldFormatStyle.setAlignment(CellStyle.ALIGN_CENTER);							
											
											sheet = workbook.createSheet();
											// set default column widths
											
											if(mergeAttributes != null) {
												// mergeAttributesSize stays 0 when there are no
												// merge attributes, and the column highlighting
												// below then applies to no column.
												mergeAttributesSize = mergeAttributes.size();
												// The loop runs one more time than the number of
												// attributes, so it also widens the label column.
												// With last global column 4 and three merge
												// attributes, columns 4 to 7 are set.
												for (int m = 0; m <= mergeAttributes.size(); m++) {
													sheet.setColumnWidth(lastGlobalColumn + m, 5 * 1024);
												}
											}
											// Each template row puts its label in the last global
											// column and one cell per merge attribute after it, in
											// the same order as the merge columns of the target
											// header.
											for (int r = 0; r < TEMPLATE_ROWS.length; r++) {
												row	= sheet.createRow(rowNum);
												cell = row.createCell((short)lastGlobalColumn);
												cell.setCellValue(TEMPLATE_ROWS[r]);
												cell.setCellType(Cell.CELL_TYPE_STRING);
												cell.setCellStyle(boldFormatStyle);
												
												switch(r) {
												case ROW_LAYOUT_MAP_ORDER: {
													logReport("Creating layout map order row");
													if(mergeAttributes != null) {
														for (int m = 0; m < mergeAttributes.size(); m++) {
															cell = row.createCell((short)lastGlobalColumn + m + 1);
															// Layout order is the 1-based position of each merge
															// attribute: the first merge column shows 1, the
															// second shows 2, and so on.
															cell.setCellValue("" + (m + 1));
															cell.setCellType(Cell.CELL_TYPE_STRING);
															cell.setCellStyle(selectedBoldFormatStyle);
															logReport("\tCell: " + (lastGlobalColumn + m + 1) + " Value: " + (m + 1));
														}
													}
													break;
												}
												case ROW_DISPLAY_NAME: {
													logReport("Creating display name row");
													if(mergeAttributes != null) {
														for (int m = 0; m < mergeAttributes.size(); m++) {
															cell = row.createCell((short)lastGlobalColumn + m + 1);
															String displayName = mergeAttributes.get(m).getDisplayName(); 
															if(displayName == null) {
																displayName = "";
															}
															cell.setCellValue(displayName);
															cell.setCellType(Cell.CELL_TYPE_STRING);
															cell.setCellStyle(selectedBoldFormatStyle);
															logReport("\tCell: " + (lastGlobalColumn + m + 1) + "  Value: " + displayName);
														}
													}
													break;
												}
												case ROW_SORT_ORDER: {
													logReport("Creating sort order row");
													if(mergeAttributes != null) {
														for (int m = 0; m < mergeAttributes.size(); m++) {
															cell = row.createCell((short)lastGlobalColumn + m + 1);
															cell.setCellType(Cell.CELL_TYPE_STRING);
															cell.setCellStyle(selectedBoldFormatStyle);
															// The column at lastGlobalColumn+m+1 holds the m-th
															// merge attribute name, because merge names were
															// written to the header first. That name is used to
															// find the matching sort or merge attribute.
															if(m < targetHeader.length) {
																AutomatedSortAttribute sortAttribute = null; 
																if(sortNode != null) {
																	sortAttribute = sortNode.getAttributeByName(targetHeader[lastGlobalColumn + m + 1]);
																}

																if(sortAttribute != null) {
																	cell.setCellValue("" + sortAttribute.getSequence());
																	logReport("\tCell: " + (lastGlobalColumn + m + 1) + "  Value: " + sortAttribute.getSequence());
																}
															}
														}
													}
													break;
												}
												case ROW_PIVOT: {
													logReport("Creating pivot row");
													if(mergeAttributes != null) {
														for (int m = 0; m < mergeAttributes.size(); m++) {
															cell = row.createCell((short)lastGlobalColumn + m + 1);
															cell.setCellType(Cell.CELL_TYPE_STRING);
															cell.setCellStyle(selectedBoldFormatStyle);
															if(m < targetHeader.length) {
																PublicationMergeAttribute mergeAttribute = null; 
																if(mergeNode != null) {
																	mergeAttribute = mergeNode.getAttributeByName(targetHeader[lastGlobalColumn + m + 1]);
																}
																// An attribute counts as a pivot when its
																// publication element is named exactly Pivot or
																// Pivot_2.
																if(mergeAttribute != null && ( // Can be defined as Pivot or Pivot_2
																	mergeAttribute.getPublicationElementName().equals("Pivot") ||
																	mergeAttribute.getPublicationElementName().equals("Pivot_2"))
																) {
																	cell.setCellValue("Y");
																	logReport("\tCell: " + (lastGlobalColumn + m + 1) + "  Value: Y");
																}
															}
														}
													}
													break;
												}
												case ROW_SORT_RULE: {
													logReport("Creating sort rule row");
													if(mergeAttributes != null) {
														for (int m = 0; m < mergeAttributes.size(); m++) {
															cell = row.createCell((short)lastGlobalColumn + m + 1);
															cell.setCellType(Cell.CELL_TYPE_STRING);
															cell.setCellStyle(selectedBoldFormatStyle);
															if(m < targetHeader.length) {
																AutomatedSortAttribute sortAttribute = null; 
																if(sortNode != null) {
																	sortAttribute = sortNode.getAttributeByName(targetHeader[lastGlobalColumn + m + 1]);
																}

																// Starts from Ascending and scans groups and fields
																// in order up to the first Number or Text field. A
																// negative direction multiplier on that field gives
																// Descending. If the groups contain no such field,
																// the rule becomes Custom. With no groups at all it
																// stays Ascending. For example, groups holding only
																// literal fields give Custom.
																if(sortAttribute != null) {
																	String sortRule = "Ascending";
																	ArrayList sortGroups = sortAttribute.getSourceGroups();
																	if(sortGroups != null && sortGroups.size() > 0) {
																		boolean allLiteral = true;
																		for (int g = 0; g < sortGroups.size() && allLiteral; g++) {
																			AutomatedSortGroup sortGroup;
																			sortGroup = (AutomatedSortGroup)sortGroups.get(g);
																			if(sortGroup != null) {
																				ArrayList sortFields = sortGroup.getFields();
																				if(sortFields != null) {
																					for (int f = 0; f < sortFields.size() && allLiteral; f++) {
																						AutomatedSortField sortField = (AutomatedSortField)sortFields.get(f);
																						if(sortField.getFieldType().equals("Number") || 
																						   sortField.getFieldType().equals("Text")) {
																							// Determine the sort rule based on the first non-literal field
																							allLiteral = false;
																							if(sortField.getSortDirectionMultiplier() < 0) {
																								sortRule = "Descending";
																							}
																						}
																					}
																				}
																			}
																		}
																		if(allLiteral) {
																			sortRule = "Custom";
																		}
																	}
																	cell.setCellValue(sortRule);
																	logReport("\tCell: " + (lastGlobalColumn + m + 1) + "  Value: " + sortRule);
																}
															}
														}
													}

													break;
												}
												case ROW_SORT_GROUP: {
													logReport("Creating sort group rows");
	
													// additionalGroups holds one row per group index,
													// starting with the current row for group 0.
													// Attributes with more groups than any attribute
													// before them add rows beneath, so each group number
													// shares a row across columns.
													ArrayList additionalGroups = new ArrayList();
													additionalGroups.add(row);
													if(mergeAttributes != null) {
														for (int m = 0; m < mergeAttributes.size(); m++) {
															cell = row.createCell((short)lastGlobalColumn + m + 1);
															cell.setCellType(Cell.CELL_TYPE_STRING);
															cell.setCellStyle(selectedBoldFormatStyle);
															if(m < targetHeader.length) {
																AutomatedSortAttribute sortAttribute = null; 
																if(sortNode != null) {
																	sortAttribute = sortNode.getAttributeByName(targetHeader[lastGlobalColumn + m + 1]);
																}

																if(sortAttribute != null) {
																	ArrayList sortGroups = sortAttribute.getSourceGroups();
																	logDebug("sortGroups=" + sortGroups);
																	if(sortGroups != null) {
																		logDebug("sortGroups size=" + sortGroups.size() + " additionalGroups.size()=" + additionalGroups.size()); 
																		for (int g = 0; g < sortGroups.size(); g++) {
																			if(g < additionalGroups.size()) {
																				// one of the previous attributes had at least this many groups, 
																				// so, re-use the same row
																				row = (Row)additionalGroups.get(g);
																			} else {
																				// A new group row gets the Sort Group label and
																				// styled empty cells in every merge column. A later
																				// attribute with fewer groups then finds its cells
																				// already in place. Example: attribute A with one
																				// group and B with three groups adds two rows, and
																				// A's cells in them stay blank.
																				rowNum++;
																				row = sheet.createRow(rowNum);
																				additionalGroups.add(row);
					
																				// create each of the cells in the row 
																				cell = row.createCell((short)lastGlobalColumn);
																				cell.setCellValue(TEMPLATE_ROWS[r]);
																				cell.setCellType(Cell.CELL_TYPE_STRING);
																				cell.setCellStyle(boldFormatStyle);
																				for (int m2 = 0; m2 < mergeAttributes.size(); m2++) {
																					cell = row.createCell((short)lastGlobalColumn + m2 + 1);
																					cell.setCellType(Cell.CELL_TYPE_STRING);
																					cell.setCellStyle(selectedBoldFormatStyle);
																				}
																			}
					
																			// Group 0 writes into the original sort group row,
																			// where the cell is created again. Later groups
																			// reuse the cells made when their row was added.
																			if(g == 0) {
																				cell = row.createCell((short)lastGlobalColumn + m + 1);
																				cell.setCellType(Cell.CELL_TYPE_STRING);
																				cell.setCellStyle(selectedBoldFormatStyle);
																			} else {
																				cell = row.getCell((short)lastGlobalColumn + m + 1);
																			}
																			AutomatedSortGroup sortGroup = (AutomatedSortGroup)sortGroups.get(g);
					
																			String groupText = sortGroup.toExportString();
																			logDebug("SortGroup=" + sortGroup + " groupText=" + groupText);
																			// A group that gives no export text is shown as the
																			// placeholder [Text].
																			if(groupText == null) {
																				groupText = "[Text]";
																			}
																			cell.setCellValue(groupText);
																			
																			logReport("\tGroup: " + g + "  Cell: " + (lastGlobalColumn + m + 1) + "  Value: " + groupText);
																		}
																	}
																}
															}
														}
													}
												}
												}
												// After the sort group case, rowNum has already
												// moved past any added group rows, so this step
												// moves past the last of them.
												rowNum++;
												
											}
											
											// Created the header row for the data
											row	= sheet.createRow(rowNum);
											for (int c = 0; c < targetHeader.length; c++) {
												cell = row.createCell((short)c);
												cell.setCellValue(targetHeader[c]);
												cell.setCellType(Cell.CELL_TYPE_STRING);
												// Only the columns right after the last global
												// column, one per merge attribute, get the
												// highlighted style; global and remaining dynamic
												// columns stay plain bold.
												if(c > lastGlobalColumn && c <= lastGlobalColumn + mergeAttributesSize) { // includes merge attribute columns
													cell.setCellStyle(selectedBoldFormatStyle);
												} else {
													cell.setCellStyle(boldFormatStyle);
												}
											}
											rowNum++;
											insertTemplateHeader = false;
										} else {
											logReport("Taxonomy node value not found for line: " + line);
										}
									}
									
									// Insert the data row
									row	= sheet.createRow(rowNum);
									// Cells are filled by looking up each target header name in
									// the record's values. Names absent from the record become
									// empty strings, and source columns not in the target header
									// are dropped.
									for (int c = 0; c < targetHeader.length; c++) {
										cell = row.createCell((short)c);
										value = (String)values.get(targetHeader[c]);
										if(value == null) {
											value = "";
										}
										cell.setCellValue(value);
										cell.setCellType(Cell.CELL_TYPE_STRING);
										if(c > lastGlobalColumn && c <= lastGlobalColumn + mergeAttributesSize) {
											cell.setCellStyle(selectedTextFormatStyle);
										} else {
											cell.setCellStyle(textFormatStyle);
										}
									}
									rowNum++;
								}
								
								logReport("Closing target file");
								// The workbook is held in memory and written only after the last
								// line is read; the stream was opened when the file name was
								// chosen.
								workbook.write(output);
								output.close();
								
								jobStatus = "Completed";
								// The status becomes Completed before the copy, and a download
								// link is recorded only if copying into the download directory
								// succeeds.
								if(EpimUtils.copyFile(directoryName + "/" + newFileName, downloadDirectory + "/" + newFileName, false)) {
									downloadLink = downloadUrl + "/" + newFileName; 
								}
								
							} catch (Exception e) {
								logReport("Unexpected error while pocessing file: " + e.getMessage());
								e.printStackTrace();
								newFileName = null;
								jobStatus = "Error";
								exportErrors = "Unexpected error while pocessing file: " + e.getMessage();
							}
						} else {
							logReport("Last global column= " + lastGlobalColumn + " not found in file.");
							newFileName = null;
							jobStatus = "Error";
							exportErrors = "Last global column= " + lastGlobalColumn + " not found in file.";
						}
					} else {
						logReport("Source header not defined");
						newFileName = null;
						jobStatus = "Error";
						exportErrors = "Source header not defined";
					}
				} else {
					logReport("Failed to open file");
					jobStatus = "Error";
					exportErrors = "Failed to open file";
				}
			} else {
				newFileName = null;
			}
		} catch (Exception e) {
			logError("Unexpected error during processing:" + e.getMessage());
			e.printStackTrace();
			newFileName = null;
		}
		
		// rowNum counts every sheet row written, template and header rows included, and is passed
		// as the processed count.
		updateExportStatus("" + rowNum, "" + recordsWithErrors, jobStatus, downloadLink, exportErrors);
		
		return newFileName;
	}
	
	
	/**
	 * Validates a file name.
	 * 
	 * @return  A valid file name.
	 */
	private String validFileName(String name) {
		// Each character found in INVALID_CHARACTERS becomes an underscore and every other
		// character is kept. For example, "A/B: C" becomes "A_B_ C".
		StringBuffer validFileName = new StringBuffer();

		for (int i = 0; i < name.length(); i++) {
			Character c = name.charAt(i);
			if(INVALID_CHARACTERS.indexOf(c) >= 0) {
				c = '_';
			}
			validFileName.append(c);
		}
		
		return(validFileName.toString());
	}
	
}
