/*
 * Reads a delimited text file with a header row and writes a copy in which each run of adjacent
 * records sharing the same key column values becomes one record. Command line options name the
 * source, delimiter, key columns and target. The header turns key names into column indexes and is
 * copied to the target. Each record is parsed through StringUtils and merged into a buffer that
 * keeps, per column, the first non-blank value of the current run; when any key differs, the
 * buffer is written and a new run starts. Only adjacent records merge, so the input must already
 * be grouped by key.
 */
package com.mitevan.services.util;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeSet;

// merges consecutive records into a single record based on one or more key fields

public class FileCollapse 
{
    /**
     * Prevents instantiation; all work happens in the static main.
     */
    private FileCollapse()
    {
    }

    /**
     * Validation failures print a message and exit with status 1; anything thrown, including a
     * flag given without its value, lands in the catch at the end.
     */
    public static void main(String[] args) 
    {
        try
        {
            String sourceName           =   null;
            String delimiter            =   null;
            String textQualifier        =   null;
            String keyColumns           =   null;
            String targetName           =   null;
            String templateName         =   null;
            
            Hashtable configuration     =   new Hashtable();
            ArrayList codeSets          =   new ArrayList();
            HashMap categories          =   new HashMap();
            ArrayList attributes        =   new ArrayList();
            ArrayList output            =   new ArrayList();
            
            // get the command line arguments
            
            for (int i=0;i<args.length;i++)
            {
                String arg = args[i];

                // Arguments without a leading dash and unknown flags are ignored; each known flag
                // consumes the next argument as its value through ++i, and a repeated flag keeps
                // its last value.
                if (arg.startsWith("-"))
                {
                    if ((arg.substring(1)).equals("source"))
                    {
                        sourceName =    args[++i];
                    }
                    else if ((arg.substring(1)).equals("delimiter"))
                    {
                        delimiter = args[++i];
                        
                        // Only the word comma is translated; any other value is used as the
                        // delimiter exactly as given.
                        if (delimiter.equals("comma"))
                        {
                            delimiter = ",";
                        }
                    }
                    else if ((arg.substring(1)).equals("key"))
                    {
                        keyColumns = args[++i];
                    }
                    else if ((arg.substring(1)).equals("target"))
                    {
                        targetName = args[++i];
                    }
                    else if ((arg.substring(1)).equals("?"))
                    {
                        System.out.println("FileCollapse -source <fileName> -delimiter <delimiter> -key <column1>[,<column2>...] -target <targetFile>");
                        // Usage exits with status 0 as soon as -? is reached, whatever flags came
                        // before it.
                        System.exit(0);
                    }
                }
            }
            
            // now, check to see if we have everything...
            
            if ((sourceName == null) || (sourceName.length() == 0))
            {
                System.out.println("Source file name must be specified.");
                System.exit(1);
            }
            
            // Because the test trims, a delimiter made only of whitespace, a tab included, is
            // rejected.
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
            
            if ((keyColumns == null) || (keyColumns.trim().length() == 0))
            {
                System.out.println("key column(s) must be specified.");
                System.exit(1);
            }
            
            // Key names are split on commas and not trimmed, so "a, b" yields a and " b", and the
            // second will not match a header name.
            String[] keys = keyColumns.split(",");
            
            if (keys == null)
            {
                System.out.println("Bad keys.");
                System.exit(1);
            }
            
            int[] pKeyCols = new int[keys.length];
            // -1 marks a key whose column has not been found yet; any entry still negative after
            // the header scan aborts the run.
            Arrays.fill(pKeyCols, -1);
            
            System.out.println("Found "+keys.length+" keys from: "+keyColumns);
            
            // some variables...
            
            PrintWriter outputFile = null;

            if ((targetName != null) && (targetName.length() > 0))
            {
                // Validation above guarantees a target name, so the writer is always created and
                // later prints need no null check.
                outputFile = new PrintWriter(new FileOutputStream(targetName));
            }
            
            TreeSet nodes = new TreeSet();
            FileReader sourceFile = null;
            BufferedReader br = null;
           
            // Now, get the source information.
            
            sourceFile = new FileReader(sourceName);
            
            if (sourceFile == null)
            {
                System.out.println("Unable to open '"+sourceName+"'.");
            }
            else
            {                
                br = new BufferedReader(sourceFile);
                
                // The first physical line is the header; data records below are parsed straight
                // from the reader instead.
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
                
                // set the primary key columns
                
                for (int f=0;f<fields.length;f++)
                {
                    // Names match exactly and case-sensitively. The break stops at the first key
                    // with this name, so a key listed twice in -key leaves its second copy at -1
                    // and aborts, while a header name appearing twice maps the key to its last
                    // column because the outer loop continues.
                    for (int k=0;k<keys.length;k++)
                    {
                        System.out.println("Checking column: "+fields[f]+" against key: "+keys[k]);
                        
                        if (keys[k].equals(fields[f]))
                        {
                            pKeyCols[k] = f;
                            System.out.println("Is primary key");
                            break;
                        }
                    }
                    
                    // The header is copied as parsed, joined by the delimiter but not re-quoted,
                    // and is written before the key check, so a run that then exits still leaves
                    // the header in the target.
                    if (f>0)
                    {
                        outputFile.print(delimiter);
                    }
                    
                    outputFile.print(fields[f]);
                }
                outputFile.println();
                
                for (int k=0;k<keys.length;k++)
                {
                    if (pKeyCols[k] < 0)
                    {
                        System.out.println("Key column '"+keys[k]+"' not found in header.");
                        System.exit(1);
                    }
                }
                
                // The header width fixes every output record: extra data fields are dropped and
                // missing ones are written empty.
                int numColumns = fields.length;
                
                System.out.print("File has "+numColumns+" columns.  Primary key columns are: ");
                
                for (int k=0;k<keys.length;k++)
                {
                    if (k>0)
                    {
                        System.out.println(", ");
                    }
                    System.out.println(pKeyCols[k]);
                }
                System.out.println();               
                
                // ok, now we can read and process the records.

                String[] outputFields = new String[numColumns];
                boolean processing = true;
               
                /*
                 * Method:
                 * -------
                 * 
                 * read in a line
                 * loop through the key columns
                 *    if outbound key column not set OR the record key column == the outbound key column
                 *       then add the data to the output and continue
                 *       else
                 *           we have a key mismatch
                 *           print the outbound data and reset
                 *           
                 * This assumes the key columns are in the same context.
                 *           
                 */
              
                while (processing)
                {
                    fields = StringUtils.parseCsvString(br, delimiter);
                    
                    // A single empty field is treated as a blank line and skipped without touching
                    // the buffer.
                    if ((fields != null) && (fields.length == 1) && (fields[0].length() == 0))
                    {
                        continue;   // a blank line holds no record
                    }
                    
                    // A null or empty result ends the input.
                    if ((fields == null) || (fields.length == 0))
                    {
                        processing = false;
                    }
                    else
                    {
                        // Decides whether the buffered run ends here: a flush happens only when a
                        // buffered key is set and differs from the new record's value.
                        boolean outputData = false;
                        
                        // loop through the key columns
                        
                        for (int k=0;k<pKeyCols.length;k++)
                        {
                            String oldKey = outputFields[pKeyCols[k]];
                            
                            // A null buffered key, as at the first record, means there is no run
                            // to close, so the record simply joins the buffer.
                            if (oldKey == null)
                            {
                                break;
                            }
                            else
                            {
                                String newKey = fields[pKeyCols[k]];
                                
                                // Keys are compared in -key order and all must be equal for the
                                // record to join the run; with keys id,date, buffer 7,Jan and
                                // record 7,Feb flush at the second key.
                                if (oldKey.equals(newKey))
                                {
                                    outputData = false;
                                    continue;
                                }
                                else
                                {
                                    outputData = true;
                                    
                                    break;
                                }
                            }
                        }
                        
                        if (outputData)
                        {
                            // Writes the finished run as one line; null slots become empty fields.
                            for (int o=0;o<outputFields.length;o++)
                            {
                                if (o>0)
                                {
                                    outputFile.print(delimiter);
                                }

                                String value = outputFields[o];

                                if (value != null)
                                {
                                    // Quoting applies only to comma output: a value holding a
                                    // comma, quote, CR or LF is wrapped in quotes with inner
                                    // quotes doubled, so He said "hi" becomes "He said ""hi""".
                                    // Other delimiters are written raw.
                                    if (delimiter.equals(","))
                                    {
                                        // check for qualifier and escape
                                        if ((value.indexOf(',') >= 0) || (value.indexOf('\"') >= 0) || (value.indexOf('\n') >= 0) || (value.indexOf('\r') >= 0)) // comma, quote or line break
                                        {
                                            value = "\""  + value.replaceAll("\\\"",  "\"\"") + "\"";

                                        }
                                    }
                                }
                                else
                                {
                                    value = "";
                                }

                                outputFile.print(value);
                            }

                            // After the line the buffer is replaced, so the record that triggered
                            // the flush opens the next run.
                            outputFile.println();
                            
                            // reset the o/p buffer
                            
                            outputFields = new String[numColumns];
                        }
                        
                        // now, add this data to our o/p buffer
                        
                        for (int o=0;(o<fields.length) && (o<numColumns);o++)
                        {
                            // A slot is filled only while null or blank after trimming, so the
                            // first non-blank value in a run wins; buffer A,,x plus record A,y,z
                            // gives A,y,x.
                            if ((outputFields[o] == null) || (outputFields[o].trim().length() == 0))
                            {
                                outputFields[o] = fields[o];
                            }
                        }
                    }
                }
                
                // and for the last entry....

                for (int o=0;o<outputFields.length;o++)
                {
                    // The enclosing loop flushes the last run, which the read loop never closes
                    // since no later record differs; it runs even when no data record was read,
                    // giving one line of empty fields.
                    if (o>0)
                    {
                        outputFile.print(delimiter);
                    }

                    String value = outputFields[o];

                    if (value != null)
                    {
                        // Same quoting rule as the flush inside the read loop; a change to one
                        // must be mirrored in the other.
                        if (delimiter.equals(","))
                        {
                            // check for qualifier and escape
                            if ((value.indexOf(',') >= 0) || (value.indexOf('\"') >= 0) || (value.indexOf('\n') >= 0) || (value.indexOf('\r') >= 0)) // comma, quote or line break
                            {
                                value = "\""  + value.replaceAll("\\\"",  "\"\"") + "\"";                            

                            }
                        }
                    }
                    else
                    {
                        value = "";
                    }

                    outputFile.print(value);
                }

                outputFile.println();

                if (br != null)
                {
                    br.close();
                }
            }
            
            if (sourceFile != null)
            {
                sourceFile.close();
            }
            
            if (outputFile != null)
            {
                // Closing the writer flushes its buffered lines to the target file.
                outputFile.close();
            }
        }
        catch (Exception x)
        {
            // The exception is printed and main then returns normally, so the process ends with
            // status 0 rather than the status 1 used by validation.
            System.out.println("FileMerge.main(exception):"+x);
            x.printStackTrace();
        }
    } // main

} // FileCollapse
