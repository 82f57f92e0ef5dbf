/*
 * Converts an xlsx workbook into a new xlsx in which every cell is written as a text value. The
 * source package is read one sheet at a time through the POI event reader and a SAX parser, and
 * SheetHandler turns each sheet's XML events into strings, resolving shared strings, booleans,
 * errors and inline strings, and writes each finished row into the matching sheet of a streaming
 * SXSSFWorkbook. processFile and SheetHandler share the outer fields sh, isNewSheet, sheetCount,
 * logAlias and defaultLogAliasPosition, so processFile must create the target sheet and set
 * isNewSheet before each parse. On the first row of the first sheet, line breaks in cells become
 * spaces and one column can be replaced by the log alias. The result is written to the target
 * directory as targetFileName plus .xlsx, and its name is returned, or null on failure.
 */
package com.mitevan.services.imports;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.BaseCustomProcessFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * TransformSSGXlsx2Xlsx tranforms SSG template into simple xlsx.
 * Aliasing single log column only applicable on first sheet.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TransformSSGXlsx2Xlsx extends BaseCustomProcessFile {
    public static final String TARGET_FILE_NAME = "targetFileName";
    public static final String TARGET_DIRECTORY_NAME = "targetDirectoryName";
    public static final String LOG_ALIAS = "log_alias";
    public static final String LOG_COLUMN_POSITION = "log_position";
    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    // The output sheet being filled; processFile assigns it before each parse and
    // SheetHandler.startElement creates rows on it.
    private Sheet sh;
    // The one handler instance is reused for every sheet, so this flag tells it to restart row
    // numbering at 0 on the first row element of a new sheet.
    private boolean isNewSheet = true;
    // One-based column for the log alias; 0 or less means the last column, resolved from the first
    // non-empty row when that row ends.
    private int defaultLogAliasPosition = 0;
    private String logAlias;
    // Counts sheets returned by the iterator, including skipped duplicates; the header cleanup and
    // alias apply only while it equals 1.
    private int sheetCount = 0;
    
    @Override
    public String getDescription() {
        return "TransformSSGXlsx to Xlsx";
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void defineArguments() {
        addArgument(TARGET_DIRECTORY_NAME, "(Not Required)Target directory to place the xlsx file. Default will be Import Directory");
        addArgument(TARGET_FILE_NAME, "(Required)Name for the xlsx file.");
        addArgument(LOG_ALIAS, "(Not Required)Log column alias. </br>Alias will be set on first sheet only.");
        addArgument(LOG_COLUMN_POSITION, "(Not Required)Log column position in file. Default position will be last.");
    }
    
    /*
     * processFile Method Override. @see com.mitevan.services.util.BaseCustomProcessFile
     */
    @Override
    public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs) {
        logReport("TransformSSGXlsx2Xlsx File.");
        logReport("directory = " + directoryName);
        logReport("file = " + fileName);
        logReport("arguments = " + args);
        String targetDirectoryName = (String) args.get(TARGET_DIRECTORY_NAME);
        // A blank target directory falls back to the directory of the source file.
        if (targetDirectoryName == null || targetDirectoryName.trim().length() == 0) {
            targetDirectoryName = directoryName;
        }
        String targetFileName = (String) args.get(TARGET_FILE_NAME);
        // A missing target name returns null without adding anything to msgs.
        if (targetFileName == null || targetFileName.trim().length() == 0) {
            return null;
        }
        logAlias = (String) args.get(LOG_ALIAS);
        // parseInt throws on a null or non-numeric value, and the catch maps that to 0, meaning
        // the last column.
        try {
            defaultLogAliasPosition = Integer.parseInt((String)args.get(LOG_COLUMN_POSITION));
        } catch (Exception e) {
            defaultLogAliasPosition = 0;
        }
        File newFile = null;
        try {
            // keeps 100 rows in memory, the rest is flushed to disk
            SXSSFWorkbook wb = new SXSSFWorkbook(100);
            
            OPCPackage pkg = null;
            try {
                pkg = OPCPackage.open(directoryName + File.separator + fileName);
                
                // Shared strings are loaded up front because cells of type "s" carry only an index
                // into this table.
                ReadOnlySharedStringsTable sst = new ReadOnlySharedStringsTable(pkg);
                XSSFReader r = new XSSFReader(pkg);
                // A single parser and handler serve all sheets, so handler fields such as
                // curRowNum carry over between sheets unless reset through isNewSheet.
                XMLReader parser = fetchSheetParser(sst);
                
                Iterator<InputStream> sheets = r.getSheetsData();
                if (sheets != null) {
                    // The cast gives access to getSheetName, which names the sheet whose stream
                    // the last next() call returned.
                    XSSFReader.SheetIterator sheetiterator = (XSSFReader.SheetIterator)sheets;
                    while(sheetiterator.hasNext()) {
                        isNewSheet = true;
                        sheetCount++;
                        InputStream sheet = sheetiterator.next();
                        if (wb.getSheet(sheetiterator.getSheetName()) != null) {
                            // the reader can hand the same sheet twice: process it once
                            sheet.close();
                            continue;
                        }
                        // The output sheet is created with the source name before parsing, so rows
                        // produced by the handler land in it.
                        sh = wb.createSheet(sheetiterator.getSheetName());
                        
                        InputSource sheetSource = new InputSource(sheet);
                        parser.parse(sheetSource);
                        sheet.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                wb.dispose();
                return null;
            } finally {
                if (pkg != null) {
                    try {
                        pkg.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The extension is always appended, so targetFileName is given without it, e.g. "out"
            // gives out.xlsx.
            newFile = new File(targetDirectoryName + File.separator + targetFileName +".xlsx");
            if(!newFile.exists()) {
                try {
                    // A failure here is only logged; the FileOutputStream below opens or creates
                    // the file on its own.
                    newFile.createNewFile();
                } catch (IOException e) {
                    logDebug("File creating I/O Error:" + e.getMessage());
                }
            }
            try {
                FileOutputStream out = new FileOutputStream(newFile);
                // write combines the rows already flushed to temporary files with the up to 100
                // still held in memory.
                wb.write(out);
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // dispose removes the temporary files whether the write succeeded or failed.
                wb.dispose();
            }
        } catch (Exception e) {
            logDebug("Final Exception: "+e.getMessage());
            return null;
        }
        // Only the bare file name is returned, not the target directory path.
        return newFile.getName();
    }
    
    // Builds a Xerces SAX parser by class name, so that parser must be on the classpath, and wires
    // it to a new SheetHandler over the given shared strings table.
    public XMLReader fetchSheetParser(ReadOnlySharedStringsTable sst) throws SAXException {
        XMLReader parser =
                XMLReaderFactory.createXMLReader(
                        "org.apache.xerces.parsers.SAXParser"
                        );
        // sheet XML needs no external entities or DTDs
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        ContentHandler handler = new SheetHandler(sst);
        parser.setContentHandler(handler);
        return parser;
    }
    
    // Collects the cells of each row as strings in rowData between the row start and end events,
    // then writes them to the outer sheet sh; as an inner class it reads and updates the outer
    // fields directly.
    private class SheetHandler extends DefaultHandler {
        private ReadOnlySharedStringsTable sst;
        /**
         * Text gathered by characters() for the current element; every startElement resets it to
         * "", so at an end event it holds the text of the most recently started element.
         */
        private String lastContents;
        /**
         * Set for cells of type "s"; endElement for "v" resolves SSTINDEX values and clears it, so
         * the lookup at the end of "c" applies only while it is still set.
         */
        private boolean nextIsString;
        private List<String> rowData = null;
        /**
         * Index of the next output row; right after the first row of a sheet it equals 1, which is
         * how the header row is recognized at row end.
         */
        private int curRowNum = 0;
        private xssfDataType nextDataType;
        Row row;
        /**
         * Next output column while a row is written; reset to 0 at each row end before cells are
         * created.
         */
        int colNum = 0;
        private SimpleDateFormat simpleDateFormatter = null;
        private SimpleDateFormat simpleDateTimeFormatter = null;
        private StringBuffer rowDataDilimitedStrBuf = null;
        /**
         * Reference of the last cell seen in the row, e.g. "C5", or "A" before the first cell;
         * used to count skipped columns.
         */
        private String curColRef = "A";
        
        public SheetHandler(ReadOnlySharedStringsTable sst) {
            this.sst = sst;
        }
        
        @Override
        public void startElement(String uri, String localName, String name,
                Attributes attributes) throws SAXException {
            if (name.equals("row")) {
                if (isNewSheet) {
                    curRowNum = 0;
                    isNewSheet = false;
                }
                // Output rows are numbered consecutively per sheet, ignoring the source row
                // number, so rows absent from the sheet XML leave no blank row in the output.
                row = sh.createRow(curRowNum++);
                // reset rowData so we don't have data from last row
                rowData = new ArrayList<String>();
                rowDataDilimitedStrBuf = null;
                curColRef = "A";
            } else if (name.equals("c")) {
                // Fetch the cell type
                String cellType = attributes.getValue("t");
                if (cellType != null && cellType.equals("s")) {
                    nextIsString = true;
                } else {
                    nextIsString = false;
                }
                
                // Any type not listed, including a missing t attribute, is treated as NUMBER and
                // its text is kept unchanged.
                nextDataType = xssfDataType.NUMBER;
                if ("b".equals(cellType))
                    nextDataType = xssfDataType.BOOL;
                else if ("e".equals(cellType))
                    nextDataType = xssfDataType.ERROR;
                else if ("inlineStr".equals(cellType))
                    nextDataType = xssfDataType.INLINESTR;
                else if ("s".equals(cellType))
                    nextDataType = xssfDataType.SSTINDEX;
                else if ("str".equals(cellType))
                    nextDataType = xssfDataType.FORMULA;
                
                // add empty values for skipped cells
                String newColRef = attributes.getValue("r");
                if (newColRef != null) {
                    // Only the column letters are compared, e.g. from "A" to "C5" gives 2 and from
                    // "C5" to "F5" gives 3.
                    int colRefDistance = getDistance(curColRef, newColRef);
                    // Before the first cell, "A" stands for a column not yet written, so one extra
                    // blank is added for column A; a first cell in C gets blanks for A here and B
                    // in the loop, while a first cell in A gets none.
                    if (colRefDistance >= 1 && curColRef.equalsIgnoreCase("A")) {
                        rowData.add(""); // output an empty cell
                        if (rowDataDilimitedStrBuf == null) {
                            rowDataDilimitedStrBuf = new StringBuffer();
                        } else {
                            rowDataDilimitedStrBuf.append(",");
                        }
                        rowDataDilimitedStrBuf.append("");
                    }
                    // Adds one blank per column strictly between the previous and current cell,
                    // e.g. D and E when going from C to F.
                    while (colRefDistance > 1) {
                        rowData.add(""); // output an empty cell
                        if (rowDataDilimitedStrBuf == null) {
                            rowDataDilimitedStrBuf = new StringBuffer();
                        } else {
                            rowDataDilimitedStrBuf.append(",");
                        }
                        rowDataDilimitedStrBuf.append("");
                        colRefDistance--;
                    }
                    curColRef = newColRef;
                }
            }
            // Clear contents cache
            lastContents = "";
        }
        
        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            // Process the last contents as required.
            // Do now, as characters() may be called more than once
            if ("v".equals(name)) {
                if (lastContents == null) {
                    lastContents = "";
                }
                String thisCellStr = "";
                Date date = null;
                switch (nextDataType) {
                // The first character decides the value: "0" gives FALSE, anything else TRUE, and
                // empty text gives FALSE.
                case BOOL:
                    thisCellStr = "FALSE";
                    if (lastContents.length() > 0) {
                        char first = lastContents.charAt(0);
                        thisCellStr = first == '0' ? "FALSE" : "TRUE";
                    }
                    break;
                case ERROR:
                    thisCellStr = "ERROR:" + lastContents;
                    break;
                // Type "str" holds the cached formula result, so the result text is kept, not the
                // formula.
                case FORMULA:
                    thisCellStr = lastContents;
                    break;
                case INLINESTR:
                    XSSFRichTextString rtsi = new XSSFRichTextString(lastContents);
                    thisCellStr = rtsi.toString();
                    break;
                // The value text is an index into the shared strings, e.g. "3" gives entry 3; a
                // non-numeric index is reported to stderr and the cell becomes "".
                case SSTINDEX:
                    String sstIndex = lastContents;
                    try {
                        int idx = Integer.parseInt(sstIndex);
                        XSSFRichTextString rtss = new XSSFRichTextString(sst.getEntryAt(idx));
                        thisCellStr = rtss.toString();
                    } catch (NumberFormatException ex) {
                        System.err.println("Failed to parse SST index '" + sstIndex + "': " + ex.toString());
                    }
                    break;
                case NUMBER:
                    thisCellStr = lastContents;
                    break;
                default:
                    thisCellStr = "(TODO: Unexpected type: " + nextDataType + ")";
                    break;
                }
                // The converted string replaces the raw value so the end of the enclosing "c"
                // element stores it in rowData.
                lastContents = thisCellStr;
                // Clearing the flag stops the shared string index from being resolved a second
                // time at the end of the cell.
                nextIsString = false;
            } else if (name.equals("row")) {
                colNum = 0;
                // With no configured position, the first row that ends with cells sets it, e.g. 6
                // cells give 6, so the alias replaces the sixth cell.
                if (defaultLogAliasPosition <= 0) {
                    defaultLogAliasPosition = rowData.size(); // Log alias to last position.
                }
                rowData.forEach(
                        data -> {
                            // True only for the first row written on the first sheet processed.
                            if (curRowNum == 1 && sheetCount == 1) {
                                data = data.replaceAll("\n", " ");
                                // The position is 1-based and colNum 0-based, so position 3
                                // replaces the cell at colNum 2.
                                if (logAlias != null && logAlias.trim().length() > 0 && defaultLogAliasPosition-1 == colNum) {
                                    data = logAlias;
                                }
                            }
                            // Cells are written from column 0 in rowData order; skipped source
                            // columns appear as empty strings.
                            Cell cell = row.createCell(colNum++);
                            cell.setCellValue(data);
                        });
            } else if (name.equals("c")) {
                if (nextIsString) {
                    int idx = Integer.parseInt(lastContents);
                    lastContents = new XSSFRichTextString(sst.getEntryAt(idx)).toString();
                    nextIsString = false;
                }
                // Values are trimmed, so leading and trailing spaces from the source cells are not
                // kept.
                if (lastContents != null)
                    lastContents = lastContents.trim();
                // Output after we've seen the string contents
                rowData.add(lastContents);
                if (rowDataDilimitedStrBuf == null) {
                    rowDataDilimitedStrBuf = new StringBuffer();
                } else {
                    rowDataDilimitedStrBuf.append(",");
                }
                rowDataDilimitedStrBuf.append(lastContents);
            }
        }
        
        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // The parser can split one text node across several calls, so text is appended and
            // only used at the end event.
            lastContents += new String(ch, start, length

            );
        }
        
        /**
         * Returns the column index difference after dropping the row digits, using POI's
         * zero-based indices, e.g. "A" is 0 and "C" is 2.
         */
        public int getDistance(String fromColRefString, String toColRefString) {
            String fromColRef = getExcelCellRef(fromColRefString);
            String toColRef = getExcelCellRef(toColRefString);
            return CellReference.convertColStringToIndex(toColRef) - CellReference.convertColStringToIndex(fromColRef);
        }
        
        /**
         * Returns the leading non-digit prefix, e.g. "AB12" gives "AB" and "A" gives "A"; an empty
         * string or one starting with a digit is returned unchanged, and null gives null.
         */
        public String getExcelCellRef(String fromColRef) {
            if (fromColRef != null) {
                int i = 0;
                while (i < fromColRef.length() && !Character.isDigit(fromColRef.charAt(i)))
                    i++;
                
                if (i == 0)
                    return fromColRef;
                
                return fromColRef.substring(0, i);
            }
            return null;
        }
        
    }
    
    // Cell kinds taken from the t attribute in startElement and read when the value element ends.
    enum xssfDataType {
        BOOL, ERROR, FORMULA, INLINESTR, SSTINDEX, NUMBER,
    }
}
