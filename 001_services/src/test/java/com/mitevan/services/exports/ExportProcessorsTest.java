/*
 * Runs each processor class through ProcessFile against a per-test temporary directory, a host
 * database seeded from SQL scripts and an HTTP stub. It then checks the returned file name (null
 * on failure), the files written, the collected messages and the database rows. The try data loads
 * once for the class and the exports data before every test, and each load retries because other
 * tests may run scripts at the same moment. A random id per test instance tags jobs, batches,
 * subjects and DAM folders, so rows and files from other runs do not match. DAM files live under a
 * fixed folder outside the temporary directory.
 */
package com.mitevan.services.exports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.util.DefaultTempFileCreationStrategy;
import org.apache.poi.util.TempFile;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.util.ProcessFile;
import com.mitevan.services.util.ScheduledActivitiesHelper;

import stubs.HostDb;
import stubs.HostHttpServer;

// The export post-processors, the change-notification file processors and the EDI pre-processor, each called as
// ExportData's post-processing step (ImportData's pre-processing step) calls it: ProcessFile with the class and its Keys/Values.
class ExportProcessorsTest {

	@TempDir
	Path dir;
	/**
	 * Collects the messages of every run within one test, so a later assertion also sees what
	 * earlier runs of the same test wrote.
	 */
	final StringBuffer msgs = new StringBuffer();
	/**
	 * New for each test instance. It serves as batch number, export parameter, email subject and
	 * DAM folder, so that queries pick out only this test's rows and files.
	 */
	final String u = UUID.randomUUID().toString();

	@BeforeAll
	static void loadTryData() throws Exception {
		load("try-data.sql");
	}

	@BeforeEach
	void loadExportsData() throws Exception {
		load("exports.sql");
		// The start is attempted before every test, and a port that is already bound is tolerated
		// instead of failing the test.
		try {
			HostHttpServer.start();
		} catch (BindException e) {
			// another Host serves the endpoints there
		}
	}

	static void load(String file) throws Exception {
		// Makes up to five attempts, with i running from 0 to 4, one second apart; the
		// SQLException of the fifth attempt is rethrown.
		for (int i = 0;; i++) {
			try {
				HostDb.runScript(Path.of("../stubs/db/try/" + file));
				return;
			} catch (SQLException e) {
				if (i == 4) throw e; // else a deadlock with another test's load: again
				Thread.sleep(1000);
			}
		}
	}

	String run(String cls, String job, String file, String keys, String values) {
		// Builds the processor's argument map from the comma-separated keys and values, as a
		// scheduled job's Postprocess Keys and Values would be supplied.
		HashMap args = ScheduledActivitiesHelper.getProperties(new Hashtable<>(), "Postprocess Keys", keys, values);
		// The class name is completed with the services package prefix. The report writer is
		// discarded, so only the returned file name and msgs are checked.
		return ProcessFile.getInstance().processFile(job, dir.toString(), file, "com.mitevan.services." + cls, args, null, new TreeMap(), msgs,
				new PrintWriter(new StringWriter()), "No");
	}

	void write(String name, String text) throws IOException {
		Files.writeString(dir.resolve(name), text);
	}

	String read(String name) throws IOException {
		return Files.readString(dir.resolve(name));
	}

	static Path dam(String path) throws IOException {
		// Writes the relative path itself as the file's content under /tmp/services, creating
		// parent folders first, and returns the full path for later existence checks.
		Path p = Path.of("/tmp/services", path);
		Files.createDirectories(p.getParent());
		return Files.writeString(p, path);
	}

	static String cell(Sheet sh, int row, int col) {
		// Returns the cell's displayed text, so a price comes back as the string 2.50 instead of
		// as a number.
		return new DataFormatter().formatCellValue(sh.getRow(row).getCell(col));
	}

	static String row(Sheet sh, int row, int cells) {
		StringBuilder text = new StringBuilder();
		// Joins the first cells of a row with single spaces, for example five header cells as SKU
		// Description Voltage Torque Length.
		for (int c = 0; c < cells; c++) text.append(c > 0 ? " " : "").append(cell(sh, row, c));
		return text.toString();
	}

	Workbook book(String name) throws Exception {
		// The input stream is closed once the workbook is built; the workbook itself is returned
		// still open.
		try (InputStream in = Files.newInputStream(dir.resolve(name))) {
			return WorkbookFactory.create(in);
		}
	}

	@Test
	void convertCsvToXlsxKeepsQuotedDelimiters() throws Exception {
		// The value x;y is quoted, so with ';' as the delimiter it must stay one cell, at row 1,
		// column 1 of the first sheet.
		write("data.csv", "SKU;Name\nA1;\"x;y\"\n");
		assertEquals("data.xlsx", run("exports.ProcessConvertCsvToXlsx", null, "data.csv", "delimiter", ";"));
		assertEquals("x;y", cell(book("data.xlsx").getSheetAt(0), 1, 1));
	}

	@Test
	void convertCsvToXlsxFailsOnAValueTooLongForACell() throws Exception {
		// A 40000-character value exceeds the xlsx limit of 32767 characters per cell, so the
		// conversion returns null.
		write("data.csv", "SKU,Name\nA1,x\nA2," + "y".repeat(40000) + "\n");
		assertNull(run("exports.ProcessConvertCsvToXlsx", null, "data.csv", "delimiter", ","));
	}

	@Test
	void convertCsvToXlsxLeavesNoTempFile(@TempDir Path poi) throws Exception {
		// POI's temporary files are redirected to a fresh folder and restored to the default in
		// finally, so the listing shows only what this conversion left behind.
		TempFile.setTempFileCreationStrategy(new DefaultTempFileCreationStrategy(poi.toFile()));
		try {
			write("data.csv", "SKU,Name\nA1,x\n");
			assertEquals("data.xlsx", run("exports.ProcessConvertCsvToXlsx", null, "data.csv", "delimiter", ","));
			try (var left = Files.list(poi)) {
				// The listing is compared in its string form to "[]", so a failure prints the
				// names of any leftover files.
				assertEquals("[]", left.map(f -> f.getFileName().toString()).toList().toString());
			}
		} finally {
			TempFile.setTempFileCreationStrategy(new DefaultTempFileCreationStrategy());
		}
	}

	@Test
	void splitCsvFileZipsPartsEachWithTheHeader() throws Exception {
		write("data.csv", "SKU\nA1\nA2\nA3\n");
		// With partSize 2, the rows A1, A2, A3 split into two entries; the second holds only A3,
		// preceded by the header line.
		assertEquals("data.zip", run("exports.SplitCsvFile", null, "data.csv", "partSize", "2"));
		try (ZipFile zip = new ZipFile(dir.resolve("data.zip").toFile())) {
			assertEquals(2, zip.size());
			assertEquals("SKU\nA3\n", new String(zip.getInputStream(zip.getEntry("data_2.csv")).readAllBytes()));
		}
		// A part size of zero gives no file name, and the reason appears in msgs.
		assertNull(run("exports.SplitCsvFile", null, "data.csv", "partSize", "0"));
		assertTrue(msgs.toString().contains("Invalid value for partSize=0"), msgs.toString());
	}

	@Test
	void createUpdateFileSetsTheValuesForEachKey() throws Exception {
		write("data.csv", "SKU,Name\nA1,x\nA2,y\n");
		// The processed file keeps its name; the update file goes to targetDirectory/fileName,
		// holding the key and the fixed attribute value on every row.
		assertEquals("data.csv", run("exports.CreateUpdateFile", null, "data.csv", "targetDirectory,fileName,primaryKey0,attributeName0,attributeValue0",
				dir + ",update.csv,SKU,Synced,Yes"));
		assertEquals("SKU,Synced\nA1,Yes\nA2,Yes\n", read("update.csv"));
	}

	@Test
	void updateAttributesForItemsInFileSetsTheValuesForEachKey() throws Exception {
		write("data.csv", "SKU,Name\nA1,x\n");
		// attribute1 is given as Name=Value, so Status=Synced becomes a Status column holding
		// Synced for each SKU.
		assertEquals("data.csv", run("exports.UpdateAttributesForItemsInFile", null, "data.csv", "primaryKey,attribute1,fileName,fileEncoding",
				"SKU,Status=Synced,update.csv,UTF-8"));
		assertEquals("SKU,Status\nA1,Synced\n", read("update.csv"));
	}

	@Test
	void fixedPositionFileMergesTheSecondaryRecordsOfEachKey() throws Exception {
		String head = "Field,Description,Type,Length,Start Pos,End Pos,Value\n";
		write("data.csv", "Key,Name\n1,Ann\n2,Bob\n");
		write("lines.csv", "Key,Item\n1,X\n1,Y\n2,Z\n");
		// In head.map, H fills position 1, Key is numeric at 2-4 and Name is alphabetic at 5-8. So
		// key 1 with Ann gives H001Ann plus one padding space, and in line.map, Item X at 2-3
		// gives "DX ".
		write("head.map", head + "1,Record,A,1,1,1,H\n2,Key,N,3,2,4,||Key||\n3,Name,A,4,5,8,||Name||\n");
		write("line.map", head + "1,Record,A,1,1,1,D\n2,Item,A,2,2,3,||Item||\n");
		String keys = "keyName,sourceFile_0,mappingFile_0,sourceFile_1,mappingFile_1";
		// sourceFile_0 is none, so level 0 reads the processed file; each level-1 record from
		// lines.csv follows the head record of its key.
		assertEquals("data_PP.csv", run("exports.GenerateFixedPositionFile", null, "data.csv", keys, "Key,none," + dir + "/head.map," + dir + "/lines.csv," + dir + "/line.map"));
		assertEquals("H001Ann \nDX \nDY \nH002Bob \nDZ \n", read("data_PP.csv"));
		// With Item moved to positions 3-4, so that position 2 is left unmapped, the run returns
		// null.
		write("line.map", head + "1,Record,A,1,1,1,D\n2,Item,A,2,3,4,||Item||\n");
		assertNull(run("exports.GenerateFixedPositionFile", null, "data.csv", keys, "Key,none," + dir + "/head.map," + dir + "/lines.csv," + dir + "/line.map"));
		// a key without secondary records leaves the records of the next key in place
		write("line.map", head + "1,Record,A,1,1,1,D\n2,Item,A,2,2,3,||Item||\n");
		write("data.csv", "Key,Name\n1,Ann\n2,Bob\n3,Cy\n");
		// Key 2 has no line and key 3 has two: Bob's head record stands alone, and Z and W follow
		// Cy.
		write("lines.csv", "Key,Item\n1,X\n3,Z\n3,W\n");
		assertEquals("data_PP.csv", run("exports.GenerateFixedPositionFile", null, "data.csv", keys, "Key,none," + dir + "/head.map," + dir + "/lines.csv," + dir + "/line.map"));
		assertEquals("H001Ann \nDX \nH002Bob \nH003Cy  \nDZ \nDW \n", read("data_PP.csv"));
		// a mapping file that cannot be read (here a folder) generates nothing
		assertNull(run("exports.GenerateFixedPositionFile", null, "data.csv", keys, "Key,none," + dir + "/head.map," + dir + "/lines.csv," + dir));
	}

	@Test
	void fixedPositionFileSkipsAnEmptySecondaryFile() throws Exception {
		String head = "Field,Description,Type,Length,Start Pos,End Pos,Value\n";
		write("data.csv", "Key,Name\n1,Ann\n2,Bob\n");
		write("empty.csv", "");
		write("lines.csv", "Key,Item\n1,X\n1,Y\n2,Z\n");
		write("head.map", head + "1,Record,A,1,1,1,H\n2,Key,N,3,2,4,||Key||\n3,Name,A,4,5,8,||Name||\n");
		write("line.map", head + "1,Record,A,1,1,1,D\n2,Item,A,2,2,3,||Item||\n");
		// Level 1 reads an empty file and level 2 the real lines. The output equals the two-level
		// result, so the empty level adds no record.
		assertEquals("data_PP.csv", run("exports.GenerateFixedPositionFile", null, "data.csv",
				"keyName,sourceFile_0,mappingFile_0,sourceFile_1,mappingFile_1,sourceFile_2,mappingFile_2",
				"Key,none," + dir + "/head.map," + dir + "/empty.csv," + dir + "/line.map," + dir + "/lines.csv," + dir + "/line.map"));
		assertEquals("H001Ann \nDX \nDY \nH002Bob \nDZ \n", read("data_PP.csv"));
	}

	@Test
	void includeDamFilesZipsTheVariantsOfEachFileInsideTheDamRoot() throws Exception {
		dam("dam/Original/" + u + "/a.tif");
		dam("dam/Thumbnail/" + u + "/a.jpg");
		// Only the first row names a file under the DAM root; the second climbs out of it with ../
		// and must add no entry.
		write("data.csv", "SKU,FilePath\nA1," + u + "/a.tif\nA2,../../../etc/passwd\n");
		assertEquals("data.zip", run("exports.IncludeDamFiles", null, "data.csv", "filePathColumn,variant1,variant2,targetFileName",
				"FilePath,Original,Thumbnail,products"));
		try (ZipFile zip = new ZipFile(dir.resolve("data.zip").toFile())) {
			// Folder entries are filtered out. The zip holds each variant under its variant
			// folder, plus the data file renamed to targetFileName.csv.
			assertEquals(List.of("Original/" + u + "/a.tif", "Thumbnail/" + u + "/a.jpg", "products.csv"),
					zip.stream().map(e -> e.getName()).filter(n -> !n.endsWith("/")).sorted().toList());
		}
	}

	@Test
	void moveDamAssetsCopiesTheOriginalsAndDropsFilePath() throws Exception {
		dam("dam/Original/" + u + "/a.tif");
		Files.createDirectories(dir.resolve("drop"));
		write("data.csv", "SKU,FileName,FilePath\nA1,a.tif," + u + "/a.tif\nA2,b.tif," + u + "/b.tif\n");
		// A real export job row is created, so that the processor's error count can be read back
		// from Scheduled Export Jobs.
		String job = ScheduledActivitiesHelper.launchExportJob("Part Export", null, false, msgs);
		String out = run("exports.MoveDamAssets", job, "data.csv", "portalDamDrop,fileEncoding", dir + "/drop,UTF-8");
		// Only A1, whose original exists, remains, and the FilePath column is dropped. A2's
		// missing b.tif counts as one error on the job.
		assertEquals("SKU,FileName\nA1,a.tif\n", read(out));
		assertTrue(Files.exists(dir.resolve("drop/a.tif")));
		assertEquals("1", HostDb.value("epim", "select \"# Errors\" from \"Scheduled Export Jobs\" where \"Export Job\" = ?", job));
	}

	@Test
	void moveDamAssetsAndUpdateAttributesCopiesOriginalAndVariantToThePortal() throws Exception {
		dam("dam/Original/" + u + "/a.tif");
		dam("dam/Thumbnail/" + u + "/a.jpg");
		// The portal variant folders must exist beforehand. Copies are named after FileName, with
		// each variant's own extension: tif for Original and jpg for Thumbnail.
		Files.createDirectories(Path.of("/tmp/services/portal/dam/Original"));
		Files.createDirectories(Path.of("/tmp/services/portal/dam/Thumbnail"));
		write("data.csv", "SKU,FileName,FilePath\nA1," + u + ".tif," + u + "/a.tif\n");
		assertEquals("data.csv", run("exports.MoveDamAssetsAndUpdateAttributesForItemsInFile", null, "data.csv", "primaryKey1,attribute1,fileName,fileEncoding",
				"SKU,Synced=Yes,update.csv,UTF-8"));
		assertEquals("SKU,Synced\nA1,Yes\n", read("update.csv"));
		assertTrue(Files.exists(Path.of("/tmp/services/portal/dam/Original/" + u + ".tif")));
		assertTrue(Files.exists(Path.of("/tmp/services/portal/dam/Thumbnail/" + u + ".jpg")));
	}

	@Test
	void xlsxDataCellUpdateFillsTheTemplateAreaThroughTheHostPage() throws Exception {
		// The template puts Price and SKU as header cells at B2 and C2, that is on row index 1.
		try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(dir.resolve("template.xlsx"))) {
			Sheet sh = wb.createSheet();
			sh.createRow(1).createCell(1).setCellValue("Price");
			sh.getRow(1).createCell(2).setCellValue("SKU");
			wb.write(out);
		}
		write("data.csv", "SKU,Price\nA1,1.50\nA2,2.50\n");
		// Area B2:C4 covers the header row and two data rows. A2 lands on row index 3 with Price
		// in B and SKU in C, following the template's column order, not the CSV's.
		assertEquals("data.xlsx", run("exports.ProcessXlsxDataCellUpdate", null, "data.csv",
				"originalStaticTemplatePath,targetTableAreaStartCellRef,targetTableAreaEndCellRef", dir + "/template.xlsx,B2,C4"));
		Sheet sh = book("data.xlsx").getSheetAt(0);
		assertEquals("2.50 A2", cell(sh, 3, 1) + " " + cell(sh, 3, 2));
	}

	@Test
	void damMasterDeleteRemovesTheFilesOfTheSavedSetInEveryVariant() throws Exception {
		Path original = dam("dam/Original/exports-try/a.tif"), thumbnail = dam("dam/Thumbnail/exports-try/a.tif");
		// Seeds a saved set holding one item, clearing any earlier copy first so the inserts do
		// not collide.
		HostDb.update("epim", "delete from B_SAVED_SET_ITEM where SAVED_SET_ID = 771; delete from B_SAVED_SET where SAVED_SET_ID = 771;"
				+ " insert into B_SAVED_SET (SAVED_SET_ID, NAME, MASTER_REPOSITORY_ID) values (771, 'DAM Delete', 1510); insert into B_SAVED_SET_ITEM values (771, 77601)");
		// A query is taken from the processor's static pool and freed, so the pool holds a known
		// free query; getting the same object back after the run shows the processor returned what
		// it borrowed.
		DBQueryPool pool = DAMMasterDeleteAssetFromSavedSet.dbQueryPool;
		DBQuery query = pool.getQuery();
		pool.freeQuery(query);
		assertEquals("data.csv", run("exports.DAMMasterDeleteAssetFromSavedSet", null, "data.csv", "SavedSetName", "DAM Delete"));
		// The asset's copies in both the Original and Thumbnail variants are removed.
		assertFalse(Files.exists(original) || Files.exists(thumbnail));
		DBQuery again = pool.getQuery();
		pool.freeQuery(again);
		assertSame(query, again);
		// An unknown saved set name yields null and a message that names the set.
		assertNull(run("exports.DAMMasterDeleteAssetFromSavedSet", null, "data.csv", "SavedSetName", "No Such Set"));
		assertTrue(msgs.toString().contains("No DAMMaster records found using Saved Set= No Such Set"), msgs.toString());
	}

	@Test
	void taxonomyNodeListLaunchesOneTemplateExportPerNodeAndTheZipExport() throws Exception {
		write("nodes.txt", "TOOLS\nGARDEN\n");
		String keys = "repositoryName,taxonomyAttributeName,batchNumber,publicationName,recordsPerSubBatch,subBatchDelayMinutes,nodeDelaySeconds,managerLogin,"
				+ "createZipFile,scheduledExport";
		// The node list file name is the result. The two nodes each launch a template export,
		// followed by one zip job, and all of them carry u as batch number in Parameter4.
		assertEquals("nodes.txt", run("exports.ProcessTaxonomyTemplateNodeList", null, "nodes.txt", keys,
				"Product Staging,Category," + u + ",Web Catalog,10,0,0,jsmith,Yes,TaxonomyTemplateExport"));
		List<Map<String, Object>> jobs = HostDb.rows("epim", "select \"Export Name\", \"Parameter2\", \"Additional Conditions\" from \"Scheduled Export Jobs\""
				+ " where \"Parameter4\" = ? order by \"InternalRecordId\"", u);
		assertEquals("[TaxonomyTemplateExport TOOLS, TaxonomyTemplateExport GARDEN, TaxonomyTemplateExportZip null]",
				jobs.stream().map(j -> j.get("Export Name") + " " + j.get("Parameter2")).toList().toString());
		// The job's Additional Conditions is a where clause over alias v; run against Product
		// Staging, it selects the GARDEN records.
		assertEquals("GARDEN", HostDb.value("epim", "select \"Category\" from \"Product Staging\" v where " + jobs.get(1).get("Additional Conditions")));
	}

	@Test
	void taxonomyTemplateExportZipPacksTheCompletedFilesOfTheBatch() throws Exception {
		// Two jobs of one batch are created, TOOLS Completed and GARDEN in Error, and only the
		// Completed file is expected in the zip.
		for (String node : new String[] { "TOOLS", "GARDEN" }) {
			write(node + ".xlsx", node);
			ScheduledActivitiesHelper.launchExportJob("TaxonomyTemplateExport", new HashMap<>(Map.of("Parameter4", u, "Export File Name", node + ".xlsx",
					"Target Path", dir.toString(), "Export Status", node.equals("TOOLS") ? "Completed" : "Error")), false, msgs);
		}
		// The zip takes the name passed in, u.zip, and is written to the same directory.
		assertEquals(u + ".zip", run("exports.TaxonomyTemplateExportZip", null, u + ".zip", "batchNumber", u));
		try (ZipFile zip = new ZipFile(dir.resolve(u + ".zip").toFile())) {
			assertEquals("[TOOLS.xlsx]", zip.stream().map(e -> e.getName()).toList().toString());
		}
		// a rerun of the batch finds its working directory there and makes no zip
		assertNull(run("exports.TaxonomyTemplateExportZip", null, u + ".zip", "batchNumber", u));
		// The rerun must also leave no folder named null in the directory.
		assertFalse(Files.exists(dir.resolve("null")));
	}

	@Test
	void taxonomyTemplateExportShadesTheAttributesThePublicationMapsForTheNode() throws Exception {
		assertEquals("t.xlsx", run("exports.ProcessTaxonomyTemplateExport", null, "t.xlsx",
				"exportTemplate,publicationName,taxonomyNode,categorySpecificAssociations,repositoryName",
				"Taxonomy Globals,Web Catalog,TOOLS.DRILLS,Category Associations,Category Attributes"));
		Sheet sh = book("t.xlsx").getSheetAt(0);
		assertEquals("SKU Description Voltage Torque Length", row(sh, 0, 5));
		// Voltage in column 2 carries fill colour index 42 and Torque in column 3 does not; the
		// header runs from the global SKU and Description into the node's attributes.
		assertEquals(42, sh.getRow(0).getCell(2).getCellStyle().getFillForegroundColor());
		assertFalse(sh.getRow(0).getCell(3).getCellStyle().getFillForegroundColor() == 42);
	}

	@Test
	void mergeSortTemplateKeepsTheGlobalsAndTheAttributesOfTheNode() throws Exception {
		write("data.csv", "SKU,Category,Voltage,Torque,Length\nA1,TOOLS.DRILLS,18V,50Nm,x\n");
		String out = run("exports.ProcessPublicationMergeAutomatedSortTemplate", null, "data.csv",
				"dynamicAssociationName,taxonomyColumnName,lastGlobalAttributeName,sortSpecId", "Category Associations,Category,Category,SPEC-1");
		// The output name starts with the node taken from the taxonomy column and is an .xls
		// workbook.
		assertTrue(out.startsWith("TOOLS.DRILLS_") && out.endsWith(".xls"), out);
		Sheet sh = book(out).getSheetAt(0);
		// The Sort Group label sits at row index 5, column 1, followed by the header and the
		// record. Length is absent, and Torque comes before Voltage.
		assertEquals("Sort Group", cell(sh, 5, 1));
		assertEquals("SKU Category Torque Voltage / A1 TOOLS.DRILLS 50Nm 18V", row(sh, 6, 4) + " / " + row(sh, 7, 4));
	}

	@Test
	void splitDeltaExportMakesASavedSetAndAnExportJobPerBatch() throws Exception {
		// batchSize 1 over the records matched by the additional conditions gives one saved set
		// and one export job per record.
		String out = run("exports.SplitDeltaExportIntoMultipleParts", null, "data.csv",
				"repositoryName,batchSize,savedSetName,deltaExport,lastExportDatetime,additionalConditions,targetScheduledExport,parameter3",
				"Product Staging,1,Split " + u + ",Change,2000-01-01 00:00:00,v.\"Category\" = 'TOOLS' and v.\"InternalRecordId\" < 9020,Part Export," + u);
		// The output holds a header line and then one record id per line; the matched ids are 9011
		// and 9013.
		List<String> ids = List.of(read(out).split("\r?\n"));
		assertEquals(List.of("9011", "9013"), ids.subList(1, ids.size()).stream().sorted().toList());
		// Each job's Parameter2 is its batch number, 1 and 2, joined through Parameter1 to its
		// saved set's single item, in the order of the file.
		assertEquals("[1 " + ids.get(1) + ", 2 " + ids.get(2) + "]", HostDb.rows("epim", "select j.\"Parameter2\" || ' ' || si.ITEM_ID from \"Scheduled Export Jobs\" j"
				+ " join B_SAVED_SET s on s.NAME = j.\"Parameter1\" join B_SAVED_SET_ITEM si on si.SAVED_SET_ID = s.SAVED_SET_ID"
				+ " where j.\"Parameter3\" = ? order by 1", u).stream().map(r -> r.values().iterator().next()).toList().toString());
	}

	@Test
	void translationRequestAddsKeysAndDescriptionsAndLogsEachRequest() throws Exception {
		write("req.csv", "CN_Translation_Name,CN_Attribute_Language,CN_Translate_Language,CN_Internal_Record_ID,CN_Attribute_Name,CN_Attribute_Value,SKU,Description\n"
				+ "TR-DE,en,de,9011,Description,Cordless drill,SKU-1001,Cordless drill\n");
		// The request keeps the key columns SKU and Description ahead of the attribute name and
		// value, and adds an empty translated-value column. The log records the attribute, the
		// first key as CN_PK1, status Requested and the language.
		assertEquals("req_PP.csv", run("changenotification.ProcessLanguageTranslationRequest", null, "req.csv",
				"requestFileFormat,logFileImportTemplate,logFileDirectoryName,logFileName", "CSV,Translation Log," + dir + ",log.csv"));
		assertEquals("CN_Translation_Name,CN_Attribute_Language,CN_Translate_Language,CN_Internal_Record_ID,SKU,Description,CN_Attribute_Name,CN_Attribute_Value,"
				+ "CN_Attribute_Translated_Value\nTR-DE,en,de,9011,SKU-1001,Cordless drill,Description,Cordless drill,\n", read("req_PP.csv"));
		assertEquals("CN_Attribute_Name,CN_PK1,CN_Request_Status,CN_Translate_Language\nDescription,SKU-1001,Requested,de\n", read("log.csv"));
	}

	@Test
	void translationRequestFailsWhenTheXlsxFileCannotBeCreated() throws Exception {
		write("req.csv", "CN_Translation_Name,CN_Attribute_Language,CN_Translate_Language,CN_Internal_Record_ID,CN_Attribute_Name,CN_Attribute_Value,SKU\n"
				+ "TR-DE,en,de,9011,Description,Cordless drill,SKU-1001\n");
		// A folder already occupies req_PP.xlsx, so the workbook cannot be written and the run
		// returns null.
		Files.createDirectories(dir.resolve("req_PP.xlsx"));
		assertNull(run("changenotification.ProcessLanguageTranslationRequest", null, "req.csv",
				"requestFileFormat,logFileImportTemplate,logFileDirectoryName,logFileName", "XLSX,Translation Log," + dir + ",log.csv"));
	}

	@Test
	void translationResponsePivotsTheRowsOfEachRecordAndLaunchesTheImport() throws Exception {
		write("resp.csv", "CN_Translation_Name,CN_Translate_Language,SKU,CN_Attribute_Name,CN_Attribute_Translated_Value\nTR-DE,de,SKU-1001,Description,Akkuschrauber\n"
				+ "TR-DE,de,SKU-1001,Status,Neu\nTR-DE,de,SKU-1002,Description,Gartenschlauch\n");
		String keys = "requestFileFormat,pivotFileDirectoryName,logFileImportTemplate,logFileName,templateScheduledImport";
		String values = "CSV," + dir + ",Translation Log,x,Translation Import";
		// Rows of one SKU merge into one row with a column per attribute name; SKU-1002 has no
		// Status, so its cell is empty.
		assertEquals("resp_PP.csv", run("changenotification.ProcessLanguageTranslationResponse", null, "resp.csv", keys, values));
		assertEquals("Description,SKU,Status\nAkkuschrauber,SKU-1001,Neu\nGartenschlauch,SKU-1002,\n", read("resp_PIVOT.csv"));
		// Line index 2 of the _PP file logs the second response row: Status for SKU-1001, Updated,
		// language de.
		assertEquals("Status,SKU-1001,Updated,de", read("resp_PP.csv").split("\n")[2]);
		// The launched import is named from TRR_, the repository and the language, and it imports
		// the pivot file from the pivot directory.
		assertEquals("TRR_Product Staging_de resp_PIVOT.csv", HostDb.value("epim", "select \"Import Name\" || ' ' || \"Import File Name\" from \"Scheduled Import Jobs\""
				+ " where \"Import Directory Name\" = ?", dir.toString()));
		write("one.csv", "CN_Translation_Name,CN_Translate_Language,SKU,CN_Attribute_Name,CN_Attribute_Translated_Value\nTR-DE,de,SKU-1003,Status,Neu\n");
		// A response of a single row still produces its _PP file.
		assertEquals("one_PP.csv", run("changenotification.ProcessLanguageTranslationResponse", null, "one.csv", keys, values));
	}

	@Test
	void translationResponseRejectsAMissingXlsxFileAndAnEmptyCsvFile() throws Exception {
		// A missing XLSX returns null without the message of a class that failed to load, so the
		// failure comes from the file.
		assertNull(run("changenotification.ProcessLanguageTranslationResponse", null, "none.xlsx",
				"requestFileFormat,pivotFileDirectoryName,logFileImportTemplate,logFileName,templateScheduledImport", "XLSX," + dir + ",Translation Log,x,Translation Import"));
		assertFalse(msgs.toString().contains("Unable to load and execute"), msgs.toString());
		write("empty.csv", "");
		// An empty CSV has no header row and is rejected with that message.
		assertNull(run("changenotification.ProcessLanguageTranslationResponse", null, "empty.csv",
				"requestFileFormat,pivotFileDirectoryName,logFileImportTemplate,logFileName,templateScheduledImport", "CSV," + dir + ",Translation Log,x,Translation Import"));
		assertTrue(msgs.toString().contains("Header row empty - file rejected."), msgs.toString());
	}

	@Test
	void changeNotificationReportLaunchesAReportPerOwnerGroupOfTheRecipients() throws Exception {
		// The report file stays empty. The run's effect is the launched jobs, and the file name is
		// returned unchanged.
		write("report.csv", "");
		assertEquals("report.csv", run("changenotification.ProcessLaunchChangeNotificationReport", null, "report.csv",
				"reportName,templateScheduledExport,lastExportDatetime,emailSubject", "Price Report,CN Report,2024-01-01 00:00:00," + u));
		List<Map<String, Object>> jobs = HostDb.rows("epim", "select \"Export Name\", \"Target Email\", \"View SQL\" from \"Scheduled Export Jobs\""
				+ " where \"Email Subject\" = ?", u);
		// Exactly one job is found for subject u, named after the template and the owner group and
		// addressed to that group's recipient.
		assertEquals(1, jobs.size());
		assertEquals("CN Report_Product Managers jsmith@example.com", jobs.get(0).get("Export Name") + " " + jobs.get(0).get("Target Email"));
		// Running the job's View SQL directly returns one change record with its user, repository,
		// prior value and new value.
		assertEquals("[{User=jsmith, Change Date=2024-05-01 10:00:00, repository=Product Staging, Description=Cordless drill, Status=New, attribute=Price, "
				+ "Prior Value=89.90, New Value=99.00}]", HostDb.rows("epim", (String) jobs.get(0).get("View SQL")).toString());
	}

	@Test
	void ediPreProcessorWritesARowPerOutputSectionWithItsParentsFields() throws Exception {
		// An X12 interchange made of a fixed-width ISA header, a BEG segment carrying PO1001, and
		// three PO1 lines.
		write("po.edi", "ISA*00*" + " ".repeat(10) + "*00*" + " ".repeat(10) + "*ZZ*SENDER" + " ".repeat(9) + "*ZZ*RECEIVER" + " ".repeat(7)
				+ "*240101*1200*U*00401*000000001*0*P*>~BEG*00*SA*PO1001~PO1*1*10*EA*9.95**VP*SKU-1~PO1*2*5*EA*1.50**BP*X~PO1*3*5*EA*1.50**VP* SKU-3 ~");
		// The result is the name of the output section, Lines, whose rows go to
		// baseFileName_Lines.csv.
		assertEquals("Lines", run("edi.EdiPreProcessor", null, "po.edi", "baseFileName,ediSpecification", "B1,PO"));
		assertEquals("PO Number,Line,SKU\nPO1001,1,SKU-1\nPO1001,2,\nPO1001,3,SKU-3\n", read("B1_Lines.csv"));
	}
}
