/*
 * Command-line tool that copies a CSV file to a target file, keeping only the columns that hold a
 * non-blank value in at least one data row. It reads the source twice. The first pass parses the
 * header and counts non-blank values per column. The second pass rewrites the header and every row
 * with the empty columns left out, quoting any value that contains a comma or a quote. Lines are
 * split by StringUtils.parseCsvString, progress is printed every 1000 lines, and any exception is
 * caught and printed at the end of main.
 */
package com.mitevan.services.util;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Vector;

public class CollapseCSV {

	public static void main(String[] args) {
		try {
			String sourceName = null;
			String targetName = null;

			// Flags are matched after the leading dash. "-source" and "-target" take the next
			// argument as their value, "-?" prints usage and exits, and anything else is skipped.
			// A value flag given as the last argument makes args[++i] throw, and the outer catch
			// reports it.
			for (int i = 0; i < args.length; i++) {
				String arg = args[i];
				if (arg.startsWith("-")) {
					if ( arg.substring(1).equals("source")) {
						sourceName = args[++i];
					} else if (arg.substring(1).equals("target")) {
						targetName = args[++i];
					} else if ( arg.substring(1).equals("?")) {
						System.out.println("CollapseCSV -source <fileName> -target <fileName>");
						System.exit(0);
					}
				}
			}
			
			if ( sourceName == null || sourceName.length() == 0) {
				System.out.println("Source file name must be specified.");
				System.exit(1);
			}
			
			if ( targetName == null || targetName.length() == 0) {
				System.out.println("Target file name must be specified.");
				System.exit(1);
			}
			
		    FileReader sourceFile = new FileReader(sourceName);
		    PrintWriter target = null;

		    target = new PrintWriter(new FileOutputStream(targetName));
		    
		    BufferedReader br = new BufferedReader(sourceFile);
		    int lineNum = 1;
		    boolean processing = true;
		    
		    Vector columns = null;
		    
			String headerLine;

			
	    	// Get the column headers 
		    System.out.println("Scanning file...");
			headerLine = br.readLine();
			if (headerLine != null) {
				columns = StringUtils.parseCsvString(headerLine);

				// One counter per header column, indexed like the parsed header. A column is kept
				// in the second pass only if its counter ends above zero.
				long[] dataCount = new long[columns.size()];
				
				for (int i = 0; i < dataCount.length; i++) {
					dataCount[i] = 0;
				}
	
				String line = null;
				while ( processing ) {
					line = br.readLine();
					if ( line != null ) {
						Vector parsedLine = StringUtils.parseCsvString(line);
						if (parsedLine.size() > 0) {
							// The loop is bounded by both sizes, so fields past the header count
							// are ignored and short rows leave later columns uncounted. A value
							// that is only whitespace, such as "  ", does not count.
							for (int i = 0; i < parsedLine.size() && i < dataCount.length; i++) {
								String value = (String) parsedLine.get(i);
								if (value != null && value.trim().length() > 0) {
									dataCount[i]++;
								}
							}
						}
					} else {
						processing = false;
					}
					
					// lineNum starts at 1 for the header and grows once per pass, including the
					// pass that reaches end of file. A header plus three data rows therefore ends
					// at 5.
					if (lineNum % 1000 == 0) {
						System.out.print("\rScanned " + lineNum + " lines.");
					}
					
					lineNum++;
				}
				
				br.close();
				sourceFile.close();
				
				// Find the number of empty columns.
				int emptyColumns = 0;
				for (int i = 0; i < columns.size(); i++){
					if (dataCount[i] == 0) {
						emptyColumns++;
					}
				}
				
				System.out.println("\nFile contains " + lineNum + " lines, " + columns.size() + " columns, and " + emptyColumns + " empty columns.");

				// Collapse the file.
				
				if (columns.size() > 0){
					
				    // The first reader is already closed, so the source is reopened. The header is
				    // read again only to skip it; the kept names come from the columns parsed in
				    // the first pass.
				    sourceFile = new FileReader(sourceName);
				    br = new BufferedReader(sourceFile);
				    System.out.println("Collapsing file...");
				    
					headerLine = br.readLine();
					boolean addComma = false;
					// Add column headers.
					for (int i = 0; i < columns.size(); i++) {
						// addComma puts a separator before every kept column except the first. A
						// value containing a comma or quote is wrapped in quotes with inner quotes
						// doubled, so a"b becomes "a""b".
						if (dataCount[i] > 0){
							if (addComma) {
								target.print(",");
							}
							addComma = true;
							String value = (String) columns.get(i);
							if (value.indexOf(',') > -1 || value.indexOf('\"') > -1) {
								value = "\"" + value.replaceAll("\\\"", "\"\"") + "\"";
							}
						
							target.print(value);
						}
					}
					target.println();
					
					// Data loop.
					processing = true;
					lineNum = 0;
					while ( processing ) {
						line = br.readLine();
						if ( line != null ) {
							addComma=false;
							Vector parsedLine = StringUtils.parseCsvString(line);
							// A line that parses to no fields produces no output line. When a row
							// is shorter than the header, its missing kept columns are skipped
							// rather than written as empty, so that output row has fewer fields.
							if (parsedLine.size() > 0) {
								// Only add item if the column is not empty.
								for (int i = 0; i < columns.size(); i++) {
									if ( i < parsedLine.size() && dataCount[i] > 0){
										String value = (String) parsedLine.get(i);
										if (value == null) {
											value = "";
										}
										if (value.indexOf(',') > -1 || value.indexOf('\"') > -1) {
											value = "\"" + value.replaceAll("\\\"", "\"\"") + "\"";
										}

										if (addComma) {
											target.print(",");
										}
										target.print(value);
										addComma=true;
									}
								}
								target.println();
							}
						} else {
							processing = false;
						}
						
						if (lineNum % 1000 == 0) {
							System.out.print("\rCollapsed " + lineNum + " lines.");
						}
						
						lineNum++;
					}	
				}
				
				br.close();
				sourceFile.close();
				target.close();
				
				System.out.println("\nCollapse complete.");
					
			}
				
			
		} catch (Exception e) {
			System.out.println("CleansDataFile.main(exception):" + e);
			e.printStackTrace();
		}
	}

}
