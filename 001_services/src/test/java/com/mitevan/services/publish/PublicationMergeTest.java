package com.mitevan.services.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.Host;
import com.mitevan.services.util.StepsTryData;

import stubs.HostDb;

class PublicationMergeTest {

	@BeforeEach
	void loadTryData() throws Exception {
		StepsTryData.load();
	}

	static String attributes(Object node) {
		// name=sequence pairs of a node's attributes, in sequence order
		return (String) HostDb.value("epim", "select string_agg(\"Dynamic Attribute Name\" || '=' || \"SequenceNum\", ',' order by \"SequenceNum\")"
				+ " from \"Publication Merge Attribute\" where \"Taxonomy Node ID\" = ?", node);
	}

	// each node gets a copy of the root mapping lines: the Pivot element and the table elements from Table2 on take its attributes
	@Test
	void mappingFileGetsTheAttributesOfEachNode() throws Exception {
		// getParent of the merged directory is the report directory /tmp/services/publicationMerge
		Path base = Files.createDirectories(Path.of("/tmp/services/publicationMerge/merged")).getParent();
		// a header line, the Family root line, then four element lines marked as default root
		Files.write(base.resolve("drills.csv"), List.of("rootRepoName,elementName,elementFormula,elementDisplayName,defaultRootInd,codeSetNodeValue",
				"Sort Family,Family,,,0,", ",Pivot,,,1,", ",Table1,,,1,", ",Table2,,,1,", ",Table3,,,1,"));
		Host.run("bsh", "com.mitevan.services.publish.ProcessPublicationMerge", "processPublicationMerge", "Merge Spec Name=Drill Merge", "fileName=drills.csv",
				"reportDirectoryName=" + base, "reportFileName=merge.txt");
		assertEquals(List.of(",Pivot,${item.Size},Size (V),0,Drills", ",Table1,,,0,Drills", ",Table2,${item.Color},Color,0,Drills", ",Table3,${item.Torque\\.Max},Torque,0,Drills"),
				Files.readAllLines(base.resolve("merged/drills_merged.csv")).subList(6, 10));
	}

	// the taxonomy's codes without a node get one, with the attributes the dynamic associations give the code
	@Test
	void missingTaxonomyNodesAreCreatedWithTheirAttributes() throws Exception {
		Host.run("bsh", "com.mitevan.services.publish.ProcessPublicationMerge", "prePopulateTaxonomyNodes", "Merge Spec ID=9", "Dynamic Taxonomy Name=Tools",
				"Pre-Populate Taxonomy Nodes=All Attributes");
		// the sequence is compared as the string '1'
		Object saws = HostDb.value("epim", "select \"Taxonomy Node ID\" from \"Publication Merge Node\" where \"Taxonomy Node Name\" = 'Saws' and \"SequenceNum\" = '1'");
		assertEquals("Color=0,Size=1", attributes(saws));
	}

	// of the attributes the node lacks only those with values in the node's items (Weight has none)
	@Test
	void populatedDynamicAttributesAreAddedToTheNode() throws Exception {
		Host.run("bsh", "com.mitevan.services.publish.ProcessPublicationMerge", "prePopulateDynamicAttributes", "Taxonomy Node ID=TN-9",
				"Pre-Populate Dynamic Attributes=Populated Attributes");
		assertEquals("Size=1,Color=2,Torque.Max=3,Item ID=3", attributes("TN-9"));
	}
}
