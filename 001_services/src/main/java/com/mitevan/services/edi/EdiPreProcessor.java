/*
 * Splits an EDI interchange that begins with an ISA header into one or more CSV files whose
 * columns and mapping rules come from a database specification. processFile first has
 * convertEdiToTxt rewrite the input so each segment sits on its own line; that step also stores
 * the element, sub-element and line delimiters in instance fields. It then loads the target files,
 * section trees and fields through getCompleteTargetFilesFromDB and streams the segments. For each
 * segment and each target file, getNewSection moves a current-section pointer through the tree and
 * field values are staged in that section's bucket. When isRowToBeOutput says the staged row is
 * complete, writeRowInFile writes it and cleanupBucketSection clears it. Sections keep their
 * bucket, data flag and counters across lines, so one CSV row is built from several segments.
 */
package com.mitevan.services.edi;

import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.BaseCustomProcessFile;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Runs as a file pre-processing step: its arguments are registered in defineArguments and read in
 * processFile. The flag fields below keep their values between calls on the same instance, because
 * processFile only overwrites them when the matching argument is non-blank.
 */
public class EdiPreProcessor extends BaseCustomProcessFile {

	// EDI parsing arguments
	private static final String DEBUG_ENABLED =				"debugEnabled";
	/**
	 * Used when the delimiter argument is missing or only whitespace.
	 */
	private static final String DEFAULT_CSV_OUTPUT_DELIMITER =",";
	private static final String DEFAULT_FILE_ENCODING =		"UTF-8";
	/**
	 * Keys looked up in the args map handed to processFile; defineArguments registers the same
	 * keys with their help text.
	 */
	private static final String CSV_OUTPUT_DELIMITER =		"delimiter";
	private static final String BASE_FILE_NAME =			"baseFileName";
	private static final String EDI_SPECIFICATION =			"ediSpecification";
	private static final String SOURCE_FILE_ENCODING =		"sourceFileEncoding";
	private static final String TARGET_FILE_ENCODING =		"targetFileEncoding";
	private static final String SPEC_FILE_PREFFIX =			"Specification_";
	private static final String SPEC_FILE_EXTENSION =		".xlsx";
	private static final String INCLUDE_CSV_HEADERS =		"includeCsvHeaders";
	private static final String USE_INPUT_FILE_AS_PREFIX =	"useInputFileAsPrefix";
	/**
	 * Prepended to most log lines so this processor's messages can be told apart in the shared job
	 * log.
	 */
	private static final String classLogPrefix =			"EDI PreProcessor: ";
	
	// EDI File/Section misc attributes
	private boolean debugEnabled = false;
	/**
	 * Headers are written by default; only a non-blank value other than "true" (case-insensitive)
	 * turns them off.
	 */
	private boolean includeCsvHeaders = true;
	private boolean useInputFileNameAsPrefix = false;
	/**
	 * Filled from the last three characters of the ISA header by convertEdiToTxt, so that method
	 * must run before the element delimiter is turned into a split pattern in processFile.
	 */
	private char ediElementDelimiter, ediSubElementDelimiter, ediLineDelimiter;
	/**
	 * Counts the segments written to the formatted file; it is the total shown in the progress
	 * status as "rows read/numRows".
	 */
	private int numRows = 0;
	/**
	 * Boxed so they can be compared with equals against validateField's result. For recurring
	 * fields that result can also be the element index where the qualifier matched, so any value
	 * other than -1 counts as a match.
	 */
	private static final Integer INVALID_FIELD = -1, VALID_FIELD = 1;
	/**
	 * A field literal equal to this marker is written as an empty string rather than as the marker
	 * text.
	 */
	private static final String EMPTY_LITERAL_VALUE = "[blank]";
	// Null constants
	private static final String NULL_OR_EMPTY_QUALIFIER	= "[NULL_OR_EMPTY]";

	/**
	 * Text shown as the processor's description; it names the three specification repositories and
	 * the baseFileName prefix rule.
	 */
	@Override
	public String getDescription() {
		return ("Process an EDI file and generates separate files based on the designated EDI Specification which is defined in the "
				+ "EDI_Target_File, EDI_Section, and EDI_Field repositories.  The extracted files can then be loaded into Enable directly using an Import Template."
				+ "  Each file will have a prefix based on the baseFileName argument value.");
	}
	
	/**
	 * Registers every argument key with its help text; only baseFileName and ediSpecification are
	 * required by processFile, and the rest fall back to defaults.
	 */
	@Override
	public void defineArguments() {
		addArgument(BASE_FILE_NAME,			"Prefix for the generate set of files (e.g., ||Import Job||)");
		addArgument(CSV_OUTPUT_DELIMITER,	"Output delimiter for csv files (default is ',')");
		addArgument(EDI_SPECIFICATION,		"Reference for EDI specification record, key for other elements and business decisions");
		addArgument(SOURCE_FILE_ENCODING,	"File encoding for source file (default is UTF-8)");
		addArgument(TARGET_FILE_ENCODING,	"File encoding for target files (default is UTF-8)");
		addArgument(DEBUG_ENABLED,			"Output debug messages to the Import_<job>.log file if true");
		addArgument(INCLUDE_CSV_HEADERS, 	"Flag indicator to print CSV headers (default is true)");
		addArgument(USE_INPUT_FILE_AS_PREFIX, "Use the input file name as prefix for output files (default is false)");

	}

	@Override
	public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs) {
		String result = null;
		boolean validArgs = true;
		logDebug( classLogPrefix + "Loading arguments...");
		logReport("EdiPreProcessor");
		logReport("Directory Name = " + directoryName);
		logReport("File Name = " + fileName );
		String csvOutputDelimiter = (String)args.get(CSV_OUTPUT_DELIMITER);
		// A whitespace-only delimiter is treated as missing; any non-blank string, including
		// several characters, is passed through as is.
		if( csvOutputDelimiter == null || csvOutputDelimiter.trim().length() == 0)
			csvOutputDelimiter = DEFAULT_CSV_OUTPUT_DELIMITER;
		logReport("CSV output delimiter=" + csvOutputDelimiter);
		String baseFileName = (String)args.get(BASE_FILE_NAME);
		logReport("Base File Name = " + baseFileName);		
		// Both required arguments are checked before stopping, so a run that is missing both logs
		// both errors at once.
		if( null == baseFileName || baseFileName.trim().length() == 0 ){
			logError(msgs, "Argument " + BASE_FILE_NAME + " cannot be null nor empty");
			validArgs = false;
		}
		String ediSpecName = (String)args.get(EDI_SPECIFICATION);
		logReport("EDI Specification = " + ediSpecName);
		if( null == ediSpecName || ediSpecName.trim().length() == 0 ){
			logError(msgs, "Argument " + EDI_SPECIFICATION + " cannot be null nor empty.");
			validArgs = false;
		}
		String sourceFileEncoding = (String)args.get(SOURCE_FILE_ENCODING);
		if( sourceFileEncoding == null || sourceFileEncoding.trim().length() == 0 )
			sourceFileEncoding = DEFAULT_FILE_ENCODING;
		String targetFileEncoding = (String)args.get(TARGET_FILE_ENCODING);
		if( targetFileEncoding == null || targetFileEncoding.trim().length() == 0 )
			targetFileEncoding = DEFAULT_FILE_ENCODING;
		logReport("Source File Encoding = " + sourceFileEncoding);
		logReport("Target File Encoding = " + targetFileEncoding);
		
		// Only an explicit value changes the flag, so an earlier call's setting on the same
		// instance stays when the argument is omitted.
		String debugEnabledStr = (String)args.get(DEBUG_ENABLED);
		if( debugEnabledStr != null && debugEnabledStr.trim().length() > 0 )
			debugEnabled = debugEnabledStr.equalsIgnoreCase("true");
		
		String includeCsvHeadersStr = (String)args.get(INCLUDE_CSV_HEADERS);
		if( includeCsvHeadersStr != null && includeCsvHeadersStr.trim().length() > 0 )
			includeCsvHeaders = includeCsvHeadersStr.equalsIgnoreCase("true");
		logReport("Include csv header = " + includeCsvHeaders);
		
		String useInputFileNameAsPrefixStr = (String)args.get(USE_INPUT_FILE_AS_PREFIX);
		if( useInputFileNameAsPrefixStr != null && useInputFileNameAsPrefixStr.trim().length() > 0 )
			useInputFileNameAsPrefix = useInputFileNameAsPrefixStr.equalsIgnoreCase("true");		
		logReport("Use input file name as output prefix = " + useInputFileNameAsPrefix);
		
		if( validArgs ) {
			logDebug( classLogPrefix + "valid arguments - Start pre processing");
			// Must run before the split pattern below is built, because it is what sets
			// ediElementDelimiter from the header.
			String formattedFileName = convertEdiToTxt( directoryName, fileName, sourceFileEncoding);
			logReport("Formatted EDI File Name = " + formattedFileName);
			// String.split treats its argument as a regex, so the delimiter is escaped first where
			// it is a metacharacter.
			String ediElementSplitEscaped = getSplitDelimiterFromEdiDelimiter(ediElementDelimiter);
			if( formattedFileName != null ) {
				Map<String, PrintWriter> outputFilesMap = new HashMap<String, PrintWriter>();
				Map<String, String[]> outputHeadersMap	= new HashMap<String, String[]>();
				// Returns null when the database read fails, which the next check treats the same
				// as an empty specification.
				List<EdiTargetFile> files				= getCompleteTargetFilesFromDB(ediSpecName);
				if( files != null && files.size() > 0){
					for( EdiTargetFile tf : files){						
						String outputFileName = null;
						// With the prefix flag on, the full input name, extension included,
						// becomes the prefix: input "in.edi" and target "Items" give
						// "in.edi_Items.csv".
						if( useInputFileNameAsPrefix )
							outputFileName = fileName + "_" + tf.getFileName() + ".csv";
						else
							outputFileName = baseFileName + "_" + tf.getFileName() + ".csv";
						// One writer per target file, kept in outputFilesMap under the target file
						// name so writeRowInFile can find it later.
						PrintWriter output = newOutput(directoryName, outputFileName, targetFileEncoding);
						outputFilesMap.put(tf.getFileName(), output);
						// Copies the header list into an array because outputHeaderLine and the
						// row writer take the column order as String[].
						String[] out = new String[tf.getHeaders().size()];
						for(int i=0; i<out.length ; i++) {
							out[i] = tf.getHeaders().get(i);							
						}
						outputHeadersMap.put(tf.getFileName(), out);
						if( includeCsvHeaders )
							outputHeaderLine(output, out, csvOutputDelimiter);
						logReport("Target " + tf.getFileName() + " has " + tf.getHeaders().size() + " columns.");
					}
					logDebug(classLogPrefix + "Section list definition completed...");
					logDebug(classLogPrefix + "Start file processing...");
					logReport("Target Files amount=" + outputFilesMap.size());
					// Holds the section each target file is currently in; a missing entry means
					// that file has not yet matched its root section.
					HashMap<String, EdiSection> fileCurrentSection = new HashMap<String, EdiSection>();
					int rowCount=0;					
					int outputLineCount=0;
					try {
						// The formatted file was written with the source encoding, so it is read
						// back with the same one.
						InputStream inputStream = new FileInputStream(directoryName + "/" + formattedFileName); 
						Reader reader = new InputStreamReader(inputStream, sourceFileEncoding);
						BufferedReader bufReader = new BufferedReader(reader);
						String line;
						// Starts as a one-element array holding null, so on the first line
						// isConcatenatingPreviousElement fails its length check unless the line
						// also has a single element.
						String[] previousData = new String[1];
						long elapsed = System.currentTimeMillis();
						while ((line = bufReader.readLine()) != null) {
							if( debugEnabled ) logReport("Processing line=" + line);
							rowCount++;
							// Progress is pushed at most every 15 seconds (15000 ms) to keep
							// status updates cheap on large files.
							if (System.currentTimeMillis() - elapsed > 15000) {
								updateImportStatus("" + rowCount + '/' + numRows, null, "" + outputLineCount, null, null, null, null);
								elapsed = System.currentTimeMillis();
							}
							// Element 0 is the segment tag that sections and fields match on, and
							// later indexes are the element positions used as qualifier and data
							// positions.
							String[] data = line.split(ediElementSplitEscaped);
							// Each target file walks its own section tree over the same segment,
							// so one segment can feed several output files.
							for(EdiTargetFile tf : files){
								String targetFileName = tf.getFileName();
								EdiSection currentSection = fileCurrentSection.get(tf.getFileName());
								// Returns null when the segment starts no section reachable from
								// the current one; the current section then stays in place for
								// this line.
								EdiSection newSection = getNewSection(targetFileName, data, currentSection, tf);
								String currentSectionId = "";
								if( currentSection != null )
									currentSectionId = currentSection.getId()+"("+currentSection.getDataElementName()+")";
								String newSectionId = "";
								if( newSection != null )
									newSectionId = newSection.getId()+"("+newSection.getDataElementName()+")";
								if( debugEnabled ) logReport("\t[" + targetFileName + "]currentSection=" + currentSectionId + ", newSection=" + newSectionId );
								// A row is only flushed on a section change that closes the output
								// row. The flush happens before the pointer moves, so the staged
								// values belong to the previous row.
								if( newSection != null ) {
									if(currentSection != null && 
											isRowToBeOutput( currentSection, newSection, tf) ) {
										if(debugEnabled) logReport("\t["+targetFileName+"]: Writing row to file "+tf.getFileName());
										writeRowInFile(outputFilesMap, tf, outputHeadersMap.get(tf.getFileName()), csvOutputDelimiter);
										// Clears the buckets of the new section and, when they
										// share a parent, the previous one, plus all descendants
										// of the new section, so their old values do not leak into
										// the next row.
										cleanupBucketSection(targetFileName, newSection, currentSection, tf);
										outputLineCount++;
									}									
									currentSection = newSection;
									fileCurrentSection.put(tf.getFileName(), newSection);
									// Counts how many times this section has started since the
									// last reset; numbered sections use the count as the suffix on
									// their headers.
									currentSection.increaseSectionOccurrence();
								}
								if( currentSection != null ){
									// A numbered section ends at the first multi-element segment
									// whose tag and qualifiers match none of its fields.
									// Single-element lines, such as empty ones, never end it.
									if(currentSection.isNumberedSection() && data.length > 1) {
										boolean elementBelongToNumberedSection = false;
										for (Map.Entry<String,List<EdiField>> entry : currentSection.getFieldsByElementNameMap().entrySet()) {
											if( !data[0].equals(entry.getKey()) ) continue;
										    for( EdiField field : entry.getValue() ){
												Integer validField = validateField(tf.getFileName(), data, field);
												if( !INVALID_FIELD.equals(validField) ) {
													logDebug(classLogPrefix+ "continue processing current numerated sectionId="+currentSection.getId());
													elementBelongToNumberedSection = true;
													break;
												}
											}
										}
										// Only the local pointer moves up to the parent; the map
										// still holds the numbered section, so the next line's
										// section search starts from it again.
										if(!elementBelongToNumberedSection) {
											logDebug(classLogPrefix + "Current numerated sectionId="+currentSection.getId()+" has finished then we return to parentId="+currentSection.getParent().getId());
											currentSection = currentSection.getParent();
										}
									}
									// Fields are looked up by segment tag, so several fields can
									// read different elements or qualifier variants of the same
									// segment.
									List<EdiField> fieldsWithMatchingElementName = currentSection.getFieldsByElementNameMap().get(data[0]);
									if( fieldsWithMatchingElementName != null){
										for(EdiField field : fieldsWithMatchingElementName){
											if( debugEnabled ) logReport("\t[" + targetFileName + "]Processing Field=" + field.getName() + ", Element=" + field.getDataElementName() + ", ID=" + field.getId());
											try {
												// For non-recurring fields the result is 1 or -1.
												// For recurring fields it can also be the element
												// index where the qualifier was found, which is then
												// used to locate the value.
												Integer validField = validateField(targetFileName, data, field);
												if( !INVALID_FIELD.equals(validField) ){
													String header = field.getName();
													// In a numbered section the header gets the
													// section's occurrence count, for example "Qty 2" on
													// its second occurrence. Numbered fields use their
													// own counter instead.
													if( currentSection.isNumberedSection() ) {
														header = field.getName() + " " + currentSection.getNumberedSectionOccurrence();
														logDebug(classLogPrefix + "numerated section header=" + header);
													} else if (field.isNumbered()) {
														Integer num = currentSection.getNumberedEnumeratorMap().get(header);
														// The counter holds the next number to hand out.
														// Example: with counter 1 the first matching segment
														// gets "Note 1" and the counter becomes 2. A
														// following segment with the same length and
														// qualifiers is a concatenation, so num is lowered
														// to 1 and it also writes "Note 1".
														if( isConcatenatingPreviousElement(field, data, previousData) ) {
															num--;
														} else {
															currentSection.getNumberedEnumeratorMap().put(field.getName(), num+1);
														}														
														header = header +" "+num;
													} 
													// The computed header must be one of the target
													// file's columns; otherwise the value is dropped and
													// an error is logged below.
													Integer outputPosition = tf.getHeaders().indexOf(header);
													if(outputPosition != -1){
														String value=null;
														
														// Literal fields ignore the segment's elements
														// entirely and always stage their fixed text.
														if( field.getLiteralValue() != null ){
															if( EMPTY_LITERAL_VALUE.equals(field.getLiteralValue()) ) {
																value = "";
															} else {
																value = field.getLiteralValue();
															}
															if( debugEnabled ) logReport("\t[" + targetFileName + "]\tLiteral=" + value);
															currentSection.getStagingBucket().put(header, value);
														} else {
															if( field.isRecurring() )
															{
																// Example: interval 2, qualifier position 1, offset
																// 1. The qualifier is checked at elements 1, 3, 5
																// and so on. If it matches at 3, the value is read
																// from element 3+1=4.
																int dataPos = validField + field.getRecurringDataOffset();
																if( data.length > dataPos )
																	value = data[dataPos];
															} else {
																if( data.length > field.getDataPosition() )
																	value = data[field.getDataPosition()];
															}														
															// Blank or missing elements stage nothing, so a
															// value already staged under that header is kept.
															if( value != null && value.trim().length() > 0){
																if( debugEnabled ) logReport("\t[" + targetFileName + "]\tValue=" + value);
																if( field.isNumbered() ){
																	// Concatenation only applies when a positive maximum
																	// is configured. Values are joined with the
																	// repeating-field delimiter, which is added only
																	// when something is already staged: "A", then "B"
																	// with ";" gives "A;B".
																	if( field.isConcatenateConsecutiveElements() && field.getMaxConsecutiveElements() != null && field.getMaxConsecutiveElements() > 0){
																		String prevVal = currentSection.getStagingBucket().get(header);
																		if( prevVal == null )
																			prevVal = "";
																		String delimiter = field.getRepeatingFieldDelimiter();
																		if( delimiter != null && !delimiter.isEmpty() && !(prevVal.isEmpty()) )					
																			prevVal = prevVal + delimiter;																	
																		if( debugEnabled ) logReport("\t[" + targetFileName + "]\tAppending");
																		// Concatenated values are stored untrimmed; the trim
																		// flag only applies in the single-value branch.
																		currentSection.getStagingBucket().put(header, prevVal=prevVal+value);
																	} else {
	                                                                    if( field.isShouldTrim() ){
	                                                                        currentSection.getStagingBucket().put(header, value.trim());
	                                                                    }else {
	                                                                        currentSection.getStagingBucket().put(header, value);
	                                                                    }
																	}																
																} else {
																	// Non-numbered fields stage under the plain field
																	// name, so repeated matches within one row either
																	// concatenate or replace the earlier value.
																	if( field.isConcatenateConsecutiveElements() && field.getMaxConsecutiveElements() != null && field.getMaxConsecutiveElements() > 0){
																		String prevVal = currentSection.getStagingBucket().get(field.getName());
																		if( prevVal == null ) prevVal = "";
					                                                    String delimiter = field.getRepeatingFieldDelimiter();
					                                                    if( delimiter != null && !delimiter.isEmpty() && !(prevVal.isEmpty()) )
					                                                        prevVal = prevVal + delimiter;
																		if( debugEnabled ) logReport("\t[" + targetFileName + "]\tAppending");
																		currentSection.getStagingBucket().put(field.getName(), prevVal=prevVal+value);
																	} else {
													                    if( field.isShouldTrim() ){
													                        currentSection.getStagingBucket().put(field.getName(), value.trim());
													                    }
													                    else {
													                        currentSection.getStagingBucket().put(field.getName(), value);
													                    }
																	}																
																}
															}
														}
														// Marks the section as holding row data even when no
														// value was staged. isRowToBeOutput and the final
														// flush only write rows for sections with this flag
														// set.
														currentSection.setHasData(true);
													} else{
														logError("\t["+ targetFileName +"]:\toutput position not found for " + field.getName() + " in TF="+tf.getFileName());
													}													
												}
											} catch (Exception e) {
												// A failure in one field is logged and the loop
												// moves on to the next field and line instead of
												// aborting the file.
												logError("\t["+ targetFileName +"]:\tException while processing data " + e);
												e.printStackTrace();
											}
										}
									}
								}
							}
							// Only multi-element segments become the comparison base for
							// concatenation, so empty lines do not reset it.
							if( data != null && data.length > 1 ) {
								previousData = data.clone();
							}
						}
					} catch (IOException ioe) {
						// A read failure stops the line loop, but rows staged so far are still
						// flushed and the status is still updated below.
						logError( classLogPrefix + "IO Exception while processing");
					}
					// The last row has no later section change to trigger it, so every target file
					// whose output-row section holds data is written once more here.
					for (EdiTargetFile tf : files) {
						EdiSection currentSection	= fileCurrentSection.get(tf.getFileName());
						EdiSection outputRowSection = tf.getDataRowSection(currentSection);
						if (outputRowSection != null && outputRowSection.isOutPutRow() && outputRowSection.hasData()) { 
							writeRowInFile(outputFilesMap, tf, outputHeadersMap.get(tf.getFileName()), csvOutputDelimiter);
						}
					}

					// Final status uses the same "read/total" form as the periodic update, so it
					// always reflects the last line read.
					updateImportStatus("" + rowCount+'/'+numRows, null, "" + outputLineCount, null, null, null, null);
					// The size check above guarantees at least one entry here.
					result = files.get(0).getFileName();
					cleanup();
				} else {
					logError( classLogPrefix + "No target files defined for " + ediSpecName);
				}
				
			} else {
				logError( classLogPrefix + "Invalid input file...");
			}			
		} else {
			logError(classLogPrefix + "invalid arguments, check log for more details...");
		}
		return result;
	}
	
	/** Returns true if must ignore the field because it's already processed by concatenate consecutive elements
	 */
	private boolean isConcatenatingPreviousElement(EdiField ediField, String[] data, String[] previousData) {
		// Starts as true, so for a concatenating field a segment pair with equal length and no
		// qualifiers is treated as a continuation.
		boolean result = true;
		if( ediField.isConcatenateConsecutiveElements() ) {
			if( data != null
					&& previousData != null
					&& data.length == previousData.length ) {
				// Every qualifier must hold in both the current and previous segment. Example:
				// qualifier position 1 value "AAI" matches only if both lines have "AAI" at
				// element 1.
				for (int i = 0; i < ediField.getQualifierPosition().size(); i++) {
					if( data.length <= ediField.getQualifierPosition().get(i)
							|| !ediField.getQualifierValue().get(i).equals(data[ediField.getQualifierPosition().get(i)])
							|| previousData.length <= ediField.getQualifierPosition().get(i) 
							|| !ediField.getQualifierValue().get(i).equals(previousData[ediField.getQualifierPosition().get(i)]) ) {
						result = false;
						break;
					} 
				}
			} else {
				result = false;
			}			
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Searches in a fixed order: the current section and then its ancestors, closest first; then
	 * the current section's children; then its siblings (the children of its parent). The first
	 * match wins. Before any section has started, only the root section can match.
	 */
	private EdiSection getNewSection(String targetFileName, String[] data, EdiSection currentSection, EdiTargetFile tf) {
		EdiSection newSection = null; 
		if( currentSection != null ) {
			EdiSection parentSection = currentSection;
			while(parentSection != null) {
				// Checking the current section first lets a repeated segment, such as the same
				// loop header again, restart the same section.
				if( validateSection(targetFileName, data, parentSection) ) {
					newSection = parentSection;
					break;
				} else {
					parentSection = parentSection.getParent();
				}
			}
			if( newSection == null ) {
				ArrayList<EdiSection> childSections = tf.getChildSections(currentSection);
				for( EdiSection section : childSections ) {
					if( validateSection(targetFileName, data, section) ) {
						newSection = section;	
						break;
					}	
				}
			}
			if( newSection == null ) {
				parentSection = currentSection.getParent();
				if( parentSection != null ){
					ArrayList<EdiSection> siblingSections = tf.getChildSections(parentSection);
					for( EdiSection section : siblingSections ) {
						if( validateSection(targetFileName, data, section) ) {
							newSection = section;
							break;
						}
					}
				}
			}
		} else {
			EdiSection rootSection = tf.getRootSection();
			if( rootSection != null ) {
				if( validateSection(targetFileName, data, rootSection) ) {
					newSection = rootSection;
				}
			} else {
				logError("["+targetFileName+"]: No Root Section found!");
			}
		}
		return newSection;
	}

	/**
	 * Decides whether starting newSection ends the row being built. It walks from the row's output
	 * section up through its ancestors and returns true when a step equals newSection or shares a
	 * parent id with it. A new section nested below the output section matches no step, so the row
	 * keeps growing. Returns false when the output section has no data.
	 */
	private boolean isRowToBeOutput(EdiSection currentSection, EdiSection newSection, EdiTargetFile tf) {
		boolean outputRow = false;
		EdiSection outputSection = tf.getDataRowSection(currentSection);
		if( outputSection != null) {
			if(outputSection.hasData()) {
				EdiSection checkSection = outputSection;
				boolean isAscendant = false;
				do {
					// Ids are compared rather than object references, so sections are matched by
					// their specification id.
					if(checkSection.getId().equals(newSection.getId())) {
						isAscendant = true;
						break;
					} else if(checkSection.getParent() != null 
							&& newSection.getParent() != null
							&& checkSection.getParent().getId().equals(newSection.getParent().getId())) {
						isAscendant = true;
						break;
					} else {
						checkSection = checkSection.getParent();						
					}
				} while(isAscendant == false && checkSection != null );
				
				if( isAscendant ) outputRow= true;				
			}
		} else {
			logError("["+tf.getFileName()+"]: no output section found for target file");
		}
		return outputRow;
	}

	/**
	 * The segment tag must equal the section's element name and every qualifier position must
	 * exist and hold its value; a section with no qualifiers matches on the tag alone.
	 */
	private boolean validateSection(String targetFileName, String[] data, EdiSection section) {
		boolean matches = false;
		if( data[0] != null && data[0].equals(section.getDataElementName()) ){
			matches = true;
			for (int i = 0; i < section.getQualifierPosition().size(); i++) {
				if( data.length <= section.getQualifierPosition().get(i) ) {
					matches = false;
					break;
				}
				if( !section.getQualifierValue().get(i).equals(data[section.getQualifierPosition().get(i)]) ) {
					matches = false;
					break;
				}
			}
		}
		return matches;
	}

	/**
	 * For recurring fields, each qualifier scans up to getRecurringMaxValues occurrences and stops
	 * at the first hit or when the position runs past the segment. A later qualifier's outcome can
	 * replace an earlier one's. If nothing matches and nothing runs past, the result stays
	 * VALID_FIELD.
	 */
	private Integer validateField(String targetFileName, String[] data, EdiField field) {
		Integer validFieldFoundPosition = VALID_FIELD;
		if (field.isRecurring()) {
			for (int i = 0; i < field.getQualifierPosition().size(); i++) {
				for (int occurrence = 1; occurrence <= field.getRecurringMaxValues(); occurrence++) {
					int actualQualifierPosition = field.getRecurringInterval() * (occurrence - 1) + (field.getRecurringQualifierPosition() - 1) + field.getRecurringDataOffset();
					if( actualQualifierPosition >= data.length) {
						validFieldFoundPosition = INVALID_FIELD;
						break;
					}
					if (field.getQualifierValue().get(i).equals(data[actualQualifierPosition])) {
						validFieldFoundPosition = actualQualifierPosition;
						break;
					}
				}
			}
		} else {
			for (int i = 0; i < field.getQualifierPosition().size(); i++) {
				int qualPos = field.getQualifierPosition().get(i);
				String qualVal = field.getQualifierValue().get(i);
				// Null-or-empty qualifiers pass when the segment is too short to reach the
				// position, unlike ordinary qualifiers, which fail then.
				if(NULL_OR_EMPTY_QUALIFIER.equals(qualVal)){
					if( data.length > qualPos ){
						if( data[qualPos] != null && !data[qualPos].equals("") ) {
							validFieldFoundPosition = INVALID_FIELD;
							break;
						}
					}
				}else if( data.length <= qualPos || !( qualVal.equals( data[qualPos] ) ) ){
					validFieldFoundPosition = INVALID_FIELD;
					break;
				}
			}
		}
		return validFieldFoundPosition;
	}
	
	/**
	 * Example: '*' becomes Pattern.quote("*"), so split breaks on a literal asterisk; a character
	 * outside the list, such as '~', is used unchanged.
	 */
	private String getSplitDelimiterFromEdiDelimiter(char ediDelimiter) {
		String splitDelimiter = Character.toString(ediDelimiter);
		if (splitDelimiter.equals("\\") 
				|| splitDelimiter.equals("^")
				|| splitDelimiter.equals("$")
				|| splitDelimiter.equals(".")
				|| splitDelimiter.equals("|")
				|| splitDelimiter.equals("?")
				|| splitDelimiter.equals("*")
				|| splitDelimiter.equals("+")){
			splitDelimiter = (Pattern.quote(splitDelimiter));
		}
		return splitDelimiter;
	}

	/**
	 * Called after a row is written. It clears the given section and, when both share a parent,
	 * the previous section. It then resets every numbered counter to 1 and the occurrence count of
	 * each section that has counters, and recurses into each child of the given section, so the
	 * whole subtree starts empty.
	 */
	private void cleanupBucketSection(String targetFileName, EdiSection ediSection, EdiSection prvSection, EdiTargetFile tf) {
		if( ediSection != null ){
			ediSection.setHasData(false);	// to avoid duplicate section data output
			if( debugEnabled ) logReport(classLogPrefix + "[" + targetFileName + "]Clearing data from section: " + ediSection.getId());
			ediSection.clearStagingBucket();
			if( prvSection != null 
					&& prvSection.getParent() != null
					&& ediSection.getParent() != null
					&& prvSection.getParent().getId().equals(ediSection.getParent().getId())){
				prvSection.setHasData(false);	// to avoid duplicate section data output
				prvSection.clearStagingBucket();
			}
			// The counter reset runs over all sections of the target file on every recursion
			// level, so the counters end at 1 whichever branch is cleared.
			for (Map.Entry<String, EdiSection> section : tf.getEdiSections().entrySet() ) {
				EdiSection targetFileSection = section.getValue();
				if(targetFileSection != null){
					for(Map.Entry<String, Integer> entry : targetFileSection.getNumberedEnumeratorMap().entrySet()) {
						targetFileSection.getNumberedEnumeratorMap().put(entry.getKey(), 1);
						targetFileSection.resetNumberedSectionOccurrence();
					}
					if(targetFileSection.getParent() != null && ediSection.getId().equalsIgnoreCase(targetFileSection.getParent().getId())) {
						cleanupBucketSection(targetFileName, section.getValue(), null, tf);
					}
				}
			}
		}
	}
	
	/**
	 * Gathers staged values from the root section down through the whole tree and hands them, with
	 * the column order, to outputParsedLine for the target file's writer.
	 */
	private void writeRowInFile(Map<String, PrintWriter> outputFilesMap, EdiTargetFile tf, String[] outputHeader, String delimiter) {
		HashMap<String, String> values = new HashMap<String, String>();
		collectBucketValues( tf, tf.getRootSection(), values );
		PrintWriter output = outputFilesMap.get(tf.getFileName());
		if( debugEnabled ) logReport("[" + tf.getFileName() + "]: Output data=" + values );
		outputParsedLine(output, values, outputHeader, delimiter);
	}

	/**
	 * Visits a section before its children, so when a parent and a descendant stage the same key,
	 * the descendant's value replaces the parent's. Blank values are skipped and never override a
	 * non-blank one.
	 */
	private void collectBucketValues(EdiTargetFile tf, EdiSection currentSection, HashMap<String, String> values) {
		Iterator<String> field = currentSection.getStagingBucket().keySet().iterator();
		while( field.hasNext() ) {
			String fieldName = field.next();
			String value = currentSection.getStagingBucket().get(fieldName);
			if( value != null && value.trim().length() > 0)
				values.put(fieldName, value);
		}
		ArrayList<EdiSection> childSections = tf.getChildSections(currentSection);
		for( EdiSection section : childSections ) {
			collectBucketValues(tf, section, values);
		}
	}
	
	/**
	 * Each result row describes one field together with its section and target file. Target files
	 * and sections are created the first time their name or id appears and reused after that.
	 * Returns an empty list when the specification is unknown, and null when any row fails to
	 * parse or the query throws.
	 */
	private List<EdiTargetFile> getCompleteTargetFilesFromDB(String specification) {
		List<EdiTargetFile> files = new ArrayList<EdiTargetFile>();
		DBQuery dbQuery = getQuery();
		// escape quotes so the specification stays a single SQL literal
		String escapedSpecification = specification.replace("'", "''");
		// Two SQL forms are given, a stored procedure call and a select from a table function of
		// the same name, both built from the escaped specification.
		dbQuery.setSql(	"EXEC [EDIGetSpecificationDetails] N'"+escapedSpecification+"'", 
						"select * from EDIGetSpecificationDetails('"+escapedSpecification+"')");
		logReport(classLogPrefix + "Specification query=" + dbQuery.getSql());
		try {
			DBResultSet resultSet = dbQuery.executeQuery();
			Map<String, EdiTargetFile> mapFiles = new HashMap<String, EdiTargetFile>();
			Map<String, List<EdiField>> headersMap = new HashMap<String, List<EdiField>>();
			if (!resultSet.next()) {
				logError(classLogPrefix + "Specification not found for reference=" + specification);
			} else {
				do	{
					EdiTargetFile tf = new EdiTargetFile( resultSet.getInteger(	"Target_File_ID"),	resultSet.getString("Target_File_Name"));
					if (!mapFiles.containsKey(tf.getFileName())) {
						mapFiles.put(tf.getFileName(), tf);
						headersMap.put(tf.getFileName(), new ArrayList<EdiField>());
					}
					
					String secQualifierPosition = resultSet.getString("sec_Qualifier_Position");
					List<Integer> secQualifierPositionList = new ArrayList<Integer>();
					if (secQualifierPosition != null) {
						String[] result = secQualifierPosition.split(",");
						for (int i = 0; i < result.length; i++) {
							// Positions must be plain comma-separated integers; a space or other
							// text makes parseInt throw, which the outer catch turns into a null
							// result.
							secQualifierPositionList.add(Integer.parseInt(result[i]));
						}
					}
					String secQualifierValues = resultSet.getString("sec_Qualifier_Value");
					List<String> secQualifierValuesList = new ArrayList<String>();
					if (secQualifierValues != null) {
						String[] result = secQualifierValues.split(",");
						for (int i = 0; i < result.length; i++) {
							secQualifierValuesList.add(result[i]);
						}
					}
					// Position and value lists are paired by index, so unequal counts abort the
					// whole load through the catch below.
					if (secQualifierPositionList.size() != secQualifierValuesList.size()) {
						logError(classLogPrefix + "Invalid arguments from DB, qualifier position and values doesn't match...");
						throw new SQLException();
					}
		            EdiSection section = new EdiSection( resultSet.getString(	"Section_ID"),
			                tf.getFileName(),
			                resultSet.getString("sec_Data_Element_Name"),
			                secQualifierPositionList,
			                secQualifierValuesList,
			                resultSet.getString("Parent_Section"), 
			                (1==resultSet.getInteger( "Is_Output_Row" )),
			                (1==resultSet.getInteger( "Is_Numerated_Section"))
		            );
					// Later rows for the same section keep the first section object, and the field
					// below is attached to that stored object.
					if( !mapFiles.get(tf.getFileName()).getEdiSections().containsKey(section.getId() ) )
						mapFiles.get(tf.getFileName()).getEdiSections().put(section.getId(), section);
		            
		            String qualifierPosition = resultSet.getString("fd_Qualifier_Position");
					List<Integer> qualifierPositionList = new ArrayList<Integer>();
					if (qualifierPosition != null) {
						String[] result = qualifierPosition.split(",");
						for (int i = 0; i < result.length; i++) {
							qualifierPositionList.add(Integer.parseInt(result[i]));
						}
					}
					String qualifierValues = resultSet.getString("fd_Qualifier_Value");
					List<String> qualifierValuesList = new ArrayList<String>();
					if (qualifierValues != null) {
						String[] result = qualifierValues.split(",");
						for (int i = 0; i < result.length; i++) {
							qualifierValuesList.add(result[i]);
						}
					}
					if (qualifierPositionList.size() != qualifierValuesList.size()) {
						logError(classLogPrefix + "Invalid arguments from DB, qualifier position and values doesn't match...");
						throw new SQLException();
					}
					// add field and create header at the same time
					EdiField field = new EdiField ( resultSet.getString("Field_ID"),
		                resultSet.getString("Field_Name"),
		                section.getId(),
		                resultSet.getString("fd_Data_Element_Name"),
		                qualifierPositionList,
		                qualifierValuesList,
		                (1==resultSet.getInteger( "fd_Is_Inherited" )),
		                resultSet.getInteger("fd_Data_Position"),
		                resultSet.getString("fd_Literal_Value"),
		                resultSet.getInteger("fd_Max_Length"),
		                (1==resultSet.getInteger( "Concatenate_Consecutive_Elements" )),
		                resultSet.getInteger("Maximum_Consecutive_Elements"),
		                resultSet.getString("Repeating_Field_Delimiter"),
		                (1==resultSet.getInteger( "Should_Trim" )),
		                (1==resultSet.getInteger( "Is_Numbered" )),
		                resultSet.getInteger("Max_Numbered"),
		                resultSet.getString("Numbered_Group"),
		                resultSet.getInteger("Numbered_Sequence"),
						(1==resultSet.getInteger( "Is_Recurring" )),
						resultSet.getInteger("Recurring_Interval"),
						resultSet.getInteger("Recurring_Qualifier_Position"),
						resultSet.getInteger("Recurring_Data_Offset"),
						resultSet.getInteger("Recurring_Max_Values"),
						resultSet.getInteger("Field_Position")
					);

					Map<String, List<EdiField>> sectionMapFieldsElementName = mapFiles.get(tf.getFileName()).getEdiSections().get(section.getId()).getFieldsByElementNameMap();
					if(  sectionMapFieldsElementName != null ) {
						List<EdiField> mapList = sectionMapFieldsElementName.get(field.getDataElementName());
						if( mapList != null )
							mapList.add(field);
						else {
							List<EdiField> fieldList = new ArrayList<EdiField>();
							fieldList.add(field);
							sectionMapFieldsElementName.put(field.getDataElementName(), fieldList);
						}
					} else {
						HashMap<String, List<EdiField>> newMap = new HashMap<String, List<EdiField>>();
						List<EdiField> fieldList = new ArrayList<EdiField>();
						fieldList.add(field);
						newMap.put(field.getDataElementName(), fieldList);
						mapFiles.get(tf.getFileName()).getEdiSections().get(section.getId()).setFieldsByElementNameMap(newMap);
					}
					
					// A numbered field becomes getMaxNumbered header columns, one clone per index
					// from the maximum down to 1. Each clone carries its index so its column
					// position can be shifted once the whole group is known.
					if (field.isNumbered()){
						if ( field.getMaxNumbered() != null){
							if( debugEnabled ) logDebug(classLogPrefix+"Adding repeat header into section map with key="+field.getName());
							mapFiles.get(tf.getFileName()).getEdiSections().get(section.getId()).getNumberedEnumeratorMap().put(field.getName(), 1);							
							String repeatGroup;
							if ( field.getNumberedGroup() != null )
								repeatGroup = field.getNumberedGroup();	
							else
								repeatGroup = field.getName();
							List<EdiField> repeatGroupFields = mapFiles.get(tf.getFileName()).getEdiSections().get(section.getId()).getFieldsByNumberedGroupMap().get(repeatGroup);
							if ( repeatGroupFields != null ) {
								repeatGroupFields.add(field);
							} else {
								repeatGroupFields = new ArrayList<EdiField>();
								repeatGroupFields.add(field);
								mapFiles.get(tf.getFileName()).getEdiSections().get(section.getId()).getFieldsByNumberedGroupMap().put(repeatGroup, repeatGroupFields);
							}
							// The loop counts down, but the order does not matter because the list
							// is sorted by field position afterwards.
							for(int i=field.getMaxNumbered() ; i>0 ; i--){
								String header = field.getEnumeratedHeader(i);
								logDebug(classLogPrefix+"Enumerated header="+header);
								EdiField clone = field.getClone();
								clone.setName(header);
								clone.setInternalRepeatIndex(i);
								headersMap.get(tf.getFileName()).add(clone);
							}
						} else {
							logError(classLogPrefix+"Field declared as repeat enumerator without max occurrence defined");	
						}
					} else {
						headersMap.get(tf.getFileName()).add(field);
					}
				} while( resultSet.next() );
				
				// Runs only after every row is read, because a group's size is known only once all
				// its fields are in.
				for (Map.Entry<String, EdiTargetFile> entry : mapFiles.entrySet()) {
					List<EdiField> list = headersMap.get(entry.getKey());
					for (EdiField ediField : list) {
						if(ediField.isNumbered()) {
							if(ediField.getNumberedGroup() != null) {
								Integer groupSize = entry.getValue().getNumberedGroupSize(ediField.getNumberedGroup());
								Integer originalFieldPosition = ediField.getFieldPosition();
								// Grouped clones shift by whole groups: with group size 3 a field
								// at position 10 gets 10 for index 1 and 13 for index 2. Ungrouped
								// clones shift by one per index, so position 10 gives 10, 11, 12.
								Integer newFieldPosition = (originalFieldPosition + groupSize * ediField.getInternalRepeatIndex()) - groupSize;
								ediField.setFieldPosition(newFieldPosition);
							} else {
								Integer originalFieldPosition = ediField.getFieldPosition();
								Integer newFieldPosition = originalFieldPosition + ediField.getInternalRepeatIndex() - 1 ;
								ediField.setFieldPosition(newFieldPosition);
							}
						}
					}
					// Fields without a position sort after all positioned ones.
					list.sort(new Comparator<EdiField>() {
						@Override
						public int compare(EdiField o1, EdiField o2) {
					        if (o1.getFieldPosition() == null) {
					            return (o2.getFieldPosition() == null) ? 0 : 1;
					        }
					        else if (o2.getFieldPosition() == null) {
					            return (o1.getFieldPosition() == null) ? 0 : -1;
					        }
					        else {
					            return o1.getFieldPosition().compareTo(o2.getFieldPosition());
					        }
						}
					});
					for(int i=0 ; i<list.size() ; i++) {
						String header = list.get(i).getName();
						// Header names are kept unique per target file; a second field with the
						// same name adds no column.
						if (!entry.getValue().getHeaders().contains(header)){
							entry.getValue().getHeaders().add(header);
						}
					}
				}				
				files.addAll(mapFiles.values());
			}
			logReport(classLogPrefix + "target files:");
			for(int f=0; f<files.size(); f++){				
				logReport("\t" + files.get(f).getFileName());
				Map<String, EdiSection> sectionMap = files.get(f).getEdiSections();
				Iterator<String> section = sectionMap.keySet().iterator();
				while( section.hasNext() ){
					String sectionName = section.next();
					logReport("\t\tSection: "+sectionName);
					EdiSection ediSection = sectionMap.get(sectionName);
					logReport("\t\t\tDetails: "+ediSection);
				}
			}
			
			for(EdiTargetFile tf : files) {
				// Parents are only known by id while rows are read, so links are resolved after
				// all sections of each file exist.
				tf.resolveSectionParents();
			}
			
			
		} catch (Exception e) {
			logError(classLogPrefix + "Exception while getting config from DB");
        	e.printStackTrace();
        	files = null;
		}
		// Sits after the catch, so the query is released on success and after a caught failure.
		freeQuery(dbQuery);
		return files;
	}
	
	private String convertEdiToTxt(String directoryName, String fileName, String sourceFileEncoding) {
		// The file name must contain a dot; the part before the last dot names the formatted copy,
		// so "in.edi" gives "in_formatted.txt".
		String baseFileName		= fileName.substring(0, fileName.lastIndexOf("."));
		String newFileName		= baseFileName + "_formatted" + ".txt";
		PrintWriter formattedOutput = null;
		InputStream inputStream		= null; 
		Reader reader				= null;
		BufferedReader bufReader	= null;
		try {
			inputStream	= new FileInputStream(directoryName + "/" + fileName);
			reader		= new InputStreamReader(inputStream,sourceFileEncoding);
			bufReader	= new BufferedReader(reader);
			// the EDI header line is 106 characters long; its last three characters are the element, sub-element and line delimiters
			char [] ediHeader	= new char[106];
			int numBytes		= bufReader.read(ediHeader, 0, 106);			
			// Files shorter than the fixed header are rejected by returning null, and no formatted
			// file is created.
			if( numBytes != 106 ){
				logError(classLogPrefix + "Invalid input file - does not contain a full header line");
				newFileName	= null;
			}else if( ediHeader[0] == 'I' && ediHeader[1] == 'S' && ediHeader[2] == 'A' ) {	// check for EDI format starting with 'ISA'
				ediElementDelimiter		= ediHeader[103];
				ediSubElementDelimiter	= ediHeader[104];
				ediLineDelimiter		= ediHeader[105];
				// file header is a separate line
				formattedOutput = newOutput(directoryName, newFileName, sourceFileEncoding);
				StringBuffer outputBuffer = new StringBuffer();
				outputBuffer.append(ediHeader);
				// The header already ends the line when its line delimiter is a carriage return or
				// newline; otherwise one is added so the header stands alone.
				if( ediHeader[105] != '\r' && ediHeader[105] != '\n')
					outputBuffer.append('\n');
				formattedOutput.print(outputBuffer);
				logReport("EDI Header line: " + outputBuffer);
				outputBuffer = new StringBuffer();
				int readPos;
				// Segments are split only on the line delimiter. Characters after the last
				// delimiter are never written, and each written segment adds one to numRows.
				while ((readPos = bufReader.read()) != -1) {
					char charPosValue = (char) readPos;
					if( charPosValue == ediLineDelimiter ) {
						formattedOutput.println(outputBuffer.toString());
						outputBuffer = new StringBuffer();
						numRows++;
					} else {
						outputBuffer.append(charPosValue);
					}
				}
				logReport( classLogPrefix + "Finished convertEdiToTxt..." );
				closeOutput(formattedOutput);
			} else{
				logError( classLogPrefix + "Invalid input file - Need to start with ISA" );
				newFileName = null;
			}
		} catch (FileNotFoundException e) {
			logError( classLogPrefix + "FileNotFoundException during convertEdiToTxt..");
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			logError( classLogPrefix + "UnsupportedEncodingException during convertEdiToTxt..");
			e.printStackTrace();
		} catch (IOException e) {
			logError( classLogPrefix + "IOException during convertEdiToTxt..");
			e.printStackTrace();
		} catch( Exception e) {
			logError( classLogPrefix + "Unexpected exception: "+e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if ( bufReader != null)		bufReader.close();
				if ( reader != null)        reader.close();
				if ( inputStream != null)   inputStream.close();
				if ( formattedOutput != null) closeOutput(formattedOutput);
			} catch (IOException e) {
				logError( classLogPrefix + "IOException closing elements in convertEdiToTxt");
			}
		}		
		return newFileName;
	}
	
	/**
	 * Standalone entry that runs one conversion with a sample specification and a pipe delimiter,
	 * passing null for the primary-key map.
	 */
	public static void main(String[] args) {
		String directoryName = "D:\\Child-Sibling SKU Test Files\\Idea\\EDIFilesForTesting";
		String  fileName = "B1_2766_all_10963_IDW.edi";
				
		HashMap<String, String> enableArgs = new HashMap<String, String>();
		enableArgs.put("ediSpecification",  "B1");
		enableArgs.put("baseFileName",      "output111");
		enableArgs.put("debugEnabled",      "true");
		enableArgs.put("delimiter",         "|");
		
		HashMap<String, String> inactiveRecords = new HashMap<String, String>();
		
		EdiPreProcessor ediP = new EdiPreProcessor();
		ediP.processFile(directoryName, fileName, enableArgs, inactiveRecords, null, new StringBuffer());
	}
	
}
