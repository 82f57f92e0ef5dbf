/*
 * Runs the import pre-processors through ProcessFile the way an import job would. Arguments come
 * from Preprocess Keys and Values, plus the repository's primary key map when a repository is
 * named. Each test writes its input into a fresh temporary directory and checks the returned file
 * name (null on failure), the files produced, the report text and rows of the host database, which
 * is seeded once for the class. Workbooks are built by a helper and read back as one flat string
 * of cell text.
 */
package com.mitevan.services.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.ProcessFile;
import com.mitevan.services.util.ScheduledActivitiesHelper;

import stubs.HostDb;

class ImportProcessors2Test {

	@TempDir
	Path dir;
	private final StringBuffer msgs = new StringBuffer();
	private final StringWriter report = new StringWriter();

	@BeforeAll
	static void loadTryData() throws Exception {
		HostDb.runScript(Path.of("../stubs/db/try/try-data.sql"));
		HostDb.runScript(Path.of("../stubs/db/try/imports-b.sql"));
		// Reflection reaches the private properties of the ServicesProperties instance to add the
		// part lists read through importPartProperty ip2.part and the exclusion list named by
		// ip2.exclude.
		Field f = ServicesProperties.class.getDeclaredField("properties");
		f.setAccessible(true);
		Properties p = (Properties) f.get(ServicesProperties.getInstance());
		p.setProperty("ip2.part1", "SKU,Description");
		p.setProperty("ip2.part2", "SKU,Price");
		p.setProperty("ip2.exclude", "Price");
	}

	// as ImportData.initiateEpimImport: arguments from Preprocess Keys/Values, the key of the import's repository
	private String run(String cls, String file, String repo, String keys, String values) {
		HashMap args = ScheduledActivitiesHelper.getProperties(new Hashtable<>(), "Preprocess Keys", keys, values);
		TreeMap pk = new TreeMap();
		// Without a repository the key map stays empty; with one, it holds that repository's
		// primary key.
		if (repo != null) pk.putAll(EpimHelper.getInstance().getPrimaryKeyForRepository(repo));
		// An empty map is passed where the exports runner passes null, and the report writer is
		// kept so tests can read the counts it prints.
		return ProcessFile.getInstance().processFile(null, dir.toString(), file, "com.mitevan.services.imports." + cls, args, new HashMap(), pk, msgs,
				new PrintWriter(report), "No");
	}

	private void write(String name, String text) throws IOException {
		Files.writeString(dir.resolve(name), text);
	}

	private String read(String name) throws IOException {
		return Files.readString(dir.resolve(name));
	}

	private void xlsx(String name, Object[]... rows) throws IOException {
		// The extension picks the format: .xls gives an HSSF workbook and any other name XSSF,
		// with one sheet named S1.
		try (Workbook wb = name.endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook(); OutputStream out = Files.newOutputStream(dir.resolve(name))) {
			Sheet sh = wb.createSheet("S1");
			for (int r = 0; r < rows.length; r++) {
				Row row = sh.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					// Only Double and String values are handled; a Double becomes a numeric cell,
					// and any other type fails the String cast.
					if (rows[r][c] instanceof Double) row.createCell(c).setCellValue((Double) rows[r][c]);
					else row.createCell(c).setCellValue((String) rows[r][c]);
				}
			}
			wb.write(out);
		}
	}

	// the first sheet as "a,b|c,d"
	private String cells(String name) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (InputStream in = Files.newInputStream(dir.resolve(name)); Workbook wb = WorkbookFactory.create(in)) {
			for (Row row : wb.getSheetAt(0)) {
				// Rows are joined with | and cells with commas. Each row runs to its last cell
				// number, so empty cells in between show as empty text.
				sb.append(sb.length() > 0 ? "|" : "");
				for (int c = 0; c < row.getLastCellNum(); c++) sb.append(c > 0 ? "," : "").append(new DataFormatter().formatCellValue(row.getCell(c)));
			}
		}
		return sb.toString();
	}

	private static Object[] row(Object... cells) {
		// Varargs collect the cells, so a row reads as row("A-1", 10.5).
		return cells;
	}

	@Test
	void copyImportFileCopiesAndImportsTheOriginal() throws Exception {
		write("in.csv", "SKU\nA-1\n");
		// The returned name is the input, imported unchanged, while copyFile names where the copy
		// goes.
		assertEquals("in.csv", run("CopyImportFile", "in.csv", null, "copyFile", dir.resolve("copy.csv").toString()));
		assertEquals("SKU\nA-1\n", read("copy.csv"));
	}

	@Test
	void encodeFileRewritesUtf16AsUtf8() throws Exception {
		Files.writeString(dir.resolve("in.txt"), "SKU,Name\nA-1,Grüße\n", StandardCharsets.UTF_16);
		// Read as UTF-16 and written as UTF-8 to in_PP.csv, keeping the non-ASCII letters of
		// Grüße.
		assertEquals("in_PP.csv", run("EncodeFile", "in.txt", null, "sourceEncoding,targetEncoding", "UTF-16,UTF-8"));
		assertEquals("SKU,Name\nA-1,Grüße\n", read("in_PP.csv"));
	}

	@Test
	void splitImportFileImportsTheFirstRecordsAndKeepsTheRest() throws Exception {
		write("in.csv", "SKU\nA-1\nA-2\nA-3\n");
		// With numberOfRecords 2, the header and A-1, A-2 go to in.csv.split, and the remainder is
		// written back over in.csv itself, header included.
		assertEquals("in.csv.split", run("SplitImportFile", "in.csv", null, "numberOfRecords,remainderFile", "2,in.csv"));
		assertEquals("SKU\nA-1\nA-2\n", read("in.csv.split"));
		assertEquals("SKU\nA-3\n", read("in.csv"));
	}

	@Test
	void splitImportFileCreatesTheRemainderFileWhenItIsNew() throws Exception {
		write("in.csv", "SKU\nA-1\nA-2\nA-3\n");
		// A remainder file that does not yet exist is created, holding the header and A-3.
		assertEquals("in.csv.split", run("SplitImportFile", "in.csv", null, "numberOfRecords,remainderFile", "2,rest.csv"));
		assertEquals("SKU\nA-1\nA-2\n", read("in.csv.split"));
		assertEquals("SKU\nA-3\n", read("rest.csv"));
	}

	@Test
	void transferFilesCopiesTheMatchingFilesOrFails() throws Exception {
		Path src = Files.createDirectory(dir.resolve("src")), dst = Files.createDirectory(dir.resolve("dst"));
		Files.writeString(src.resolve("a.csv"), "a");
		Files.writeString(src.resolve("b.txt"), "b");
		Files.writeString(src.resolve("c.txt"), "c");
		String keys = "sourceDirectory,targetDirectory,transferMode,filePattern1,filePattern2";
		// Mode all with two patterns copies a.csv by wildcard and b.txt by name; c.txt matches
		// neither.
		assertEquals("in.csv", run("TransferFiles", "in.csv", null, keys, src + "/," + dst + "/,all,*.csv,b.txt"));
		assertEquals("[a.csv, b.txt]", new java.util.TreeSet<>(java.util.Arrays.asList(dst.toFile().list())).toString());
		// In mode any, a pattern with no match fails the run, and msgs holds exactly that one
		// message.
		assertNull(run("TransferFiles", "in.csv", null, keys, src + "/," + dst + "/,any,*.xml"));
		assertEquals("There are no files found", msgs.toString());
	}

	@Test
	void preProcessAddHeaderInsertsTheHeaderLine() throws Exception {
		Files.writeString(dir.resolve("in.csv"), "A-1,Grüße\n", StandardCharsets.UTF_16);
		// The header SKU|Name is split on | and rejoined with the named delimiter, a comma; the
		// output keeps the file's UTF-16 encoding.
		assertEquals("in_PP.csv", run("PreProcessAddHeader", "in.csv", null, "headerLine,delimiter,fileEncoding", "SKU|Name,comma,UTF-16"));
		assertEquals("SKU,Name\nA-1,Grüße\n", Files.readString(dir.resolve("in_PP.csv"), StandardCharsets.UTF_16));
	}

	@Test
	void convertXlsxToCsvQuotesValuesWithCommas() throws Exception {
		xlsx("in.xlsx", row("SKU", "Name", "Price"), row("A-1", "Big, red", 10.5));
		assertEquals("in.csv", run("ProcessConvertXlsxToCsv", "in.xlsx", null, null, null));
		// The output starts with a byte order mark, quotes the value holding a comma and writes
		// the numeric 10.5 as plain text.
		assertEquals("\ufeffSKU,Name,Price\nA-1,\"Big, red\",10.5\n", read("in.csv"));
	}

	@Test
	void preProcessXlsxAddFieldsAddsColumnsAndDropsRowsAroundTheHeader() throws Exception {
		xlsx("in.xlsx", row("Product list"), row("SKU", "Name"), row("(help)"), row("A-1", "Drill"));
		// Row numbers count from 0: the header is row 1 and data starts at row 3, so the title row
		// and the help row are dropped, and Batch with value B7 is appended to every row.
		assertEquals("in_PP.xlsx", run("PreProcessXLSXAddFields", "in.xlsx", null, "headerRowNumber,dataRowNumber,addColumnName0,addColumnValue0", "1,3,Batch,B7"));
		assertEquals("SKU,Name,Batch|A-1,Drill,B7", cells("in_PP.xlsx"));
	}

	@Test
	void preProcessXlsxAddFieldsFailsOnAFileThatIsNoWorkbookOrARowNumberThatIsNoNumber() throws Exception {
		write("in.xlsx", "SKU,Name\nA-1,Drill\n");
		// CSV text under an xlsx name is no workbook, so null. Then headerRowNumber "first" is no
		// number, which also gives null.
		assertNull(run("PreProcessXLSXAddFields", "in.xlsx", null, "addColumnName0,addColumnValue0", "Batch,B7"));
		xlsx("in.xlsx", row("SKU", "Name"), row("A-1", "Drill"));
		assertNull(run("PreProcessXLSXAddFields", "in.xlsx", null, "headerRowNumber,addColumnName0,addColumnValue0", "first,Batch,B7"));
	}

	@Test
	void transformSsgXlsxJoinsHeaderLinesAndSetsTheLogAlias() throws Exception {
		xlsx("in.xlsx", row("SKU", "Long\nname", "Log"), row("A-1", "x", "ok"));
		// A line break inside a header becomes a space, and the column headed Log takes the
		// log_alias name; the output is targetFileName plus .xlsx.
		assertEquals("out.xlsx", run("TransformSSGXlsx2Xlsx", "in.xlsx", null, "targetFileName,log_alias", "out,Import Log"));
		assertEquals("SKU,Long name,Import Log|A-1,x,ok", cells("out.xlsx"));
	}

	@Test
	void transformSsgXlsxWritesTheValueOfANumericCell() throws Exception {
		xlsx("in.xlsx", row("SKU", "Price"), row("A-1", 10.5));
		assertEquals("out.xlsx", run("TransformSSGXlsx2Xlsx", "in.xlsx", null, "targetFileName", "out"));
		// The numeric 10.5 comes out as the same value, not as an empty or formatted string.
		assertEquals("SKU,Price|A-1,10.5", cells("out.xlsx"));
	}

	@Test
	void transformSsgXlsxFailsOnAFileThatIsNoWorkbook() throws Exception {
		write("in.xlsx", "SKU,Name\nA-1,x\n");
		assertNull(run("TransformSSGXlsx2Xlsx", "in.xlsx", null, "targetFileName", "out"));
	}

	@Test
	void transformFileAppliesTheTransformationsAndRejectsInvalidRows() throws Exception {
		write("in.csv", "Item Number,Description,Price,Category,Extra\nA-1,wdg,10.75,TL-TOOLS,x\n,Nothing,1,TOOLS,y\nA-2,Gadget,5,GARDEN,z\n");
		assertEquals("in_PP.csv", run("TransformFile", "in.csv", null, "ft_name,importTemplateName,targetFileType,validateRequiredColumns,validateColumnName0,validteColumnValue0",
				"T1,IP2 Template,CSV,SKU,Category,TOOLS"));
		// The output has the template columns Category, Description, Price, SKU. A-1 maps to
		// Widget, 10 and TOOLS, and Extra is dropped. The row without an item number and A-2,
		// whose category is not TOOLS, are rejected.
		assertEquals("Category,Description,Price,SKU\nTOOLS,Widget,10,A-1\n", read("in_PP.csv"));
	}

	@Test
	void transformFileTurnsAnXlsxIntoAnXlsxOfTheTemplateColumns() throws Exception {
		xlsx("in.xlsx", row("Item Number", "Description", "Price"), row("A-1", "wdg", "10.75"));
		assertEquals("in_PP.xlsx", run("TransformFile", "in.xlsx", null, "ft_name,importTemplateName,targetFileType", "T1,IP2 Template,XLSX"));
		// For an XLSX target the same mapping applies; the Category cell stays empty because the
		// input has no category column.
		assertEquals("Category,Description,Price,SKU|,Widget,10,A-1", cells("in_PP.xlsx"));
	}

	@Test
	void transformFileImportsNothingWithoutTheTransformationName() throws Exception {
		write("in.csv", "Item Number,Description\nA-1,wdg\n");
		// Without ft_name the run returns null, and no copy appears at targetFileName.
		assertNull(run("TransformFile", "in.csv", null, "importTemplateName,targetFileName", "IP2 Template," + dir.resolve("copy.csv")));
		assertFalse(Files.exists(dir.resolve("copy.csv")));
	}

	@Test
	void promoteSavedSetPromotesTheValidRecords() throws Exception {
		assertEquals("in.csv", run("PromoteSavedSet", "in.csv", null, "repositoryName,repositoryView,productionRepositoryName,savedSetName",
				"IP2 Staging,IP2 Staging,IP2 Production,IP2 Promote"));
		// Of A-1 and A-2, only the one described as Widget reaches production, matching the
		// report's 1 out of 2.
		assertEquals("Widget", HostDb.value("epim", "select string_agg(\"Description\", ',') from \"IP2 Production\" where \"SKU\" in ('A-1', 'A-2')"));
		assertTrue(report.toString().contains("Promoted 1 out of 2 records with 0 errors."), report.toString());
	}

	@Test
	void promoteToProductionUpdatesTheListedRecordsButTheExcludedAttributes() throws Exception {
		write("in.csv", "SKU\nA-3\nA-9\n");
		assertEquals("in.csv", run("PromoteToProduction", "in.csv", null, "repositoryName,repositoryView,productionRepositoryName,exclusionListProperty",
				"IP2 Staging,IP2 Staging,IP2 Production,ip2.exclude"));
		// A-3's Description comes from staging while Price, listed in ip2.exclude, is left out;
		// A-9 is not counted among the records.
		assertEquals("Sprocket 29.00", HostDb.value("epim", "select \"Description\" || ' ' || \"Price\" from \"IP2 Production\" where \"SKU\" = 'A-3'"));
		assertTrue(report.toString().contains("Promoted 1 out of 1 records with 0 errors."), report.toString());
	}

	@Test
	void preProcessImageLinksFileReplacesTheBusinessKeyWithTheId() throws Exception {
		write("in.csv", "SKU,FileName,Image Caption\nA-1,a.jpg,Front\nZ-9,z.jpg,None\n");
		assertEquals("in_PP.csv", run("PreProcessImageLinksFile", "in.csv", null, "businessKey0,idAttribute,repositoryName", "SKU,Item Id,IP2 Staging"));
		// SKU is replaced by the record id found through Item Id, with repository name and id,
		// DAMStatus Active, and empty context and priority columns. Z-9 is not found and gives no
		// row.
		assertEquals("RepositoryName,RepositoryId,PK1,FileName,DAMStatus,Image Caption,Image Context,Image Priority\nIP2 Staging,9601,1001,a.jpg,Active,Front,,\n",
				read("in_PP.csv"));
	}

	@Test
	void preProcessImageLinksFileFailsWhenTheBusinessKeyIsNoAttributeOfTheRepository() throws Exception {
		write("in.csv", "SKU,FileName,Image Caption\nA-1,a.jpg,Front\n");
		// Sku differs in case from the attribute SKU, so the key lookup fails and the run returns
		// null.
		assertNull(run("PreProcessImageLinksFile", "in.csv", null, "businessKey0,idAttribute,repositoryName", "Sku,Item Id,IP2 Staging"));
	}

	@Test
	void portalReviewFeedbackMailsOneReportPerMemberAndUser() throws Exception {
		write("in.csv", "Portal Member,Portal Pending Approval Submitted By,Portal Review Datetime,Portal Review Level,Repository Name,Portal Review Message\n"
				+ "V-1,jsmith,2024-01-01,1,IP2 Staging,Price too high\nV-1,jsmith,2024-01-02,2,IP2 Staging,Fixed\n");
		assertEquals("in.csv", run("ProcessPortalReviewFeedback", "in.csv", null, "memberRepositoryName,fileEncoding", "IP2 Members,UTF-8"));
		// The mail is found by its recipients and by an attachment inside dir. Both reviews of one
		// member and submitter share it under their repository, each review level indented one tab
		// deeper.
		String attachment = (String) HostDb.value("epim", "select email_attachments from \"ServicesEmail\" where email_to = 'jsmith@example.com,buyer@v1.example' and email_attachments like ?",
				dir + "/%");
		assertTrue(Files.readString(Path.of(attachment)).contains("Repository: IP2 Staging\n\tPrice too high\n\t\tFixed\n"));
	}

	@Test
	void updatePortalRecordsLeavesPortalAttributesOfModifiedRecordsOut() throws Exception {
		write("in.csv", "SKU,Description,Price\nA-1,Widget 2,11\nA-3,Sprocket 2,31\n");
		assertEquals("in_PP.csv", run("UpdatePortalRecords", "in.csv", "IP2 Staging", "repositoryName,partialFileName,fileEncoding", "IP2 Staging,partial.csv,UTF-8"));
		// A-3 stays in the full file. A-1 goes to partial.csv with SKU and Description only, its
		// Price left out.
		assertEquals("SKU,Description,Price\nA-3,Sprocket 2,31\n", read("in_PP.csv"));
		assertEquals("SKU,Description\nA-1,Widget 2\n", read("partial.csv"));
	}

	@Test
	void updatePortalRecordsReadsAZipWhoseEntryHasAnotherName() throws Exception {
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(dir.resolve("in.zip")))) {
			z.putNextEntry(new ZipEntry("items.csv"));
			z.write("SKU,Description,Price\nA-1,Widget 2,11\nA-3,Sprocket 2,31\n".getBytes(StandardCharsets.UTF_8));
		}
		// The zip's entry is items.csv, not in.csv, yet the output names still derive from the
		// input name, such as in_PP.csv.
		assertEquals("in_PP.csv", run("UpdatePortalRecords", "in.zip", "IP2 Staging", "repositoryName,partialFileName,fileEncoding", "IP2 Staging,partial.csv,UTF-8"));
		assertEquals("SKU,Description,Price\nA-3,Sprocket 2,31\n", read("in_PP.csv"));
		assertEquals("SKU,Description\nA-1,Widget 2\n", read("partial.csv"));
	}

	@Test
	void updatePortalRecordsWithDynamicAttributesSplitsEachPart() throws Exception {
		write("in.csv", "SKU,Description,Price\nA-1,Widget 2,11\nA-3,Sprocket 2,31\n");
		assertEquals("part_Part1.csv", run("UpdatePortalRecordsWithDynamicAttributes", "in.csv", "IP2 Staging", "importPartProperty,repositoryName,partFileName,partialFileName",
				"ip2.part,IP2 Staging,part,partial"));
		// Part 2 holds SKU and Price for every row, in_Part2 holds the unchanged A-3, and
		// partial_Part2 holds only A-1's key, without Price.
		assertEquals("SKU,Price\nA-1,11\nA-3,31\n", read("part_Part2.csv"));
		assertEquals("SKU,Price\nA-3,31\n", read("in_Part2.csv"));
		assertEquals("SKU\nA-1\n", read("partial_Part2.csv"));
	}

	@Test
	void updatePortalRecordsWithDynamicAttributesFailsOnAZipWithoutAFile() throws Exception {
		write("in.zip", "SKU,Description,Price\nA-1,Widget 2,11\n");
		// Text written under a .zip name has no entry to read, so the run returns null.
		assertNull(run("UpdatePortalRecordsWithDynamicAttributes", "in.zip", "IP2 Staging", "importPartProperty,repositoryName,partFileName,partialFileName",
				"ip2.part,IP2 Staging,part,partial"));
	}

	@Test
	void updatePortalRecordsWithDynamicAttributesFailsOnARepositoryWithoutPortalStatus() throws Exception {
		write("in.csv", "SKU,Description,Price\nA-1,Widget 2,11\n");
		assertNull(run("UpdatePortalRecordsWithDynamicAttributes", "in.csv", "IP2 Members", "importPartProperty,repositoryName,partFileName,partialFileName",
				"ip2.part,IP2 Members,part,partial"));
		// The run fails for IP2 Members and leaves in_Part1.csv with only its header.
		assertEquals("SKU,Description\n", read("in_Part1.csv"));
	}

	@Test
	void importMergeTemplateUpdatesTheMergeNodesAttributes() throws Exception {
		// Column C, Voltage, has order 2, display Volts and pivot Y; column D, Torque, has order 1
		// and display Nm. Sorted by SequenceNum they store Torque Nm [Table Element] 1 and Voltage
		// Volts Pivot 2.
		xlsx("in.xls", row("", "Layout Map Order", "2", "1"), row("", "Display Name", "Volts", "Nm"), row("", "Sort Order", "1", ""), row("", "Pivot (Y)", "Y", ""),
				row("", "Sort Rule", "", ""), row("", "Sort Group", "", ""), row("Node", "", "Voltage", "Torque"), row("NODE-A", "", "12", "5"));
		assertEquals("in.xls", run("ImportMergeSortTemplate", "in.xls", null, "mergeSpecId,taxonomyColumnName", "7,Node"));
		assertEquals("Torque Nm [Table Element] 1,Voltage Volts Pivot 2", HostDb.value("epim", "select string_agg(concat_ws(' ', \"Dynamic Attribute Name\", \"Display Name\", "
				+ "\"Publication Element Name\", \"SequenceNum\"), ',' order by \"SequenceNum\") from \"Publication Merge Attribute\" where \"Taxonomy Node ID\" = '71'"));
	}

	@Test
	void importMergeTemplateFindsTheLayoutMapOrderInTheFirstColumn() throws Exception {
		xlsx("in.xls", row("Layout Map Order", "2", "1"), row("Display Name", "Volts", "Nm"), row("Sort Order", "1", ""), row("Pivot (Y)", "Y", ""),
				row("Sort Rule", "", ""), row("Sort Group", "", ""), row("Node", "Voltage", "Torque"), row("NODE-A", "12", "5"));
		// The sheet is the same shifted one column left, labels in column A, and the stored
		// attributes must come out identical.
		assertEquals("in.xls", run("ImportMergeSortTemplate", "in.xls", null, "mergeSpecId,taxonomyColumnName", "7,Node"));
		assertEquals("Torque Nm [Table Element] 1,Voltage Volts Pivot 2", HostDb.value("epim", "select string_agg(concat_ws(' ', \"Dynamic Attribute Name\", \"Display Name\", "
				+ "\"Publication Element Name\", \"SequenceNum\"), ',' order by \"SequenceNum\") from \"Publication Merge Attribute\" where \"Taxonomy Node ID\" = '71'"));
	}
}
