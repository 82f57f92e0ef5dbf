/*
 * Forwards a code-set import to the server's custom request page as HTTP posts, either for a whole
 * file or split into one file per code set. processFile reads options from the argument map, fills
 * in defaults and folds each action flag to "0" or "1", then builds one parameter map that is
 * reused and overwritten for every post. In multiple mode it reads the source file, writes
 * consecutive rows that share a first-column name into their own comma-delimited file without that
 * column, and posts each finished file through submitCodeSet. submitCodeSet opens a session for
 * each post and frees it afterwards. The returned path signals success; null signals failure.
 */
package com.mitevan.services.imports;

import com.mitevan.epim.webservice.Session;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.EpimUtils;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.TreeMap;

public class ImportCustomCodeSets extends BaseCustomProcessFile
{

   /**
    * Keys under which processFile looks up its options in the argument map; defineArguments
    * registers the same names with their help text.
    */
   public static final String DELIMITER          = "delimiter";
   public static final String COMMA              = ",";
   public static final String FILE_ENCODING      = "fileEncoding";
   public static final String FILE_TYPE          = "fileType";
   public static final String CODESET_NAME       = "codeSetName";
   public static final String ADD_CODE_Flag      = "addFlag";
   public static final String UPDATE_CODE_Flag   = "updateFlag";
   public static final String DELETE_CODE_Flag   = "deleteFlag";
   public static final String TEXT_QUALIFIER     = "textQualifier";
   public static final String MULTIPLE_CODE_SETS = "multipleCodeSets";

   /**
    * Shared by every instance and used by submitCodeSet to obtain and free a session for each
    * post.
    */
   private static final EpimHelper     epimHelper         = EpimHelper.getInstance(false);

   protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();

   private boolean                      debugEnabled       = servicesProperties.getConfig("debug.enabled","true").equalsIgnoreCase("true");

   private static final String DETECT_GROUP  = "[Detect]";


   /**
    * Help text shown for this step; it restates the file layout that processFile expects in
    * multiple mode.
    */
   public String getDescription()
   {
      return "Imports updates to existing single or multiple code sets from a file.  If a single code set is imported, " +
      "the expected columns are the same that are required when importing a code set through the UI.  " +
      "If multiple code sets are imported, the first column must be the code set name and all codes for that " +
      "code set must be consecutive.  For multiple code sets, all options apply to each code set and the file type " +
      "must be csv.  Each code set must already be defined in Enable - the import will fail if the code set does not exist.";
   }

   /**
    * Each addArgument call registers one key from the constants above with its help text.
    */
   public void defineArguments()
   {
      addArgument(DELIMITER, "delimiter for import file (default is ',').  If " + MULTIPLE_CODE_SETS + " is 'Yes', all delimiters are converted to commas.");
      addArgument(FILE_ENCODING, "Encoding for file, such as utf-8 (default)");
      addArgument(FILE_TYPE, "Type of file, such as csv (default).  Must be csv for multiple code sets");
      addArgument(CODESET_NAME, "The name of existing codeset to be updated.  Ignored if " + MULTIPLE_CODE_SETS + " is 'Yes");
      addArgument(ADD_CODE_Flag, "Specify what should be done with codes that exist in the source file but not in the existing hierarchy/code sets. " +
         "If it is set to 1, then add it, else ignore it.");
      addArgument(UPDATE_CODE_Flag, "Specify what should be done with codes that exist in both the source file and in the existing hierarchy/code set. " +
         "If it is set to 1, then update it, else ignore it.");
      addArgument(DELETE_CODE_Flag, "Specify what should be done with codes that do not exist in the source file but are " +
         "in the existing hierarchy/code set. If it is set to 1, then delete it, else keep it.");
      addArgument(TEXT_QUALIFIER, "Specify what character should be used as the text qualifier.  " +
         "If set, any value containing this character or the specified delimiter will be surrounded by the text qualifier and " +
         "each occurrence of the text qualifier character will be escaped with a second text qualifier character.  " +
         "For example, if the text qualifier is set to the double-quote character and the delimiter is a comma, then " +
         "a value containing a comma or double quote will be surrounded by double-quotes and each double-quote in the " +
         "value will be escaped with a second double-quote character.");
      addArgument(MULTIPLE_CODE_SETS, "Indicates the import file contains multiple code sets with the first column " +
         "specifying the code set name if Yes.  " +
         "The code set name must be specified in each row of the file for that code set and those rows " +
         "must be consecutive.  The remaining columns must be in the order expected by Enable's UI Code Set import operation.");
   }


   /**
    * Returns the path of the file last submitted, or null when arguments are invalid, the file
    * cannot be read or parsed, a session is missing, or an exception is thrown.
    */
   public String processFile(String directoryName,
                             String fileName,
                             HashMap args,
                             HashMap inactiveRecords,
                             TreeMap primaryKey,
                             StringBuffer msgs)
   {
      StringBuffer errors  = new StringBuffer();
      boolean      validArgs = true;
      boolean      processFile  = true;
      String filePath   = directoryName + "/" + fileName;
      System.err.println(" ===== directoryName = " + directoryName + " fileName = " + fileName + " filePath = " + filePath);
      System.err.println(" ===== filePath = " + filePath);
      // Encoding, file type and delimiter fall back to utf-8, csv and comma when absent or blank;
      // a missing text qualifier becomes the empty string.
      String encoding  = (String)args.get(FILE_ENCODING);
      if (encoding == null || encoding.trim().length() == 0)
         encoding = "utf-8";
      String fileType  = (String)args.get(FILE_TYPE);
      if (fileType == null || fileType.trim().length() == 0)
      fileType = "csv";
      String delimiter = (String)args.get(DELIMITER);
      if (delimiter == null || delimiter.equals(""))
         delimiter = COMMA;
      String textQualifier = (String)args.get(TEXT_QUALIFIER);
      if (textQualifier == null)
         textQualifier = "";


      String codeSetName = (String)args.get(CODESET_NAME);
      if (codeSetName == null)
         codeSetName = "";

      String addFlag = "0";
      // The "0" assigned above is replaced at once, so only the null check supplies the default;
      // "1", "true" and "yes" (case-insensitive) become "1", and any other value is passed on
      // unchanged.
      addFlag = (String)args.get(ADD_CODE_Flag);
      if (addFlag == null)
         addFlag = "0";
      else if (addFlag.equals("1") || addFlag.equalsIgnoreCase("true") || addFlag.equalsIgnoreCase("yes"))
         addFlag = "1";

      String updateFlag = "0";
      updateFlag = (String)args.get(UPDATE_CODE_Flag);
      if (updateFlag == null)
         updateFlag = "0";
      else if (updateFlag.equals("1") || updateFlag.equalsIgnoreCase("true") || updateFlag.equalsIgnoreCase("yes"))
         updateFlag = "1";

      String deleteFlag = "0";
      deleteFlag = (String)args.get(DELETE_CODE_Flag);
      if (deleteFlag == null)
         deleteFlag = "0";
      else if (deleteFlag.equals("1") || deleteFlag.equalsIgnoreCase("true") || deleteFlag.equalsIgnoreCase("yes"))
         deleteFlag = "1";

      // Only when all three flags are exactly "0" is nothing sent, and the method returns null.
      if (addFlag.equals("0") && updateFlag.equals("0") && deleteFlag.equals("0"))
      {
         System.err.println(" No action specified. ");
         msgs.append("No action specified");
         validArgs = false;
      }

      String multipleCodeSets = (String)args.get(MULTIPLE_CODE_SETS);
      if (multipleCodeSets == null)
         multipleCodeSets = "";

      if (validArgs)
      {
         try
         {
            String hostURL = servicesProperties.getConfig("epim.serverURL");

            // Everything before the first "services" in the configured server URL is kept and
            // "custom/ProcessCustReqs.jsp" is appended; if "services" is absent, indexOf gives -1,
            // substring throws, and the catch block turns the result into null.
            int index = hostURL.indexOf("services");
            String epimCustomUrl = hostURL.substring(0, index) + "custom/ProcessCustReqs.jsp";
            System.err.println(" epimCustomUrl = " + epimCustomUrl);

            // This one map is sent on every post; multiple mode later overwrites filePath,
            // codeSetName, delimiter and textQualifier before each submission.
            HashMap<String, String> postParamMap = new HashMap<String, String>();
            postParamMap.put("custAction", "importCodeSets");
            postParamMap.put("filePath", filePath);
            postParamMap.put("encoding", encoding);
            postParamMap.put("fileType", fileType);
            postParamMap.put("delimiter", delimiter);
            postParamMap.put("textQualifier", textQualifier);
            postParamMap.put("codeSetName", codeSetName);
            postParamMap.put("addFlag", addFlag);
            postParamMap.put("updateFlag", updateFlag);
            postParamMap.put("deleteFlag", deleteFlag);
            postParamMap.put("async", "0");

            logReport("filePath: " + filePath);
            logReport("encoding: " + encoding);
            logReport("fileType: " + fileType);
            logReport("delimiter: " + delimiter);
            logReport("textQualifier: " + textQualifier);
            logReport("codeSetName: " + codeSetName);
            logReport("addFlag: " + addFlag);
            logReport("updateFlag: " + updateFlag);
            logReport("deleteFlag: " + deleteFlag);

            // Only the exact word "Yes", in any case, selects split mode; any other value posts
            // the original file once with the options as given.
            if (multipleCodeSets.equalsIgnoreCase("Yes"))
            {
               logReport("Processing Multiple Code Sets");
               // A double quote becomes the qualifier when none is given, because the per-set
               // files are written with commas and need a qualifier for values that contain them.
               if (textQualifier.length() == 0)
                  textQualifier = "\"";
               postParamMap.put("textQualifier", textQualifier);
               BufferedReader br = newInput(directoryName, fileName, encoding);
               processFile = (br != null);
               String[] header = null;
               if (br != null)
               {
                  String headerLine = br.readLine();
                  logReport("Header Line: " + headerLine);
                  if (headerLine != null && headerLine.trim().length() > 0)
                  {
                     //validate header line
                     header = parseHeader(headerLine, delimiter);
                     // The header needs at least three columns: the code-set name plus the columns
                     // the server import expects.
                     if (header == null || header.length < 3)
                     {
                        logReport("Invalid header.");
                        processFile = false;
                     }
                  }
                  else
                  {
                     logError(msgs, "File missing header line");
                     logReport("File missing header line.");
                     processFile = false;
                  }
                  if (processFile)
                  {
                     String line = null;
                     PrintWriter output = null;
                     // codeSetName is cleared so the first data row always starts a new set; row
                     // counts source lines with the header as 1, codeCount counts rows in the
                     // current set, and codeSetCount counts posts made.
                     codeSetName = "";
                     int row = 1;
                     int codeCount = 0;
                     int codeSetCount = 0;
                     // The loop ends at end of file, or after a row in which an invalid line or a
                     // failed submission cleared processFile.
                     while ((line = br.readLine()) != null && processFile)
                     {
                        row++;
                        logDebug("ImportCustomCodeSets.processfile: line=" + line);
                        String[] columns = parseHeader(line, delimiter);
                        if (columns != null && columns.length >= 3)
                        {
                           logDebug("ImportCustomCodeSets.processfile: found: " + columns.length + " columns with code set name=" + columns[0]);
                           // Rows must be grouped by name: if a name comes back after another set,
                           // it starts a new file of the same name and is submitted again.
                           if(!columns[0].equals(codeSetName))
                           {
                              logDebug("ImportCustomCodeSets.processfile: new code set found: " + columns[0]);
                              // The previous set is closed and posted before the new file is
                              // opened, so each set is posted only after all its rows are written.
                              if (codeSetName.length() > 0)
                              {
                                 //submit the code set
                                 logDebug("ImportCustomCodeSets.processfile: submit file for code set: " + codeSetName);
                                 closeOutput(output);
                                 postParamMap.put("filePath", filePath);
                                 postParamMap.put("codeSetName", codeSetName);
                                 // The split files are always written with commas, whatever
                                 // delimiter the source file used.
                                 postParamMap.put("delimiter", COMMA);
                                 logReport("\tFound " + codeCount + " codes.");

                                 processFile = submitCodeSet(epimCustomUrl, postParamMap, msgs);
                                 codeSetCount++;
                              }
                              codeSetName = columns[0];
                              //create this new file
                              String subFileName = codeSetName + "_" + fileName;
                              //replace every run of characters other than word characters, blank, '.' and '-' with '_'
                              subFileName = subFileName.replaceAll("[^\\w .-]+", "_");
                              // filePath now points to the new split file; it is what gets posted
                              // and what the method returns if nothing fails later.
                              filePath = directoryName + "/" + subFileName;
                              output = newOutput(directoryName, subFileName, encoding);

                              //write the header
                              for(int c=1; c<header.length; c++)
                              {
                                 if (c>1)
                                    output.print(COMMA);
                                 output.print(header[c]);
                              }
                              output.println();
                              codeCount = 0;
                              logReport("Found code set: " + codeSetName);
                           }
                           // Each row is written against the header's width: missing trailing
                           // columns are written as empty values, and columns beyond the header
                           // are dropped.
                           for(int c=1; c<header.length; c++)
                           {
                              if (c>1)
                                 output.print(COMMA);
                              String value = "";
                              if (c < columns.length)
                                 value = columns[c];
                              if (value == null)
                                 value = "";
                              // For example, with qualifier " the value a,"b" has each quote
                              // doubled and is then wrapped, giving "a,""b""".
                              if ((value.contains(COMMA) || value.contains(textQualifier)) && textQualifier.length() > 0)
                              {
                                 value = value.replaceAll("\\" + textQualifier, textQualifier + textQualifier);
                                 value = textQualifier + value + textQualifier;
                              }
                              output.print(value);
                           }
                           output.println();
                           codeCount++;
                        }
                        else
                        {
                           logReport("Invalid line (" + row + "): " + line);
                           logError(msgs, "Invalid line(" + row + "): " + line);
                           processFile = false;
                        }
                     }
                     // The last set has no following name change to trigger its post, so it is
                     // closed here and posted only if no earlier row or post failed.
                     if (codeCount > 0)
                     {
                        closeOutput(output);
                        postParamMap.put("filePath", filePath);
                        postParamMap.put("codeSetName", codeSetName);
                        postParamMap.put("delimiter", COMMA);
                        logReport("\tFound " + codeCount + " codes.");

                        if (processFile)
                        {
                           processFile = submitCodeSet(epimCustomUrl, postParamMap, msgs);
                           codeSetCount++;
                        }
                     }
                     closeInput(br);
                     // The count includes every post attempted, including one whose session could
                     // not be obtained.
                     logReport("Total number of code sets processed: " + codeSetCount);
                  }
               }
            }
            else
            {
               //submit single code set
               logReport("Processing Single Code Set");
               // In single mode the original path and the caller's delimiter, qualifier and
               // code-set name are posted unchanged.
               processFile = submitCodeSet(epimCustomUrl, postParamMap, msgs);
            }

         }
         catch (Exception ex)
         {
            // Any exception, including read errors and a bad server URL, is logged to msgs and
            // makes the result null.
            ex.printStackTrace();
            logError(msgs, "Error processing file: " + ex.getMessage());
            filePath = null;
         }
      }
      else
         filePath = null;

      // Failures that cleared processFile without an exception also make the result null.
      if (!processFile)
         filePath = null;

      return filePath;
   }


   /**
    * Posts one import request with the current parameter map, identified by the session and user
    * ids. The result is false only when no session can be obtained; when a session exists it is
    * true whatever the server replies, since the reply is only logged.
    */
   private boolean submitCodeSet(String epimCustomUrl,
                                 HashMap postParamMap,
                                 StringBuffer msgs)
   {
      boolean processFile = true;
      //get a session to identify the caller
      Session epimSession = epimHelper.getSession();
      if(epimSession == null)
      {
         logError(msgs," epimSession is invalid ");
         processFile = false;
         return processFile;
      }
      String epimSessionId = String.valueOf(epimSession.getSessionId());
      String userId        = String.valueOf(epimSession.getUserId());

      logReport("Sending request: " + epimCustomUrl + " with map=" + postParamMap);
      String retString = EpimUtils.postCustomHttpCall(epimCustomUrl, epimSessionId, userId, postParamMap);
      logReport("ImportCustomCodeSets.processFile: retString=" + retString);

      // The session is freed after the post and returned to the helper.
      if (epimSession != null)
         epimHelper.freeSession(epimSession);
      return processFile;
   }

}
