package com.mitevan.services.imports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.util.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

//############################################################################
//
// A class for transforming source flat file (CSV) or Excel (XLSX)
// to a pre-defined import template.
//
//############################################################################
public class TransformFile extends BaseCustomProcessFile 
{

  //
  // Argument constants
  //
  public static final String  DELIMITER                     = "delimiter";                              // for export file
  public static final String  FILE_ENCODING                 = "fileEncoding";                           // default UTF-8
  public static final String  FILE_TRANSFORMATION_NAME      = "ft_name";                                // connects transformation steps
  public static final String  IMPORT_TEMPLATE_NAME          = "importTemplateName";
  public static final String  INCLUDE_ALL_COLUMNS           = "includeAllColumns";                      // default Yes
  public static final String  TARGET_FILE_TYPE              = "targetFileType";                         // CSV, XLSX (default)
  public static final String  TARGET_DELIMITER              = "targetDelimiter";                        // only relevant for CSV
  public static final String  TARGET_FILE_NAME              = "targetFileName";                         // optional file name and path to send as a folder to a designated scheduled import
  public static final String  TRIM_WHITE_SPACE              = "trimWhiteSpace";                         // trim white space around values
  public static final String  VALIDATE_REQUIRED_COLUMNS     = "validateRequiredColumns";                // list of column names
  public static final String  VALIDATE_COLUMN_NAME          = "validateColumnName";                     // up to 5 name-value pairs to validate columns
  public static final String  VALIDATE_COLUMN_VALUE         = "validteColumnValue";                     // up to 5 name-value pairs to validate column values
  public static final String  EXCEL_DATE_FORMAT             = "X";                                      // old format marking Excel serial date values

  //
  // Transformation constants
  //
  public static final String  FT_TYPE_HEADER                = "Header";                                 // header transformation
  public static final String  FT_TYPE_VALUE                 = "Value";                                  // whole value string match with old and new values
  public static final String  FT_TYPE_REPLACE               = "Replace";                                // remove pattern and optionally replace with another string
  public static final String  FT_TYPE_INTEGER               = "Integer";                                // truncate decimal places
  public static final String  FT_TYPE_NUMBER                = "Number";                                 // extract first numeric value
  public static final String  FT_TYPE_DATE                  = "Date";                                   // old and new date formats

  //
  // Other Constants
  //
  public static final String  COMMA                         = ",";
  public static final String  COMMA_DELIMITER               = "COMMA";                                  // user interface name for comma
  public static final int     MAX_COLUMNS                   = 5;
  public static final String  FILE_TYPE_CSV                 = "CSV";
  public static final String  FILE_TYPE_XLSX                = "XLSX";

  //
  // Static variable declarations
  //
  protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();     // property manager
     // DB connection settings
   protected static String
       dbDriver                =  servicesProperties.getConfig("epim.db.driver", "notFound"), // database driver
       dbUrl                   =  servicesProperties.getConfig("epim.db.url", "notFound"), // database URL
       dbUserName              =  servicesProperties.getConfig("epim.db.userName", "notFound"), // database user name
       dbUserPassword          =  servicesProperties.getConfig("epim.db.userPassword", "notFound"); // database password
       
    private static DBQueryPool dbQueryPool = new DBQueryPool(
        TransformFile.dbDriver,
        TransformFile.dbUrl,
        TransformFile.dbUserName,
        TransformFile.dbUserPassword);
        private static boolean debugEnabled =  servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true"); // print debug to system.err

  //##########################################################################
  // The description method.
  //
  // @return The description.
  //##########################################################################
  //
  @Override
  public String getDescription()
  {
    return "Transforms a .csv or .xlsx file into an .xlsx or .csv file containing the columns matching the designated import template or only the valid and transformed " +
           "columns from the import file.  It optionally validates designated columns for required or  specific values and rejects the row if they are empty or do not match respectively.";
  }

  //##########################################################################
  // GUI argument definitions.
  //##########################################################################
  //
  @Override
  public void defineArguments()
  {
    addArgument(DELIMITER, "delimiter for export file, 'COMMA' for ',' (default)");
    addArgument(FILE_ENCODING, "Encoding for file, such as UTF-8 (default), UTF-16, etc.");
    addArgument(FILE_TRANSFORMATION_NAME, "Name of File Transformation (FT_NAME).  The file transformation supports the following types: " +
        FT_TYPE_DATE + " - re-format the date using the format in the FT_New_Value attribute.  " +
        FT_TYPE_HEADER + " - rename a header to the value in the FT_New_Value attribute.  The " +
        FT_TYPE_HEADER + " transformation is performed first so all subsequent transformations must reference the new name. " +
        FT_TYPE_INTEGER + " - converts a floating point number to an integer, truncating anything to the right of the decimal.  " +
        FT_TYPE_NUMBER + " - extracts the first number from an alphanumeric value, including the minus sign (if it precedes the first digit) and one decimal point.  " +
        FT_TYPE_REPLACE + " - replaces text within the value using the pattern in FT_Old_Value and replacing it with the vlue in FT_New_Value.  " +
        FT_TYPE_VALUE + " - whole value match on the value in FT_Old_Value and replace with the value in FT_New_Value.");
    addArgument(IMPORT_TEMPLATE_NAME, "Name of the import template used for the import");
    addArgument(INCLUDE_ALL_COLUMNS, "Include all template columns in file if Yes (default).  Otherwise only include the valid columns specified in the import file.");
    addArgument(TARGET_FILE_TYPE, "Type of target file: XLSX (default), or CSV");
    addArgument(TARGET_DELIMITER, "Optional delimiter for the transformed file, 'COMMA' for ','  (default is to use the same delimiter as the source file)");
    addArgument(TARGET_FILE_NAME, "Optional fully-qualified directory path and file name for the transformed file, in case it is being handed off to another Scheduled Import.  If left blank, then only the pre-processed file is returned for import.");
    addArgument(TRIM_WHITE_SPACE, "Trim the white space around the value before transforming if 'Yes'");
    addArgument(VALIDATE_REQUIRED_COLUMNS, "Pipe-delimited list of columns that are required (i.e., must contain data)");
    for ( int i = 0; i < MAX_COLUMNS; i++ )
    {
      addArgument(VALIDATE_COLUMN_NAME + i, "Name of column to be validated for a specific value");
      addArgument(VALIDATE_COLUMN_VALUE + i, "Value for named column to be validated for this value");
    }

  }

  //##########################################################################
  // The process file method.
  //
  // Parse the file fileName in directoryName, transform and validate
  // its rows and write them to the pre-processed file.
  //
  // @param directoryName The directory where the file is located.
  // @param fileName The name of the file.
  // @param args The arguments specified through the GUI.
  // @param inactiveRecords Contains the inactive records at the time of
  //   the compare.
  // @param primaryKey Contains the primary keys of the records in the file.
  // @param msgs Log/file log error messages consumed by the process task.
  //
  // @return The name of the file to import.
  //##########################################################################
  //
  @Override
  public String processFile(
    String      directoryName,
    String      fileName,
    HashMap     args,
    HashMap     inactiveRecords,
    TreeMap     primaryKey,
    StringBuffer msgs)
  {
    boolean       processFile = true;   // true as long as no fatal errors occur during processing
    String        newFileName = fileName, // return value from the method
                  line,               // parsed line from the file
                  headerLine;         // value of header line for logging errors
    HashMap       headerMap         = new HashMap(), // contains (SourceColumn, NewColumn) transformations for headers
                  valueMap          = new HashMap(), // contains (SourceColumn, (OldValue, NewValue) Map) transformations for whole values
                  replaceMap        = new HashMap(), // contains (SourceColumn, (OldValue, NewValue) Map) transformations for partial values
                  integerMap        = new HashMap(), // contains (SourceColumn, (OldValue, NewValue) Map) transformations for truncating decimal values
                  numberMap         = new HashMap(), // contains (SourceColumn, (OldValue, NewValue) Map) transformations for extracting the first number
                  dateMap           = new HashMap();    // contains (SourceColumn, (Sequence, (OldFormat, NewFormat)) Map) transformations for dates sorted by sequence
    int           rownum = 0,          // the current row number within the sheet
                  extIndex;           // the index of the extension in fileName
    boolean       includeAllColumns = true, // true if all template columns should be added to the import file, otherwise only the valid columns in the source file
                  isXlsTarget, 
                  trimWhiteSpace    = false;
    String[]      requiredColumns;    // columns that must have values to accept a row
    String[]      templateHeader = null,
                  outputHeader = null,  // columns that will be exported to the target import file - either all template columns or the valid columns in the source file
                  header;             // header from the source delimited text file (which may have columns in any order)

    DBQuery       dbQuery;
    DBResultSet   results;
    Workbook wb = null;
    
    //
    // Log the arguments to the process.
    //
    logReport("Transform file.");
    logReport("directory = " + directoryName);
    logReport("file = " + fileName);
    logReport("arguments = " + args);

    //
    // Pre-processing file settings
    //
    line = null;
    String delimiter = (String) args.get(DELIMITER);
    if ( delimiter == null || delimiter.trim().length() == 0 || delimiter.equalsIgnoreCase(COMMA_DELIMITER) )
    {
      delimiter = COMMA;
    }
    String fileEncoding = (String) args.get(FILE_ENCODING);
    if ( fileEncoding == null || fileEncoding.trim().length() == 0 )
    {
        fileEncoding="UTF-8";
    }
    String fileTransformationName = (String) args.get(FILE_TRANSFORMATION_NAME);
    if ( fileTransformationName == null || fileTransformationName.trim().length() == 0 )
    {
      processFile = false;
      logError(msgs, "Property " + FILE_TRANSFORMATION_NAME + " not defined.");
    }
    logReport("fileTransformationName = " + fileTransformationName);
    String importTemplateName = (String) args.get(IMPORT_TEMPLATE_NAME);
    if ( importTemplateName == null || importTemplateName.trim().length() == 0 )
    {
      processFile = false;
      logError(msgs, "Property " + IMPORT_TEMPLATE_NAME + " not defined.");
    }
    logReport(IMPORT_TEMPLATE_NAME + " = " + importTemplateName);
    String includeAllColumnsOption = (String) args.get(INCLUDE_ALL_COLUMNS);
    if ( includeAllColumnsOption != null && includeAllColumnsOption.equalsIgnoreCase("No") )
    {
      includeAllColumns = false;
    }
    logReport(INCLUDE_ALL_COLUMNS + " = " + includeAllColumns);
    String targetFileType = (String) args.get(TARGET_FILE_TYPE);
    isXlsTarget = true;
    if ( targetFileType == null || targetFileType.equalsIgnoreCase(FILE_TYPE_CSV) )
    {
      isXlsTarget = false;
    }
    String targetDelimiter = (String) args.get(TARGET_DELIMITER);
    if ( targetDelimiter == null || targetDelimiter.trim().length() == 0 )
    {
      targetDelimiter = delimiter;
    }
    else if ( targetDelimiter.equalsIgnoreCase(COMMA_DELIMITER) )
    {
      targetDelimiter = COMMA;
    }
    String targetFileName = (String) args.get(TARGET_FILE_NAME);
    String trimWhiteSpaceStr = (String) args.get(TRIM_WHITE_SPACE);
    if ( trimWhiteSpaceStr != null && trimWhiteSpaceStr.trim().length() > 0 )
    {
      trimWhiteSpace = trimWhiteSpaceStr.equalsIgnoreCase("Yes");
    }
    logReport(TRIM_WHITE_SPACE + " = " + trimWhiteSpace);

    //
    // Required columns - specific columns that must have a value
    //
    String requiredColumnsList = (String) args.get(VALIDATE_REQUIRED_COLUMNS);
    requiredColumns = null;
    if ( requiredColumnsList != null && requiredColumnsList.trim().length() > 0 )
    {
      requiredColumns = requiredColumnsList.split("\\|");
    }
    if ( requiredColumns == null )
    {
      requiredColumns = new String[0];
    }

    //
    // Columns that must contain a specific value
    //
    HashMap validColumnMap = new HashMap();
    for ( int i = 0; i < MAX_COLUMNS; i++ )
    {
      String columnName = (String) args.get(VALIDATE_COLUMN_NAME + i);
      String columnValue = (String) args.get(VALIDATE_COLUMN_VALUE + i);
      if ( columnName != null && columnName.trim().length() > 0 && columnValue != null && columnName.trim().length() > 0 )
      {
        validColumnMap.put(columnName, columnValue);
      }
    }
    StringBuffer requiredCols = new StringBuffer();
    requiredCols.append("Required Columns Defined: "); 
    for (int i = 0; i < requiredColumns.length; i++ ) 
    {
        if ( i > 0 )
        {
          requiredCols.append(", ");
        }
      requiredCols.append(requiredColumns[i]);
    }
    logReport(requiredCols.toString());
    logReport("Valid Columns Defined: " + validColumnMap.size());
    for ( Iterator cols = validColumnMap.keySet().iterator(); cols.hasNext(); )
    {
      String columnName = (String) cols.next(),
             columnValue = (String) validColumnMap.get(columnName);
      logReport("\tColumn: " + columnName + " = " + columnValue);
    }

    //
    // Get the Import Template columns - map is used to identify valid columns in the load file
    //
    dbQuery = dbQueryPool.getQuery();
    templateHeader = null;
    HashMap templateHeaderMap = new HashMap();
    outputHeader = null;
    if ( processFile )
    {
      templateHeader = getHeaderForImportTemplate(importTemplateName);
      if ( templateHeader != null )
      {
        for ( int i = 0; i < templateHeader.length; i++ )
        {
            templateHeaderMap.put(templateHeader[i], new Integer(i));
        }
      }
      logReport("Import Template Columns(" + templateHeaderMap.size() + ") = " + templateHeaderMap);
      if ( templateHeader == null || templateHeader.length == 0 )
      {
        logError(msgs, " No columns found for import template: " + importTemplateName);
        processFile = false;
      }
    }
    
    if ( processFile )
    {
        //
        // Input file type
        //
        boolean isExcel = false;
        if ( fileName.endsWith(".xlsx") )
        {
          isExcel = true;
        }

      //
      // Get all transformation steps for the transformation name,
      // ordered by type, column name and sequence.
      //
      HashMap    valuesMap = new HashMap();
      StringBuffer   sql = new StringBuffer();

      sql.append("select " + dbQuery.identifiers("FT_Column_Name") + ", " + dbQuery.identifiers("FT_Type") + ", " + dbQuery.identifiers("FT_Old_Value") + ", " +
          dbQuery.identifiers("FT_New_Value") + ", " + dbQuery.identifiers("FT_Id") + ", " + dbQuery.identifiers("FT_Sequence") + " from " + dbQuery.identifiers("File Transformations") +
          " where " + dbQuery.identifiers("FT_Name") + " = '" + fileTransformationName.replace("'", "''") + "' order by " + dbQuery.identifiers("FT_Type") + ", " +
          dbQuery.identifiers("FT_Column_Name") + ", " + dbQuery.identifiers("FT_Sequence"));
      dbQuery.setSql(sql.toString());
      results = null;
      try
      {
        // Execute the query.
        results = dbQuery.executeQuery();
        if ( results != null )
        {
          if ( debugEnabled )
          {
            Debug.err.println("Found " + results.getRowCount() + " transformation records.");
          }

          //
          // Load the runtime array used to execute transformations
          //
          String  columnName, transformationType, oldValue, newValue, sequence; // table row values
          while (results.next())
          {
            columnName = results.getString(0);
            transformationType = results.getString(1);
            oldValue = results.getString(2);
            newValue = results.getString(3);
            results.getString(4);   // FT_Id, not used
            sequence = results.getString(5);
            if ( sequence == null )
            {
              sequence = "";
            }
            sequence = "000" + sequence;
            sequence = sequence.substring(sequence.length() - 3); // ensure 3 character left zero-filled sequence

            if ( columnName == null )
            {
              Debug.err.println("");
            }

            //
            // Update runtime data structures
            //
            if ( transformationType != null )
            {
              if ( transformationType.equalsIgnoreCase(FT_TYPE_HEADER) )
              {
                headerMap.put(columnName, newValue);
              }
              else if ( transformationType.equalsIgnoreCase(FT_TYPE_VALUE) )
              {
                HashMap columnMap = (HashMap) valueMap.get(columnName);
                if ( columnMap == null )
                {
                  columnMap = new HashMap();
                  valueMap.put(columnName, columnMap);
                }
                columnMap.put(oldValue, newValue);
              }
              else if ( transformationType.equalsIgnoreCase(FT_TYPE_INTEGER) )
              {
                HashMap columnMap = (HashMap) integerMap.get(columnName);
                if ( columnMap == null )
                {
                  columnMap = new HashMap();
                  integerMap.put(columnName, columnMap);
                }
                columnMap.put(oldValue, newValue);
              }
              else if ( transformationType.equalsIgnoreCase(FT_TYPE_NUMBER) )
              {
                HashMap columnMap = (HashMap) numberMap.get(columnName);
                if ( columnMap == null )
                {
                  columnMap = new HashMap();
                  numberMap.put(columnName, columnMap);
                }
                columnMap.put(oldValue, newValue);
              }
              else if ( transformationType.equalsIgnoreCase(FT_TYPE_REPLACE) )
              {
                HashMap columnMap = (HashMap) replaceMap.get(columnName);
                if ( columnMap == null )
                {
                  columnMap = new HashMap();
                  replaceMap.put(columnName, columnMap);
                }
                columnMap.put(oldValue, newValue);
              }
              else if ( transformationType.equalsIgnoreCase(FT_TYPE_DATE) )
              {
                TreeMap columnMap = (TreeMap) dateMap.get(columnName);
                if ( columnMap == null )
                {
                  columnMap = new TreeMap();
                  dateMap.put(columnName, columnMap);
                }
                ArrayList formats = new ArrayList();
                formats.add(oldValue);
                formats.add(newValue);
                columnMap.put(sequence + oldValue, formats); // sort by sequence, then oldFormat to break ties should they occur
              }
              else
              {
                logReport("Column " + columnName + " has invalid transformation type: " + transformationType);
              }
            }
            else
            {
              logReport("Column " + columnName + " has undefined transformation type");
            }
          } // while (results.next()...)
        } // if (results != null)
        else
        {
            Debug.err.println("No records found for transformation =" + fileTransformationName);
        }

      }
      catch ( Exception e )
      {
          Debug.err.println("Failed to retrieve taxonomy nodes: " + e.getMessage());
          dbQuery.close();
          dbQueryPool.freeQuery(dbQuery);
          return null;
      }
  
        // Define output file
        SXSSFWorkbook outWb = null;
        CellStyle     textFormatStyle = null;
        Sheet         outSh = null;
        PrintWriter   output = null;
        if ( isXlsTarget )
        {
          outWb = new SXSSFWorkbook(100);
          textFormatStyle = outWb.createCellStyle();
          textFormatStyle.setDataFormat((short)BuiltinFormats.getBuiltinFormat("text"));
          rownum = 0;
          outSh = outWb.createSheet();
        }
        else
        {
          extIndex = fileName.lastIndexOf('.');
          if ( extIndex >= 0 )
          {
            newFileName = fileName.substring(0, extIndex) + "_PP.csv";
          }
          else
          {
            newFileName = fileName + "_PP.csv";
          }
          newFileName = newFileName.replaceAll("\\&", "and").replaceAll("\\'", "");
          output = newOutput(directoryName, newFileName, fileEncoding);
        }

        if ( isExcel )
        {
          try 
          {
            wb = WorkbookFactory.create(new File(directoryName, fileName));
          } catch (EncryptedDocumentException e2) {
            e2.printStackTrace();
          } catch (InvalidFormatException e2) {
            e2.printStackTrace();
          } catch (IOException e2) {
            e2.printStackTrace();
          }
          if ( wb != null )
          {
            Sheet sh;
            Row row;
            Cell cell;
            sh = wb.getSheetAt(0);
            
            String firstHeaderLine = "";
            row = sh.getRow(0);
            int numColumns,
                rowColumns;
            numColumns = row.getLastCellNum();
            headerLine = "";
            header = new String[numColumns];
            for ( int c = 0; c < numColumns; c++ )
            {
              cell = row.getCell(c);
              header[c] = "";
              if ( cell != null )
              {
                cell.setCellType(Cell.CELL_TYPE_STRING);
                header[c] = cell.getStringCellValue();
              }
              if ( c > 0 )
              {
                firstHeaderLine = firstHeaderLine + ",";
              }
              firstHeaderLine = firstHeaderLine + header[c];
            }
            headerLine = firstHeaderLine;
            logReport("Header line: " + headerLine);
            logReport("File contains " + header.length + " columns");
            header = transformHeader(header, headerMap, templateHeaderMap, trimWhiteSpace);
            outputHeader = defineOutputHeader(header, templateHeader, templateHeaderMap, includeAllColumns);
            if ( isXlsTarget )
            {
              rownum = saveHeader(rownum, outputHeader, outSh);
            }
            else
            {
              outputHeaderLine(output, outputHeader, targetDelimiter);
              rownum = 1;
            }
            int r,c,numRows;
            numRows = sh.getLastRowNum();
            logReport("Number of rows: " + numRows );
            boolean acceptRow, isValid, dataFound;
            for ( r = 1; r <= numRows; r++)
            {
              acceptRow = true;
              dataFound = false;
              row = sh.getRow(r);
              if ( row != null )
              {
                rowColumns = row.getLastCellNum();
                HashMap       values = new HashMap();
                for ( c = 0; c < numColumns; c++ )
                {
                  cell = null;
                  if ( c < rowColumns )
                  {
                    cell = row.getCell(c);
                  }
                  String value = "";
                  if ( cell != null )
                  {
                    cell.setCellType(Cell.CELL_TYPE_STRING);
                    value = cell.getStringCellValue();
                    if ( targetDelimiter.equals(COMMA) && (value.indexOf(",") >= 0 || value.indexOf('"') >= 0) )
                    {
                      value = '"' + value.replaceAll("\"", "\"\"") + '"';
                    }
                  }
                  if ( value != null && value.length() > 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"' )
                  {
                    // remove outer quotes
                    value = value.substring(1, value.length() - 1);
                    // replace inner quotes
                    value = value.replaceAll("\\\"\"","\"");
                  }
                    value = transformValue(r, value, header[c], valueMap, dateMap, integerMap, numberMap, replaceMap, trimWhiteSpace);
                    if ( validateAndSaveValue(r, value, validColumnMap, header[c], values) )
                    {
                      if ( value != null && value.trim().length() > 0 )
                      {
                        dataFound = true;
                      }
                    }
                    else
                    {
                      acceptRow = false;
                    }
                }
                if ( dataFound )
                {
                  isValid = validateRow(r, values, requiredColumns, acceptRow);
                  if ( isValid )
                  {
                    if ( isXlsTarget )
                    {
                      rownum = saveRow(values, outputHeader, rownum, outSh, textFormatStyle);
                    }
                    else
                    {
                      outputParsedLine(output, values, outputHeader, targetDelimiter);
                      rownum++;
                    }
                  }
                  else
                  {
                    logReport("Row: " + r + " is not valid.");
                  }
                }
              }
              else
              {
                logReport("Row: " + r + " is empty.");
              }
            }
            logReport("Processed " + (rownum - 1) + " rows.");
            if ( rownum == 1 )
            {
              logReport("File contained no valid rows.");
              newFileName = null;
            }
            
            try
            {
              wb.close();
            }
            catch ( Exception e)
            {
              // ignore errors on close
            }
          }
          else
          {
            Debug.err.println("Failed to open file");
            newFileName = null;
          }
        }
        else
        {
          // try to open an input to the documents file
          BufferedReader br = newInput(directoryName, fileName, fileEncoding);
          if ( br != null )
          {
            headerLine = null;
            try
            {
              headerLine = br.readLine();
            }
            catch (IOException e1)
            {
              logError("Failed to read header line from " + fileName + ": " +  e1.getMessage());
            }
            logReport("Header line: " + headerLine);
            header = parseHeader(headerLine, delimiter);
            boolean acceptRow, dataFound, isValid;
            if ( header != null )
            {
              logReport("File contains " + header.length + " columns");
              header = transformHeader(header, headerMap, templateHeaderMap, trimWhiteSpace);
              outputHeader = defineOutputHeader(header, templateHeader, templateHeaderMap, includeAllColumns);
              if ( isXlsTarget )
              {
                rownum = saveHeader(rownum, outputHeader, outSh);
              }
              else
              {
                outputHeaderLine(output, outputHeader, targetDelimiter);
                rownum = 1;
              }
              // go parsing the lines
              try
              {
                int   r = 0;
                while ( (line = br.readLine()) != null )
                {
                  r++;
                  acceptRow = true;
                  dataFound = false;
                  HashMap values = parseLine(line, header, delimiter) ;
                  // Transform and Validate
                  for ( int c = 0; c < header.length; c++ )
                  {
                    String value = (String) values.get(header[c]);
                    value = transformValue(r, value, header[c], valueMap, dateMap, integerMap, numberMap, replaceMap, trimWhiteSpace);
                    if ( value != null && value.trim().length() > 0 )
                    {
                      dataFound =  true;
                    }
                    if ( !validateAndSaveValue(r, value, validColumnMap, header[c], values) )
                    {
                      acceptRow = false;
                    }
                  }
                  if ( dataFound )
                  {
                    isValid = validateRow(r, values, requiredColumns, acceptRow);
                    if ( isValid )
                    {
                      if ( isXlsTarget )
                      {
                        rownum = saveRow(values, outputHeader, rownum, outSh, textFormatStyle);
                      }
                      else
                      {
                        outputParsedLine(output, values, outputHeader, targetDelimiter);
                        rownum++;
                      }
                    }
                    else
                    {
                      logReport("Row " + rownum + " is not valid and not saved.");
                    }
                  }
                }
                logReport("Processed " + (rownum - 1) + " rows.");
                if ( rownum == 1 )
                {
                  logReport("File contained no valid rows.");
                  newFileName = null;
                }
              }
              catch (Exception e)
              {
                logError("Error when reading line from file: " + e.getMessage());
                newFileName = null;
              }
            }
            else
            {
              logError("Header line not found in " + fileName);
              newFileName = null;
            }
          }
          else
          {
            logError("Failed to open delimited file");
            newFileName = null;
          }
          closeInput(br);
        }

        if ( isXlsTarget )
        {
          if ( newFileName != null )
          {
            logReport("Generate XLSX file.");
            extIndex = fileName.lastIndexOf('.');
            if ( extIndex >= 0 )
            {
              newFileName = fileName.substring(0, extIndex) + "_PP.xlsx";
            }
            else
            {
              newFileName = fileName + "_PP.xlsx";
            }
            newFileName = newFileName.replaceAll("\\&", "and").replaceAll("\\'", "");
            FileOutputStream out = null;
            logReport("New file name = " + newFileName);
            try
            {
              out = new FileOutputStream(directoryName + "/" + newFileName);
            }
            catch ( FileNotFoundException fnf )
            {
              fnf.printStackTrace();
            }
            if ( out != null )
            {
              try
              {
                outWb.write(out);
              }
              catch ( IOException ioe )
              {
                logError("Failed to create XLSX file: " + ioe.getMessage());
                newFileName = null;
              }
            }
            else
            {
              logError("Unable to create " + directoryName + "/" + newFileName);
              newFileName = null;
            }
            try
            {
              if ( out != null )
              {
                out.close();
              }
            }
            catch ( IOException oic )
            {
              // ignore errors on close
            }
          }
          outWb.dispose();
        }
        else
        {
          closeOutput(output);
        }

    } // done processing the import file
    dbQueryPool.freeQuery(dbQuery);
    
    if ( processFile && newFileName != null && targetFileName != null && targetFileName.trim().length() > 0 )
    {
      if ( EmailUtil.copyFile(directoryName + "/" + newFileName, targetFileName, false) )
      {
        logReport("Transformed File copied to: " + targetFileName);
      }
      else
      {
        logReport("Failed to copy the Transformed file to: " + targetFileName);
        msgs.append("Failed to copy the Transformed file to: " + targetFileName);
        newFileName = null;
      }
    }

    //
    // Tell the calling routine the new file name, if any
    //
    return processFile ? newFileName : null;
  }

  //#########################################################################
  // Apply the header transformations
  //
  // @param header - old header values
  // @param headerMap - transformation map from SourceColumn to NewColumn
  // @param trimWhiteSpace true if white space is trimmed before comparing to headers
  // @return transformedHeader
  //#########################################################################
  //
  private String[] transformHeader(String[] header, HashMap headerMap, HashMap templateHeaderMap,
      boolean trimWhiteSpace)
  {
    String[] transformedHeader = new String[header.length];
    int c;
    String newHeader, oldHeader;
    for ( c = 0; c < header.length; c++ )
    {
      oldHeader = header[c];
      if ( trimWhiteSpace )
      {
        oldHeader = oldHeader.trim();
      }
      newHeader = (String) headerMap.get(oldHeader);
      if ( newHeader != null )
      {
        logReport("\tTransforming header: " + oldHeader + " --> " + newHeader);
      }
      else
      {
        newHeader = oldHeader;
      }
      if ( !templateHeaderMap.containsKey(newHeader) )
      {
        logReport("\tSource column: " + newHeader + " not defined in import template - column will be ignored.");
      }
      transformedHeader[c] = newHeader;
    }
    return transformedHeader;
  }
  //#########################################################################
  // Define the output header for the import file.
  //
  // @param header - old header values
  // @param templateHeader - columns of the import template
  // @param templateHeaderMap - map of the import template columns
  // @param includeAllColumns - true if all template columns should be added, even if not in the source file.
  // @return outputHeader containing only defined template columns
  //#########################################################################
  //
  private String[] defineOutputHeader(String[] header, String[] templateHeader, HashMap templateHeaderMap,
      boolean includeAllColumns)
  {
    ArrayList newHeader = new ArrayList();
    int c;
    String   sourceHeader[] = header;
    if ( includeAllColumns )
    {
      sourceHeader = templateHeader;
    }
    for ( c = 0; c < sourceHeader.length; c++ )
    {
      if ( templateHeaderMap.containsKey(sourceHeader[c]) )
      {
        newHeader.add(sourceHeader[c]);
      }
    }
    String[] outputHeader = new String[newHeader.size()];
    outputHeader = (String[]) newHeader.toArray(outputHeader);
    return outputHeader;
  }
  
  //#########################################################################
  // Save the output header in the Excel file.
  //
  // @param targetRow
  // @param outputHeader
  // @param outSh
  // @return targetRow
  //#########################################################################
  //
  private int saveHeader(int targetRow, String[] outputHeader, Sheet outSh)
  {
    Row           headerRow = outSh.createRow(targetRow++);
    Cell   outCell;
    int           c;
    for (c = 0; c < outputHeader.length; c++ )
    {
      outCell = headerRow.createCell(c, Cell.CELL_TYPE_STRING); // header is saved as a string
      outCell.setCellValue(outputHeader[c]);
    }
    return targetRow;
  }

  //#########################################################################
  // Transform the value using one of the transformation methods.
  //
  // @param r - row in the source file
  // @param value - input value (may be blank or null)
  // @param headerColumn - header of the value column
  // @param valueMap - contains (SourceColumn, (OldValue, NewValue) Map) transformations for whole values
  // @param dateMap - contains (SourceColumn, (Sequence, (OldFormat, NewFormat)) Map) transformations for dates
  // @param integerMap - contains (SourceColumn, (OldValue, NewValue) Map) transformations for integer conversions
  // @param numberMap - contains (SourceColumn, (OldValue, NewValue) Map) transformations for extracting the first number
  // @param replaceMap - contains (SourceColumn, (OldValue, NewValue) Map) transformations for partial values
  // @param trimWhiteSpace - true if the value is trimmed before transforming
  //#########################################################################
  //
  private String transformValue(int r, String value, String headerColumn,
      HashMap valueMap, HashMap dateMap, HashMap integerMap, HashMap numberMap, HashMap replaceMap, boolean trimWhiteSpace)
  {
    String oldValue,
           afterReplaceValue,
           newValue = null;
    HashMap columnMap;
    boolean transformValue;
    
    if ( value != null )
    {
      if ( value.length() > 0 || (trimWhiteSpace && value.trim().length() > 0) )
      {
        if ( trimWhiteSpace )
        {
          value = value.trim();
        }
        transformValue = true;
        columnMap = (HashMap) valueMap.get(headerColumn);
        if ( columnMap != null )
        {
          for ( Iterator txMap = columnMap.keySet().iterator(); txMap.hasNext(); )
          {
            oldValue = (String) txMap.next();
            if ( value.equals(oldValue) )
            {
              // overwrite input value
              newValue = (String) columnMap.get(oldValue);
              transformValue = false;
              logReport("\tTransforming row: " + r + " column: " + headerColumn + " value: " + value + " --> " + newValue);
              break;
            }
          }
        }

        if ( transformValue )
        {
          // Integer
          HashMap integerColumnMap = (HashMap) integerMap.get(headerColumn);
          if ( integerColumnMap != null )
          {
            double doubleValue = 0;
            try
            {
              doubleValue = Double.parseDouble(value);
              long longValue = (long) doubleValue;
              newValue = "" + longValue;
              transformValue = false;
            }
            catch(Exception e)
            {
              logDebug("Failed to convert " + value + " to a decimal.");
            }
          }
        }
        if ( transformValue )
        {
          // Extract first Number
          char c = ' ';
          int index = 0;
          boolean hasDecimal = false;
          HashMap numberColumnMap = (HashMap) numberMap.get(headerColumn);
          if ( numberColumnMap != null )
          {
            StringBuffer sb = new StringBuffer();
            boolean findNumber = true;
            for (; index < value.length() && findNumber; index++ )
            {
              c = value.charAt(index);
              char nextC = ' ', nextNextC = ' ';
              if ( index + 1 < value.length() )
              {
                nextC = value.charAt(index + 1);
              }
              if ( index + 2 < value.length() )
              {
                nextNextC = value.charAt(index + 2);
              }
              // If first character is digit then start writing 
              // if - then wait for digit next to start writing (but we have to write the - now)
              // if -. then wait for digit next to that to start writing (but again we first write the -)
              if (    Character.isDigit(c)
                  || (c == '-' && Character.isDigit(nextC))
                  || (c == '-' && nextC == '.' && Character.isDigit(nextNextC))
                  || (c == '.' && Character.isDigit(nextC)) )
              {
                findNumber = false;
                if ( c == '.')
                {
                  hasDecimal = true;
                }
              }
            }
            if ( ! findNumber )
            {
              // find the number
              sb.append(c); // output the current character
              boolean copyNumber = true;
              for (; index < value.length() && copyNumber; index++ )
              {
                c = value.charAt(index);
                if (  Character.isDigit(c) || (c == '.' && ! hasDecimal) )
                {
                  sb.append(c);
                  if ( c == '.')
                  {
                    hasDecimal = true;
                  }
                }
                else
                {
                  copyNumber = false;
                }
              }
            }
            if ( sb.length() > 0 )
            {
              newValue = sb.toString();
              transformValue = false;
            }
          }
        }
        if ( transformValue )
        {
          // convert to Date
            TreeMap dateColumnMap = (TreeMap) dateMap.get(headerColumn);
            if ( dateColumnMap != null )
            {
              // iterate the map in sequence of key order until one of the old formats matches
              for ( Iterator txMap = dateColumnMap.keySet().iterator(); txMap.hasNext() && transformValue; )
              {
                String   format = (String) txMap.next();
                ArrayList  formats = (ArrayList) dateColumnMap.get(format);
                String oldDateFormat = (String) formats.get(0);
                String newDateFormat = (String) formats.get(1);
                Date cellDate = null;
                try
                {
                  // If X is selected then only the Excel date format is valid
                  if ( oldDateFormat.equals(EXCEL_DATE_FORMAT) )
                  {
                    double excelDate = 0;
                    try
                    {
                      excelDate = Double.parseDouble(value);
                      cellDate = DateUtil.getJavaDate(excelDate);
                    }
                    catch ( Exception e )
                    {
                      logDebug("Failed to convert Excel date: " + value);
                    }
                  }
                  else
                  {
                    SimpleDateFormat oldFormat = new SimpleDateFormat(oldDateFormat);
                    // Will throw an exception if the date format does not match the old date format
                    oldFormat.setLenient(false);
                    cellDate = oldFormat.parse(value);
                  }
                }
                catch (Exception e)
                {
                  logDebug("Parsing failed: " + e.getMessage());
                }
                if ( cellDate != null )
                {
                  // only output the date if the new format is not blank, otherwise return null
                  if ( newDateFormat == null || newDateFormat.trim().length() == 0 )
                  {
                    newValue = null;
                    transformValue = false;
                    logReport("\tTransforming row: " + r + " column: " + headerColumn + " value: " + value + " --> " + newValue);
                  }
                  else
                  {
                    SimpleDateFormat newFormat = new SimpleDateFormat(newDateFormat);
                    newFormat.setLenient(false);
                    newValue = newFormat.format(cellDate);
                    transformValue = false;
                    logReport("\tTransforming row: " + r + " column: " + headerColumn + " value: " + value + " --> " + newValue);
                  }
                }
              }
            }
          }
          if ( transformValue )
        {
          // replace
          columnMap = (HashMap) replaceMap.get(headerColumn);
          if ( columnMap != null )
          {
            
            for ( Iterator txMap = columnMap.keySet().iterator(); txMap.hasNext(); )
            {
              String pattern = (String) txMap.next();
              if ( pattern == null )
              {
                pattern = "";
              }
              String replaceValue = (String) columnMap.get(pattern);
              if ( replaceValue == null )
              {
                replaceValue = "";
              }
              afterReplaceValue = value.replaceAll(pattern, replaceValue);
              if ( afterReplaceValue != null && !afterReplaceValue.equals(value) )
              {
                // overwrite input value
                newValue = afterReplaceValue;
                transformValue = false;
                logReport("\tTransforming row: " + r + " column: " + headerColumn + " value: " + value + " --> " + newValue);
                break;
              }
            }
          }
        }
          
        if ( ! transformValue )
        {
          value = newValue;
        }
      }
    }
    return value;
  }

  //#########################################################################
  // Validate the value based on the validation map.
  //
  // @param r - row in the source file
  // @param value
  // @param validColumnMap
  // @param headerColumn
  // @param values - map to store column values transformed and validated
  // @return acceptRow true if valid, otherwise false
  //#########################################################################
  //
  private boolean validateAndSaveValue(int r, String value, HashMap validColumnMap, String headerColumn, HashMap values)
  {
    boolean acceptRow = true;
    String validValue;
    if ( value != null )
    {
      if ( validColumnMap.containsKey(headerColumn) )
      {
        validValue = (String) validColumnMap.get(headerColumn);
        if ( !validValue.equals(value) )
        {
          logReport("Row: " + r + " column: " + headerColumn + " has value of: " + value + " instead of required: " + validValue + " - row rejected.");
          acceptRow = false;
        }
      }
    }
    values.put(headerColumn, value);
    return acceptRow;
  }

  //#########################################################################
  // Validate the row based on the validation lists.
  //
  // @param sourceRow - row in the source file
  // @param values - map containing the (Column,Values) for this row
  // @param requiredColumns
  // @param acceptRow true if row is already valid
  // @return boolean true if row is accepted
  //#########################################################################
  //
  private boolean validateRow(int sourceRow, HashMap values, String[] requiredColumns, boolean acceptRow)
  {
    String value;
    for ( int c = 0; c < requiredColumns.length; c++ )
    {
      value = (String) values.get(requiredColumns[c]);
      if ( value == null || value.length() == 0 )
      {
        logReport("Row: " + sourceRow + " column: " + requiredColumns[c] + " is required but not defined - row rejected.");
        acceptRow = false;
      }
    }
    return acceptRow;
  }

  //#########################################################################
  // Save the output line to the Excel file.
  //
  // @param values - map containing the output columns and values
  // @param outputHeader - defined export columns
  // @param targetRow - Excel row number
  // @param outSh - Excel sheet reference
  // @param textFormatStyle - column formatting style
  //#########################################################################
  //
  private int saveRow(HashMap values, String[] outputHeader, int targetRow, Sheet outSh, CellStyle textFormatStyle)
  {
    Row           outRow;
    Cell          outCell;
    String        value;
    int           c;
      outRow = outSh.createRow(targetRow++);
    for (c = 0; c < outputHeader.length; c++ )
    {
      outCell = outRow.createCell(c);
      outCell.setCellType(Cell.CELL_TYPE_STRING);
      outCell.setCellStyle(textFormatStyle);
      value = (String) values.get(outputHeader[c]);
      outCell.setCellValue(value);
    }

    return targetRow;
  }
}
