/*
 * Runs each pre-processing class of the imports package through ProcessFile, the same entry point
 * a Scheduled Import uses, on files written to a per-test temporary directory. Comma-separated key
 * and value strings become the property map, and `run` passes the fully qualified class name with
 * them. Each test then checks three things: the returned file name, where null means the step
 * failed; the files left in the directory; and rows in the stub databases. A one-time setup seeds
 * those databases and starts the stub HTTP server, and rows changed by one test stay visible to
 * the others.
 */
package com.mitevan.services.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mitevan.services.util.ProcessFile;
import com.mitevan.services.util.ScheduledActivitiesHelper;

import stubs.HostDb;
import stubs.HostHttpServer;

class ImportProcessorsTest {

	/**
	 * JUnit creates a new instance for each test method, so every test gets its own empty
	 * directory, and every input and output path is resolved against it.
	 */
	@TempDir
	Path dir;
	/**
	 * Stays null except in the image-package test, which sets it to a real Import Job value before
	 * calling run so the processor can update that job's counters.
	 */
	String job;
	/**
	 * Receives the processor's PrintWriter output; tests search it for validation text such as the
	 * warning about an unknown column.
	 */
	StringWriter report = new StringWriter();
	/**
	 * Accumulates messages across every run call within one test, so a later contains check can
	 * also match text left by an earlier call.
	 */
	StringBuffer msgs = new StringBuffer();

	@BeforeAll
	static void loadTryData() throws Exception {
		// The scripts run in this order, base data first and then the import fixtures that depend
		// on it, with paths relative to the module's working directory.
		HostDb.runScript(Path.of("../stubs/db/try/try-data.sql"));
		HostDb.runScript(Path.of("../stubs/db/try/imports-a.sql"));
		try {
			// Any failure other than the port being taken propagates and fails the whole class
			// before a test runs.
			HostHttpServer.start();
		} catch (BindException e) {
			// another JVM serves the host's endpoints
		}
	}

	/** The pre-processing step of ImportData: the Scheduled Import's Preprocess Keys/Values handed to ProcessFile. */
	private String run(String processor, String file, String keys, String values) {
		// The keys and values are split on commas and paired by position, so a value can never
		// contain a comma; "extension" pairs with ".csv", for example.
		HashMap<String, String> args = ScheduledActivitiesHelper.getProperties(new Hashtable<String, String>(), "Preprocess Keys", keys, values);
		// The returned name is the file the following import step would read, or null when the
		// processor reports failure.
		return ProcessFile.getInstance().processFile(job, dir.toString(), file, "com.mitevan.services.imports." + processor, args, new HashMap<>(),
				new TreeMap<>(), msgs, new PrintWriter(report), null);
	}

	private void write(String name, String text) throws IOException {
		// Creates parent folders so names such as "src/part1.csv" work; the parent is never null
		// because the name is resolved under dir.
		Files.createDirectories(dir.resolve(name).getParent());
		Files.writeString(dir.resolve(name), text);
	}

	private String read(String name) throws IOException {
		return Files.readString(dir.resolve(name));
	}

	private void zip(String name, String... entries) throws IOException {
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(dir.resolve(name)))) {
			for (String e : entries) {
				z.putNextEntry(new ZipEntry(e));
				// Each entry's content is its own name, which lets a test check an extracted file
				// by comparing its text to its name, as with b.csv.
				z.write(e.getBytes());
				z.closeEntry();
			}
		}
	}

	@Test
	void addFieldsAppendsConstantColumnsAndQuotesValues() throws Exception {
		write("in.csv", "SKU,Name,\nA1,Drill,\n");
		// The header's empty trailing column is replaced, not kept, and the value holding a quote
		// is wrapped in quotes with the quote doubled; the output name is the input's base name
		// plus "_PP".
		assertEquals("in_PP.csv", run("PreProcessAddFields", "in.csv", "attribute1,value1,attribute2,value2", "Brand,ACME,Note,a\"b"));
		assertEquals("SKU,Name,Brand,Note\nA1,Drill,ACME,\"a\"\"b\"\n", read("in_PP.csv"));
	}

	@Test
	void concatenateColumnsFillsTheTargetFromTheFormula() throws Exception {
		write("c.csv", "SKU,Color,Size\nA1,Red,XL\nA2,,M\n");
		// [space] becomes the separator between formula parts, and it is expected only between
		// non-empty parts: row A2 has no Color, so its Title is "M" and not " M".
		assertEquals("c_PP.csv", run("PreProcessConcatenateColumns", "c.csv", "targetColumn0,formulaExpression0,targetDelimiter0", "Title,[Color][Size],[space]"));
		assertEquals("SKU,Color,Size,Title\nA1,Red,XL,Red XL\nA2,,M,M\n", read("c_PP.csv"));
	}

	@Test
	void concatenateColumnsWritesARowWhoseFormulaColumnsAreEmpty() throws Exception {
		write("c.csv", "SKU,Color,Size\nA1,,\nA2,Red,XL\n");
		// A row whose formula columns are all empty must still be written, with an empty target
		// cell, not skipped.
		assertEquals("c_PP.csv", run("PreProcessConcatenateColumns", "c.csv", "targetColumn0,formulaExpression0,targetDelimiter0", "Title,[Color][Size],[space]"));
		assertEquals("SKU,Color,Size,Title\nA1,,,\nA2,Red,XL,Red XL\n", read("c_PP.csv"));
	}

	@Test
	void uncompressKeepsTheFileWithTheExtension() throws Exception {
		zip("u.zip", "a.txt", "b.csv");
		assertEquals("b.csv", run("UncompressZipFile", "u.zip", "extension", ".csv"));
		assertEquals("b.csv", read("b.csv"));
		write("n.txt", "x");
		// Input that is not a zip archive yields null and a message, with no exception.
		assertNull(run("UncompressZipFile", "n.txt", "extension", ".csv"));
		assertTrue(msgs.toString().contains("File is not a zip file."), msgs.toString());
	}

	@Test
	void imagePackageMovesTheValidImagesAndCountsThem() throws Exception {
		zip("p.zip", "i.jpg", "n.txt");
		Files.createDirectories(dir.resolve("img"));
		// Creates a repository item and then a job record on it, so the processor has a record
		// whose counters it can set.
		Object id = HostDb.value("epim", "insert into B_MASTER_REPOSITORY_ITEM (REPOSITORY_ID) select MASTER_REPOSITORY_ID from B_MASTER_REPOSITORY"
				+ " where NAME = 'Scheduled Import Jobs' returning ITEM_ID");
		job = String.valueOf(HostDb.value("epim", "insert into \"Scheduled Import Jobs\" (\"InternalRecordId\") values (?) returning \"Import Job\"", id));
		// Both entries count as processed: i.jpg is created, and n.txt is an error because .txt is
		// not among the pipe-separated image types.
		assertEquals("p.zip", run("ProcessImagePackage", "p.zip", "validUploadFileTypes,validImageFileTypes,imageDirectoryName", ".csv|.zip,.jpg|.png," + dir.resolve("img")));
		assertTrue(Files.exists(dir.resolve("img/i.jpg")) && !Files.exists(dir.resolve("img/n.txt")));
		assertEquals("2,1,1,Completed", HostDb.value("epim", "select concat_ws(',', \"# Processed\", \"# Created\", \"# Errors\", \"Import Status\")"
				+ " from \"Scheduled Import Jobs\" where \"InternalRecordId\" = ?", id));
	}

	@Test
	void horizontalFileBecomesOneLinePerNamedValue() throws Exception {
		// Only A1 yields lines. A2's triplets have an empty value or an empty name, so none is
		// expected, and Brand is left out because only SKU is an include column.
		write("h.csv", "SKU,Brand,Name1,Value1,UOM1,Name2,Value2,UOM2\nA1,Acme,Width,5,cm,Color,Red,\nA2,Acme,Weight,,kg,,,\n");
		// The return is the unchanged input name, while the rows are written to a new file named
		// vertical_1_h.csv.
		assertEquals("h.csv", run("HorizontalToVerticalAttValUomFileFormat", "h.csv", "includeColumn1,attributeNamePrefix,valuePrefix,uomPrefix", "SKU,Name,Value,UOM"));
		assertEquals("SKU,Attribute Name,Value,UOM\nA1,Width,5,cm\nA1,Color,Red,\n", read("vertical_1_h.csv"));
	}

	@Test
	void dynamicAttributesFileIsSplitIntoTheConfiguredParts() throws Exception {
		// Columns are assigned to parts by the "import.part" properties loaded from the fixtures.
		// Part 1 is written in dir and returned, later parts go to partDirectoryName, and Bogus
		// matches no part, so it is reported.
		write("d.csv", "SKU,Description,Color,Weight,Width,Bogus\nA1,Drill,Red,2,,x\n");
		Files.createDirectories(dir.resolve("parts"));
		assertEquals("P_Part1.csv", run("SplitDynamicAttributesFile", "d.csv", "importPartProperty,partDirectoryName,partFileName,repositoryName",
				"import.part," + dir.resolve("parts") + ",P,IA Products"));
		assertEquals("SKU,Description,Color\nA1,Drill,Red\n", read("P_Part1.csv"));
		assertEquals("SKU,Weight,Width\nA1,2,\n", read("parts/P_Part2.csv"));
		assertTrue(report.toString().contains("\"Bogus\" is not valid"), report.toString());
		// a delimiter other than the comma of the part properties is used in the header too
		write("d.csv", "SKU|Description|Color|Weight|Width\nA1|Drill|Red|2|\n");
		assertEquals("P_Part1.csv", run("SplitDynamicAttributesFile", "d.csv", "importPartProperty,partDirectoryName,partFileName,repositoryName,delimiter",
				"import.part," + dir.resolve("parts") + ",P,IA Products,|"));
		assertEquals("SKU|Description|Color\nA1|Drill|Red\n", read("P_Part1.csv"));
		// no part properties under the name: nothing to import
		assertNull(run("SplitDynamicAttributesFile", "d.csv", "importPartProperty,partDirectoryName,partFileName,repositoryName",
				"no.part," + dir.resolve("parts") + ",P,IA Products"));
	}

	@Test
	void keyValuePairsAreMergedPerRecordAndUnknownRecordsRejected() throws Exception {
		// The two A1 rows must merge into one record per part. NEW1 is not in the repository, and
		// with newRecord set to rejectRow it is dropped; Description appears empty because part
		// 1's columns come from its definition.
		write("kv.csv", "SKU,Attr1,Val1,Attr2,Val2\nA1,Color,Red,Weight,2\nA1,Width,5,,\nNEW1,Color,Blue,,\n");
		Files.createDirectories(dir.resolve("parts"));
		assertEquals("KV1.csv", run("SplitDynamicAttributesFromKeyValuePairFile", "kv.csv", "importPartProperty,partDirectoryName,partFileName,keyName,valueName,"
				+ "repositoryName,repositoryView,newRecord", "import.part," + dir.resolve("parts") + ",KV,Attr,Val,IA Products,IA Products,rejectRow"));
		assertEquals("SKU,Description,Color\nA1,,Red\n", read("KV1.csv"));
		assertEquals("SKU,Weight,Width\nA1,2,5\n", read("parts/KV2.csv"));
	}

	@Test
	void triplexFileIsSplitByTheTemplatesWithUom() throws Exception {
		write("t.csv", "SKU,Attr1,Val1,Uom1\nA1,Color,Red,\nA1,Width,5,cm\nA2,Bogus,1,\n");
		Files.createDirectories(dir.resolve("parts"));
		String keys = "importTemplateBase,partDirectoryName,partFileName,keyName,valueName,uomName,uomSuffix,repositoryName,rejectAnyError";
		// The trailing comma lets each call append its own rejectAnyError value.
		String values = "IA Part ," + dir.resolve("parts") + ",T,Attr,Val,Uom,_UOM,IA Products,";
		assertEquals("T1.csv", run("SplitKeyValueUomTriplexFile", "t.csv", keys, values + "false"));
		// With rejectAnyError false, A2's unknown attribute is skipped but A2 still gets rows with
		// empty cells; with true, the same file makes the whole run return null.
		assertEquals("Color,SKU\nRed,A1\n,A2\n", read("T1.csv"));
		assertEquals("SKU,Width,Width_UOM\nA1,5,cm\nA2,,\n", read("parts/T2.csv"));
		assertNull(run("SplitKeyValueUomTriplexFile", "t.csv", keys, values + "true"));
	}

	@Test
	void triplexFileIsRejectedWithoutThePartDirectory() throws Exception {
		write("t.csv", "SKU,Attr1,Val1,Uom1\nA1,Color,Red,\n");
		// The keys omit partDirectoryName, which must stop the run with a message before any part
		// is written.
		assertNull(run("SplitKeyValueUomTriplexFile", "t.csv", "importTemplateBase,partFileName,keyName,valueName,uomName,repositoryName", "IA Part ,T,Attr,Val,Uom,IA Products"));
		assertTrue(msgs.toString().contains("Argument partDirectoryName not defined."), msgs.toString());
	}

	@Test
	void multiRepositoryFileIsSplitPerTemplateAndLaunchesTheImport() throws Exception {
		// The input holds a duplicate A1 row, a quoted value with an embedded newline, and an
		// all-empty row. The expected parts drop the duplicate and the empty row, and replace the
		// newline with "/" through the searchValue0/replaceValue0 pair.
		write("m.csv", "SKU,Description,Price\nA1,Drill,10\nA1,Drill,10\nA2,\"Hose\nlong\",5\n,,\n");
		Files.createDirectories(dir.resolve("out"));
		// Points the target import at the temporary "out" folder, so its part file, prices.csv,
		// lands where the test can read it.
		HostDb.update("epim", "update \"Scheduled Imports\" set \"Import Directory Name\" = ? where \"Import Name\" = 'IA Prices'", dir.resolve("out").toString());
		assertEquals("m_PP.csv", run("ProcessMultiRepositoryFile", "m.csv", "mainImportTemplate,targetScheduledImport0,searchValue0,replaceValue0", "IA Main,IA Prices,\\n,/"));
		assertEquals("Description,SKU\nDrill,A1\nHose/long,A2\n", read("m_PP.csv"));
		assertEquals("Price,SKU\n10,A1\n5,A2\n", read("out/prices.csv"));
		// Taking the highest InternalRecordId selects the job this run created, since earlier runs
		// may have left jobs in Processing.
		String importJob = String.valueOf(HostDb.value("epim", "select \"Import Job\" from \"Scheduled Import Jobs\" where \"Import Name\" = 'IA Prices' and \"Import Status\" = 'Processing'"
				+ " order by \"InternalRecordId\" desc"));
		// The launched work item must carry both the new job and the target import name as
		// properties of the same version.
		assertEquals("IA Prices", HostDb.value("epx", "select n.PROPERTY_VALUE from P_WORK_ITEM_PROPERTY j join P_WORK_ITEM_PROPERTY n on n.WORK_VERSION_ID = j.WORK_VERSION_ID"
				+ " where j.PROPERTY_KEY = 'Import Job' and j.PROPERTY_VALUE = ? and n.PROPERTY_KEY = 'Import Name'", importJob));
	}

	@Test
	void multiRepositoryFileWritesNoPartsWhenTheFileCannotBeOpenedOrTheMainTemplateIsUnknown() throws Exception {
		HostDb.update("epim", "update \"Scheduled Imports\" set \"Import Directory Name\" = ? where \"Import Name\" = 'IA Prices'", dir.toString());
		// A missing input file must yield null and leave neither the main part nor the target
		// import's part behind.
		assertNull(run("ProcessMultiRepositoryFile", "none.csv", "mainImportTemplate,targetScheduledImport0", "IA Main,IA Prices"));
		assertFalse(Files.exists(dir.resolve("none_PP.csv")) || Files.exists(dir.resolve("prices.csv")));
		write("m.csv", "SKU,Description,Price\nA1,Drill,10\n");
		assertNull(run("ProcessMultiRepositoryFile", "m.csv", "mainImportTemplate,targetScheduledImport0", "No Such,IA Prices"));
		// An unknown main template must also yield null, but not through the message about loading
		// and executing the processor class.
		assertFalse(msgs.toString().contains("Unable to load and execute"), msgs.toString());
	}

	@Test
	void csvFilesAreConcatenatedUnderTheTemplateHeader() throws Exception {
		write("ctl.csv", "SKU,Color\nA1,Red\n");
		write("src/part1.csv", "SKU,Description\nA2,Hammer\nA4,\n");
		write("src/part2.csv", "SKU,Bogus\nA3,x\n");
		// validateHeader "some" and clearEmptyValues true are expected to skip part2.csv for its
		// Bogus column and to write the empty Description of A4 as "[clear]".
		assertEquals("all.csv", run("ConcatenateCSVFiles", "ctl.csv", "sourceDirectoryName,filePattern,sortType,targetFileName,importTemplateName,clearEmptyValues,validateHeader",
				dir.resolve("src") + ",part*.csv,name asc,all.csv,IA Concat,true,some"));
		// The control file's row comes first, then the matched files in name order, and every row
		// is laid out under the template's columns.
		assertEquals("Color,Description,SKU\nRed,,A1\n,Hammer,A2\n,[clear],A4\n", read("all.csv"));
		// A merged source file is removed from the source folder, while the rejected part2.csv
		// stays.
		assertTrue(Files.exists(dir.resolve("src/part2.csv")) && !Files.exists(dir.resolve("src/part1.csv")));
	}

	@Test
	void customCodeSetsAreImportedPerCodeSetOfTheFile() throws Exception {
		write("cs.csv", "Code Set,Code,Description,Parent\nIA Colors,RED,Rouge,\nIA Colors,GREEN,Green,\nIA Sizes,M,Medium,\n");
		// The returned path is named after the last code set in the file. Afterwards RED's
		// description is updated, GREEN is added, and the fixture codes BLUE and S stay untouched.
		assertEquals(dir + "/IA Sizes_cs.csv", run("ImportCustomCodeSets", "cs.csv", "multipleCodeSets,addFlag,updateFlag", "Yes,1,1"));
		assertEquals("BLUE=Blue,GREEN=Green,RED=Rouge,M=Medium,S=Small", HostDb.value("epim", "select string_agg(CODE || '=' || DESCRIPTION, ',' order by CODE_SET_ID, CODE)"
				+ " from B_CODE_SET_DETAIL where CODE_SET_ID in (1101, 1102)"));
		// Without addFlag or updateFlag there is nothing to do, so the run returns null with a
		// message.
		assertNull(run("ImportCustomCodeSets", "cs.csv", "multipleCodeSets", "Yes"));
		assertTrue(msgs.toString().contains("No action specified"));
	}

	@Test
	void customCodeSetsKeepACommaInsideASemicolonDelimitedValue() throws Exception {
		write("cs.csv", "Code Set;Code;Description;Parent\nIA Colors;RED;Red, dark;\n");
		// With ";" as the delimiter, the comma inside the description must stay part of the value,
		// whether or not a text qualifier is given.
		assertEquals(dir + "/IA Colors_cs.csv", run("ImportCustomCodeSets", "cs.csv", "multipleCodeSets,addFlag,updateFlag,delimiter,textQualifier", "Yes,1,1,;,\""));
		assertEquals("Red, dark", HostDb.value("epim", "select DESCRIPTION from B_CODE_SET_DETAIL where CODE_SET_ID = 1101 and CODE = 'RED'"));
		// without a text qualifier too
		write("cs.csv", "Code Set;Code;Description;Parent\nIA Sizes;M;Medium, wide;\n");
		assertEquals(dir + "/IA Sizes_cs.csv", run("ImportCustomCodeSets", "cs.csv", "multipleCodeSets,addFlag,updateFlag,delimiter", "Yes,1,1,;"));
		assertEquals("Medium, wide", HostDb.value("epim", "select DESCRIPTION from B_CODE_SET_DETAIL where CODE_SET_ID = 1102 and CODE = 'M'"));
	}

	@Test
	void customCodeSetsFailOnALineWithTooFewColumns() throws Exception {
		write("cs.csv", "Code Set,Code,Description,Parent\nIA Sizes,XXL,Extra large,\nIA Sizes,XL\n");
		assertNull(run("ImportCustomCodeSets", "cs.csv", "multipleCodeSets,addFlag,updateFlag", "Yes,1,1"));
		assertTrue(msgs.toString().contains("Invalid line(3)"), msgs.toString());
		assertNull(HostDb.value("epim", "select 1 from B_CODE_SET_DETAIL where CODE_SET_ID = 1102 and CODE = 'XXL'"));
	}

	@Test
	void customCodeSetsFailWhenTheFileCannotBeOpened() throws Exception {
		assertNull(run("ImportCustomCodeSets", "none.csv", "multipleCodeSets,addFlag,updateFlag", "Yes,1,1"));
	}

	@Test
	void portalChangesReportIsMailedToTheRole() throws Exception {
		write("pc.csv", "itemId,Repository Name,Portal Member,Portal Pending Approval Submitted By,Portal Send Datetime,Portal Send Level,Portal Send Message\n"
				+ "1,IA Products,M1,u1,2024-01-01,2,Price changed\n");
		assertEquals("pc.csv", run("ProcessPortalChanges", "pc.csv", "fileEncoding", "UTF-8"));
		// The mail to the role is recorded in the ServicesEmail table, with its attachment written
		// under the temporary directory.
		String attachment = (String) HostDb.value("epim", "select email_attachments from \"ServicesEmail\" where email_to = 'ia.portal@example.com' and email_attachments like ?", dir + "/%");
		assertTrue(Files.readString(Path.of(attachment)).contains("Repository: IA Products\n\t\tDatetime: 2024-01-01 User: u1 Member: M1: Price changed\n"));
	}

	@Test
	void saveAndSendStartsAWorkItemWithTheResolvedIds() throws Exception {
		String keys = "workflowName,activityName,workItemName,savedSetName,userName,repositoryName,propertyName0,propertyValue0,propertyName1,propertyValue1";
		// %savedSetId% and %userId% must be replaced by the ids resolved from the saved set and
		// user names. The input file is never created, yet the name is expected back unchanged.
		assertEquals("any.csv", run("InitiateSaveAndSendForSavedSet", "any.csv", keys, "Product Review,Start,IA S&S,IA Set,jsmith,IA Products,setId,%savedSetId%,userId,%userId%"));
		Object set = HostDb.value("epim", "select SAVED_SET_ID from B_SAVED_SET where NAME = 'IA Set'");
		assertEquals("setId=" + set + ",userId=902", HostDb.value("epx", "select string_agg(p.PROPERTY_KEY || '=' || p.PROPERTY_VALUE, ',' order by p.PROPERTY_KEY)"
				+ " from P_WORK_ITEM_VERSION v join P_WORK_ITEM_PROPERTY p on p.WORK_VERSION_ID = v.WORK_VERSION_ID"
				+ " where v.WORK_ITEM_ID = (select max(WORK_ITEM_ID) from P_WORK_ITEM where NAME = 'IA S&S')"));
		run("InitiateSaveAndSendForSavedSet", "any.csv", keys, "Product Review,Start,IA S&S,Nope,jsmith,IA Products");
		// An unknown saved set is reported by name and repository; the return value is not checked
		// here.
		assertTrue(msgs.toString().contains("Saved Set Nope not found in repository IA Products"));
	}

	@Test
	void taxonomyNodeListMakesTheSavedSetOfTheFirstPopulatedNode() throws Exception {
		write("nodes.txt", "NONE\nTOOLS\nGARDEN\n");
		assertEquals("nodes.txt", run("ProcessTaxonomyNodeListForMergeSortTemplateGeneration", "nodes.txt", "savedSetName,repositoryName,taxonomyAttributeName",
				"IA Nodes,IA Products,Category"));
		// NONE has no items and TOOLS is used for the saved set, so both are removed and only the
		// remaining node stays in the file.
		assertEquals("GARDEN\n", read("nodes.txt"));
		assertEquals("11011,11012", HostDb.value("epim", "select string_agg(i.ITEM_ID::text, ',' order by i.ITEM_ID) from B_SAVED_SET_ITEM i"
				+ " join B_SAVED_SET s on s.SAVED_SET_ID = i.SAVED_SET_ID where s.NAME = 'IA Nodes'"));
	}

	@Test
	void taxonomyNodeListFailsOnAnEmptyFileAndLeavesNoOutputFile() throws Exception {
		write("nodes.txt", "");
		assertNull(run("ProcessTaxonomyNodeListForMergeSortTemplateGeneration", "nodes.txt", "savedSetName,repositoryName,taxonomyAttributeName",
				"IA Nodes,IA Products,Category"));
		// An empty node list yields null, and no "_PP" output is created.
		assertFalse(Files.exists(dir.resolve("nodes_PP.txt")));
	}

	@Test
	void damUpdateFileTakesTheKeysOfTheLastRepositoryAndDeletesMarkedLinks() throws Exception {
		// Rows carrying a Part take the key of the second, last listed repository. The row marked
		// Y under Delete removes its existing link, and the row with no key (z.jpg) is expected to
		// be dropped.
		write("du.csv", "SKU,Part,FileName,Image Context,Delete,Caption\nA1,,a.jpg,Main,,Front\nA1,,b.jpg,Main,,Back\nA1,P1,c.jpg,Main,,\nA1,P1,x.jpg,Main,Y,\n,,z.jpg,Main,,\n");
		assertEquals("DAMLink_du.csv", run("ProcessDAMUpdateFile", "du.csv", "repositoryName1,pk1Attribute1,repositoryName2,pk1Attribute2,deleteLinkColumn,"
				+ "additionalAttributes,damMasterFileName,damMasterAttributes", "IA Products,SKU,IA Parts,Part,Delete,Caption,DM.csv,FileName|Caption"));
		// Image Priority counts up per key: a.jpg is 1 and b.jpg 2 under A1, and c.jpg restarts at
		// 1 under P1.
		assertEquals("FileName,DAMStatus,Image Context,Image Priority,PK1,PK2,PK3,PK4,PK5,RepositoryId,RepositoryName,Caption\n"
				+ "a.jpg,Active,Main,1,A1,,,,,1101,IA Products,Front\nb.jpg,Active,Main,2,A1,,,,,1101,IA Products,Back\nc.jpg,Active,Main,1,P1,,,,,1102,IA Parts,\n",
				read("DAMLink_du.csv"));
		// The master file holds only the pipe-separated damMasterAttributes, one row per written
		// link.
		assertEquals("FileName,Caption\na.jpg,Front\nb.jpg,Back\nc.jpg,\n", read("DM.csv"));
		assertNull(HostDb.value("epim", "select 1 from \"DAMLink\" where \"FileName\" = 'x.jpg'"));
	}

	@Test
	void damLinksFullReplaceStagesOnlyChangesAndRemovedLinks() throws Exception {
		write("dl.csv", "FileName,Image Caption,Image Priority,Image Context,PK1\na.jpg,cap A,1,Main,A1\nc.jpg,cap C new,1,Main,A3\nd.jpg,cap D,1,Main,A4\n");
		assertEquals("dl.csv", run("DAMLinksFullReplace", "dl.csv", "linkedRepositoryName,stagingTableName,primaryKeys", "IA Products,IA DAMLink Stage,PK1"));
		// Against the fixture links, only differences are staged: a.jpg is unchanged and absent,
		// b.jpg is missing from the file and so goes inactive, c.jpg has a new caption, and d.jpg
		// is new.
		assertEquals("b.jpg:Inactive,c.jpg:Active,d.jpg:Active", HostDb.value("epim", "select string_agg(\"FileName\" || ':' || \"Status\", ',' order by \"FileName\")"
				+ " from \"IA DAMLink Stage\""));
	}

	@Test
	void damLinksFullReplaceFailsOnALineWithTooFewColumns() throws Exception {
		write("dl.csv", "FileName,Image Caption,Image Priority,Image Context,PK1\na.jpg,cap A,1,Main\nc.jpg,cap C,1,Main,A3\n");
		// The second line lacks the PK1 column, so the whole run returns null.
		assertNull(run("DAMLinksFullReplace", "dl.csv", "linkedRepositoryName,stagingTableName,primaryKeys", "IA Products,IA DAMLink Stage,PK1"));
	}
}
