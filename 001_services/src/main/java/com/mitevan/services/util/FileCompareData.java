/*
 * Reports, for each record of a delimited source file, how its values differ from a current-data
 * file. main first loads the compare file, a two-column list that maps source column names to
 * current-file column names. It then loads the current file into a map from key value to a map of
 * column name to value. The key column there is the current column that the -key source column
 * maps to. Finally it streams the source records, looks each one up by its key value, and writes
 * either a not-found line or a list of the mapped columns whose values differ. All three inputs
 * share one delimiter.
 */
package com.mitevan.services.util;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Compare items to current data...
 */
public class FileCompareData 
{
    /**
     * Private constructor: the class is used only through its static main.
     */
    private FileCompareData()
    {
    }

    public static void main(String[] args) 
    {
        try
        {
            String sourceName           =   null;
            String delimiter            =   null;
            String keyColumn            =   null;
            String targetName           =   null;
            String templateName         =   null;
            String currentFileName      =   null;
            String compareFileName      =   null;
            
            Hashtable configuration     =   new Hashtable();
            ArrayList codeSets          =   new ArrayList();
            HashMap categories          =   new HashMap();
            ArrayList attributes        =   new ArrayList();
            ArrayList output            =   new ArrayList();
            
            // get the command line arguments
            
            for (int i=0;i<args.length;i++)
            {
                // Flags use exact names after the dash, and unknown flags are ignored. A value
                // flag given last throws ArrayIndexOutOfBoundsException into the outer catch.
                String arg = args[i];

                if (arg.startsWith("-"))
                {
                    if ((arg.substring(1)).equals("source"))
                    {
                        sourceName =    args[++i];
                    }
                    else if ((arg.substring(1)).equals("delimiter"))
                    {
                        delimiter = args[++i];
                        
                        // The word comma maps to ',', and that delimiter then applies to the
                        // source, current and compare files alike.
                        if (delimiter.equals("comma"))
                        {
                            delimiter = ",";
                        }
                    }
                    else if ((arg.substring(1)).equals("key"))
                    {
                        keyColumn = args[++i];
                    }
                    else if ((arg.substring(1)).equals("current"))
                    {
                        currentFileName = args[++i];
                    }    
                    else if ((arg.substring(1)).equals("compare"))
                    {
                        compareFileName = args[++i];
                    }
                    else if ((arg.substring(1)).equals("target"))
                    {
                        targetName = args[++i];
                    }
                    else if ((arg.substring(1)).equals("?"))
                    {
                        System.out.println("FileCompare -source <fileName> -delimiter <delimiter> -key <keyColumn> -current <currentDataFileName> -compare <compareFileName> -target <targetFile>");
                        System.exit(0);
                    }
                }
            }
            
            // now, check to see if we have everything...
            
            if ((sourceName == null) || (sourceName.length() == 0))
            {
                // All six options are required, and each check exits with status 1 before any file
                // is opened. The message for the -key option calls it the classification column.
                System.out.println("Source file name must be specified.");
                System.exit(1);
            }
            
            if ((delimiter == null) || (delimiter.trim().length() == 0))
            {
                System.out.println("delimiter must be specified.");
                System.exit(1);
            }
            
            if ((targetName == null) || (targetName.trim().length() == 0))
            {
                System.out.println("target must be specified.");
                System.exit(1);
            }
            
            if ((currentFileName == null) || (currentFileName.trim().length() == 0))
            {
                System.out.println("current file name must be specified.");
                System.exit(1);
            }
            
            if ((compareFileName == null) || (compareFileName.trim().length() == 0))
            {
                System.out.println("compare file name must be specified.");
                System.exit(1);
            }
            
            if ((keyColumn == null) || (keyColumn.trim().length() == 0))
            {
                System.out.println("classification column must be specified.");
                System.exit(1);
            }
            
            // some variables...
            
            PrintWriter outputFile = null;

            if ((targetName != null) && (targetName.length() > 0))
            {
                // The target is created or truncated here, before any input is read.
                outputFile = new PrintWriter(new FileOutputStream(targetName));
            }
            
            TreeSet nodes = new TreeSet();
            HashSet uomColumns = new HashSet();
            HashMap currentData = new HashMap();
            HashMap compareFields = new HashMap();
            
            FileReader sourceFile = null;
            FileReader compareFile = null;
            FileReader currentFile = null;
            BufferedReader br = null;
            int keyIndex = -1;
            int dynamicIndex = -1;
            String[] columnNames = null;
           
            // read the compare file and build a map
            
            compareFile = new FileReader(compareFileName);
            
            if (compareFile == null)
            {
                System.out.println("Unable to open '"+compareFileName+"'.");
                System.exit(1);
            }
            
            System.out.println("Loading compare fields...");
            
            boolean loadCompareFields = true;
            br = new BufferedReader(compareFile);
            
            // Compare lines are read one physical line at a time. Each must split into exactly two
            // fields, the source column name and then the current column name; other lines are
            // reported on the console and skipped.
            while (loadCompareFields)
            {
                String line = br.readLine();
                
                if (line == null)
                {
                    loadCompareFields = false;
                    continue;
                }
                
                String[] fields = StringUtils.parseCsvString(line, delimiter);
               
                if (fields != null)
                {
                    if (fields.length != 2)
                    {
                        System.out.println("Compare file line: "+line+" has "+fields.length+" fields - 2 expected");
                        // skip these lines
                    }
                    else
                    {
                        // A source column listed twice keeps its last mapping, because put
                        // replaces the earlier one.
                        compareFields.put(fields[0],fields[1]);
                    }                    
                }                
            }
            
            if (br != null)
            {
                br.close();
            }
            
            // An empty mapping ends the run, since no column could be compared.
            if (compareFields.size() == 0)
            {
                System.out.println("Compare file: "+compareFileName+" empty.");
                System.exit(1);
            }
        
            // read the current data and build a map of items by key value
            
            System.out.println("Loading current file...");
            
            boolean loadCompareFile = true;
            currentFile = new FileReader(currentFileName);
            
            if (currentFile == null)
            {
                System.out.println("Unable to open '"+currentFileName+"'.");
                System.exit(1);
            }
            
            br = new BufferedReader(currentFile);
            
            String line = br.readLine();
            
            if (line == null)
            {
                System.out.println("Current file: "+currentFileName+" has empty header line.");
                System.exit(1);
            }
            
            String currentColumns[] = StringUtils.parseCsvString(line,delimiter);
            
            if ((currentColumns == null) || (currentColumns.length == 0))
            {
                System.out.println("Current file: "+currentFileName+" has empty header line.");
                System.exit(1);
            }
            
            // The current file is keyed by the column that the compare file maps the -key column
            // to, so the -key column must itself appear in the compare file. For example, with
            // -key ItemId and the compare line ItemId,Code, current rows are indexed by their Code
            // value.
            String currentKey = (String) compareFields.get(keyColumn);
            int currentKeyIndex = -1;
            
            // The loop has no break, so a repeated header name resolves to its last column. If
            // currentKey is null or absent, the index stays -1, every row is reported as having no
            // key value, and the empty-map check below ends the run.
            for (int i=0;i<currentColumns.length;i++)
            {
                if (currentColumns[i].equals(currentKey))
                {
                    currentKeyIndex = i;
                }
            }
            
            String keyValue = null;
            
            while (loadCompareFile)
            {
                // Current rows are read with readLine, so each physical line is parsed as one
                // record.
                line = br.readLine();
                
                if (line == null)
                {
                    loadCompareFile = false;
                    continue;
                }
                
                String[] fields = StringUtils.parseCsvString(line,delimiter);
                
                if ((fields == null) || (fields.length == 0))
                {
                    // skip
                }
                else
                {
                    HashMap item = new HashMap();
                    keyValue = null;
                    
                    // Columns are paired with values up to the shorter of header and row. A short
                    // row lacks the trailing columns in its map, and a key column past its end
                    // leaves keyValue null.
                    for (int i=0;(i<currentColumns.length) && (i<fields.length);i++)
                    {
                        if (i == currentKeyIndex)
                        {
                            keyValue = fields[i];
                        }
                        
                        item.put(currentColumns[i], fields[i]);
                    }
                    
                    if (keyValue != null)
                    {
                        // A key value seen twice keeps the later row.
                        currentData.put(keyValue,item);
                    }
                    else
                    {
                        System.out.println("Current file key value not defined for line: "+line);
                    }
                }                
            }
            
            if (br != null)
            {
                br.close();
            }
            
            if (currentData.size() == 0)
            {
                System.out.println("Current file: "+currentFileName+" empty.");
                System.exit(1);
            }
            
            // Now, get the source information.
            
            System.out.println("Processing file...");
            
            sourceFile = new FileReader(sourceName);
            
            if (sourceFile == null)
            {
                System.out.println("Unable to open '"+sourceName+"'.");
            }
            else
            {                
                br = new BufferedReader(sourceFile);
                
                line = br.readLine(); // do the header
                
                if (line == null)
                {
                    System.out.println("Bad file - header line empty.");
                    System.exit(1);
                }
                
                String[] fields = StringUtils.parseCsvString(line, delimiter);
                
                if ((fields == null) || (fields.length == 0))
                {
                    System.out.println("Bad file - no header.");
                    System.exit(1);
                }

                // find the key column

                columnNames = new String[fields.length];

                // The loop has no break, so keyIndex is the last source column named like the -key
                // value. A missing column ends the run with status 1.
                for (int f=0;f<fields.length;f++)
                {
                    columnNames[f] = fields[f];

                    if (fields[f].equals(keyColumn))
                    {
                        keyIndex = f;
                    }
                }
                
                int numColumns = fields.length;
                
                if (keyIndex < 0)
                {
                    System.out.println("key column "+keyColumn+" not found in file.");
                    System.exit(1);
                }
                
                System.out.println();               

                // ok, now we can read and process the records.

                String[] outputFields = new String[numColumns];
                TreeMap classifications = new TreeMap();
                boolean processing = true;

                while (processing)
                {
                    // Source records go through the reader overload of parseCsvString, unlike the
                    // line-based reads above. Processing stops when it returns null or an array
                    // with no fields.
                    fields = StringUtils.parseCsvString(br, delimiter);
                    
                    if ((fields == null) || (fields.length == 0))
                    {
                        processing = false;
                    }
                    else
                    {
                        // first, get the key value
                            
                        if (fields.length > keyIndex)
                        {
                            // The key is looked up exactly as read, with no trimming or case
                            // folding, so 'A1 ' and 'A1' are different items.
                            String key = fields[keyIndex];
                            
                            HashMap item = (HashMap) currentData.get(key);
                            
                            if (item == null)
                            {
                                // not in existing file
                                
                                outputFile.println(keyColumn+"="+key+" not found in current data.");
                                // A not-found record gets one target line and no column
                                // comparison.
                                continue;
                            }
                            
                            StringBuffer differences = new StringBuffer();
                            
                            // Only columns named in the compare file are checked, bounded by both
                            // the record length and the header length; all other columns are
                            // ignored.
                            for (int i=0;(i<fields.length) && (i<columnNames.length);i++)
                            {
                                if (compareFields.containsKey(columnNames[i]))
                                {
                                    String currentAttribute = (String) compareFields.get(columnNames[i]);
                                    String currentValue = null;
                                    
                                    if (currentAttribute != null)
                                    {
                                        currentValue = (String) item.get(currentAttribute);
                                    }
                                    else
                                    {
                                        // This branch handles a mapping whose current column name
                                        // is null. The message becomes the compared value, so it
                                        // is reported unless the file value is the same text.
                                        currentValue = "Field "+columnNames[i]+" not found";
                                    }
                                    
                                    if (currentValue == null)
                                    {
                                        // Null on either side becomes an empty string, so a blank
                                        // source value and an absent current column compare equal
                                        // and are not reported.
                                        currentValue = "";
                                    }
                                    
                                    String fileValue = fields[i];
                                    
                                    if (fileValue == null)
                                    {
                                        fileValue = "";
                                    }
                                    
                                    if (!fileValue.equals(currentValue))
                                    {
                                        // Each difference is labeled with the current column name
                                        // and written as source value -> current value. For
                                        // example, with the mapping Weight,NetWeight, a source
                                        // Weight of 5 and a current NetWeight of 6 add 'NetWeight:
                                        // 5 -> 6;  '.
                                        differences.append(currentAttribute+": "+fileValue+" -> "+currentValue+";  ");
                                    }
                                }
                            }
                            
                            // Records whose mapped columns all match write nothing, so the target
                            // lists only missing and changed items.
                            if (differences.length() > 0)
                            {
                                outputFile.println(keyColumn+"="+key+" has changes: "+differences.toString());
                            }
                        }
                        else
                        {
                            // A record too short to reach the key column is reported on the
                            // console, not in the target.
                            System.out.println("No values after key for line: "+line);
                        }
                    }
                }

                if (br != null)
                {
                    br.close();
                }
            }
            
           // fclose

            if (sourceFile != null)
            {
                sourceFile.close();
            }
            
            if (compareFile != null)
            {
                compareFile.close();
            }
            
            if (currentFile != null)
            {
                currentFile.close();
            }

            if (outputFile != null)
            {
                // Closing the PrintWriter flushes the report to the target.
                outputFile.close();
            }
        }
        catch (Exception x)
        {
            // Any exception, from I/O or from bad input, is printed with its stack trace, and main
            // then returns normally.
            System.out.println("FileCompareData.main(exception):"+x);
            x.printStackTrace();
        }
    } // main

} // FileCompareData
