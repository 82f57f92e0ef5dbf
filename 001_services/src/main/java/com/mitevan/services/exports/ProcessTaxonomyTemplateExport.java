/*
 * Builds an XLSX sheet whose single header row lists attribute names for one taxonomy node,
 * shading the cells of attributes that a publication template maps for that node. processFile
 * checks the arguments, then uses one pooled DBQuery for two reads: first an ordered list of
 * export-template attributes followed by the category-specific attributes of the node and its
 * ancestors, then a set of attributes mapped for the node. It writes the workbook under the given
 * directory and file name. On bad arguments, a failed query or a failed write it returns null
 * instead of the file name. The database pool and settings are static, built once when the class
 * loads and shared by every instance.
 */
package com.mitevan.services.exports;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ProcessTaxonomyTemplateExport extends BaseCustomProcessFile
{

  protected static EpimHelper               epimHelper                        = EpimHelper.getInstance();
  protected final static ServicesProperties servicesProperties                = ServicesProperties.getInstance();
  /**
   * Only the exact text "true", in any letter case, turns debugging on; any other value or a
   * missing key leaves it off.
   */
  private static boolean                    debugEnabled                      = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");
  /**
   * "notFound" is passed as the fallback value for each connection setting.
   */
  protected final static String             epimDbDriver                      = servicesProperties.getConfig("epim.db.driver", "notFound");                                               //$NON-NLS-1$
  protected final static String             epimDbUrl                         = servicesProperties.getConfig("epim.db.url", "notFound");                                                  //$NON-NLS-1$
  protected final static String             epimDbUserName                    = servicesProperties.getConfig("epim.db.userName", "notFound");                                             //$NON-NLS-1$
  protected final static String             epimDbUserPassword                = servicesProperties.getConfig("epim.db.userPassword", "notFound");                                         //$NON-NLS-1$
  /**
   * One pool for all instances, opened with the four settings above when the class loads.
   */
  protected static DBQueryPool              dbQueryPool                       = new DBQueryPool(epimDbDriver, epimDbUrl, epimDbUserName, epimDbUserPassword);

  /**
   * These keys are registered in defineArguments and read back from the args map in processFile,
   * so the two must stay in step.
   */
  public final static String                DELIMITER                         = "delimiter";                                                                                              //$NON-NLS-1$
  public static final String                COMMA                             = "comma";                                                                                                  //$NON-NLS-1$
  public final static String                FILE_ENCODING                     = "fileEncoding";                                                                                           //$NON-NLS-1$
  public final static String                PUBLICATION_NAME                  = "publicationName";
  public final static String                TAXONOMY_NODE                     = "taxonomyNode";
  public final static String                REPOSITORY_NAME                   = "repositoryName";
  public final static String                EXPORT_TEMPLATE                   = "exportTemplate";
  public final static String                CATEGORY_SPECIFIC_ASSOCIATIONS    = "categorySpecificAssociations";

  public ProcessTaxonomyTemplateExport()
  {
  }

  @Override
  public String getDescription()
  {
    // The argument names are concatenated in, so the text follows any change to those constants.
    return "generates a Taxonomy Template in XLSX format using the "+ EXPORT_TEMPLATE + " for global attributes with the category-specific attributes being added for the designated " + TAXONOMY_NODE + " and shaded if they are mapped in the designated Taxonomy Node in the designated Publication Template.";

  }

  @Override
  public void defineArguments()
  {
    addArgument(DELIMITER, "Delimiter for the file (COMMA for ',' which is the default)");
    addArgument(FILE_ENCODING, "File encoding, such as UTF-8 (default), UTF-16, etc.");
    addArgument(EXPORT_TEMPLATE, "Export tempate to be used to define the global attributes to be included.");
    addArgument(PUBLICATION_NAME, "Name of the Publication Template to be used for shading.");
    addArgument(TAXONOMY_NODE, "Name of the taxonomy node to be accessed in the publication template.");
    addArgument(CATEGORY_SPECIFIC_ASSOCIATIONS, "Name of Category Specific associations object that identifies the attributes assigned to each taxonomy node.");
    addArgument(REPOSITORY_NAME, "Name of the repository (publiation alias) containing the category-specific attributes.");
  }

  @Override
  public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs)
  {
    // The query is borrowed here and handed back to the pool just before the method returns.
    DBQuery dbQuery = dbQueryPool.getQuery();

    String newFileName = null;

    logReport("Process Taxonomy Template Export.");
    logReport("directory = " + directoryName);
    logReport("file = " + fileName);
    logReport("arguments = " + args);

    String line = null;
    boolean validArgs = true;

    String delimiter = (String) args.get(DELIMITER);
    // A null, blank or "comma" (any case) value becomes ",".
    if (delimiter == null || delimiter.trim().length() == 0 || delimiter.equalsIgnoreCase(COMMA))
      delimiter = ",";
    logReport("delimiter = " + delimiter);

    String fileEncoding = (String) args.get(FILE_ENCODING);
    if (fileEncoding == null || fileEncoding.trim().length() == 0)
      fileEncoding = "UTF-8";
    logReport("fileEncoding = " + fileEncoding);

    String publicationName = (String) args.get(PUBLICATION_NAME);
    logReport(PUBLICATION_NAME + " = " + publicationName);
    // Each required argument is checked on its own and only clears validArgs, so one run reports
    // every missing argument, not just the first.
    if (publicationName == null || publicationName.trim().length() == 0)
    {
      logError(msgs, "Publication template not specified for " + PUBLICATION_NAME);
      logReport("Publication template not specified for " + PUBLICATION_NAME);
      validArgs = false;
    }

    String exportTemplateName = (String) args.get(EXPORT_TEMPLATE);
    logReport(EXPORT_TEMPLATE + " = " + exportTemplateName);
    if (exportTemplateName == null || exportTemplateName.trim().length() == 0)
    {
      logError(msgs, "Export template not specified for " + EXPORT_TEMPLATE);
      logReport("Export template not specified for " + EXPORT_TEMPLATE);
      validArgs = false;
    }

    String taxonomyNode = (String) args.get(TAXONOMY_NODE);
    logReport(TAXONOMY_NODE + " = " + taxonomyNode);
    if (taxonomyNode == null || taxonomyNode.trim().length() == 0)
    {
      logError(msgs, "Taxonomy node  not specified for " + TAXONOMY_NODE);
      logReport("Taxonomy node  not specified for " + TAXONOMY_NODE);
      validArgs = false;
    }

    String categorySpecificAssociations = (String) args.get(CATEGORY_SPECIFIC_ASSOCIATIONS);
    logReport(CATEGORY_SPECIFIC_ASSOCIATIONS + " = " + categorySpecificAssociations);
    if (categorySpecificAssociations == null || categorySpecificAssociations.trim().length() == 0)
    {
      logError(msgs, "Category Specific Associations not specified for " + CATEGORY_SPECIFIC_ASSOCIATIONS);
      logReport("Category Specific Associations not specified for " + CATEGORY_SPECIFIC_ASSOCIATIONS);
      validArgs = false;
    }

    String repositoryName = (String) args.get(REPOSITORY_NAME);
    logReport(REPOSITORY_NAME + " = " + repositoryName);
    if (repositoryName == null || repositoryName.trim().length() == 0)
    {
      logError(msgs, "Taxonomy node  not specified for " + REPOSITORY_NAME);
      logReport("Taxonomy node  not specified for " + REPOSITORY_NAME);
      validArgs = false;
    }

    // The set serves only membership tests when shading; the list keeps query order, which becomes
    // column order.
    HashSet mappedAttributes = new HashSet();

    ArrayList templateAttributes = new ArrayList();

    // These counts are passed to updateExportStatus when a query fails.
    int recordsProcessed = 0;
    int recordsWithErrors = 0;

    boolean error = false;
    if (validArgs)
    {

      StringBuffer sql = new StringBuffer();

      // The outer select wraps the whole union, so the final order by sequence sorts template and
      // category-specific rows together.
      sql.append("select Name from ( ");
      sql.append("select fa.name,pxa.COLUMN_POSITION as sequence ");
      sql.append("from B_PUB_CONTEXT pc ");
      sql.append("join B_PUB_CONTEXT_MAP_REP pcm on pcm.PUB_CONTEXT_ID = pc.PUB_CONTEXT_ID ");
      sql.append("join B_PUB_XML_ATTR pxa on pxa.PUB_CONTEXT_MAP_REP_ID = pcm.PUB_CONTEXT_MAP_REP_ID ");
      sql.append("join B_FORMAT_ATTR fa on fa.FORMAT_ATTR_ID = pxa.FORMAT_ATTR_ID ");
      // Single quotes are doubled so the name stays one SQL string literal.
      sql.append("where pc.NAME = '" + exportTemplateName.replaceAll("'", "''") + "' ");

      // Category-specific rows get 900 plus their sequence, so they sort after template columns
      // whose COLUMN_POSITION is under 900. The offset is the same for the node and all its
      // ancestors, so their rows interleave by sequence number.
      int group = 900;

      // add the category-specific attributes of the node and each of its ancestors
      boolean addNode = true;
      String node = taxonomyNode;
      // Adds one union branch per level, trimming the last dotted segment each time. For "A.B.C"
      // the branches are "A.B.C", "A.B" and "A". The loop ends when no dot remains or the only dot
      // is the first character.
      while (addNode)
      {
        sql.append("union all ");
        // When SEQUENCE_NUM is null, the attribute's alphabetical rank within this branch is used.
        // For example, the third name in order gets sequence 903.
        sql.append("select fa.NAME, " + group + "+coalesce(daam.SEQUENCE_NUM, ROW_NUMBER() OVER(ORDER BY fa.NAME)) as sequence ");
        sql.append("from B_DYN_ASSOC_ATTR_MAP daam ");
        sql.append("join B_DYN_ASSOC da on da.DYN_ASSOC_ID = daam.DYN_ASSOC_ID ");
        sql.append("join B_FORMAT_ATTR fa on fa.FORMAT_ATTR_ID = daam.FORMAT_ATTR_ID ");
        sql.append("where da.NAME = '" + categorySpecificAssociations.replaceAll("'", "''") + "' ");
        sql.append("and daam.CODE_SET_DETAIL_CODE = '" + node.replaceAll("'", "''") + "' ");
        int index = node.lastIndexOf('.');
        if (index > 0)
        {
          node = node.substring(0, index);
        }
        else
          addNode = false;

      }

      // Union all keeps duplicates, so an attribute returned by more than one branch appears more
      // than once in the header.
      sql.append(") as v order by sequence ");

      {
        try
        {
          dbQuery.setSql(sql.toString());

          logDebug("Attempting to retrieve export template attributes using SQL = " + dbQuery.getSql());

          DBResultSet queryResult = dbQuery.executeQuery();

          int recordCount = queryResult.getRowCount();

          logReport("Retrieved " + recordCount + " Attributes from export template.");

          while (queryResult.next())
          {
            // Column 0 holds the attribute name, read in sequence order.
            templateAttributes.add(queryResult.getString(0));
          }
        }
        catch (SQLException e)
        {
          // A failure marks the export status Error with the counts so far, and sets error so no
          // workbook is produced.
          logReport("Failed to retrieve template attributes using: " + e.getMessage());

          logError("Failed to retrieve tmplate attributes: " + e.getMessage());
          msgs.append("SQL Error= " + e.getMessage());
          recordsWithErrors++;

          String jobErrors = msgs.toString();
          String jobStatus = "Error";
          updateExportStatus(Integer.toString(recordsProcessed), Integer.toString(recordsWithErrors), jobStatus, jobErrors);
          error = true;

          dbQuery.close();
        }

        try
        {
          // first SQL is for SQL Server
          dbQuery.setSql(
              "GetPublicationTableAttributesForTaxonomyNode N'" + repositoryName.replaceAll("'", "''") + "','" + publicationName.replaceAll("'", "''") + "','" + taxonomyNode.replaceAll("'", "''") + "'",
              "select * from GetPublicationTableAttributesForTaxonomyNode('"
              + repositoryName.replaceAll("'", "''") + "','" + publicationName.replaceAll("'", "''") + "','" + taxonomyNode.replaceAll("'", "''") + "')"
              );

          logDebug("Attempting to retrieve attributes using SQL = " + dbQuery.getSql());

          DBResultSet queryResult = dbQuery.executeQuery();

          int recordCount = queryResult.getRowCount();

          logReport("Retrieved " + recordCount + " Attributes from Publication Template mapping for node.");

          while (queryResult.next())
          {
            // Only names are stored. Shading matches header text exactly, so a difference in case
            // or spacing leaves the cell unshaded.
            mappedAttributes.add(queryResult.getString(0));
            // Here recordsProcessed counts the mapped attributes returned for the node.
            recordsProcessed++;
          }
        }
        catch (SQLException e)
        {
          // Both the SQL text and the driver message are logged, and the same Error status update
          // as above follows.
          logReport("Failed to retrieve attributes using SQL= " + dbQuery.getSql() + ": " + e.getMessage());

          logError("Failed to retrieve attributes using SQL= " + dbQuery.getSql() + ": " + e.getMessage());
          msgs.append("SQL Error= " + e.getMessage());
          recordsWithErrors++;

          String jobErrors = msgs.toString();
          String jobStatus = "Error";
          updateExportStatus(Integer.toString(recordsProcessed), Integer.toString(recordsWithErrors), jobStatus, jobErrors);
          error = true;

          dbQuery.close();
        }
      }

      if (!error)
      {
        // Rows beyond the 100-row window are flushed to temporary files, which dispose removes at
        // the end.
        SXSSFWorkbook wb = new SXSSFWorkbook(100); // keep 100 rows in memory, exceeding rows will be flushed to disk

        // define cell styles
        CellStyle textFormatStyle = wb.createCellStyle();
        textFormatStyle.setDataFormat(
            (short) BuiltinFormats.getBuiltinFormat("text"));

        CellStyle mappedTextFormatStyle = null;
        mappedTextFormatStyle = wb.createCellStyle();
        mappedTextFormatStyle.setDataFormat(
            (short) BuiltinFormats.getBuiltinFormat("text"));
        // light green, solid fill, centered
        mappedTextFormatStyle.setFillForegroundColor((short) 42);
        mappedTextFormatStyle.setFillPattern((short) 1);
        mappedTextFormatStyle.setAlignment((short) 2);

        Sheet sh = wb.createSheet();
        int rownum = 0;

        // Copies the ordered attribute names, so the column count equals the number of rows the
        // first query returned.
        String[] header = new String[templateAttributes.size()];
        for (int i = 0; i < header.length; i++)
        {
          header[i] = (String) templateAttributes.get(i);
        }

        logReport("Template contains " + header.length + " columns");
        {
          // Row 0 is the only row written. The sheet acts as a template with headers and no data.
          Row row = sh.createRow(rownum);
          for (int c = 0; c < header.length; c++)
          {
            Cell cell = row.createCell(c, Cell.CELL_TYPE_STRING);
            cell.setCellValue(header[c]);
            // Shaded cells use mappedTextFormatStyle. The rest keep the workbook default, so a
            // name such as "Color" present in the mapped set is the only cue that it applies to
            // this node.
            if (mappedAttributes.contains(header[c]))
              cell.setCellStyle(mappedTextFormatStyle);

          }
        }

        // The output keeps the caller's file name and is written into directoryName with a "/"
        // separator.
        newFileName = fileName;
        FileOutputStream out = null;

        logReport("New file name = " + newFileName);
        {
          try
          {
            // If the file can't be opened, out stays null and the branch below logs it and returns
            // null.
            out = new FileOutputStream(directoryName + "/" + newFileName);
          }
          catch (FileNotFoundException e)
          {
            e.printStackTrace();
          }

          if (out != null)
          {
            try
            {
              wb.write(out);
            }
            catch (IOException e)
            {
              logReport("Failed to create XLSX file: " + e.getMessage());
              // Clearing the name tells the caller no usable file was produced.
              newFileName = null;
            }
          }
          else
          {
            logReport("Unable to create " + directoryName + "/" + newFileName);
            newFileName = null;
          }
          try
          {
            // A failure while closing is ignored, because the workbook has already been written or
            // the failure already reported.
            if (out != null)
              out.close();
          }
          catch (IOException e)
          {
          }

        }
        // Removes the temporary files SXSSF used to buffer rows.
        wb.dispose();

      }

    }

    // Hands the borrowed query back to the shared pool for the next run.
    dbQueryPool.freeQuery(dbQuery);

    return newFileName;

  }

}
