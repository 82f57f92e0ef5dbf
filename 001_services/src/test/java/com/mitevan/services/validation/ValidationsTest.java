/*
 * Runs each validation rule class through the stub host's command line and compares the printed
 * key=value result with an expected text. A class-wide setup loads the data and rules scripts
 * once, and every test reads that shared data without resetting it. Each test builds the argument
 * vector with validate and expects either VALID or the text invalid builds. Properties are passed
 * as "name=value" strings whose names, including their bracketed option lists, must match exactly
 * what the rule reads. Several tests reuse one property array and change a single entry between
 * calls to show which setting decides the result.
 */
package com.mitevan.services.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Host;
import stubs.HostDb;

class ValidationsTest {

	/**
	 * Runs once before all tests, data script first and rules script second. The relative paths
	 * resolve against the working directory, so the tests must run from a folder that sits next to
	 * stubs.
	 */
	@BeforeAll
	static void loadTryData() throws Exception {
		HostDb.runScript(Path.of("../stubs/db/try/try-data.sql"));
		HostDb.runScript(Path.of("../stubs/db/try/rules.sql"));
	}

	/**
	 * The vector holds five fixed entries, namely the "validate" command, the rule's fully
	 * qualified class name, the repository, the item id and the attribute, followed by the
	 * properties in their given order. With two properties the array has seven slots, and those
	 * properties sit at indices 5 and 6.
	 */
	private static String validate(String rule, String repository, String itemId, String attribute, String... properties) throws Exception {
		String[] args = new String[properties.length + 5];
		System.arraycopy(new String[] { "validate", "com.mitevan.services.validation." + rule, repository, itemId, attribute }, 0, args, 0, 5);
		System.arraycopy(properties, 0, args, 5, properties.length);
		return Host.run(args);
	}

	/**
	 * Builds the output of a failed rule as two newline-terminated lines, with the message
	 * appended verbatim, so any trailing spaces in it must match too.
	 */
	private static String invalid(String message) {
		return "valid=false\nmessage=" + message + "\n";
	}

	/**
	 * On success the message key is still printed, with an empty value.
	 */
	private static final String VALID = "valid=true\nmessage=\n";

	@Test
	void compareTaxonomyValuesComparesTheChosenParts() throws Exception {
		// Entries 0 and 2 are changed below, and entry 1 names the attribute to compare against.
		// With First on both sides the parts agree. Switching both to Last compares DRILLS with
		// HAND and fails.
		String[] first = { "assignedTaxonomyPart (All/First/Last)=First", "compareTaxonomyAttribute=Other Path", "compareTaxonomyPart (All/First/Last)=First" };
		assertEquals(VALID, validate("CompareTaxonomyValues", "Rule Item", "470101", "Path", first));
		first[0] = "assignedTaxonomyPart (All/First/Last)=Last";
		first[2] = "compareTaxonomyPart (All/First/Last)=Last";
		assertEquals(invalid("Taxonomy part 'DRILLS' does not match Other Path part 'HAND'"), validate("CompareTaxonomyValues", "Rule Item", "470101", "Path", first));
	}

	@Test
	void compareTaxonomyValuesAcceptsAnItemWithoutTaxonomy() throws Exception {
		// Uses the same properties as the first test, on item 470102. The rule reports valid
		// instead of a mismatch.
		assertEquals(VALID, validate("CompareTaxonomyValues", "Rule Item", "470102", "Path", "assignedTaxonomyPart (All/First/Last)=First",
				"compareTaxonomyAttribute=Other Path", "compareTaxonomyPart (All/First/Last)=First"));
	}

	@Test
	void compareTaxonomyValuesFailsForAnEmptyAttribute() throws Exception {
		// For the Notes attribute the message prints the literal 'null' as the item's part. An
		// empty attribute is therefore compared as a missing part, and it fails against TOOLS.
		assertEquals(invalid("Taxonomy part 'null' does not match Other Path part 'TOOLS'"), validate("CompareTaxonomyValues", "Rule Item", "470101", "Notes",
				"assignedTaxonomyPart (All/First/Last)=First", "compareTaxonomyAttribute=Other Path", "compareTaxonomyPart (All/First/Last)=First"));
	}

	@Test
	void compareValuesComparesByTheDatatype() throws Exception {
		// Entry 2 is the datatype swapped below. As decimal, Price is compared numerically with
		// Cost=95.5 and is not less. As char, the same values compare as text and pass.
		String[] props = { "compareOperator (<, <=, =, >=, >, <>)=<", "compareAttribute=Cost", "datatype (int, decimal, char)=decimal", "nullValue (<, >)=<" };
		assertEquals(invalid("Attribute is not less than Cost=95.5"), validate("CompareValues", "Rule Item", "470101", "Price", props));
		props[2] = "datatype (int, decimal, char)=char";
		assertEquals(VALID, validate("CompareValues", "Rule Item", "470101", "Price", props));
	}

	@Test
	void fileExistsLooksForTheFileWithTheOverridingExtension(@TempDir Path dir) throws Exception {
		// JUnit supplies dir as a fresh, empty folder, so the first call finds no file. The
		// expected path is dir, a slash and a file name ending in the override extension.
		String[] props = { "directoryPath=" + dir, "overrideExtension=.jpg" };
		assertEquals(invalid("File not found: " + dir + "/drill.jpg"), validate("FileExistsValidation", "Rule Item", "470101", "Image", props));
		// An empty file is enough for the same call to pass.
		Files.createFile(dir.resolve("drill.jpg"));
		assertEquals(VALID, validate("FileExistsValidation", "Rule Item", "470101", "Image", props));
	}

	@Test
	void isUniqueNamesTheOtherItemsWithTheValue() throws Exception {
		// repositoryName names the item's own repository. The message lists the other item with
		// the same Status by its SKU, and ends with two spaces.
		assertEquals(invalid("Must be unique - duplicates found in: [SKU=SKU-1002]  "), validate("IsUnique", "Product Staging", "9011", "Status", "repositoryName=Product Staging"));
	}

	@Test
	void isUniqueCountsASingleMatchInAnotherRepository() throws Exception {
		// Against another repository, a single matching item is already enough to fail.
		assertEquals(invalid("Must be unique - duplicates found in: [SKU=SKU-1003]  "), validate("IsUnique", "Product Staging", "9011", "Category", "repositoryName=Product Production"));
	}

	@Test
	void noInvalidCharactersDecodesHexCodes() throws Exception {
		// The property lists two space-separated tokens. The hex token is reported as its
		// character followed by its lowercase code, and only that one appears in the message.
		assertEquals(invalid("Value contains invalid characters: '|' (0x7c); "), validate("NoInvalidCharacters", "Rule Item", "470101", "Name", "invalidCharacters=0x7C #"));
	}

	@Test
	void requiredIfNotEmptyNamesTheFilledAttributes() throws Exception {
		// Three attributes are named, but only Price and Cost appear, in property order. Status is
		// left out, so only filled attributes are listed.
		assertEquals(invalid("Required since the following attributes are not empty: Price, Cost"),
				validate("RequiredIfNotEmpty", "Rule Item", "470101", "Notes", "attributeName1=Price", "attributeName2=Cost", "attributeName3=Status"));
	}

	@Test
	void validQualifiedReferenceCountsTheLinkedRecords() throws Exception {
		// The quoted placeholder is filled from the attribute in attributeName1. matchRecords=1
		// needs a count of exactly one. Item 9011 finds 0 and fails, while 9013 passes.
		String[] props = { "linkedRepository=Product Production", "sqlExpression=select count(*) from \"Product Production\" where \"SKU\" = '?'", "attributeName1=SKU",
				"matchRecords(0/1/MANY)=1" };
		assertEquals(invalid("Expected one linked record in: Product Production - found 0"), validate("ValidQualifiedReference", "Product Staging", "9011", "SKU", props));
		assertEquals(VALID, validate("ValidQualifiedReference", "Product Staging", "9013", "SKU", props));
	}

	@Test
	void validateDuplicateRecordsBySqlExpectsOneRecord() throws Exception {
		// The count comes first, then the text "record(s)", then userMessage. A count of 2 fails a
		// rule that expects one record.
		assertEquals(invalid("2 record(s) with this status"), validate("ValidateDuplicateRecordsBySql", "Product Staging", "9011", "Status",
				"sqlExpression=select count(*) from \"Product Staging\" where \"Status\" = '?'", "attributeName1=Status", "userMessage=with this status"));
	}

	@Test
	void validateRecordBySqlFailsWithTheMessageTheSqlReturns() throws Exception {
		// The query returns a text only for an item whose Status is not Released. A returned value
		// becomes the failure message verbatim, and no row means valid, as the second call shows.
		String[] props = { "sqlExpression=select 'SKU ' || \"SKU\" || ' is not released' from \"Product Staging\" where \"SKU\" = '?' and \"Status\" <> 'Released'",
				"attributeName1=SKU" };
		assertEquals(invalid("SKU SKU-1001 is not released"), validate("ValidateRecordBySql", "Product Staging", "9011", "SKU", props));
		assertEquals(VALID, validate("ValidateRecordBySql", "Product Staging", "9013", "SKU", props));
	}

	@Test
	void validateRecordBySqlRunsForAnEmptyAttribute() throws Exception {
		// The two placeholders are filled in order from attributeName1 and attributeName2. The
		// query still runs when the validated attribute is empty, and here it reports valid.
		assertEquals(VALID, validate("ValidateRecordBySql", "Automated Sort Node", "9042", "Sort Node ID", "sqlExpression=select 'Node ' || \"Sort Node ID\" || ' has the same taxonomy node' "
				+ "from \"Automated Sort Node\" where \"Taxonomy Node ID\" = '?' and \"Sort Node ID\" <> '?'", "attributeName1=Taxonomy Node ID", "attributeName2=Sort Node ID"));
	}

	@Test
	void validateDateRejectsAnOutOfRangeMonth() throws Exception {
		// The format puts the day before the month, so the stored 2024/01/15 reads as month 15 and
		// is rejected as not a valid date.
		String[] props = { "compareOperator=<", "compareAttribute (or CURRENT)=CURRENT", "dateFormat (yyyy/MM/dd HH:mm:ss)=yyyy/dd/MM HH:mm:ss" };
		assertEquals(invalid("Release Date=2024/01/15 00:00:00 not a valid date."), validate("ValidateDate", "Product Staging", "9011", "Release Date", props));
		// The second call validates Launch Date and moves the swapped format to the compare side.
		// The message still names Release Date, so the compared value is parsed and checked as
		// well.
		props[1] = "compareAttribute (or CURRENT)=Release Date";
		props[2] = "compareDateFormat (yyyy/MM/dd HH:mm:ss)=yyyy/dd/MM HH:mm:ss";
		assertEquals(invalid("Release Date=2024/01/15 00:00:00 not a valid date."), validate("ValidateDate", "Product Staging", "9011", "Launch Date", props));
	}

	@Test
	void validateLinkedDateComparesWithTheLinkedRecords() throws Exception {
		// Both key properties are SKU, so item 9013 is joined to Product Production rows by SKU.
		// With ALL, each failing linked record is named by its key map, followed by a semicolon
		// and two spaces.
		assertEquals(invalid("Must be < Release Date in Product Production({SKU=SKU-1003});  "), validate("ValidateLinkedDate", "Product Staging", "9013", "Launch Date",
				"compareOperator=<", "compareAttribute (or CURRENT)=Release Date", "repositoryName=Product Production", "anyOrAll=ALL", "foreignKey1=SKU", "primaryKey1=SKU"));
	}

	@Test
	void validateLinkedDateComparesWithNowForCurrent() throws Exception {
		// CURRENT compares with the present time instead of a linked field. Here Launch Date
		// passes the < check against now.
		assertEquals(VALID, validate("ValidateLinkedDate", "Product Staging", "9013", "Launch Date", "compareOperator=<", "compareAttribute (or CURRENT)=CURRENT",
				"repositoryName=Product Production", "anyOrAll=ALL", "foreignKey1=SKU", "primaryKey1=SKU"));
	}

	@Test
	void validateTaxonomyMappingLooksUpTheProductAndTheNode() throws Exception {
		String[] props = { "mappingRepostoryName=Taxonomy Mapping", "hierarchyNameAttribute=Hierarchy", "mappingNodeValueAttribute=Node",
				"mappingProductIdAttribute=Product ID", "productRepostoryName=Product Staging", "productProductIdAttribute=SKU" };
		// The two failures on item 470301 are joined with no separator. The first is a missing
		// product SKU-1009 in Product Staging, and the second is a missing node PLUMBING in
		// Category.
		assertEquals(invalid("Unable to find record in Product Staging having SKU=SKU-1009Unable to find node: PLUMBING in Category"),
				validate("ValidateTaxonomyMapping", "Taxonomy Mapping", "470301", "Node", props));
		assertEquals(VALID, validate("ValidateTaxonomyMapping", "Taxonomy Mapping", "470302", "Node", props));
	}

	@Test
	void validateWorkflowMessageDataDictionaryChecksEachWay() throws Exception {
		// Only the option after '=' changes across the three calls. With msgref, message
		// references must appear in the data dictionary. With names, each reference's form is
		// checked, and each problem ends with a semicolon and two spaces. With ddref, dictionary
		// entries must appear in the message.
		String type = "validationType (names,ddref,msgref)=";
		assertEquals(invalid("The following references were not found in the WF_Data_Dictionary value: %Customer%"),
				validate("ValidateWorkflowMessageDataDictionary", "WF Message", "470201", "WF_Message", type + "msgref"));
		assertEquals(invalid("Reference: %First Name% has at least one invalid character.  Only alphanumeric plus periods are permitted;  "
				+ "Reference: OrderNo not surrounded by valid delimiter: '%', '||';  "), validate("ValidateWorkflowMessageDataDictionary", "WF Message", "470202", "WF_Message", type + "names"));
		assertEquals(invalid("The following references were not found in the WF_Message value: %First Name%, OrderNo"),
				validate("ValidateWorkflowMessageDataDictionary", "WF Message", "470202", "WF_Message", type + "ddref"));
	}

	@Test
	void validateWorkflowMessageDataDictionaryChecksTheReferencesAfterAnEscapedDelimiter() throws Exception {
		// Item 470203 is checked with msgref. The reference %Customer% is still reported as
		// missing, so references after an escaped delimiter are checked too.
		assertEquals(invalid("The following references were not found in the WF_Data_Dictionary value: %Customer%"),
				validate("ValidateWorkflowMessageDataDictionary", "WF Message", "470203", "WF_Message", "validationType (names,ddref,msgref)=msgref"));
	}
}
