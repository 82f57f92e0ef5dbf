/*
 * Copies a delimited file to a new file with extra columns appended, each holding one fixed value
 * on every data row. processFile reads the delimiter and the attribute1/value1, attribute2/value2
 * pairs, then writes a _PP copy beside the input. The copy has the header with trailing empty
 * columns stripped and the new names added, then each row trimmed the same way with the values
 * added. It returns the new name, or null if copying the rows fails.
 */
package com.mitevan.services.imports;

import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.util.Debug;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * This class adds attributes to the input file
 *
 */
public class PreProcessAddFields extends BaseCustomProcessFile
{

   private static final String DEFAULT_DELIMITER = ",";
   private static final String DELIMITER         = "delimiter";
   private static final String TAB               = "TAB";
   private static final String COMMA             = "COMMA";
   private static final String ATTRIBUTE         = "attribute";
   private static final String VALUE             = "value";

   private static final int MAX_ATTRIBUTES      = 10;

    /**
    * Returns a description of this custom process file option.
    */
   public String getDescription()
   {
      return "Adds columns and values to the CSV import file before loading. ";
   }

   /**
    * Description of the argument to this custom process file option.
    */
   public void defineArguments()
   {
      addArgument(DELIMITER, "delimiter for export file.  " + TAB + " for tab, " + COMMA + " for ',' (default is ',')");
      for(int i=0; i < MAX_ATTRIBUTES; i++)
      {
         addArgument(ATTRIBUTE+(i+1), "name of attribute (" + (i+1) + ") to be added to file.");
         addArgument(VALUE+(i+1), "value of attribute (" + (i+1) + ") to be added to file.");
      }
   }

   /**
    * Attribute pairs are read from index 1 upward and stop at the first missing or blank name, so
    * attribute3 is ignored when attribute2 is absent; the loop has no other upper bound.
    */
   public String processFile(String directoryName,
                             String fileName,
                             HashMap args,
                             HashMap inactiveRecords,
                             TreeMap primaryKey,
                             StringBuffer msgs)
   {
      String newFileName = null;
      //======= get params ====
      //get delimiter
      String delimiter = (String)args.get(DELIMITER);
      // Blank means comma; COMMA and TAB in any letter case map to their characters, and any other
      // value is used literally as the delimiter.
      if (delimiter == null || delimiter.trim().length() == 0)
         delimiter = DEFAULT_DELIMITER;
      if (delimiter.equalsIgnoreCase(COMMA))
         delimiter = ",";
      else if (delimiter.equalsIgnoreCase(TAB))
         delimiter = "\t";

      //get attributes
      ArrayList attributeNames = new ArrayList();
      ArrayList attributeValues = new ArrayList();
      int numAttributes = 0;
      boolean getAttributes = true;
      while (getAttributes)
      {
         String attributeName = (String)args.get(ATTRIBUTE + (numAttributes+1));
         if (attributeName != null && attributeName.trim().length() > 0)
         {
            String value = (String)args.get(VALUE + (numAttributes+1));
            attributeNames.add(attributeName);
            attributeValues.add(value);
            numAttributes++;
         }
         else
         {
            getAttributes = false;
         }
      }
      //======== end get params ====

      BufferedReader br = newInput(directoryName, fileName);
      // E.g. data.csv gives data_PP.csv and data gives data_PP; a name whose only dot is its first
      // character, such as .csv, gives .csv_PP.
      int extensionIndex = fileName.lastIndexOf(".");
      if (extensionIndex > 0)
         newFileName = fileName.substring(0, extensionIndex) + "_PP" + fileName.substring(extensionIndex);
      else
         newFileName = fileName + "_PP";
      PrintWriter output = newOutput(directoryName, newFileName);

      //read header line, write with new columns
      String header = null;
      try
      {
         header = br.readLine();
      }
      catch(Exception e)
      {
         // A failed header read is only logged; the copy still goes ahead.
         Debug.err.println( "Unexpected error while reading header line: " + e.getMessage());
      }

      //remove trailing delimiters (empty columns) from the header
      int removeColumns = 0;
      // Each pass removes one character, e.g. with a comma delimiter the header a,b,, becomes a,b
      // with removeColumns set to 2.
      while (header != null && header.endsWith(delimiter))
      {
         header = header.substring(0, header.length() - 1);
         removeColumns++;
      }

      //print out header line with new columns
      output.print(header);
      for(int i=0; i<numAttributes; i++)
         output.print(delimiter + attributeNames.get(i));
      output.println();

      //now copy rest of file, adding new values
      boolean processFile = true;
      String line = null;
      try
      {
         while ((line = br.readLine()) != null)
         {
            //remove as many trailing delimiters as were removed from the header
            for(int c=0; c<removeColumns; c++)
            {
               // Rows lose at most as many trailing delimiters as the header did, and only while
               // they still end with one: with removeColumns 2, 1,2,, becomes 1,2 but 1,2,x stays
               // unchanged.
               if (line != null && line.endsWith(delimiter))
               {
                  line = line.substring(0, line.length() - 1);
               }
            }

            //print out all columns
            output.print(line);
            for(int i=0; i<numAttributes; i++)
            {
               String value = (String)attributeValues.get(i);
               // Comma output is quoted CSV-style when a value contains a comma or double quote,
               // e.g. say "hi", ok becomes "say ""hi"", ok"; tab-delimited output is never quoted.
               if (delimiter.equals(",") && value != null && (value.indexOf(',') >= 0 || value.indexOf('"') >= 0))
                  value = '"' + value.replaceAll("\\\"", "\"\"") + '"';
               if (value == null)
                  value = "";
               output.print(delimiter + value);
            }
            output.println();
         }
      }
      catch(Exception e)
      {
         // A read failure while copying rows makes the result null; both files are still closed
         // below.
         Debug.err.println("Unexpected error: " + e.getMessage());
         newFileName = null;
      }

      closeInput(br);
      closeOutput(output);
      return newFileName;
   }
}
