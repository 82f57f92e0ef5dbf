/*
 * Lists, for each classification value in a delimited source file, the dynamic columns that hold
 * data for it. main finds the classification column and the first dynamic column in the header,
 * and collects every column name ending in _UOM. It then scans the records and adds to each
 * record's classification set every column, from the first dynamic one on, whose value is
 * non-blank. The sets are written as Code,TemplateAttributeName,CodeSet rows with an empty
 * CodeSet. A matching _UOM column is added for each attribute that has one.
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
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

public class FileExtractDynamic 
{
    private FileExtractDynamic()
    {
    }

    public static void main(String[] args) 
    {
        try
        {
            String sourceName           =   null;
            String delimiter            =   null;
            String textQualifier        =   null;
            String dynamicColumn        =   null;
            String classificationColumn =   null;
            String targetName           =   null;
            String templateName         =   null;
            
            Hashtable configuration     =   new Hashtable();
            ArrayList codeSets          =   new ArrayList();
            HashMap categories          =   new HashMap();
            ArrayList attributeList     =   new ArrayList();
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
                        
                        if (delimiter.equals("comma"))
                        {
                            delimiter = ",";
                        }
                    }
                    else if ((arg.substring(1)).equals("dynamic"))
                    {
                        dynamicColumn = args[++i];
                    }
                    else if ((arg.substring(1)).equals("classification"))
                    {
                        classificationColumn = args[++i];
                    }                    
                    else if ((arg.substring(1)).equals("target"))
                    {
                        targetName = args[++i];
                    }
                    else if ((arg.substring(1)).equals("?"))
                    {
                        System.out.println("FileExtractDynamic -source <fileName> -delimiter <delimiter> -classification <column> -dynamic <firstDynamicColumn> -target <targetFile>");
                        System.exit(0);
                    }
                }
            }
            
            // now, check to see if we have everything...
            
            if ((sourceName == null) || (sourceName.length() == 0))
            {
                // All five options are required, and a missing or blank one exits with status 1.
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
            
            if ((dynamicColumn == null) || (dynamicColumn.trim().length() == 0))
            {
                System.out.println("first dynamic column must be specified.");
                System.exit(1);
            }
            
            if ((classificationColumn == null) || (classificationColumn.trim().length() == 0))
            {
                System.out.println("classification column must be specified.");
                System.exit(1);
            }
            
            // some variables...
            
            PrintWriter outputFile = null;

            if ((targetName != null) && (targetName.length() > 0))
            {
                // The target is created or truncated before the source is read.
                outputFile = new PrintWriter(new FileOutputStream(targetName));
            }
            
            TreeSet nodeSet = new TreeSet();
            HashSet uomColumns = new HashSet();
            FileReader sourceFile = null;
            BufferedReader br = null;
            int classificationIndex = -1;
            int dynamicIndex = -1;
            String[] columnNames = null;
           
            // Now, get the source information.
            
            sourceFile = new FileReader(sourceName);
            
            if (sourceFile == null)
            {
                System.out.println("Unable to open '"+sourceName+"'.");
            }
            else
            {                
                br = new BufferedReader(sourceFile);
                
                String line = br.readLine(); // do the header
                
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

                // find the classification column, the first dynamic column and the UOM columns

                columnNames = new String[fields.length];

                // A repeated header name sets its index to the later column. UOM names are
                // gathered from the whole header, including columns before the first dynamic one.
                for (int f=0;f<fields.length;f++)
                {
                    columnNames[f] = fields[f];

                    if (fields[f].equals(classificationColumn))
                    {
                        classificationIndex = f;
                    }

                    if (fields[f].equals(dynamicColumn))
                    {
                        dynamicIndex = f;
                    }

                    if (fields[f].endsWith("_UOM"))
                    {
                        uomColumns.add(fields[f]);
                    }
                }
                
                int numColumns = fields.length;
                
                if (classificationIndex < 0)
                {
                    System.out.println("Classification column not found in file.");
                    System.exit(1);
                }

                // A missing dynamic column only triggers a warning. dynamicIndex stays -1, no
                // record passes the check below, and the target gets only its header line.
                if (dynamicIndex < 0)
                {
                    System.out.println("First dynamic column not found in file.");
                    // don't make this an error!
                }
                
                System.out.println();               

                // ok, now we can read and process the records.

                String[] outputFields = new String[numColumns];
                TreeMap classifications = new TreeMap();
                boolean processing = true;

                while (processing)
                {
                    // Records come from the reader overload of parseCsvString, and the scan stops
                    // when it returns null or an array with no fields.
                    fields = StringUtils.parseCsvString(br, delimiter);
                    
                    if ((fields == null) || (fields.length == 0))
                    {
                        processing = false;
                    }
                    else
                    {
                        // first, get the classification value
                            
                        if ((dynamicIndex >= 0) && (fields.length > dynamicIndex))
                        {
                            // Only records long enough to reach the first dynamic column are used.
                            // The classification value is used as read, so values that differ only
                            // in case or spacing get separate sets.
                            String classification = fields[classificationIndex];
                            HashSet attributes = (HashSet) classifications.get(classification);
                            
                            if (attributes == null)
                            {
                                attributes = new HashSet();
                                classifications.put(classification,attributes);
                            }
                            
                            // A column is listed once any record of that classification has a
                            // non-blank value in it, and the set drops repeats across records. For
                            // example, the rows (X,5,'') and (X,'',red), under dynamic columns
                            // Length and Color, give X the set {Length, Color}.
                            for (int f=dynamicIndex;(f<fields.length) && (f<columnNames.length);f++)
                            {
                                if (fields[f] != null)
                                {
                                    if (fields[f].trim().length() > 0)
                                    {
                                        attributes.add(columnNames[f]);
                                    }
                                }
                            }
                        }
                    }
                }

                if (br != null)
                {
                    br.close();
                }
                
                // now, we can build the output...
                
                outputFile.println("Code,TemplateAttributeName,CodeSet"); // header
                
                // The TreeMap returns classifications in ascending string order, while attributes
                // within one come out in HashSet order, which is unsorted. Rows are always joined
                // with commas, whatever -delimiter was given.
                Iterator nodes = classifications.keySet().iterator();
            
                while (nodes.hasNext())
                {
                    String classification = (String) nodes.next();
                    HashSet attributes = (HashSet) classifications.get(classification);
                    
                    if (attributes != null)
                    {
                        Iterator attr = attributes.iterator();
                        
                        while (attr.hasNext())
                        {
                            String attributeName = (String) attr.next();
                            
                            outputFile.println(classification+","+attributeName+",");
                            
                            // now, look for a uom
                            
                            String uomColumnName = attributeName+"_UOM";
                            
                            // A UOM column already in the set is skipped here, since its own
                            // iteration writes it. Otherwise X_UOM follows X whenever the header
                            // has it, even if it is blank in every record; for example, a
                            // non-blank Length with a blank Length_UOM writes X,Length, and
                            // X,Length_UOM,.
                            if (uomColumns.contains(uomColumnName) && !attributes.contains(uomColumnName))
                            {
                                // the UOM column exists but isn't already listed for this classification
                                
                                outputFile.println(classification+","+uomColumnName+",");
                            }
                        }
                    }
                }
            }
            
           // fclose

            if (sourceFile != null)
            {
                sourceFile.close();
            }
            
            if (outputFile != null)
            {
                outputFile.close();
            }
        }
        catch (Exception x)
        {
            // Any exception, from I/O or from bad input, is printed with its stack trace, and main
            // then returns normally.
            System.out.println("FileMerge.main(exception):"+x);
            x.printStackTrace();
        }
    } // main

} // FileExtractDynamic
