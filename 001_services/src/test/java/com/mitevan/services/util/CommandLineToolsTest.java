/*
 * Runs the file tools on fixtures under /tools, writes into a temporary directory made for each
 * test, and compares the lines written. Most tools are called in-process through main. run starts
 * a tool in a child JVM where its exit code or console output must be observed.
 * StringUtils.parseCsvString is checked directly for delimiter, text-qualifier and multi-line
 * handling. The LDAP test binds to a local directory server and captures System.out while it runs.
 */
package com.mitevan.services.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineToolsTest {
	/**
	 * JUnit injects a new empty directory for each test.
	 */
	@TempDir Path tmp;

	String res(String name) throws Exception {
		// Needs the fixtures on the file system, because Path.of cannot turn a jar: URI into a
		// path.
		return Path.of(getClass().getResource("/tools/" + name).toURI()).toString();
	}

	List<String> lines(String name) throws Exception {
		return Files.readAllLines(tmp.resolve(name));
	}

	@Test
	void fileMergeAddsClassificationAndAliases() throws Exception {
		// After -lookup come the lookup file, its delimiter "|", the key column and the column it
		// adds.
		FileMerge.main(new String[] {"-directory", res("merge/in"), "-delimiter", "comma", "-start", res("merge/start.txt"),
				"-lookup", res("merge/lookup.txt"), "|", "SKU", "Classification", "-target", tmp + "/out.csv", "-alias", res("merge/alias.csv")});
		List<String> out = lines("out.csv");
		assertEquals("SKU,Classification,Color,Name,Weight,Weight_UOM", out.get(0));
		// Compared as a set because the row order is not fixed. A comma inside a value forces
		// quotes, and a quote inside a value is doubled.
		assertEquals(Set.of("A1,Fasteners,,\"Bolt, hex\",5,g", "A2,Fasteners,,Nut,2,g", "B1,Paint,red,,,", "B2,,\"say \"\"hi\"\"\",,,"),
				Set.copyOf(out.subList(1, out.size())));
	}

	@Test
	void fileCollapseMergesRecordsWhileAllKeysMatch() throws Exception {
		FileCollapse.main(new String[] {"-source", res("items.csv"), "-delimiter", "comma", "-key", "SKU,Lang", "-target", tmp + "/out.csv"});
		// Rows merge only while both key columns match; A1 in en and A1 in fr stay separate.
		assertEquals(List.of("SKU,Lang,Name,Desc,Note", "A1,en,Bolt,\"Hex, steel\",", "A1,fr,Boulon,,", "A2,en,Nut,,"), lines("out.csv"));
	}

	@Test
	void fileCollapseSkipsABlankLine() throws Exception {
		// Adds a blank line at the end; with the keys given in the other order, the output must
		// not change.
		Files.writeString(tmp.resolve("items.csv"), Files.readString(Path.of(res("items.csv"))) + "\n");
		FileCollapse.main(new String[] {"-source", tmp + "/items.csv", "-delimiter", "comma", "-key", "Lang,SKU", "-target", tmp + "/out.csv"});
		assertEquals(List.of("SKU,Lang,Name,Desc,Note", "A1,en,Bolt,\"Hex, steel\",", "A1,fr,Boulon,,", "A2,en,Nut,,"), lines("out.csv"));
	}

	@Test
	void collapseCsvDropsColumnsEmptyInEveryRow() throws Exception {
		CollapseCSV.main(new String[] {"-source", res("items.csv"), "-target", tmp + "/out.csv"});
		// Note is empty in every row and is dropped, while rows are not merged: A1/en appears
		// twice.
		assertEquals(List.of("SKU,Lang,Name,Desc", "A1,en,Bolt,", "A1,en,,\"Hex, steel\"", "A1,fr,Boulon,", "A2,en,Nut,"), lines("out.csv"));
	}

	@Test
	void collapseCsvCopiesAFileWithNoEmptyColumn() throws Exception {
		CollapseCSV.main(new String[] {"-source", res("merge/alias.csv"), "-target", tmp + "/out.csv"});
		assertEquals(List.of("From,To", "Colour,Color"), lines("out.csv"));
	}

	@Test
	void fileCompareDataMapsKeyAndColumnsThroughCompareFile() throws Exception {
		FileCompareData.main(new String[] {"-source", res("compare/source.txt"), "-delimiter", "|", "-key", "SKU",
				"-current", res("compare/current.txt"), "-compare", res("compare/compare.txt"), "-target", tmp + "/out.txt"});
		// Each change ends in a semicolon and two spaces, and key values absent from current data
		// get their own line.
		assertEquals(List.of("SKU=A2 has changes: Description: Nut -> Hex nut;  Weight: 3 -> 2;  ", "SKU=A9 not found in current data."),
				lines("out.txt"));
	}

	@Test
	void fileCompareDataReportsASourceRowWithATrailingDelimiter() throws Exception {
		// Row A2 ends in a delimiter, which adds an empty field past the header, and is still
		// compared.
		Files.writeString(tmp.resolve("source.txt"), "SKU|Name|Weight\nA2|Nut|3|\nA9|Washer|1\n");
		FileCompareData.main(new String[] {"-source", tmp + "/source.txt", "-delimiter", "|", "-key", "SKU",
				"-current", res("compare/current.txt"), "-compare", res("compare/compare.txt"), "-target", tmp + "/out.txt"});
		assertEquals(List.of("SKU=A2 has changes: Description: Nut -> Hex nut;  Weight: 3 -> 2;  ", "SKU=A9 not found in current data."),
				lines("out.txt"));
	}

	@Test
	void fileExtractDynamicListsFilledAttributesAndTheirUom() throws Exception {
		String[] args = {"-source", res("dynamic.csv"), "-delimiter", "comma", "-classification", "Classification", "-dynamic", "Weight", "-target", tmp + "/out.csv"};
		FileExtractDynamic.main(args);
		List<String> out = lines("out.csv");
		assertEquals("Code,TemplateAttributeName,CodeSet", out.get(0));
		assertEquals(Set.of("Bolts,Weight,", "Bolts,Weight_UOM,", "Bolts,Colour,", "Paint,Colour,"), Set.copyOf(out.subList(1, out.size())));
		// args[7] is the value after -dynamic; with an unknown column, only the header is written.
		args[7] = "NoSuchColumn";
		FileExtractDynamic.main(args);
		assertEquals(List.of("Code,TemplateAttributeName,CodeSet"), lines("out.csv"));
	}

	// runs a tool in its own java process (it calls System.exit, or closes System.out) and returns what it printed
	String run(int exitCode, Class<?> tool, String... args) throws Exception {
		// The classpath is only the location the tool's class was loaded from, so the tool must
		// need nothing outside it.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				Path.of(tool.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(), tool.getName()));
		command.addAll(List.of(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reads all output before waitFor, so a child that fills its pipe cannot block.
		String text = new String(p.getInputStream().readAllBytes());
		// On a wrong exit code, the failure message shows what the tool printed.
		assertEquals(exitCode, p.waitFor(), text);
		return text;
	}

	@Test
	void missingOrUnknownKeyStopsWithExitCode1() throws Exception {
		// No -key at all.
		String text = run(1, FileCollapse.class, "-source", res("items.csv"), "-delimiter", "comma", "-target", tmp + "/out.csv");
		assertTrue(text.contains("key column(s) must be specified."), text);
		// An unknown key column.
		text = run(1, FileCollapse.class, "-source", res("items.csv"), "-delimiter", "comma", "-key", "SKU,Lnag", "-target", tmp + "/out.csv");
		assertTrue(text.contains("Key column 'Lnag' not found in header."), text);
	}

	@Test
	void fileMergeWithoutTargetWritesToTheConsole() throws Exception {
		String text = run(0, FileMerge.class, "-directory", res("merge/in"), "-delimiter", "comma", "-start", res("merge/start.txt"),
				"-lookup", res("merge/lookup.txt"), "|", "SKU", "Classification", "-alias", res("merge/alias.csv"));
		assertTrue(text.contains("A2,Fasteners,,Nut,2,g"), text);
	}

	@Test
	void ldapTestBindsAgainstLocalSlapd() {
		// needs scripts/ldap-setup.sh
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Captures the tool's console output; the finally restores System.out even if the tool
		// throws.
		System.setOut(new PrintStream(buf, true));
		try {
			// The port comes from LDAP_PORT, or 3389 when it is unset.
			String[] args = {"-host", "127.0.0.1", "-port", System.getenv().getOrDefault("LDAP_PORT", "3389"),
					"-user", "uid=tester,ou=people,dc=example,dc=org", "-password", "tester-pw"};
			LDAPTest.main(args);
			// args[7] is the password; the second bind uses a wrong one.
			args[7] = "wrong";
			LDAPTest.main(args);
		} finally {
			System.setOut(old);
		}
		String out = buf.toString();
		// The failure message must follow the success message, matching the order of the two
		// binds.
		assertTrue(out.contains("Login succesfull") && out.indexOf("Login did not work") > out.indexOf("Login succesfull"), out);
	}

	@Test
	void parseCsvStringSplitsOnDelimiterOutsideTextQualifiers() {
		// A qualified field keeps its "|", a doubled quote becomes one quote, and a trailing
		// delimiter gives an empty last field.
		assertArrayEquals(new String[] {"A", "x|y", "say \"hi\"", ""}, StringUtils.parseCsvString("A|\"x|y\"|\"say \"\"hi\"\"\"|", "|"));
		// With ' as the qualifier, double quotes are ordinary characters, so the split at the
		// comma falls inside them.
		assertArrayEquals(new String[] {"A|\"x", "y\""}, StringUtils.parseCsvString("A|\"x,y\"", ",", "'"));
	}

	@Test
	void parseCsvStringReadsQualifiedLineBreakAsOneRecord() {
		BufferedReader br = new BufferedReader(new StringReader("\"a\r\nb\",c\r\nd\n"));
		// A line break inside quotes stays in the field, so one call reads the two physical lines
		// as one record.
		assertArrayEquals(new String[] {"a\r\nb", "c"}, StringUtils.parseCsvString(br, ","));
		assertArrayEquals(new String[] {"d"}, StringUtils.parseCsvString(br, ","));
		// At the end of input the reader form returns an empty array.
		assertEquals(0, StringUtils.parseCsvString(br, ",").length);
	}
}
