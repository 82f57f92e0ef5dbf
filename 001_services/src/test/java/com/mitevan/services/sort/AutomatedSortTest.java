package com.mitevan.services.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Host;
import com.mitevan.services.util.StepsTryData;

import stubs.HostDb;

class AutomatedSortTest {

	@BeforeEach
	void loadTryData() throws Exception {
		StepsTryData.load();
	}

	// the node sorts by Size as a number; equal sizes by the tiebreaker Color, descending
	@Test
	void childrenOfTheSelectedParentGetTheirSequenceInSortOrder(@TempDir Path dir) throws Exception {
		Host.run("bsh", "com.mitevan.services.sort.ProcessAutomatedSort", "processAutomatedSort", "Automated Sort Name=Items by size", "itemIds=91801",
				"repositoryName=Sort Family", "epimUserLoginId=admin", "reportDirectoryName=" + dir, "reportFileName=sort.txt");
		assertEquals("I-1=1,I-2=0,I-3=2,I-4=-", HostDb.value("epim", "select string_agg(\"Item ID\" || '=' || coalesce(\"Sort Sequence\", '-'), ',' order by \"Item ID\")"
				+ " from \"Sort Item\""));
		assertTrue(Files.readString(dir.resolve("sort.txt")).contains("Processing record Family ID=F-1 using Taxonomy Node: Drills\n\tFound 3 child records."));
	}

	// I-1 and I-3 tie on Size and on the tiebreaker Color: both keep their place, in the order of their key
	@Test
	void childrenThatTieOnTheTiebreakerAreAllSorted(@TempDir Path dir) throws Exception {
		HostDb.update("epim", "update \"Sort Item\" set \"Color\" = 'red' where \"Item ID\" = 'I-3'");
		Host.run("bsh", "com.mitevan.services.sort.ProcessAutomatedSort", "processAutomatedSort", "Automated Sort Name=Items by size", "itemIds=91801",
				"repositoryName=Sort Family", "epimUserLoginId=admin", "reportDirectoryName=" + dir, "reportFileName=sort.txt");
		assertEquals("I-1=1,I-2=0,I-3=2,I-4=-", HostDb.value("epim", "select string_agg(\"Item ID\" || '=' || coalesce(\"Sort Sequence\", '-'), ',' order by \"Item ID\")"
				+ " from \"Sort Item\""));
	}

	@Test
	void unknownSortSpecificationIsReported(@TempDir Path dir) throws Exception {
		Host.run("bsh", "com.mitevan.services.sort.ProcessAutomatedSort", "processAutomatedSort", "Automated Sort Name=None", "itemIds=91801",
				"reportDirectoryName=" + dir, "reportFileName=sort.txt");
		assertEquals("Automated Sort Specification named None not found.\n", Files.readString(dir.resolve("sort.txt")));
	}

	// the merge spec's Pivot and table attributes of the node, after those already there, up to Max Sort Attributes (3)
	@Test
	void sortAttributesArePrePopulatedFromTheMergeSpec() throws Exception {
		Host.run("bsh", "com.mitevan.services.sort.ProcessAutomatedSort", "prePopulateSortAttributes", "Taxonomy Node ID=TN-9", "Taxonomy Node Name=Drills");
		assertEquals("Color=1,Size=1,Torque.Max=2", HostDb.value("epim", "select string_agg(\"Attribute Name\" || '=' || \"SequenceNum\", ',' order by \"SequenceNum\", \"Attribute Name\")"
				+ " from \"Automated Sort Attribute\" where \"Taxonomy Node ID\" = 'TN-9'"));
	}

	// a Text field, a Number field, a Text field: in "Box 12 cm" the number follows the space after the text
	@Test
	void textThenNumberGroupMatchesANumberAfterASpace() {
		AutomatedSortGroup group = new AutomatedSortGroup();
		group.addField("1", "Text", "ASC", null);
		group.addField("2", "Number", "ASC", null);
		group.addField("3", "Text", "ASC", null);
		assertNotNull(group.parseValues("Box 12 cm", null));
	}

	// an Ignore field skips up to the Literal that follows it: in "Size-12" the ignore ends at the '-'
	@Test
	void ignoreThenLiteralGroupSkipsToTheLiteral() {
		AutomatedSortGroup group = new AutomatedSortGroup();
		group.addField("1", "Ignore", "ASC", null);
		group.addField("2", "Literal", "ASC", "-");
		group.addField("3", "Number", "ASC", null);
		assertNotNull(group.parseValues("Size-12", null));
	}

	// a Number field followed by an Ignore field: "6/Case" is the number 6
	@Test
	void numberBeforeAnIgnoredSlashKeepsItsValue() {
		AutomatedSortGroup group = new AutomatedSortGroup();
		group.addField("1", "Number", "ASC", null);
		group.addField("2", "Ignore", "ASC", null);
		assertEquals(6.0, ((NumberSortField) group.parseValues("6/Case", null).get(0).getSortFields().get("1")).getNumberValue());
	}

	// the first value of a repeating attribute whose separator is '|'
	@Test
	void repeatingValueIsSplitAtAPipeSeparator() {
		AutomatedSortGroup group = new AutomatedSortGroup();
		group.addField("1", "Number", "ASC", null);
		group.addField("2", "Literal", "ASC", "mm");
		assertNotNull(group.parseValues("10mm|12mm", "|"));
	}
}
